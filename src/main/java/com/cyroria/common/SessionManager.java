/*
 * Keeps the logged-in user's details in the private SharedPreferences file "SessionLogin" and
 * handles navigation for login checks and logout. createLoginSession writes every field plus a
 * logged-in flag in one commit. isLoggedIn and getUserDetails read them back. logoutUserAct clears
 * the file before opening the login activity, while logoutAct leaves the stored values alone and
 * only restarts the home activity. The constructor creates one editor that all later writes share,
 * and each commit saves synchronously.
 */
package com.cyroria.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyroria.activities.ADS_HomeLayerStack;
import com.cyroria.activities.ADS_LoginActivity;

import java.util.HashMap;

@SuppressLint("InlinedApi")
public class SessionManager {

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	Context _context;

	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Sharedpref file name
	private static final String PREF_NAME = "SessionLogin";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	/**
	 * These keys are public so callers can look up entries in the map returned by getUserDetails.
	 */
	public static final String USERID = "UserID";
	public static final String ROLEID = "RoleID";
	public static final String BUSINESSID = "BusinessID";
	public static final String USERROLE = "UserRole";
	public static final String USERNAME = "UserName";
	public static final String REGIONID = "RegionID";
	public static final String AREAID = "AreaID";
	public static final String MANAGERTYPE = "Managertype";
	public static final String COMPANYID = "CompanyID";

	
	@SuppressLint("CommitPrefEdits")
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	//This function creates the login Session
	public void createLoginSession(String UserID, String RoleID, String BusinessID, String UserRole, 
			String UserName, String RegionID, String AreaID, String Managertype, String CompanyID) {
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(USERID, UserID);
		editor.putString(ROLEID, RoleID);
		editor.putString(BUSINESSID, BusinessID);
		editor.putString(USERROLE, UserRole);
		editor.putString(USERNAME, UserName);
		editor.putString(REGIONID, RegionID);
		editor.putString(AREAID, AreaID);
		editor.putString(MANAGERTYPE, Managertype);
		editor.putString(COMPANYID, CompanyID);
		editor.commit();
	}

	//Checks the Login, If user is not logged in redirect to the home activity
	public void checkLogin() 
	{
		// A user who is not logged in is sent to ADS_HomeLayerStack, not the login activity.
		// CLEAR_TOP closes any activities above an existing instance in the current task.
		if (!this.isLoggedIn()) 
		{
			Intent i = new Intent(_context, ADS_HomeLayerStack.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_context.startActivity(i);
		}
	}

	/**
	 * Each value is null if it was never stored or if a logout has since cleared the file.
	 */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();

		user.put(USERID, pref.getString(USERID, null));
		user.put(ROLEID, pref.getString(ROLEID, null));
		user.put(BUSINESSID, pref.getString(BUSINESSID, null));
		user.put(USERROLE, pref.getString(USERROLE, null));
		user.put(USERNAME, pref.getString(USERNAME, null));
		user.put(REGIONID, pref.getString(REGIONID, null));
		user.put(AREAID, pref.getString(AREAID, null));
		user.put(MANAGERTYPE, pref.getString(MANAGERTYPE, null));
		user.put(COMPANYID, pref.getString(COMPANYID, null));

		return user;
	}

	//Clear session details
	public void logoutSessionUser() {
		// Removes every key, including the logged-in flag, so isLoggedIn returns false afterwards.
		editor.clear();
		editor.commit();
	
	}

	public void logoutUserAct(Activity current) 
	{
		editor.clear();
		editor.commit();
		Intent i = new Intent(current, ADS_LoginActivity.class);
		// NEW_TASK combined with CLEAR_TASK drops the whole back stack, so Back cannot return to
		// screens shown while logged in.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		current.startActivity(i);
		current.finish();

	}

	/**
	 * Returns to the home activity in a fresh task
	 */
	public void logoutAct(Activity current) 
	{

		Intent i = new Intent(current, ADS_HomeLayerStack.class);
		// Passes "0" under AppConstants.TO. Stored session values are left untouched.
		i.putExtra(AppConstants.TO, "0");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		current.startActivity(i);
		current.finish();
	}
	
	/**
	 * Quick check for login
	 */
	// Get Login State
	public boolean isLoggedIn() {
		// Defaults to false when the flag was never written or has been cleared.
		return pref.getBoolean(IS_LOGIN, false);
	}
}
