/*
 * Draws the stickers store button: a centered store icon, a one-pixel divider on the trailing edge
 * and, when a count is set, a rounded badge showing that count near the upper right. setCount
 * stores the label text and requests a layout. onLayout turns that label into badge bounds in
 * mTextBackBounds. draw then paints the divider, the button itself, and finally the badge from
 * those cached bounds, so the badge always sits above the icon.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

public class StickersStoreTabButton extends ImageButton {
    
    private TextPaint mLabelPaint;
    private Paint mLabelBackPaint;
    private Paint mDividerPaint;
    private boolean mDrawDivider;
    /**
     * Null means no badge. setCount sets it to null for a count of zero.
     */
    private String mCountLabel;
    private float mLabelPadding;
    private float mBubbleLeft;
    private float mBubbleTop;
    private Rect mTextBounds = new Rect();
    /**
     * Measured advance width of the label, used to center the text in the badge.
     */
    private float mTextWidth;
    /**
     * Written only by onLayout and read by draw.
     */
    private RectF mTextBackBounds = new RectF();
    private float mRoundDiameter;
    private boolean mRTL;
    

    public StickersStoreTabButton(Context context) {
        super(context);
        init(context);
        
    }

    public StickersStoreTabButton(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
        
    }
    
    private void init(Context context) {
        mLabelPadding = FastResources.floatByDensity(3);
        mRoundDiameter = FastResources.floatByDensity(8);
        
        mLabelPaint = new TextPaint();
        mLabelPaint.setAntiAlias(true);
        mLabelPaint.setColor(0xFFE7ECF0);
        mLabelPaint.setTextSize(FastResources.floatByDensity(11));
        
        mLabelBackPaint = new Paint();
        mLabelBackPaint.setAntiAlias(true);
        mLabelBackPaint.setStrokeWidth(FastResources.floatByDensity(2));
        
        mDividerPaint = new Paint();
        mDividerPaint.setColor(0xFFB7BCC2);
        mDrawDivider = true;
        
        // In the layout editor FastResources is not consulted, and mRTL stays false.
        if (!isInEditMode())
            mRTL = FastResources.itIsRTL();
        
        setImageResource(R.drawable.ft_ic_stickers_store);
        setBackgroundResource(R.drawable.abs__list_selector_holo_light);
        setScaleType(ImageView.ScaleType.CENTER);
    }
    
    public void setDrawDivider(boolean draw) {
        mDrawDivider = draw;
    }
    
    public void setCount(int count) {
        // A count of 150 becomes "99+" and a count of 7 becomes "7". Any other nonzero value,
        // including a negative one, goes to intToString unchanged.
        if (count == 0)
            mCountLabel = null;
        else if (count > 99)
            mCountLabel = StringUtils.intToString(99) + "+";
        else
            mCountLabel = StringUtils.intToString(count);
        
        // A new label needs new bubble bounds, which onLayout computes.
        requestLayout();
        invalidate();
    }
    
    @SuppressLint("NewApi")
    public void setPictureAlpha(int alpha) {
        // Both branches set the image alpha on a 0–255 scale; below API 16 this uses the older int
        // overload of setAlpha.
        if (Build.VERSION.SDK_INT < 16)
            setAlpha(alpha);
        else
            setImageAlpha(alpha);
    }
    
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Bubble bounds are computed only here, on every layout while a label is set.
        if (mCountLabel != null) {
            int width = r - l;
            int height = b - t;
            
            
            // Integer divisions put the anchor at about seven eighths of the width: a width of 80
            // gives 40+20+10=70. A height of 60 gives a top anchor of 15.
            mBubbleLeft = width/2 + width/4 + width/8;
            mBubbleTop = height/4;
            
            mLabelPaint.getTextBounds(mCountLabel, 0, mCountLabel.length(), mTextBounds);
            
            int text_height = mTextBounds.height();
            // Width is at least the height, so a single digit still gets a roughly square badge.
            int text_width = Math.max(mTextBounds.width(), text_height);
            mTextWidth = mLabelPaint.measureText(mCountLabel);
            
            // With padding 3, text width 12 and text height 8, left becomes 70-15=55 and right
            // becomes 55+6+12=73. Top becomes 15-7=8 and bottom 8+6+8=22, so the badge is centered
            // on the quarter-height line.
            mBubbleLeft -= mLabelPadding + text_width;
            mBubbleTop -= mLabelPadding + text_height/2;
            
            mTextBackBounds.left = mBubbleLeft;
            mTextBackBounds.top = mBubbleTop;
            mTextBackBounds.right = mTextBackBounds.left + mLabelPadding * 2 + text_width;
            mTextBackBounds.bottom = mTextBackBounds.top + mLabelPadding * 2 + text_height;
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        
        if (mDrawDivider) {
            // In RTL the divider is the first pixel column. Otherwise it starts at the last pixel
            // column.
            if (mRTL)
                canvas.drawRect(0, 0, 1, height, mDividerPaint);
            else
                canvas.drawRect(width - 1, 0, width + 3, height, mDividerPaint);
        }
        
        // The divider is painted first so the background and icon draw over it. The badge comes
        // afterwards so it stays on top.
        super.draw(canvas);
        
        if (mCountLabel != null) {
            // The first pass also draws the 2dp stroke in the light color, which reaches outside
            // the rectangle. The blue fill that follows covers only the inside, leaving a light
            // ring.
            mLabelBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mLabelBackPaint.setColor(0xFFE7ECF0);
            canvas.drawRoundRect(mTextBackBounds, mRoundDiameter, mRoundDiameter, mLabelBackPaint);
            mLabelBackPaint.setStyle(Paint.Style.FILL);
            mLabelBackPaint.setColor(0xFF33B5E5);
            canvas.drawRoundRect(mTextBackBounds, mRoundDiameter, mRoundDiameter, mLabelBackPaint);
            
            float allowed_text_width = mTextBackBounds.width();
            float text_x = mTextBackBounds.left + allowed_text_width/2 - mTextWidth/2;
            // The baseline sits one padding below the top, plus the text size minus the descent.
            float text_y = mTextBackBounds.top + mLabelPadding + mLabelPaint.getTextSize() - mLabelPaint.descent();
            canvas.drawText(mCountLabel, text_x, text_y, mLabelPaint);
        }
    }
}
