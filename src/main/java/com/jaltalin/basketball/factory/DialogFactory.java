package com.jaltalin.basketball.factory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.jaltalin.basketball.R;

/**
 * @ClassName DialogFactory 
 * @Describe 对话框工厂类
 */
public class DialogFactory {
	
	/**
	 * @Describe 创建进度对话框
	 * @param context
	 * @return ProgressDialog
	 */
	public static ProgressDialog creatProgressDialog(Context context){
		// Each call builds a new dialog bound to the given context; nothing is cached, so every
		// caller owns and must show or dismiss its own instance.
		return new ProgressDialog(context);
	}
	/**
	 * @Describe 创建进度对话框
	 * @param context
	 * @param title
	 * @param message
	 * @return ProgressDialog
	 */
	public static ProgressDialog creatProgressDialog(Context context,String title,String message){
		ProgressDialog md = creatProgressDialog(context);
		md.setTitle(title);
		md.setMessage(message);
		md.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallowing the search key keeps it from acting on the dialog while it is shown;
				// every other key falls through to default handling.
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				return false;
			}
		});
		// Back still cancels this dialog, unlike the alert dialogs below, which are all created
		// non-cancelable.
		md.setCancelable(true);
		return md;
	}
	/**
	 * @Describe 创建进度对话框
	 * @param context
	 * @param resId
	 * @param message
	 * @return ProgressDialog
	 */
	public static ProgressDialog creatProgressDialog(Context context,int resId,String message){
		// Resolves the title resource first and then delegates, so it gets the same key handling
		// and cancelable setting.
		return creatProgressDialog(context, getString(context, resId), message);
	}
	/**
	 * @Describe 创建进度对话框
	 * @param context
	 * @param bname
	 * @return ProgressDialog
	 */
	public static ProgressDialog creatProgressDialog(Context context,String bname){
		// The bname argument is ignored; this returns a plain dialog with no title, message or key
		// listener.
		ProgressDialog md = creatProgressDialog(context);
		return md;
	}
	/**
	 * @Describe 创建进度对话框
	 * @param context
	 * @param resId
	 * @param resMes
	 * @return ProgressDialog
	 */
	public static ProgressDialog creatProgressDialog(Context context,int resId,int resMes){
		// Both ids are resolved against the same context before delegating, so an unknown id
		// throws here rather than when shown.
		return creatProgressDialog(context, getString(context, resId), context.getResources().getString(resMes));
	}
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param bname
	 * @param buttonid void
	 */
	public static void addProgressDialogButton(ProgressDialog mDialog,String bname,int buttonid){
		// The button only dismisses the dialog; callers that need to react to the click must use
		// an overload taking a listener.
		mDialog.setButton(buttonid, bname, getOnClickListener());
	}
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param bname
	 * @param buttonid void
	 */
	public static void addProgressDialogButton(ProgressDialog mDialog,int bname,int buttonid){
		mDialog.setButton(buttonid, getString(mDialog.getContext(), bname), getOnClickListener());
	}
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param buttonid
	 * @param bname
	 * @param listener void
	 */
	public static void addProgressDialogButtons(ProgressDialog mDialog,int[] buttonid,String[] bname,DialogInterface.OnClickListener listener){
		// A null id array is a no-op, but bname must have at least as many entries as buttonid or
		// the loop throws an index error.
		if(buttonid != null)
			for (int i = 0; i < buttonid.length; i++) {
				mDialog.setButton(buttonid[i], bname[i], listener);
			}
	}
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param buttonid
	 * @param bname
	 * @param listener void
	 */
	public static void addProgressDialogButtons(ProgressDialog mDialog,int[] buttonid,int[] bname,DialogInterface.OnClickListener listener){
		// The loop is driven by buttonid's length; the bname array must be at least as long.
		if(buttonid != null)
			for (int i = 0; i < buttonid.length; i++) {
				mDialog.setButton(buttonid[i], getString(mDialog.getContext(),bname[i]), listener);
			}
	}
	
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	public static void addProgressDialogButtons(ProgressDialog mDialog,int[] buttonid,String[] bname,DialogInterface.OnClickListener[] listeners){
		// Either array being null skips every button; bname and listeners must each be at least as
		// long as buttonid.
		if(buttonid != null && listeners != null )
			for (int i = 0; i < buttonid.length; i++) {
				mDialog.setButton(buttonid[i], bname[i], listeners[i]);
			}
	}
	/**
	 * @Describe 添加进度对话框按钮
	 * @param mDialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	public static void addProgressDialogButtons(ProgressDialog mDialog,int[] buttonid,int[] bname,DialogInterface.OnClickListener[] listeners){
		// Every button gets its own listener by index, so listeners[i] pairs with buttonid[i] and
		// bname[i].
		if(buttonid != null && listeners != null)
			for (int i = 0; i < buttonid.length; i++) {
				mDialog.setButton(buttonid[i], getString(mDialog.getContext(), bname[i]), listeners[i]);
			}
	}
	/**
	 * @Describe  创建对话框 
	 * @param con
	 * @param title
	 * @param message
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,int title,int message){
		// Built non-cancelable, so back and outside touches do nothing; the dialog needs a button
		// that dismisses it.
		AlertDialog dialog=new AlertDialog.Builder(con)
		.setTitle(getString(con, title))
		.setMessage(getString(con, message)).setCancelable(false).create();
		return dialog;
	}
	
	/**
	 * @Describe  创建对话框 
	 * @param con
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con){
		// Returns a bare Dialog, not an AlertDialog, so passing it to the addDialogButton helpers
		// fails on their cast.
		Dialog dialog=new Dialog(con,R.style.AppBaseTheme);
		return dialog;
	}
	
	/**
	 * @Describe 创建对话框 
	 * @param con
	 * @param title
	 * @param message
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,int title,String message){
		// Message text is used as given, and only the title is resolved from resources.
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(getString(con, title))
				.setMessage(message).setCancelable(false).create();
		return dialog;
	}
	/**
	 * @Describe 创建对话框 
	 * @param con
	 * @param msg
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,String msg){
		// Message only, no title; still non-cancelable.
		AlertDialog dialog=new AlertDialog.Builder(con).setMessage(msg).setCancelable(false).create();
		return dialog;
	}
	/**
	 * @Describe 创建对话框
	 * @param con
	 * @param title
	 * @param msg
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,String title,String msg){
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(title)
		.setMessage(msg).setCancelable(false).create();
		return dialog;
	}
	/**
	 * @Describe 创建对话框 
	 * @param con
	 * @param title
	 * @param msgid
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,String title,int msgid){
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(title)
		.setMessage(getString(con, msgid)).setCancelable(false).create();
		return dialog;
	}
	
	/**
	 * @Describe 创建对话框
	 * @param con
	 * @param title
	 * @param msg
	 * @param v
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,int title,String msg,View v){
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(getString(con, title))
		.setMessage(msg).setView(v).setCancelable(false).create();
		return dialog;
	}
	
	/**
	 * @Describe 创建对话框
	 * @param con
	 * @param title
	 * @param v
	 * @return Dialog
	 */
	public static Dialog createDialog(Context con,String title,View v){
		// The view replaces the message area; no message is set.
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(title)
		.setView(v).setCancelable(false).create();
		return dialog;
	}
	
	/**
	 * @Describe 创建列表项目对话框
	 * @param con
	 * @param title
	 * @param items
	 * @param listener
	 * @return Dialog
	 */
	public static Dialog createArrayListDialog(Context con,String title,String[] items,DialogInterface.OnClickListener listener){
		// Unlike the other dialogs this one is cancelable, and tapping an item both calls the
		// listener and closes the list.
		AlertDialog dialog=new AlertDialog.Builder(con).setTitle(title).setItems(items, listener).setCancelable(true).create();
		return dialog;
	}
	/**
	 * @Describe 创建pop 窗口对象
	 * @param context
	 * @param list
	 * @return PopupWindow
	 */
	public static PopupWindow createPopWindow(Context context,View list){
		// The popup takes the view's own measured size; no focus, background or outside-touch
		// behavior is set here.
		PopupWindow  popupWindow=new PopupWindow(list, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		return popupWindow;
		
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname void
	 */
	public static void addDialogButton(Dialog dialog,int buttonid,int bname){
		((AlertDialog) dialog).setButton(buttonid, getString(dialog.getContext(), bname), getOnClickListener());
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname void
	 */
	public static void addDialogButton(Dialog dialog,int buttonid,String bname){
		((AlertDialog) dialog).setButton(buttonid, bname, getOnClickListener());
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	
	public static void addDialogButton(Dialog dialog,int buttonid,int bname,DialogInterface.OnClickListener listeners){
		((AlertDialog) dialog).setButton(buttonid, getString(dialog.getContext(), bname), listeners);
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	public static void addDialogButton(Dialog dialog,int buttonid,String bname,DialogInterface.OnClickListener listeners){
		((AlertDialog) dialog).setButton(buttonid, bname, listeners);
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	public static void addDialogButtons(Dialog dialog,int[] buttonid,String[] bname,DialogInterface.OnClickListener listeners){
		// Unlike the progress variants, this loop runs over bname's length, so buttonid must be at
		// least as long as bname. The dialog must be an AlertDialog or the cast throws.
		if(buttonid != null ){
			for (int i = 0; i < bname.length; i++) {
				((AlertDialog) dialog).setButton(buttonid[i], bname[i], listeners);
			}
		}
	}
	/**
	 * @Describe 添加对话框按钮
	 * @param dialog
	 * @param buttonid
	 * @param bname
	 * @param listeners void
	 */
	public static void addDialogButtons(Dialog dialog,int[] buttonid,int[] bname,DialogInterface.OnClickListener listeners){
		// Loops over bname's length; buttonid must have at least that many entries.
		if(buttonid != null ){
			for (int i = 0; i < bname.length; i++) {
				((AlertDialog) dialog).setButton(buttonid[i], getString(dialog.getContext(), bname[i]), listeners);
			}
		}
	}
	/**
	 * @Describe 获取字符串
	 * @param context
	 * @param strid
	 * @return String
	 */
	public static String getString(Context context ,int strid){
		// Throws if strid is not a valid string resource.
		return context.getResources().getString(strid);
	}
	/**
	 * @Describe 获取关闭对话框的点击监听
	 * @return OnClickListener
	 */
	private static DialogInterface.OnClickListener getOnClickListener(){
		// A new listener per call; its only action is closing the dialog the button belongs to.
		return new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}
	/**
	 * @Describe Toast提示信息
	 */
	public static void showToast(Context context,String message,int duration){
		// Must be called on a thread with a Looper, normally the main thread.
		Toast.makeText(context, message, duration).show();
	}
	/**
	 * @Describe Toast提示信息
	 */
	public static void showToast(Context context,int messageid,int duration){
		Toast.makeText(context, messageid, duration).show();
	}
	/**
	 * @Describe Toast提示信息 Toast.LENGTH_LONG
	 */
	public static void showToastLong(Context context,String message){
		Toast.makeText(context,  message, Toast.LENGTH_LONG).show();
	}

	/**
	 * @Describe Toast提示信息 Toast.LENGTH_SHORT
	 */
	public static void showToasShort(Context context,String message){
		Toast.makeText(context,  message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * @Describe Toast提示信息 Toast.LENGTH_LONG
	 */
	public static void showToastLong(Context context,int messageid){
		Toast.makeText(context, messageid, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * @Describe Toast提示信息 Toast.LENGTH_SHORT
	 */
	public static void showToasShort(Context context,int messageid){
		Toast.makeText(context,messageid, Toast.LENGTH_SHORT).show();
	}
	
}
