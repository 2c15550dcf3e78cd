/*
 * Backs PinnedHeaderListView from one flat list, mListItems. Positions listed in mListSectionPos
 * are letter headers and all others are patients, and both show their PatientName value. Both
 * lists are held by reference, so the caller must change them together and then notify the
 * adapter. onScroll passes the first visible position to the list's configureHeaderView, which
 * calls back getPinnedHeaderState and configurePinnedHeader to place the pinned header and set its
 * text. Filtering comes from a ListFilter built on the ADS_QueueActivity context.
 */
package com.cyroria.ui.Listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyroria.ADS_QueueActivity;
import com.cyroria.R;
import com.cyroria.common.CommonFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows mListItems: a letter header row at each position in mListSectionPos, a patient row
 * (its PatientName) elsewhere.
 */
public class PinnedHeaderAdapter extends BaseAdapter implements IPinnedHeader,
		AbsListView.OnScrollListener, Filterable {

	/**
	 * ListView requires view type ids from 0 to getViewTypeCount() - 1, which is 0 and 1 here.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION = 1;

	Context mContext;
	LayoutInflater mInflater;
	ArrayList<HashMap<String, String>> mListItems;
	ArrayList<Integer> mListSectionPos;
	Filter mFilter;

	public PinnedHeaderAdapter(Context context, ArrayList<HashMap<String, String>> listItems,
			ArrayList<Integer> listSectionPos) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListItems = listItems;
		mListSectionPos = listSectionPos;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// contains scans the whole section list on each call.
		return mListSectionPos.contains(position) ? TYPE_SECTION : TYPE_ITEM;
	}

	// Header rows cannot be tapped.
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for header positions keeps them from being clicked or selected.
		return !mListSectionPos.contains(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// ListView recycles only views of the same type, so a row inflated here is later
			// reused only for that type. The font is set once, on inflation, and recycled rows
			// keep it.
			convertView = mInflater.inflate(getItemViewType(position) == TYPE_SECTION
					? R.layout.list_section_row_view : R.layout.list_item_row_view, parent, false);
			CommonFont.setfont(mContext, convertView);
		}
		((TextView) convertView.findViewById(R.id.row_title)).setText(mListItems.get(position).get("PatientName"));
		return convertView;
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Out-of-range positions, such as position 0 in an empty list, hide the pinned header.
		if (position < 0 || position >= getCount())
			return PINNED_HEADER_GONE;
		// The last row of a section: the next header pushes the pinned one up.
		if (mListSectionPos.contains(position + 1))
			return PINNED_HEADER_PUSHED_UP;
		// With headers at 0 and 4, position 3 is PUSHED_UP, while positions 1 and 2 are VISIBLE.
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// The letter of the last section starting at or before position.
		int section = 0;
		// With mListSectionPos ascending, the last match is the nearest header. For example, with
		// [0, 4, 9] and position 6 the result is 4; if no header comes at or before the position,
		// item 0 is used.
		for (int pos : mListSectionPos) {
			if (pos <= position)
				section = pos;
		}
		((TextView) header.findViewById(R.id.row_title)).setText(mListItems.get(section).get("PatientName"));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Scroll events from any other list type are ignored.
		if (view instanceof PinnedHeaderListView)
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public Filter getFilter() {
		// The filter is made once and reused. mContext must be an ADS_QueueActivity, or the cast
		// fails.
		if (mFilter == null)
			mFilter = ((ADS_QueueActivity) mContext).new ListFilter();
		return mFilter;
	}
}
