/*
 * Runs an IAsyncCallback's workToDo on a background thread, optionally behind a spinner dialog.
 * onPreExecute shows the dialog with the message from setMessage, so setMessage must be called
 * before execute. doInBackground delegates to workToDo, and onPostExecute hands the result to
 * onComplete and then dismisses the dialog. Cancelling the dialog calls onComplete(null) and
 * cancels the task, so AsyncTask runs onCancelled instead of onPostExecute.
 */
package com.jaltalin.basketball.threadtask;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.SoftReference;

@SuppressLint("NewApi") 
public class LoadingDataTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private static final String  TAG = "DataTask";
	
	private IAsyncCallback<Params, Progress, Result> callbacks;
	
	private String message;
	
	/**
	 * This strong field keeps the dialog reachable for the task's life, so the soft reference is
	 * not cleared while the task is alive.
	 */
	private ProgressDialog mDialog;
	
	private SoftReference<ProgressDialog> softReference;
	
	private Context mContext;
	
	private boolean isComplete;
	
	private boolean isShownDialog;
	
	public LoadingDataTask(Context c,boolean isShownDialog,IAsyncCallback<Params, Progress, Result> callback) {
		super();
		this.mContext = c;
		this.callbacks = callback;
		this.isShownDialog = isShownDialog;
		// Built even when isShownDialog is false, and then never shown.
		mDialog = new ProgressDialog(mContext);
		softReference = new SoftReference<ProgressDialog>(mDialog);
	}
	
	@SuppressWarnings("unused")
	public String getMessage() {
		return message;
	}

	@SuppressWarnings("unused")
	public void setMessage(String message) {
		this.message = message;
	}

	@SuppressWarnings("unused")
	public void setMessage(int messageId) {
		this.message = mContext.getResources().getString(messageId);
	}

	@Override  
    protected void onPreExecute() {
		isComplete = false;
		
		if(isShownDialog && !isComplete && !isCancelled()) {  
			softReference.get().setMessage(message);
			softReference.get().setProgressStyle(ProgressDialog.STYLE_SPINNER);
			softReference.get().setCancelable(true);
			softReference.get().setIndeterminate(true);
			softReference.get().setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					Log.v(TAG, "dialogInterface onCancel");
					if(callbacks!=null){
						callbacks.onComplete(null);
					}
					// true interrupts the worker thread, so workToDo may be stopped partway.
					cancel(true);
				}
			});
			softReference.get().show();
		}
	}

	@SuppressLint("NewApi") 
	@Override
	protected Result doInBackground(Params... params) { 
		Result result = null;
		if(callbacks!=null){
			result = callbacks.workToDo(params);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Result result) { 
		if(callbacks!=null){
			callbacks.onComplete(result);
		}
		
		// Runs only after onComplete has finished.
		if(isShownDialog && softReference.get() != null){
			if(softReference.get().isShowing()) {
				softReference.get().dismiss();
			}
		}
	}
	
	@Override
	public void  onCancelled(){
		super.onCancelled();
		Log.v(TAG, "onCancelled");
	}
}
