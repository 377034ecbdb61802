/*
 * Draws a thin progress indicator: a white band across the middle third of the view, overlaid by a
 * translucent full-height bar whose width is progress / max of the view width. The bar starts at
 * the right edge in right-to-left layouts. Setters redraw only when the value changes, and
 * asPercentage formats the same ratio as an integer percent.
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

public class ThinProgress extends View implements ProgressBar {
    private static final int BACKGROUND_COLOR = 0xffffffff;
    private Rect mBackgroundRect = new Rect();
    private Rect mProgressRect = new Rect();
    private Paint mBackgroundPaint = new Paint();
    private Paint mProgressPaint;
    private long mProgress;
    private long mMax;

    public ThinProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setColor(BACKGROUND_COLOR);
        mProgressPaint = new Paint();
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

        // The band is the middle third. When the height is not divisible by 3 it moves down one
        // pixel; for example, a height of 10 gives band 3, shift 1, rows 4 to 7.
        int back_part = cy / 3;
        int back_shift = 0;
        if (back_part * 3 != cy) {
            back_shift = 1;
        }
        mBackgroundRect.set(0, back_part + back_shift, cx, back_part * 2 + back_shift);

        int rcx = 0; // Progress width in pixels to draw
        if (mMax == 0) {
            // No max value no progress
            rcx = 0;
        } else {
            // ...otherwise get proportions
            rcx = (int)(mProgress * cx / mMax);
        }

        boolean is_rtl = false;
        // The RTL lookup is skipped in the layout editor, which draws left to right.
        if (!isInEditMode()) {
            is_rtl = FastResources.itIsRTL();
        }
        if (is_rtl) { // right to left (right aligned)
            mProgressRect.set(cx - rcx, 0, cx, cy);
        } else { // left to right (left aligned)
            mProgressRect.set(0, 0, rcx, cy);
        }

        // Background line in the middle third
        canvas.drawRect(mBackgroundRect, mBackgroundPaint);
        // The progress bar is drawn after the band, so it covers it over the full height.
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
            // For example, 50 of 200 gives 5000 / 200 = 25, shown as "25%"; a max of 0 reports
            // "0%".
            res = (int)(mProgress * 100L / mMax);
        }
        return StringUtils.intToString(res) + '%';
    }
}
