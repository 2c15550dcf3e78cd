package com.cyroria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.cyroria.activities.ADS_HomeLayerStack;

/**
 * Shared screen helpers.
 */
public class ApiCalls {

	/**
	 * Starts cls with AppConstants.TO set to to, and finishes the caller when finish is true.
	 */
	public static void doIntent(Context context, Class<?> cls, String to, boolean finish) {
		Intent i = new Intent(context, cls);
		i.putExtra(AppConstants.TO, to);
		context.startActivity(i);
		if (finish) {
			((Activity) context).finish();
		}
	}

	/**
	 * Starts cls with the TO and URL extras.
	 */
	public static void doThread(Activity activity, Class<?> cls, String to, String url) {
		Intent i = new Intent(activity, cls);
		i.putExtra(AppConstants.TO, to);
		i.putExtra(AppConstants.URL, url);
		activity.startActivity(i);
	}

	/**
	 * Returns to home at level "0" with the back stack cleared.
	 */
	public static void doHome(Context context) {
		Intent i = new Intent(context, ADS_HomeLayerStack.class);
		i.putExtra(AppConstants.TO, "0");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(i);
	}

	public static int getresIDStr(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static void showAlertDialog(Activity activity, String message, String title) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static void showDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static void setToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Focuses the field and shows the string resource named resName as its error.
	 */
	public static void setError(Context context, EditText field, String resName) {
		field.requestFocus();
		field.setError(context.getString(getresIDStr(context, resName)));
	}

	/**
	 * "Pending" for a JSON null (the text "null") or an empty value, the value otherwise.
	 */
	public static String checkPendingStr(String value) {
		return value == null || value.isEmpty() || value.equals("null") ? "Pending" : value;
	}

	/**
	 * "" for "null", the value otherwise.
	 */
	public static String checkNullStr(String value) {
		return "null".equals(value) ? "" : value;
	}
}
