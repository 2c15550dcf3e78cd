package com.cyroria.ui.Listview;

import android.view.View;

public interface IPinnedHeader {
	/**
	 * This is called when the user scrolls the listview This method is used to
	 * get the state of your pinned header for the given position.
	 * 
	 * @param position
	 *            the position that we want to get the state for
	 * @return the state of the pinned header
	 */
	int getPinnedHeaderState(int position);

	/**
	 * getPinnedHeaderState must return one of these three values. No other state is defined here,
	 * so any other number has no meaning to callers of this interface.
	 */
	int PINNED_HEADER_GONE = 0;

	int PINNED_HEADER_VISIBLE = 1;

	int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * This is called when the user scrolls the listview This method is used to
	 * set the pinned header view content. This is useful t set the content of
	 * your header, according to the group it represents.
	 * 
	 * @param header
	 *            pinned header view.
	 * @param position
	 *            position that you should use for putting the right values in
	 *            your header
	 */
	void configurePinnedHeader(View header, int position);

}
