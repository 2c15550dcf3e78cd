/*
 * Runs an HTTP post off the UI thread behind a modal progress dialog and returns the text result
 * to the hosting Activity. onPreExecute shows the dialog. doInBackground checks connectivity and
 * either calls HttpRequest.postData or returns the marker "internet". onPostExecute dismisses the
 * dialog, then either shows the no-internet dialog or stores the result in the static response and
 * calls OnTaskCompleted with the constructor's flag. The Context passed in must be an Activity
 * that implements OnTaskCompleted, because onPostExecute casts it to both types.
 */
package com.cyroria.AsyncTasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.cyroria.R;
import com.cyroria.Utility.HttpRequest;
import com.cyroria.Utility.network_check;
import com.cyroria.common.CustomDialog;

@SuppressLint("NewApi")
public class BackgroundTask extends AsyncTask<String, String, String> {
	String mflag = "";
	String mMessage = "";
	private Context mContext;
	ProgressDialog mDialog;
	boolean is_mLoad = false;
	private View mView;
	
	private int mPosition;
	network_check net_chk;
	/**
	 * Shared by every instance; each result other than "internet" overwrites it.
	 */
	public static String response = "";
	public static String action = "";

	public BackgroundTask(Context context) {
		this.mContext = context;
		net_chk = new network_check(context);
	}
	
	public BackgroundTask(Context context , View viewRoot) {
		this.mContext = context;
		this.mView=viewRoot;
		net_chk = new network_check(context);
	}
	
	public BackgroundTask(Context context , View viewRoot,int position) {
		this.mContext = context;
		this.mView=viewRoot;
		this.mPosition=position;
		net_chk = new network_check(context);
	}

	public BackgroundTask(Context context, String flag) {
		this.mContext = context;
		this.mflag = flag;
		net_chk = new network_check(context);
	}

	public BackgroundTask(Context context, String flag, boolean isLoad, String message) {
		this.mContext = context;
		this.mflag = flag;
		this.is_mLoad = isLoad;
		this.mMessage = message;
		net_chk = new network_check(context);
	}

	@Override
	protected void onPostExecute(String result) {
		// With the offline marker the callback is skipped, so the Activity gets no result for that
		// call.
		if(result.equals("internet"))
		{
			mDialog.dismiss();
			new CustomDialog(mContext).showInternetDialog((Activity) mContext);	
		}
		else{
		response = result;
		super.onPostExecute(result);
		((OnTaskCompleted) mContext).onTaskCompleted(result, mflag);
		mDialog.dismiss();
		}

	}
	
	public Status statusReturn(){	
		return this.getStatus();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// isLoad shows a standard dialog with the given message; otherwise the loader layout
		// becomes the dialog's content.
		if (is_mLoad) {
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mMessage);
			mDialog.setCancelable(false);
			mDialog.show();
		} else {
			mDialog = new ProgressDialog(mContext);
			mDialog.setCancelable(false);
			mDialog.show();
			mDialog.setContentView(R.layout.loader);
		}
	}

	@Override
	protected String doInBackground(String... param) {
		// Expects at least two parameters; a missing second one throws
		// ArrayIndexOutOfBoundsException.
		if (net_chk.isConnectingToInternet()) {
		return new HttpRequest().postData(param[0], param[1]);
			
		}else
		{
			return "internet";
			
		}
	}
	
	

}
