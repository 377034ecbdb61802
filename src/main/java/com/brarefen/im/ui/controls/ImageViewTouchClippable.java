/*
 * ImageViewTouch whose clip bounds also work below API 18. From API 18 it hands off to View's
 * setClipBounds and getClipBounds. On older versions it keeps its own copy in mClipBounds,
 * repaints the affected area when it changes, and applies it with clipRect before the image is
 * drawn.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewTouchClippable extends ImageViewTouch
{
	/**
	 * Used only below API 18; holds a private copy of the caller's rectangle.
	 */
	Rect mClipBounds = null;

    public ImageViewTouchClippable(Context context)
    {
        super(context);
    }

    public ImageViewTouchClippable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ImageViewTouchClippable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

	@Override
	public void setClipBounds(Rect clipBounds)
    {
    	if (Build.VERSION.SDK_INT >= 18)
    		super.setClipBounds(clipBounds);
    	else
    	{
    		if (clipBounds != null)
    		{
    			if (!clipBounds.equals(mClipBounds))
    			{
    				if (mClipBounds == null)
    				{
        				// Turning clipping on or off invalidates the whole view.
        				invalidate();
        				mClipBounds = new Rect(clipBounds);
    				}
    				else
    				{
        				// Invalidates the union of the old and new rectangles: an old (0,0,50,50)
        				// and a new (20,20,100,80) give (0,0,100,80).
        				invalidate(
        					Math.min(mClipBounds.left,		clipBounds.left),
        					Math.min(mClipBounds.top,		clipBounds.top),
        					Math.max(mClipBounds.right,		clipBounds.right),
        					Math.max(mClipBounds.bottom,	clipBounds.bottom));
        				
            			mClipBounds.set(clipBounds);
    				}
    			}
    		}
    		else
    		{
    			if (mClipBounds != null)
    			{
    				invalidate();
    				mClipBounds = null;
    			}
    		}
    	}
    }

    @Override
    public Rect getClipBounds()
    {
    	// Below API 18, a copy is returned, so callers cannot change the stored bounds.
    	return Build.VERSION.SDK_INT >= 18 ? super.getClipBounds() : (mClipBounds != null ? new Rect(mClipBounds) : null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	// The clip is applied before ImageViewTouch draws, so only the area inside the bounds
    	// shows.
    	if (Build.VERSION.SDK_INT < 18 && mClipBounds != null)
    		canvas.clipRect(mClipBounds);
    	super.onDraw(canvas);
    }

}
