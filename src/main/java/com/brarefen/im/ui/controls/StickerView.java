/*
 * Shows one sticker bitmap above an indeterminate progress spinner. The sticker is named by a
 * gallery id and a sticker id and fetched from Galleries.StickersCache, from the demo cache or the
 * regular one, where preview mode is passed on. The load methods show the image and hide the
 * spinner when a bitmap is found; otherwise they hide the image and show the spinner only if the
 * background is enabled. While that spinner is visible with the background on, dispatchDraw paints
 * a tinted rounded rectangle behind it, coloured by message direction and layout direction.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brarefen.im.R;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.utils.FastResources;

public class StickerView extends FrameLayout {

	/**
	 * init sets this tag on every instance, so sticker views can be found by tag.
	 */
	public static final String VIEW_TAG = "sticker_view";
	
	public static final int BACKGROUND_TYPE_TRANSPARENT = 0;
	public static final int BACKGROUND_TYPE_INCOMING = 1;
	public static final int BACKGROUND_TYPE_OUTGOING = 2;
	
	public static final int BACKGROUND_COLOR_INCOMING = 0x3ECFD8DF;
	public static final int BACKGROUND_COLOR_OUTGOING = 0x3EAFE5FF;
	
	private boolean mBackgroundEnabled;
	/**
	 * Layout direction, read again on each setBackgroundEnabled call.
	 */
	private boolean mRTL;
	private Paint mBackgroundPaint;
	private float mBackgroundRounding;
	private int mDirection;
	
	private ImageView mImage;
	private ProgressBar mProgress;
	
	/**
	 * -1 means no sticker is assigned; reloadSticker does nothing until both ids are set.
	 */
	private int mGalleryId = -1;
	private int mStickerId = -1;
	
	/**
	 * Fixed at construction: demo mode reads the demo cache, and preview mode is passed to the
	 * regular cache lookup.
	 */
	private boolean mDemoMode;
	private boolean mPreviewMode;
	
	private RectF mBackgroundRect = new RectF();
	
	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public StickerView(Context context, boolean demo_mode, boolean preview_mode) {
		super(context);
		
		mDemoMode = demo_mode;
		mPreviewMode = preview_mode;
		
		init(context);
	}
	
	private void init(Context context) {
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);
		mBackgroundPaint.setStyle(Style.FILL);
		
		mImage = new ImageView(context);
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_medium_holo_inverse));
		
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		mProgress.setIndeterminate(true);
		
		mBackgroundRounding = FastResources.floatByDensity(7);
		
		// The image fills the frame (-1 is MATCH_PARENT). The 32dp centred spinner is added after
		// it, so it draws on top. The image stays invisible until a bitmap arrives.
		addView(mImage, -1, -1);
		
		int progress_size = FastResources.intByDensity(32);
		addView(mProgress, new LayoutParams(progress_size, progress_size, Gravity.CENTER));
		
		mImage.setVisibility(View.INVISIBLE);
		
		setTag(VIEW_TAG);
	}
	
	public void setBackgroundEnabled(boolean enabled, int direction) {
		mDirection = direction;
		mBackgroundEnabled = enabled;
		
		mRTL = FastResources.itIsRTL();
		
		if (!enabled) {
			// With no background the spinner is taken out of the frame, so later visibility
			// changes to it show nothing while a sticker loads.
			removeView(mProgress);
		}
		
		// In right-to-left layouts the two colours swap; any direction other than incoming counts
		// as outgoing.
		if (direction == BACKGROUND_TYPE_INCOMING) {
			mBackgroundPaint.setColor(!mRTL ? BACKGROUND_COLOR_INCOMING : BACKGROUND_COLOR_OUTGOING);
		} else {
			mBackgroundPaint.setColor(!mRTL ? BACKGROUND_COLOR_OUTGOING : BACKGROUND_COLOR_INCOMING);
		}
	}
	
	/**
	 * Records the ids without loading, so a later reloadSticker or reloadStickerIfMatched can
	 * fetch the bitmap.
	 */
	public void setStickerParams(int galleryId, int stickerId) {
		if (galleryId != mGalleryId || stickerId != mStickerId) {
			mGalleryId = galleryId;
			mStickerId = stickerId;
		}
	}
	
	public void setSticker(int galleryId, int stickerId) {
		mGalleryId = galleryId;
		mStickerId = stickerId;
		
		Bitmap sticker = null;
		if (mDemoMode) {
			sticker = Galleries.StickersCache.getDemoSticker(galleryId, stickerId);
		} else {
			sticker = Galleries.StickersCache.getSticker(galleryId, stickerId, mPreviewMode);
		}
		
		// On a cache miss the view waits on the spinner until a reload supplies the bitmap.
		if (sticker == null) {
			mImage.setImageDrawable(null);
			mImage.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(mBackgroundEnabled ? View.VISIBLE : View.GONE);
		} else {
			mImage.setImageBitmap(sticker);
			mImage.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true when this view holds the requested ids, so a caller can stop searching. A
	 * non-demo view shows a supplied bitmap directly and looks up the cache only when none is
	 * given; a demo view matches only without a bitmap and then reads the demo cache.
	 */
	public boolean reloadStickerIfMatched(int gallery_id, int sticker_id, Bitmap opt_sticker) {
		boolean reloaded = false;
		
		if (gallery_id == mGalleryId && sticker_id == mStickerId
				&& (!mDemoMode || opt_sticker == null)) {
			
			reloaded = true;
			
			Bitmap sticker = opt_sticker == null ? null : opt_sticker;
			if (sticker == null) {
				if (mDemoMode) {
					sticker = Galleries.StickersCache.getDemoSticker(gallery_id, sticker_id);
				} else {
					sticker = Galleries.StickersCache.getSticker(gallery_id, sticker_id, mPreviewMode);
				}
			}

			if (sticker == null) {
				mImage.setImageDrawable(null);
				mImage.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(mBackgroundEnabled ? View.VISIBLE : View.GONE);
			} else {
				mImage.setImageBitmap(sticker);
				mImage.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
			}
		}
		
		return reloaded;	
	}
	
	public boolean reloadSticker() {
		boolean reloaded = false;
		
		int gallery_id = mGalleryId;
		int sticker_id = mStickerId;
		
		// Runs only after both ids are set. The result says a load was tried, not that a bitmap
		// was found.
		if (gallery_id >= 0 && sticker_id >= 0) {
			reloaded = true;
			
			Bitmap sticker = null;
			if (mDemoMode) {
				sticker = Galleries.StickersCache.getDemoSticker(gallery_id, sticker_id);
			} else {
				sticker = Galleries.StickersCache.getSticker(gallery_id, sticker_id, mPreviewMode);
			}
			
			if (sticker == null) {
				mImage.setImageDrawable(null);
				mImage.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(mBackgroundEnabled ? View.VISIBLE : View.GONE);
			} else {
				mImage.setImageBitmap(sticker);
				mImage.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
			}
		}
		
		return reloaded;
	}
	
	public void dropSticker() {
		// The ids are kept, so reloadSticker can bring the bitmap back later.
		mImage.setImageDrawable(null);
		mImage.setVisibility(View.INVISIBLE);
		mProgress.setVisibility(mBackgroundEnabled ? View.VISIBLE : View.GONE);
	}
	
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// The rounded background appears only while waiting for a bitmap. It is drawn before the
		// children, so it sits behind the spinner.
		final boolean has_background = mBackgroundEnabled && mProgress.getVisibility() == View.VISIBLE;
		
		if (has_background) {
			mBackgroundRect.set(0, 0, getWidth(), getHeight());
			
			canvas.drawRoundRect(mBackgroundRect, mBackgroundRounding, mBackgroundRounding, mBackgroundPaint);
		}
		super.dispatchDraw(canvas);
	}

}
