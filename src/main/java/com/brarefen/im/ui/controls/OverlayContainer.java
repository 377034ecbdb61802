/*
 * Frame layout that can wash its children with a translucent white layer; setOverlayEnabled
 * toggles it and triggers a redraw.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverlayContainer extends FrameLayout {
	private boolean mOverlayEnabled;
	
	public OverlayContainer(Context context) {
		super(context);
	}

	public OverlayContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOverlayEnabled(boolean enabled) {
		mOverlayEnabled = enabled;
		invalidate();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (mOverlayEnabled) {
			// Painted after the children so it covers them; alpha 125 of 255 leaves them about
			// half visible.
			canvas.drawARGB(125, 255, 255, 255);
		}
	}
}
