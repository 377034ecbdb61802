/*
 * Stacks children vertically and, once the first child is at least half the height, pushes it
 * off-screen and stretches the second child up to the top. Each layout pass checks the fit and
 * compares it with the previous pass. When the result flips, it requests one more layout.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brarefen.im.utils.LOG;

public class MucUsersHideView extends LinearLayout {
	private boolean mUsersHidden;
	private boolean mFits = true;
	
	public MucUsersHideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(VERTICAL);
	}
	
	@Override
	public void onMeasure(int wspec, int hspec) {
		super.onMeasure(wspec, hspec);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		final int height = b - t;
		final int views_count = getChildCount();
		
		final boolean old_fits = mFits;
		mFits = true;
		if (views_count > 0) {
			// Example: with height 400, the first child fits only while it is under 200 px tall.
			boolean fits = getViewHeight(getChildAt(0)) < (height / 2); // 1/2 height
			// Compared with the value from the previous layout pass.
			boolean fits_changed = old_fits != fits;
			mFits = fits;
			relayoutViews(fits ? false : true);
			if (fits_changed) {
				requestLayout();
				LOG.DO("MucUsersHideView", "Layout requested");
			}
		}
	}
	
	/**
	 * Moves the first child 5000 px up and left and stretches the second child's top to 0; this
	 * requires a second child.
	 */
	private void relayoutViews(boolean hide_first) {
		if (hide_first) {
			View v = getChildAt(0);
			int l = v.getLeft();
			int t = v.getTop();
			int r = v.getRight();
			int b = v.getBottom();
			l -= 5000;
			t -= 5000;
			r -= 5000;
			b -= 5000;
			v.layout(l, t, r, b);
			v = getChildAt(1);
			l = v.getLeft();
			t = 0;
			r = v.getRight();
			b = v.getBottom();
			v.layout(l, t, r, b);
		}
	}
	
	private int getViewHeight(View v) {
		return v.getBottom() - v.getTop();
	}
	
	public void setUsersHidden(boolean hidden) {
		mUsersHidden = hidden;
		getChildAt(0).setVisibility(hidden ? GONE : VISIBLE);
	}
}
