/*
 * Base screen with a right-side sliding menu whose buttons call the handlers here. A subclass must
 * call set() after its content view is set, since menuClose, menuView and onBackPressed all use
 * the menu field that set() creates. Each navigation handler closes the menu first, then opens a
 * screen; the seven queue handlers pass "0" to "6", the indexes into ADS_QueueActivity's parallel
 * arrays. Back closes an open menu before leaving the screen.
 */
package com.cyroria;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyroria.activities.Ads_DashBoardActivity;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class BaseActivity extends ParentActivity {
	
	SlidingMenu menu;
	SessionManager session;
	private Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(this);
	}
		
	/**
	 * Until this runs menu is null, so any menu handler or back press before it throws
	 * NullPointerException.
	 */
	public void set() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_scrollview);
		CommonFont.setfont(context, findViewById(R.id.scrollView));
	}

	public void menuView(View v) {
		menu.toggle();
	}
	
	public void menuClose(){
		if(menu.isMenuShowing())
			menu.toggle();
	}

	public void menu_home(View v) {
		menuClose();
		session.logoutAct((Activity) context);
	}

	public void menu_print_oxi_upload(View v) {
		menuClose();
		// "0" selects the first queue, shown with the heading "Print AOB/Upload Oximeter".
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"0",false);
	}

	public void menu_pend_idtf_verfy(View v) {
		menuClose();
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"1",false);
	}

	public void menu_hst_que(View v) {
		menuClose();
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"2",false);
	}

	public void menu_re_que(View v) {
		menuClose();
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"3",false);
	}

	public void menu_oxi_res(View v) {
		menuClose();
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"4",false);
	}

	public void menu_hst_res(View v) {
		menuClose();
		// "5" makes ADS_QueueActivity send GETHSTQUEUE with Status 'HST Completed', which
		// separates it from the "2" queue.
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"5",false);
	}

	public void menu_re_res(View v) {
		menuClose();
		ApiCalls.doIntent(context,ADS_QueueActivity.class,"6",false);
	}
	
	public void menu_dashboard(View v) {
		menuClose();
		ApiCalls.doIntent(context,Ads_DashBoardActivity.class,AppConstants.Dashboard,false);
	}
	
	public void menu_logout(View v) {
		menuClose();
		session.logoutUserAct((Activity) context);
	}
	
	public void menu_managedevices(View v) {
		menuClose();
		ApiCalls.doIntent(context,ManageDeviceActivity.class,AppConstants.ManageDevices,false);
	}
	
	@Override
	public void onBackPressed() {
		// The first back press only closes an open menu; a second one leaves the activity.
		if(menu.isMenuShowing())
			menu.toggle();
		else
			super.onBackPressed();
	}
}
