/*
 * Draws a group avatar straight onto the view's canvas on every draw pass, with no cached
 * composite bitmap. setAvatars stores the array and asks for a redraw. dispatchDraw then picks
 * drawDouble, drawTriple or drawQuadruple by the number of bitmaps, or stretches the online or
 * offline group placeholder over the whole view. Placeholders come from DummyImagesCache. The
 * paint, rectangles and gap width are static and shared by every instance.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.utils.FastResources;

public class MultiAvatarView extends View {

	private static final Paint mFilterPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private static final Rect mSrcRect = new Rect();
	private static final RectF mRect = new RectF();

	private boolean mEmpty;

	private Bitmap[] mAvatars;
	private boolean mAsOnline;

	/**
	 * Gap kept between cells: half a density-scaled pixel, but never below 1. It is static, so
	 * each view that is constructed sets it for all views.
	 */
	private static float mAvatarsDivideSize;

	public MultiAvatarView(Context context) {
		super( context );
		init();
	}

	public MultiAvatarView(Context context, AttributeSet attrs) {
		super( context, attrs );
		init();
	}

	public MultiAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		init();
	}

	private void init() {
		mAvatars = new Bitmap[0];

		getContext();

		if (!isInEditMode())
			mAvatarsDivideSize = FastResources.floatByDensity( 0.5f );
		if (mAvatarsDivideSize < 1f)
			mAvatarsDivideSize = 1f;

		setBackgroundColor( Color.WHITE );
	}

	/**
	 * Keeps the given array itself, not a copy. Offline drops the array, so dispatchDraw shows the
	 * offline placeholder whatever the avatars were. An empty array shows the placeholder that
	 * matches as_online.
	 */
	public void setAvatars(boolean as_online, Bitmap[] avatars) {
		mEmpty = (avatars.length == 0);
		mAsOnline = as_online;
		mAvatars = as_online ? avatars : null;
		invalidate();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw( canvas );
		if (isInEditMode()) {
			canvas.drawARGB( 0xFF, 0xFF, 0xFF, 0xFF );
		}
		else {
			final int width = getWidth();
			final int height = getHeight();
			if (!mEmpty && mAvatars != null) {
				// A single avatar is drawn beside the online group placeholder. Four or more
				// avatars use only the first four.
				switch (mAvatars.length) {
					case 1:
						drawDouble( canvas, mAvatars[0], DummyImagesCache.MUC_ONLINE_AVATAR );
						break;
					case 2:
						drawDouble( canvas, mAvatars );
						break;
					case 3:
						drawTriple( canvas, mAvatars );
						break;
					default:
						drawQuadruple( canvas, mAvatars );
				}
			}
			else {
				mRect.set( 0, 0, width, height );
				canvas.drawBitmap( mAsOnline ? DummyImagesCache.MUC_ONLINE_AVATAR : DummyImagesCache.MUC_OFFLINE_AVATAR, null, mRect, null );
			}
		}
	}

	/**
	 * Crops each bitmap to the middle half of its width through mSrcRect, then stretches it into a
	 * cell of width/2 minus the gap, at full height. An 80 px wide bitmap gives offset 20 and
	 * source 20..60. On a 100 px view with gap 1 the cells span 0..49 and 51..100.
	 */
	private void drawDouble(Canvas canvas, Bitmap...avatars) {
		final float width = getWidth();
		final float height = getHeight();
		final float cell_width = width / 2 - mAvatarsDivideSize;
		Bitmap avatar = verifyForNull( avatars[0] );
		int avatar_width = avatar.getWidth();
		int avatar_height = avatar.getHeight();
		float offset = avatar_width / 4;
		mSrcRect.set( (int)offset, 0, (int)(avatar_width - offset), avatar_height );
		mRect.set( 0, 0, cell_width, height );
		canvas.drawBitmap( avatar, mSrcRect, mRect, mFilterPaint );
		avatar = verifyForNull( avatars[1] );
		avatar_width = avatar.getWidth();
		avatar_height = avatar.getHeight();
		offset = avatar_width / 4;
		mSrcRect.set( (int)offset, 0, (int)(avatar_width - offset), avatar_height );
		mRect.set( width - cell_width, 0, width, height );
		canvas.drawBitmap( avatar, mSrcRect, mRect, mFilterPaint );
	}

	/**
	 * The left cell is cropped as in drawDouble. avatars[1] and avatars[2] are drawn whole into
	 * the top-right and bottom-right cells, each width/2 minus the gap by height/2 minus the gap.
	 */
	private void drawTriple(Canvas canvas, Bitmap...avatars) {
		final float width = getWidth();
		final float height = getHeight();
		final float cell_width = width / 2 - mAvatarsDivideSize;
		final float cell_height = height / 2 - mAvatarsDivideSize;
		Bitmap avatar = verifyForNull( avatars[0] );
		int avatar_width = avatar.getWidth();
		int avatar_height = avatar.getHeight();
		float offset = avatar_width / 4;
		mSrcRect.set( (int)offset, 0, (int)(avatar_width - offset), avatar_height );
		mRect.set( 0, 0, cell_width, height );
		canvas.drawBitmap( avatar, mSrcRect, mRect, mFilterPaint );
		avatar = verifyForNull( avatars[1] );
		avatar_width = avatar.getWidth();
		avatar_height = avatar.getHeight();
		offset = avatar_width / 4;
		mRect.set( width - cell_width, 0, width, cell_height );
		canvas.drawBitmap( avatar, null, mRect, mFilterPaint );
		avatar = verifyForNull( avatars[2] );
		avatar_width = avatar.getWidth();
		avatar_height = avatar.getHeight();
		offset = avatar_width / 4;
		mRect.set( width - cell_width, height - cell_height, width, height );
		canvas.drawBitmap( avatar, null, mRect, mFilterPaint );
	}

	/**
	 * Uses cell_width for both sides of each cell, so the four squares meet the corners exactly
	 * only when the view is square.
	 */
	private void drawQuadruple(Canvas canvas, Bitmap...avatars) {
		final float width = getWidth();
		final float height = getHeight();
		final float cell_width = width / 2 - mAvatarsDivideSize;
		mRect.set( 0, 0, cell_width, cell_width );
		canvas.drawBitmap( verifyForNull( avatars[0] ), null, mRect, mFilterPaint );
		mRect.set( width - cell_width, 0, width, cell_width );
		canvas.drawBitmap( verifyForNull( avatars[1] ), null, mRect, mFilterPaint );
		mRect.set( 0, height - cell_width, cell_width, height );
		canvas.drawBitmap( verifyForNull( avatars[2] ), null, mRect, mFilterPaint );
		mRect.set( width - cell_width, height - cell_width, width, height );
		canvas.drawBitmap( verifyForNull( avatars[3] ), null, mRect, mFilterPaint );
	}

	private static Bitmap verifyForNull(Bitmap source) {
		return source == null ? DummyImagesCache.NO_AVATAR : source;
	}

	private static long calculateState(boolean as_online, Bitmap...bitmaps) {
		long state = 0;
		if (as_online)
			state++;
		for(Bitmap b: bitmaps) {
			state += (b == null) ? 1 : b.hashCode();
		}
		return state;
	}

}
