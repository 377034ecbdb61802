/*
 * Logs the height offered by each measure pass and stores it in a static field shared by all
 * instances, logging it a second time only when it changed.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.view.View;

import com.brarefen.im.utils.LOG;

public class ContentHeightLogView extends View {

	/**
	 * Last height seen in onMeasure; 0 until the first measure.
	 */
	public static int mCurrentScreenHeight = 0;
	
	public ContentHeightLogView(Context context) {
		super(context);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int sh = MeasureSpec.getSize(heightMeasureSpec);
		final boolean changed = mCurrentScreenHeight != sh;
		LOG.DO("RootLayout", "Content height pre calc: " + sh);
		if (changed) {
			mCurrentScreenHeight = sh;
			LOG.DO("RootLayout", "Content height: " + sh);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
