package com.cyroria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cyroria.R;

public class CustomDialog {

	Context context;

	public CustomDialog(Context context) {
		this.context = context;
	}

	/**
	 * Tells the user that there is no internet connection; OK closes it.
	 */
	public void showInternetDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.no_internet))
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
