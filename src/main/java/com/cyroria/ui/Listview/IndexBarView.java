package com.cyroria.ui.Listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws the section letters evenly down its height. Touching or moving over a letter moves the
 * list to that section through filterList.
 */
public class IndexBarView extends View {

	IIndexBarFilter mListView;
	ArrayList<HashMap<String, String>> mListItems;
	ArrayList<Integer> mListSectionPos;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	public void setData(PinnedHeaderListView listView, ArrayList<HashMap<String, String>> listItems,
			ArrayList<Integer> listSectionPos) {
		mListView = listView;
		mListItems = listItems;
		mListSectionPos = listSectionPos;
	}

	String letter(int section) {
		return mListItems.get(mListSectionPos.get(section)).get("PatientName");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mListSectionPos == null ? 0 : mListSectionPos.size();
		if (count == 0)
			return;
		float slot = getHeight() / (float) count;
		// Centre each letter vertically in its slot.
		float offset = slot / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
		for (int i = 0; i < count; i++)
			canvas.drawText(letter(i), getWidth() / 2f, i * slot + offset, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mListSectionPos == null ? 0 : mListSectionPos.size();
		int action = event.getActionMasked();
		if (count > 0 && getHeight() > 0
				&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			// The letter whose slot holds y; above or below the bar gives the first or last.
			int section = (int) (event.getY() * count / getHeight());
			section = Math.max(0, Math.min(count - 1, section));
			mListView.filterList(event.getY(), mListSectionPos.get(section), letter(section));
		}
		return true;
	}
}
