/*
 * An icon showing a message's delivery state. Delivered takes priority over sent, and neither
 * shows a loader drawable that spins. setState recomputes the icon only when a flag actually
 * changes, and every draw starts or clears the rotation to match the flags. In the layout editor
 * the view shows the delivered state.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class MessageStateMonitor extends ImageView {
	
	@SuppressWarnings("unused")
	public MessageStateMonitor(Context context, AttributeSet atrs) {
		super(context, atrs);
		
		if (isInEditMode()) { 
			mDelivered = true; 
		}
		
		computeIcon();
	}
	
	public void setState(boolean sent, boolean delivered) {
		if (mSent != sent || mDelivered != delivered) {
			mSent = sent;
			mDelivered = delivered;
			computeIcon();		
		}
	}
	
	/**
	 * Checked in priority order, so delivered shows its icon even when sent is false.
	 */
	private void computeIcon() {
		if (mDelivered) {
			setImageResource(R.drawable.ft_ic_message_state_delivered);
		} else if (mSent) {
			setImageResource(R.drawable.ft_ic_message_state_sent);
		} else {
			Drawable drawable = FastResources.getDrawable(R.drawable.ft_ic_loader_blue);
			setImageDrawable(drawable);
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mSent && !mDelivered) {
			// The animation starts only when none is attached, so later draws do not restart it.
			if (getAnimation() == null) {
				// The pivot is the centre of the padded content area; for example, width 40 with
				// left padding 4 and right padding 0 gives (40+4-0)/2 = 22.
				float pivotX = (getWidth() + getPaddingLeft() - getPaddingRight())/2f;
				float pivotY = (getHeight() + getPaddingTop() - getPaddingBottom())/2f;
				Animation rotateAnimation = new RotateAnimation(0, 360, pivotX, pivotY);
				rotateAnimation.setDuration(2000);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				startAnimation(rotateAnimation);
			}
		} else {
			// Once sent or delivered, the rotation is removed on the next draw.
			clearAnimation();
		}
	}
		
	private boolean mSent;
	private boolean mDelivered;	
}
