package com.cyroria.common;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Takes the underline off a link.
 */
public class NoUnderlineSpan extends UnderlineSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
