/*
 * Downloads a named MP4 from the video server on a background thread into the app's SD-card
 * folder, while a dialog shows progress. startDownload stores the title, starts mDownVideoRunnable
 * and then opens the dialog. The thread reports back only through mHandler messages, which update
 * the bar and text, close the dialog and notify the optional listener. The dialog's cancel button
 * and the thread share mInterruptFlag, and the thread writes the count, length and mProgress
 * fields that the handler reads.
 */
package com.jaltalin.basketball.httptask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.config.ConstDef;
import com.jaltalin.basketball.factory.DialogFactory;
import com.jaltalin.basketball.utils.Fops;
import com.jaltalin.basketball.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * @ClassName DownloadVideo 
 * @Describe  下载视频文件
 */
public class DownloadVideo {
	/**
	 * Message codes sent to mHandler: a progress tick, the end of the download and a move to the
	 * background.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_IN_BACK=3;
	private String mBaseUrl="http://203.0.113.10/video/";
	private String title="视频下载";//视频名字
	// 下载线程
	private Thread mDownLoadThread;
	// 系统上下文
	private Context mContext;
	// 对话框
	private Dialog mDownloadDialog;
	// 进度条
	private ProgressBar mProgressBar;
	private TextView tv_message;
	// 进度值
	private int mProgress;
	// 下载大小
	private int length,count;

	private OnDownloadCompleteListener mOnDownloadCompleteListener;
	/**
	 * Set by the cancel button on the UI thread and read by the download loop; it is volatile so
	 * the loop sees the change.
	 */
	private volatile boolean mInterruptFlag=false;
	/**
	 * @Describe 构造器
	 * @param context
	 */
	public DownloadVideo(Context context) {
		mContext = context;	
		count = 0;
		length=0;
	}
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener){
		mOnDownloadCompleteListener = listener;		
	}
	
	/**
	 * @Describe 开始下载
	 * @param title
	 */
	public void startDownload(String title) {
		if(!Utils.detectNetwork(mContext)){
			DialogFactory.showToastLong(mContext, "网络连接失败");
		}else{
			this.title=title;
			// The thread starts before showDownloadDialog assigns the bar and text views, so early
			// progress messages can arrive while those views are still null.
			mDownLoadThread = new Thread(mDownVideoRunnable);
			mDownLoadThread.start();
			showDownloadDialog();		
		}
	}

	/**
	 * @Describe 接口回调
	 * @ClassName OnDownloadCompleteListener
	 */
	public interface OnDownloadCompleteListener{
		public void onDownloadProgress(String title,int progress);
		public void onDownloadComplete(String title);
		public void onDownloadInback(boolean inback);
	}
	/**
	 * @Describe 消息机制来保证UI的更新
	 */
	private Handler mHandler = new Handler()
	{
		// Runs on the thread whose Looper the Handler was bound to when this object was created,
		// so the views and the listener are touched only there.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DOWN_UPDATE:
					if(mProgressBar!=null)
						mProgressBar.setProgress(mProgress);
					// Shifting right by 10 divides by 1024, so 524288 of 1048576 bytes shows as
					// 512/1024KB.
					if(tv_message!=null)
						tv_message.setText("正在下载:"+(count>>10)+"/"+(length>>10)+"KB");
					if(mOnDownloadCompleteListener!=null)
						mOnDownloadCompleteListener.onDownloadProgress(title, mProgress);
					break;
				case DOWN_OVER:
					if(mDownloadDialog!=null)
						mDownloadDialog.dismiss();
					if(mOnDownloadCompleteListener!=null)
						mOnDownloadCompleteListener.onDownloadComplete(title);
					break;
				case DOWN_IN_BACK:
					if(mDownloadDialog!=null)
						mDownloadDialog.dismiss();
					if(mOnDownloadCompleteListener!=null)
						mOnDownloadCompleteListener.onDownloadInback(true);
					break;
			}
		};
	};

	/**
	 * @Describe 下载视频的线程
	 */
	private Runnable mDownVideoRunnable = new Runnable()
	{
		@Override
		public void run()
		{
		    // Set once the video file is opened, so a failure after that removes the partial file.
		    File file = null;
		    try
		    {
		    	// URLEncoder turns spaces into "+", so swapping them back sends "Game 1" with its
		    	// space instead of "Game+1"; a literal "+" in the title is already encoded as %2B
		    	// and is left untouched.
		    	String utf8=URLEncoder.encode(title, "utf-8");
		    	// 空格保持为空格，不使用"+"
		    	utf8=utf8.replace("+",  " ");
		        URL url = new URL(ConstDef.server(mBaseUrl)+utf8+".mp4");
		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.connect();
		        length = conn.getContentLength();
		        InputStream is = conn.getInputStream();
		        // A null root path means no SD-card folder is available; that branch shows a toast
		        // and still sends DOWN_OVER so the dialog closes.
		        String appSdPath = Fops.getRootPathInSD(mContext);
		        if (appSdPath!=null)
		        {
			        File fileDownloadPath = new File(appSdPath);
			        if (!fileDownloadPath.exists())
			        {
			        	fileDownloadPath.mkdir();
			        }
			        String filePath=appSdPath+ "/"+title+".mp4";//保存到应用的sd卡目录
		            file = new File(filePath);//保存到指定位置
		            FileOutputStream fos = new FileOutputStream(file);
		            count = 0;
		            byte[] buf = new byte[1024];
		            // Reads 1 KB chunks until read returns -1 or cancel is pressed; the cancel
		            // flag is checked only after each chunk has been written.
		            do
		            {
		                int numread = is.read(buf);
		                count += numread;
		                // Float division keeps the fraction, so 256000 of 1024000 bytes gives 0.25
		                // * 100 = 25.
		                mProgress = (int) (((float) count / length) * 100);
		                if (numread <= 0)
		                {	
		                    // End of stream counts as success: the dialog is dismissed and
		                    // onDownloadComplete fires.
		                    mHandler.sendEmptyMessage(DOWN_OVER);
		                    break;
		                }
		                mHandler.sendEmptyMessage(DOWN_UPDATE);
		                fos.write(buf, 0, numread);
		            } while (!mInterruptFlag);
		            // A cancelled download sends no DOWN_OVER, because the cancel button has
		            // already dismissed the dialog; only the partial file is removed here.
		            if(mInterruptFlag){
		            	file.delete();
		            }
		            fos.close();
		            is.close();
		        }else
		        {
		        	// Toast只能在主线程显示
		        	mHandler.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			Toast.makeText(mContext, "无法下载，SD卡不存在！", Toast.LENGTH_LONG).show();
		        		}
		        	});
		        	mHandler.sendEmptyMessage(DOWN_OVER);
		        }
		    } catch(MalformedURLException e)
		    {
		        // A malformed address is only logged, and no handler message is sent.
		        e.printStackTrace();
		    } catch(IOException e)
		    {
		        e.printStackTrace();
		        // An error status or a broken connection ends the download like a missing SD card.
		        if (file != null)
		        {
		        	file.delete();
		        }
		        mHandler.post(new Runnable() {
		        	@Override
		        	public void run() {
		        		Toast.makeText(mContext, "下载失败:"+title, Toast.LENGTH_LONG).show();
		        	}
		        });
		        // DOWN_OVER reuses the success path, so the listener's onDownloadComplete also
		        // fires after a failed download.
		        mHandler.sendEmptyMessage(DOWN_OVER);
		    }
		  }
	};

	/**
	 * @Describe 显示视频下载框
	 */
	private void showDownloadDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		tv_message=(TextView)v.findViewById(R.id.tv_message);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deletes the file at the same path the download writes to, then raises the flag
				// so the loop stops after its current chunk.
				String appSdPath = Fops.getRootPathInSD(mContext);
				String filePath=appSdPath+ "/"+title+".mp4";
	            File file = new File(filePath);
	            file.delete();
	            mInterruptFlag=true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		//点击对话框外部不关闭
		mDownloadDialog.setCanceledOnTouchOutside(false);		
	}
	
}
