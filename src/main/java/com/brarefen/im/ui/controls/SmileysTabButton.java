/*
 * Image button for a smiley tab that paints its own active highlight and a one-pixel divider
 * beneath the normal button drawing.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class SmileysTabButton extends ImageButton {

	private boolean mRTL;
	private int mActiveIndicatorHeight;
	private Paint mActiveIndicatorPaint;
	private Paint mActiveIndicatorBackPaint;
	private Paint mDividerPaint;
	private boolean mActive;
	private boolean mDrawDivider;

	public SmileysTabButton(Context context, AttributeSet attrs) {
		super( context, attrs );

		// Colors are given as packed ARGB ints.
		mActiveIndicatorPaint = new Paint();
		mActiveIndicatorPaint.setColor( -9322522 );

		mActiveIndicatorBackPaint = new Paint();
		mActiveIndicatorBackPaint.setColor( -2827295 );

		mDividerPaint = new Paint();
		mDividerPaint.setColor( -4735806 );

		mDrawDivider = true;

		// In the layout editor the bar is a fixed 7 px and the tab shows as active. At runtime the
		// bar is 4 density-scaled pixels, and the divider side follows the layout direction.
		if (isInEditMode()) {
			mActiveIndicatorHeight = 7;
			mActive = true;
		}
		else {
			mActiveIndicatorHeight = FastResources.intByDensity( 4 );
			mRTL = FastResources.itIsRTL();
		}

		setBackgroundResource( R.drawable.abs__list_selector_holo_light );
		setScaleType( ImageView.ScaleType.CENTER );
	}

	public void setTabAsActive(boolean value) {
		mActive = value;
		invalidate();
	}

	/**
	 * Does not invalidate, so the change appears on the next redraw.
	 */
	public void setDrawDivider(boolean value) {
		mDrawDivider = value;
	}

	@Override
	public void draw(Canvas canvas) {
		final int width = getRight() - getLeft();
		final int height = getBottom() - getTop();
		if (mActive) {
			canvas.drawRect( 0, 0, width, height, mActiveIndicatorBackPaint );
			canvas.drawRect( 0, 0, width, mActiveIndicatorHeight, mActiveIndicatorPaint );
		}
		if (mDrawDivider) {
			if (mRTL)
				canvas.drawRect( 0, 0, 1, height, mDividerPaint );
			else
				canvas.drawRect( width - 1, 0, width + 3, height, mDividerPaint );
		}
		super.draw( canvas );
	}
}
