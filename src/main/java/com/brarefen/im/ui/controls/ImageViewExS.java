/*
 * ImageView that shows a cached thumbnail for a ThumbnailSource, or a placeholder bitmap when the
 * cache has none. While attached, it listens for SIGNAL_THUMBNAIL_LOADED and, when the signal's
 * source equals the current one, swaps in the loaded bitmap with a 128 ms fade-out then fade-in.
 * Scaling and drawing are left to ImageView, since setBitmap just forwards to setImageBitmap.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.brarefen.im.data.Signals;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

public class ImageViewExS extends ImageView
{
	//-----------------------------
	// Members data
	//-----------------------------
	private ThumbnailSource mSource;
	private Signals.SignalCatcher mSignalCatcher;
	private Bitmap mDummy;

	//-----------------------------
	// Construction
	//-----------------------------
	public ImageViewExS(Context context)
	{
		super(context);
	}

	public ImageViewExS(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	//-----------------------------
	// Public methods
	//-----------------------------
	public void setThumbnailSource(ThumbnailSource source, Bitmap dummy)
	{
		// Returns early when the source and the dummy are unchanged, so repeated binds of the same
		// item do no cache lookup.
		if (mSource == null && source == null && mDummy == dummy)
			return;
		if (mSource != null && source != null && mSource.equals(source) && mDummy == dummy)
			return;

		mSource = source;
		mDummy = dummy;
		updateContent(null, false);
	}

	private void updateContent(final Bitmap bitmap_param, boolean use_param)
	{
		// Stops any running fade before new content is chosen.
		clearAnimation();

		// use_param is true only from the signal handler, which passes the loaded bitmap.
		Bitmap cached = use_param ? bitmap_param : ThumbnailsCache.getThumbnail(mSource);
		if (cached != null)
		{
			if (use_param)
			{
				// Fades out over 128 ms, sets the bitmap when that ends, then fades in over
				// another 128 ms.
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
			// Registered only outside the layout editor and removed again in onDetachedFromWindow.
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
						// args[0] is the loaded source and args[1] its bitmap.
						ThumbnailSource my_source = mSource;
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

	public void setBitmap(Bitmap bitmap)
	{
		setImageBitmap(bitmap);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (!isInEditMode())
			Signals.removeCatcher(mSignalCatcher);
		mSignalCatcher = null;
	}
}
