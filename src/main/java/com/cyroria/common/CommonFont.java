/*
 * Walks a view tree depth first and switches each TextView, including subclasses such as Button
 * and EditText, to sans-serif.
 */
package com.cyroria.common;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView in a view's tree the app's typeface, keeping its style.
 */
public class CommonFont {

	public static void setfont(Context context, View view) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// A null typeface counts as NORMAL; a bold view, for example, keeps BOLD in the new
			// typeface.
			int style = tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle();
			tv.setTypeface(Typeface.create("sans-serif", style));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setfont(context, group.getChildAt(i));
			}
		}
	}
}
