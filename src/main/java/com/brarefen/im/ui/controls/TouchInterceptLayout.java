/*
 * Watches touches passing through the layout and reports when a drag starts and ends, without
 * consuming or changing any event. A drag starts on the first move of at least the threshold on
 * either axis from the down point. It ends on up or cancel, and the listener hears each transition
 * once.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brarefen.im.utils.FastResources;

public class TouchInterceptLayout extends FrameLayout {

    private float mLastX;
    private float mLastY;
    private boolean mDragging = false;
    /**
     * The threshold is 2 density-scaled pixels plus one, so it is at least 1 pixel even when
     * scaling gives 0.
     */
    private int mDragDetection = FastResources.intByDensity(2) + 1;
    private OnDragListener mDragListener;

    public TouchInterceptLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastX = x;
            mLastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The distance is measured from the ACTION_DOWN point, not from the previous move, so
            // slow drifts also count.
            if (!mDragging && (Math.abs(x - mLastX) >= mDragDetection || Math.abs(y - mLastY) >= mDragDetection)) {
                mDragging = true;
                if (mDragListener != null) {
                    mDragListener.onDragStateChanged(mDragging);
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (mDragging) {
                mDragging = false;
                if (mDragListener != null) {
                    mDragListener.onDragStateChanged(mDragging);
                }
            }
        }
        // Every event is passed on unchanged, and the children's result is returned.
        return super.dispatchTouchEvent(ev);
    }

    public void setDragListener(OnDragListener listener) {
        mDragListener = listener;
    }


    public interface OnDragListener {
        public void onDragStateChanged(boolean startOrEnd);
    }
}
