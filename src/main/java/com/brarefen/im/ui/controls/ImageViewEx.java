/*
 * Custom-drawn view that shows a cached thumbnail for a ThumbnailSource, or a placeholder bitmap
 * until the thumbnail is available. While attached, it listens for SIGNAL_THUMBNAIL_LOADED; when
 * the signal's source equals the current one, the new bitmap replaces the old with a 128 ms
 * fade-out followed by a 128 ms fade-in. Drawing uses a centred destination rectangle that is
 * computed lazily and cached in mBounds until the next setBitmap. Bitmap sizes are scaled by
 * screen density, and with advanced scaling a real thumbnail that is not too large is drawn at
 * that size rather than stretched.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.brarefen.im.data.Signals;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

public class ImageViewEx extends View
{
	//-----------------------------
	// Static data
	//-----------------------------
	private static final String TAG = "ImageViewEx";

	//-----------------------------
	// Members data
	//-----------------------------
	private Bitmap mBitmap;
	/**
	 * Source of the current thumbnail; incoming signals are matched against it with equals.
	 */
	private ThumbnailSource mSource;
	private Signals.SignalCatcher mSignalCatcher;
	private Rect mBounds;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Converts bitmap pixel sizes in computeBounds.
	 */
	private float mDensity = getContext().getResources().getDisplayMetrics().density;
	private Bitmap mDummy;
	private boolean mAdvancedScaling;
	/**
	 * Set to true at each update and cleared only when the placeholder is shown, so the
	 * placeholder is always fitted to the view.
	 */
	private boolean mAdvancedScalingAddit;

	//-----------------------------
	// Construction
	//-----------------------------
	public ImageViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	//-----------------------------
	// Public methods
	//-----------------------------
	public void setThumbnailSource(ThumbnailSource source, Bitmap dummy, boolean advanced_scaling)
	{
		// Returns early when nothing would change: both sources null with the same dummy and flag,
		// or an equal source with a bitmap already set; anything else reloads.
		if (mSource == null && source == null && mDummy == dummy && mAdvancedScaling == advanced_scaling)
			return;
		if (mBitmap != null && mSource != null && source != null && mSource.equals(source) && mDummy == dummy && mAdvancedScaling == advanced_scaling)
			return;

		mSource = source;
		mDummy = dummy;
		mAdvancedScaling = advanced_scaling;
		updateContent(null, false);
	}

	private void updateContent(final Bitmap bitmap_param, boolean use_param)
	{
		mAdvancedScalingAddit = true;
		
		// Stops any running fade before new content is chosen.
		clearAnimation();

		// use_param is true only on the signal path, which supplies the freshly loaded bitmap.
		Bitmap cached = use_param ? bitmap_param : ThumbnailsCache.getThumbnail(mSource);
		if (cached != null)
		{
			if (use_param)
			{
				// Fades out from 1 to 0, sets the new bitmap at the end, then fades back in, about
				// 256 ms in total.
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
				aa.setDuration(128);
				aa.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						setBitmap(cached);
						AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
						aa.setDuration(128);
						startAnimation(aa);
					}
				});
				startAnimation(aa);
			} else
			{
				setBitmap(cached);
			}
		} else
		{
			// Cache miss: the placeholder is shown, and it may be null.
			setBitmap(mDummy);
			mAdvancedScalingAddit = false;
		}
	}

	//-----------------------------
	// override View methods
	//-----------------------------
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!isInEditMode())
		{
			// A new catcher is made on each attach and removed on detach; none is registered in
			// the layout editor.
			mSignalCatcher = new Signals.SignalCatcher()
			{

				@Override
				public void onSignal(int code, final Object... args)
				{
					switch (code)
					{
					case Signals.SIGNAL_THUMBNAIL_LOADED:
					{
						ThumbnailSource source = (ThumbnailSource) args[0];
						ThumbnailSource my_source = mSource;
						// args[0] carries the loaded source and args[1] the bitmap; mSource is
						// read once into a local before the comparison.
						if (my_source != null && my_source.equals(source))
							updateContent((Bitmap) args[1], true);
						break;
					}
					default:
						break;
					}
				}
			};

			Signals.addCatcher(mSignalCatcher, Signals.SIGNAL_THUMBNAIL_LOADED);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (!isInEditMode())
			Signals.removeCatcher(mSignalCatcher);
		mSignalCatcher = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// On regaining focus while showing nothing or the placeholder, the cache is checked again;
		// with use_param false, the passed bitmap is ignored.
		if (hasWindowFocus && (mBitmap == null || mBitmap == mDummy))
			updateContent(mBitmap, false);
	}

	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		// Clearing the bounds makes the next draw recompute them for the new bitmap.
		mBounds = null;
		invalidate();
	}

	/**
	 * Takes the spec sizes whatever the modes are.
	 */
	@Override
	public void onMeasure(int wspec, int hspec)
	{
		int width = MeasureSpec.getSize(wspec);
		int height = MeasureSpec.getSize(hspec);
		setMeasuredDimension(width, height);
	}
	
	/**
	 * In a 100x100 view the limits are 133. A 50x40 bitmap at density 2 becomes 100x80, which is
	 * under both limits, so with advanced scaling and a real thumbnail it is drawn at 100x80 from
	 * (0,10) to (100,90). Otherwise, being wider than tall, it gets height 100 and width 125, so
	 * it runs from -12 to 112 horizontally. A portrait bitmap takes the full width, and a square
	 * one fills the view.
	 */
	private void computeBounds()
	{
		if (mBitmap == null)
			return;

		mBounds = new Rect();
		
		int width = getWidth();
		int height = getHeight();
		int bwidth = (int) (mBitmap.getWidth() * mDensity);
		int bheight = (int) (mBitmap.getHeight() * mDensity);

		int wcenter, hcenter, target_width, target_height;

		// Dividing by 0.75 lets an image up to a third larger than the view still count as not
		// needing a fit.
		int width_limit = (int) ((float) width / 0.75f);
		int height_limit = (int) ((float) height / 0.75f);
		
		boolean fit_needed = !(width_limit > bwidth && height_limit > bheight);
		if (!fit_needed && mAdvancedScaling && mAdvancedScalingAddit)
		{
			target_width = bwidth;
			target_height = bheight;
		}
		else
		{
			float factor = (float) bwidth / bheight;
			if (bwidth > bheight)
			{
				target_height = height;
				target_width = (int) ((float) target_height * factor);
			}
			else if (bwidth < bheight)
			{
				target_width = width;
				target_height = (int) ((float) target_width / factor);
			}
			else
			{
				target_width = width;
				target_height = height;
			}
		}

		wcenter = width / 2;
		hcenter = height / 2;
		
		mBounds.left = wcenter - target_width / 2;
		mBounds.right = target_width / 2 + wcenter;
		mBounds.top = hcenter - target_height / 2;
		mBounds.bottom = target_height / 2 + hcenter; 
	}

	@Override
	public void dispatchDraw(Canvas canvas)
	{
		// Bounds use the size at the first draw after setBitmap; a resize alone does not clear
		// them.
		if (mBounds == null)
			computeBounds();

		// A null source rectangle draws the whole bitmap scaled into mBounds, with bitmap
		// filtering from mPaint.
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, null, mBounds, mPaint);
	}

}
