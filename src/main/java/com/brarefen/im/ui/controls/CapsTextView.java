/*
 * Shows its text in upper case: text from XML is converted once at inflation, and setTextCaps
 * converts later text; plain setText and the Context-only constructor leave the case as it is.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarefen.im.utils.StringUtils;

/**
 * Caps locks (ALL CAPS) text view.
 */
public class CapsTextView extends TextView {

	public CapsTextView(Context context) {
		super(context);
	}
	
	public CapsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CapsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		CharSequence text = getText();
		if (!StringUtils.isZeroLength(text)) {
			setText(text.toString().toUpperCase());
		}
	}
	
	/**
	 * Sets text caps programmatically.
	 * 
	 * @param text Text to be set.
	 */
	public void setTextCaps(String text) {
		// Input that isZeroLength reports as empty is ignored, so the old text stays.
		if (!StringUtils.isZeroLength(text)) {
			setText(text.toUpperCase());
		}
	}
	
}
