/*
 * Draws a full-height translucent bar whose width is progress / max of the view width. The bar is
 * aligned to the right edge in right-to-left layouts. Setters redraw only when the value changes,
 * and asPercentage reports the same ratio as an integer percent.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

public class WideProgress extends View implements ProgressBar {
    private Rect mProgressRect = new Rect();
    private Paint mProgressPaint = new Paint();
    private long mProgress;
    private long mMax;

    public WideProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        mProgressPaint.setColor(0xaa5cc0f1);

        // In the layout editor a half-filled bar is shown as a preview.
        if (isInEditMode()) {
            mProgress = 50;
            mMax = 100;
        }
    }

    @Override
    public void onMeasure(int wspec, int hspec) {
        // Takes the sizes offered by the parent's measure specs as they are, whatever the spec
        // mode.
        setMeasuredDimension(View.MeasureSpec.getSize(wspec), View.MeasureSpec.getSize(hspec));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        int cx = getWidth();
        int cy = getHeight();

        int rcx = 0; // Progress width in pixels to draw
        if (mMax == 0) {
            // No max value no progress
            rcx = 0;
        } else {
            // ...otherwise get proportions
            rcx = (int)(mProgress * cx / mMax);
        }

        // Right-to-left anchors the bar at the right edge: x from cx - rcx to cx.
        if (FastResources.itIsRTL()) { // right to left (right aligned)
            mProgressRect.set(cx - rcx, 0, cx, cy);
        } else { // left to right (left aligned)
            mProgressRect.set(0, 0, rcx, cy);
        }

        canvas.drawRect(mProgressRect, mProgressPaint);
    }

    @Override
    public void setProgress(long progress) {
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        invalidate();
    }

    @Override
    public void setMax(long max) {
        if (max == mMax) {
            return;
        }
        mMax = max;
        invalidate();
    }

    @Override
    public String asPercentage() {
        int res = 0;
        if (mMax == 0) {
            res = 0;
        } else {
            // Because mProgress is a long, the product is computed in long. For example, 30 of 120
            // gives 25, shown as "25%".
            res = (int)(mProgress * 100 / mMax);
        }
        return StringUtils.intToString(res) + '%';
    }
}
