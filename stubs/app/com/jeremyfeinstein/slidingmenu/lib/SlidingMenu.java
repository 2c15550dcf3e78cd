/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Written from BaseActivity's calls only: it wraps the activity's content and
 * shows a menu layout over the content's right side, leaving the behind offset of the content in
 * view. Swipe gestures and fading are not rebuilt: their setters do nothing.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private int mode;
	private int behindOffset;
	private View menuView;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setFadeDegree(float fadeDegree) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Moves the activity's content views inside this view, which takes their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the menu over the content, hidden until toggle shows it.
	 */
	public void setMenu(int layoutRes) {
		menuView = inflate(getContext(), layoutRes, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
		if (mode == RIGHT) {
			params.leftMargin = behindOffset;
		} else {
			params.rightMargin = behindOffset;
		}
		menuView.setVisibility(GONE);
		addView(menuView, params);
	}

	public boolean isMenuShowing() {
		return menuView != null && menuView.getVisibility() == VISIBLE;
	}

	public void toggle() {
		menuView.setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}
}
