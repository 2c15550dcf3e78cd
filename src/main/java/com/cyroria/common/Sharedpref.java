/*
 * Stores strings in the private "AppPref" preferences file, and a key that has never been set
 * reads back as "".
 */
package com.cyroria.common;

import android.content.Context;

/**
 * Small values kept in the app's shared preferences.
 */
public class Sharedpref {

	private static final String PREF_NAME = "AppPref";

	public String GetPrefString(Context context, String key) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public void SetPrefString(Context context, String key, String value) {
		// commit writes synchronously, so the value is saved before this method returns.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
