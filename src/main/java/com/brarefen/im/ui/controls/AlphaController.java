/*
 * A vertical LinearLayout whose content can be faded and whose touch input can be switched off.
 * applyAlpha uses setAlpha on newer platforms. On SDK 11 and below it keeps an alpha that
 * dispatchDraw applies through an offscreen layer around the children. While touches are blocked,
 * the children receive cancels instead of the real events.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class AlphaController extends LinearLayout
{
    private boolean mOldAPI = (Build.VERSION.SDK_INT <= 11);
    private boolean mAllowTouchEvents;
    private int mOldCompatibleAlpha;
    
    public AlphaController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Field initializers have already set mOldAPI, so this starts fully opaque on either path;
        // on the layer path the stored alpha is 255.
        applyAlpha(1);
        mAllowTouchEvents = true;
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        // The children get a cancel at the event's position instead of the event, so a press
        // already in progress is released; false reports the event as not handled.
        if (!mAllowTouchEvents)
        {
            MotionEvent cancelation_event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
            super.dispatchTouchEvent(cancelation_event);
            cancelation_event.recycle();
        }
        else
        {
            handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }

    public void setAllowTouchEvents(boolean allow)
    {
        mAllowTouchEvents = allow;
    }
    
    public void applyAlpha(float value)
    {
        if (!mOldAPI)
        {
            try
            {
                // Looked up reflectively; any failure is swallowed and the alpha stays as it was.
                Method set_alpha = this.getClass().getMethod("setAlpha", float.class);
                set_alpha.invoke(this, value);
            }
            catch (Throwable e) {}
        }
        else
        {
            // Example: 0.5 gives (int)127.5 = 127.
            mOldCompatibleAlpha = (int)(255f * value);
            invalidate();
        }
    }
    
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        if (!mOldAPI)
        {
            super.dispatchDraw(canvas);
        }
        else
        {
            int save = canvas.getSaveCount();
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), mOldCompatibleAlpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
