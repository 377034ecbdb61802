/*
 * Shows a gallery tab whose icon is replaced by a centered 24dp spinner until a bitmap arrives.
 * setImageBitmap switches between icon and spinner. setTabAsActive toggles a highlight that draw
 * paints as a full background fill with a colored strip along the top. A one-pixel divider is
 * drawn on the trailing edge, as in the store button.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class StickersTabButton extends FrameLayout {

    private ImageView mImage;
    private ProgressBar mProgress;
    private Paint mActiveIndicatorPaint;
    private Paint mActiveIndicatorBackPaint;
    private Paint mDividerPaint;
    private boolean mDrawDivider;
    private int mActiveIndicatorHeight;
    private boolean mActive;
    private boolean mRTL;
    

    public StickersTabButton(Context context) {
        super(context);
        
        mImage = new ImageView(context);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_medium_holo_inverse));
        
        int progress_size = FastResources.intByDensity(24);    
        
        mImage.setScaleType(ImageView.ScaleType.CENTER);
        // The image starts hidden, so the spinner shows until setImageBitmap receives a non-null
        // bitmap.
        mImage.setVisibility(View.INVISIBLE);
        addView(mImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mProgress, new LayoutParams(progress_size, progress_size, Gravity.CENTER));
        
        mActiveIndicatorPaint = new Paint();
        mActiveIndicatorPaint.setColor(0xFF71BFE6);
        
        mActiveIndicatorBackPaint = new Paint();
        mActiveIndicatorBackPaint.setColor(0xFFD4DBE1);

        mDividerPaint = new Paint();
        mDividerPaint.setColor(0xFFB7BCC2);
        mDrawDivider = true;
        
        // In the layout editor the tab previews as active, with a fixed 7-pixel strip and no RTL
        // check.
        if (isInEditMode()) {
            mActiveIndicatorHeight = 7;
            mActive = true;
        }
        else {
            mActiveIndicatorHeight = FastResources.intByDensity(4);
            mRTL = FastResources.itIsRTL();
        }
        
        setBackgroundResource(R.drawable.abs__list_selector_holo_light);
    }
    
    public void setTabAsActive(boolean active) {
        mActive = active;
        // setDrawDivider, unlike this method, does not invalidate, so a divider change appears
        // only on the next redraw.
        invalidate();
    }
    
    public void setDrawDivider(boolean draw) {
        mDrawDivider = draw;
    }
    
    public boolean isActive() {
        return mActive;
    }
    
    public void setImageBitmap(Bitmap bitmap) {
        mImage.setImageBitmap(bitmap);
        
        // A null bitmap switches back to the spinner. StickersTabs passes null for purchased
        // galleries that are not yet downloaded.
        if (bitmap == null) {
            mImage.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
        }
        else {
            mImage.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }
        
    @SuppressLint("NewApi")
    public void setPictureAlpha(int alpha) {
        // Same API-level split as the store button, applied to the child image.
        if (Build.VERSION.SDK_INT < 16)
            mImage.setAlpha(alpha);
        else
            mImage.setImageAlpha(alpha);
    }
    
    @Override
    public void draw(Canvas canvas) {
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        
        // These are painted before super.draw, so the background drawable and the children draw on
        // top of the highlight.
        if (mActive) {
            canvas.drawRect(0, 0, width, height, mActiveIndicatorBackPaint);
            canvas.drawRect(0, 0, width, mActiveIndicatorHeight, mActiveIndicatorPaint);
        }
        
        if (mDrawDivider) {
            if (mRTL)
                canvas.drawRect(0, 0, 1, height, mDividerPaint);
            else
                canvas.drawRect(width - 1, 0, width + 3, height, mDividerPaint);
        }
        
        super.draw(canvas);
    }

}
