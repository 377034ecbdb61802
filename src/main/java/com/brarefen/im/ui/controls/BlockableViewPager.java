/*
 * A ViewPager that stops paging while the image on the current page is zoomed in, sending touches
 * straight to that image viewer instead. Any exception during dispatch is caught, logged when
 * logging is enabled, and reported as an unhandled event.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarefen.im.utils.LOG;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class BlockableViewPager extends ViewPager
{
    /**
     * Reused buffer for getLocationOnScreen results.
     */
    private int[] mHelper = new int[2];
    
    public BlockableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        try
        {
            return dispatchTouchEventImpl(event);
        }
        catch (Throwable t)
        {
            if (LOG.isLogEnabled())
            {
                LOG.DO("BlockableViewPager", 
                                "Error occured while dispatching MotionEvent",
                                t);
            }
        }
 
        return false;
    }
    
    public boolean dispatchTouchEventImpl(MotionEvent event)
    {
        ViewGroup container = null;
        
        getLocationOnScreen(mHelper);
        int this_left = mHelper[0], this_right = this_left + getWidth();
        // Picks the first child whose on-screen horizontal extent lies fully inside the pager,
        // that is, a page fully in view; it must be a ViewGroup.
        for (int i = 0; i < getChildCount(); i++)
        {
            View view = getChildAt(i);
            view.getLocationOnScreen(mHelper);
            int view_left = mHelper[0], view_right = view_left + view.getWidth();
            if (view_left >= this_left && view_right <= this_right)
            {
                container = (ViewGroup)view;
                break;
            }
        }
        
        if (container != null)
        {
            View child = container.getChildAt(0);
            if (child instanceof ImageViewTouch)
            {
                ImageViewTouch viewer = (ImageViewTouch)child;
                // Zoomed beyond 1.0, the viewer gets the event directly and the pager's own
                // dispatch, and with it swiping, is skipped.
                if (viewer.getScale() > 1.0f)
                {
                    return viewer.dispatchTouchEvent(event);
                }
                else
                {
                    return super.dispatchTouchEvent(event);
                }
            }
        }
        
        // Pages without an ImageViewTouch as first child, or no fully visible page, are handled by
        // normal paging.
        return super.dispatchTouchEvent(event);
    }
}
