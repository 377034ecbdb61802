/*
 * An ImageView that shows a spinner drawable and rotates it around its centre without end. The
 * rotation is started from dispatchDraw on the first draw and again after every change to VISIBLE,
 * when the view's width and height are available for the pivot.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class IndProgressView extends ImageView {
		
	@SuppressWarnings("unused")
	public IndProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndProgressView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		Drawable drawable = FastResources.getDrawable(R.drawable.spinner_48_inner_holo);
		
		setImageDrawable(drawable);	
	}
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			mDrawnFirstTime = true;
			invalidate();
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (mDrawnFirstTime) {
			mDrawnFirstTime = false;
			// Pivot at half the view size, for example (24, 24) for a 48x48 view; one linear turn
			// every 2000 ms, repeated indefinitely.
			Animation rotateAnimation = new RotateAnimation(0, 360, getWidth()/2, getHeight()/2);
			rotateAnimation.setDuration(2000);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			startAnimation(rotateAnimation);
		}
	}
	
	/**
	 * True until the rotation starts; each return to VISIBLE sets it again so the next draw
	 * restarts the animation.
	 */
	private boolean mDrawnFirstTime = true;
}
