package com.cyroria.ui.Listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that pins the current section's header at its top, draws an index bar on its right
 * edge and a preview of the touched letter in its centre. The three views are not its children:
 * it measures, lays out and draws them itself.
 */
public class PinnedHeaderListView extends ListView implements IIndexBarFilter {

	View mHeaderView;
	IndexBarView mIndexBarView;
	boolean mIndexBarVisibility = true;
	View mPreviewView;
	// True while a touch that began on the index bar lasts.
	boolean mIndexing;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	public void setIndexBarView(IndexBarView indexBarView) {
		mIndexBarView = indexBarView;
		requestLayout();
	}

	// The preview stays hidden until a letter is touched.
	public void setPreviewView(View previewView) {
		mPreviewView = previewView;
		mPreviewView.setVisibility(View.GONE);
		requestLayout();
	}

	public void setIndexBarVisibility(boolean isVisible) {
		mIndexBarVisibility = isVisible;
		invalidate();
	}

	/**
	 * Shows, hides or pushes up the pinned header for the first visible position, as the adapter
	 * says. Called from the adapter's onScroll and after each layout.
	 */
	public void configureHeaderView(int position) {
		ListAdapter adapter = getAdapter();
		if (mHeaderView == null || !(adapter instanceof IPinnedHeader))
			return;
		IPinnedHeader pinned = (IPinnedHeader) adapter;
		int state = pinned.getPinnedHeaderState(position);
		if (state == IPinnedHeader.PINNED_HEADER_GONE) {
			mHeaderView.setVisibility(View.GONE);
			return;
		}
		int height = mHeaderView.getMeasuredHeight();
		int y = 0;
		// The next header row is the second visible row; it pushes the pinned one up.
		View next = getChildAt(1);
		if (state == IPinnedHeader.PINNED_HEADER_PUSHED_UP && next != null && next.getTop() < height)
			y = next.getTop() - height;
		pinned.configurePinnedHeader(mHeaderView, position);
		mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
		mHeaderView.setVisibility(View.VISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null)
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		if (mIndexBarView != null)
			measureChild(mIndexBarView, widthMeasureSpec, heightMeasureSpec);
		if (mPreviewView != null)
			measureChild(mPreviewView, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (mHeaderView != null)
			configureHeaderView(getFirstVisiblePosition());
		if (mIndexBarView != null)
			mIndexBarView.layout(width - mIndexBarView.getMeasuredWidth(), 0, width,
					mIndexBarView.getMeasuredHeight());
		if (mPreviewView != null) {
			int left = (width - mPreviewView.getMeasuredWidth()) / 2;
			int top = (height - mPreviewView.getMeasuredHeight()) / 2;
			mPreviewView.layout(left, top, left + mPreviewView.getMeasuredWidth(),
					top + mPreviewView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && mHeaderView.getVisibility() == View.VISIBLE)
			drawChild(canvas, mHeaderView, getDrawingTime());
		if (mIndexBarView != null && mIndexBarVisibility)
			drawChild(canvas, mIndexBarView, getDrawingTime());
		if (mPreviewView != null && mPreviewView.getVisibility() == View.VISIBLE)
			drawChild(canvas, mPreviewView, getDrawingTime());
	}

	/**
	 * A touch that begins on the visible index bar goes to the bar, not the list, until it is
	 * released; releasing hides the preview.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			mIndexing = mIndexBarView != null && mIndexBarVisibility
					&& ev.getX() >= mIndexBarView.getLeft() && ev.getY() < mIndexBarView.getBottom();
		if (!mIndexing)
			return super.dispatchTouchEvent(ev);
		mIndexBarView.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIndexing = false;
			if (mPreviewView != null)
				mPreviewView.setVisibility(View.GONE);
			invalidate();
		}
		return true;
	}

	@Override
	public void filterList(float y, int lastPosY, String indexChar) {
		if (mPreviewView instanceof TextView) {
			((TextView) mPreviewView).setText(indexChar);
			mPreviewView.setVisibility(View.VISIBLE);
		}
		setSelection(lastPosY);
		invalidate();
	}
}
