/*
 * Performs a click on itself when a touch ends within the system touch slop of where it started,
 * watching events on their way to children while returning the base class's decision on
 * interception.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ScrollSafeLayout extends FrameLayout {	

	private ViewConfiguration mViewConfiguration;
	private float mLastX;
	private float mLastY;
	
	public ScrollSafeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewConfiguration = ViewConfiguration.get(this.getContext());
	}

	public ScrollSafeLayout(Context context) {
		super(context);
		mViewConfiguration = ViewConfiguration.get(this.getContext());
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// The slop is checked on each axis separately; example: with a slop of 24, moving 20
			// across and 30 down is not a click.
			int touch_slop = mViewConfiguration.getScaledTouchSlop();
			if (Math.abs(mLastX - ev.getX()) <= touch_slop &&
			Math.abs(mLastY - ev.getY()) <= touch_slop) {
				
				performClick();
				
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
}
