/*
 * A FrameLayout that, when its parent gives an AT_MOST width, measures as if only 80% of that
 * width were available; other width modes and the height pass through unchanged.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SpecialFrame extends FrameLayout {

	public SpecialFrame(Context context) {
		super(context);
	}

	public SpecialFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpecialFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int wspec, int hspec) {
		int wmode = View.MeasureSpec.getMode(wspec);
		int wsize = View.MeasureSpec.getSize(wspec);
		if (wmode == View.MeasureSpec.AT_MOST) {
			wmode = View.MeasureSpec.AT_MOST;
			// Example: AT_MOST 500 px becomes AT_MOST 400 px; the cast truncates fractions.
			wsize = (int)(((float)wsize) * 0.8F);
		}
		
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(wsize, wmode), hspec);
	}

}
