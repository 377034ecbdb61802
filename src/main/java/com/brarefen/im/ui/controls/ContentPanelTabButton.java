/*
 * Image button for a tab strip that paints its own active-tab look under the icon. When active, it
 * fills the whole tab with a back colour and draws an indicator bar along the top edge; it can
 * also draw a one-pixel vertical divider on one side. The custom rectangles are drawn first, and
 * then ImageButton draws its background and icon over them. setTabAsActive repaints at once, while
 * setDrawDivider only takes effect at the next redraw.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class ContentPanelTabButton extends ImageButton
{

	//------------------------
	// Members data
	//------------------------
	private boolean mActive;
	
	/**
	 * Paints the indicator bar along the top edge of an active tab; the next paint fills the whole
	 * tab behind it.
	 */
	private Paint mActiveIndicatorPaint;
	private Paint mActiveIndicatorBackPaint;
	/**
	 * Bar height in pixels: 4 dp scaled by the screen density at runtime, or a fixed 7 in the
	 * layout editor.
	 */
	private int mActiveIndicatorHeight;

	private boolean mDrawDivider;
	private Paint mDividerPaint;
	/**
	 * Read once in init; it picks which edge gets the divider and is not updated afterwards.
	 */
	private boolean mRTL;

	
	//------------------------
	// Construction
	//------------------------
	public ContentPanelTabButton(Context context)
	{
		super(context);
		init(context);
	}

	public ContentPanelTabButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	
	//------------------------
	// Private
	//------------------------
	private void init(Context context)
	{
		mActiveIndicatorPaint = new Paint();
		mActiveIndicatorPaint.setColor(0xFF71BFE6);
		
		mActiveIndicatorBackPaint = new Paint();
		mActiveIndicatorBackPaint.setColor(0xFFD4DBE1);
		
		mDividerPaint = new Paint();
		mDividerPaint.setColor(0xFFB7BCC2);
		
		mDrawDivider = true;
		
		// In the layout editor, FastResources is not called and the tab starts active, so the
		// preview shows the indicator.
		if (isInEditMode())
		{
			mActiveIndicatorHeight = 7;
			mActive = true;
		} else
		{
			mActiveIndicatorHeight = FastResources.intByDensity(4);
			mRTL = FastResources.itIsRTL();
		}

		setBackgroundResource(R.drawable.abs__list_selector_holo_light);
		setScaleType(ScaleType.CENTER);
	}

	
	//------------------------
	// Public
	//------------------------
	public void setTabAsActive(boolean value)
	{
		mActive = value;
		invalidate();
	}
	
	/**
	 * No invalidate here, so the change shows at the next draw.
	 */
	public void setDrawDivider(boolean value)
	{
		mDrawDivider = value;
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	/**
	 * Alpha is 0 to 255; below Jelly Bean the older int setAlpha is used, and from API 16
	 * setImageAlpha is used.
	 */
	public @SuppressLint("NewApi") void setPictureAlpha(int alpha)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			setAlpha(alpha);
		else
			setImageAlpha(alpha);
	}
	
	/**
	 * Width and height come from the view's bounds, so every rectangle is in local coordinates
	 * starting at 0,0.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		int width = getRight() - getLeft();
		int height = getBottom() - getTop();
	
		if (mActive)
		{
			canvas.drawRect(0, 0, width,  height,  mActiveIndicatorBackPaint);
			canvas.drawRect(0, 0, width,  mActiveIndicatorHeight,  mActiveIndicatorPaint);
		}
		
		if (mDrawDivider)
		{
			// In RTL the divider is the leftmost pixel column; otherwise it starts at the
			// rightmost column.
			if (mRTL)
				canvas.drawRect(0, 0, 1, height,  mDividerPaint);
			else
				canvas.drawRect(width - 1, 0, width + 3, height,  mDividerPaint);
		}
		
		super.draw(canvas);
	}

}
