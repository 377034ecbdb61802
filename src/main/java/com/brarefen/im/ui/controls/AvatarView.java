/*
 * Shows a contact avatar as a center-cropped image and falls back to shared default bitmaps. It
 * also builds group avatars from one to four member bitmaps into one square tile. setAvatar shows
 * a single bitmap. setAvatars draws a composite with drawDouble, drawTriple or drawQuadruple into
 * a bitmap the view keeps and reuses, and skips the work when calculateState gives the same value
 * as the last call. buildAvatarsForNotify runs the same draw helpers into a new bitmap. The
 * placeholder bitmaps, paint, rectangle and gap width are static and shared by every instance, and
 * the first view constructed loads the bitmaps.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

public class AvatarView extends ImageView {

	/**
	 * Shared by every instance and every draw helper. mRect is set again before each drawBitmap
	 * call, so its earlier contents never matter.
	 */
	private static final Paint mFilterPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	private static final RectF mRect = new RectF();

	private boolean mAvatarPresent;

	private boolean mAsOnline;

	private static Bitmap mNoAvatarBitmap;
	private static Bitmap mMUCOnlineAvatarBitmap;
	private static Bitmap mMUCOfflineAvatarBitmap;

	/**
	 * Half the seam, in pixels, left between tiles of a composite. Each tile stops this far short
	 * of the center line, so a value of 1.0 leaves a 2 px seam.
	 */
	private static float mAvatarsDivideSize;

	private boolean mDrawBorder;

	private Drawable mAvatarBorderOverlay;
	private boolean mMultiAvatarsMode;
	private Bitmap mUsedComposite;
	/**
	 * Result of calculateState for the last composite drawn. It is only compared while
	 * mMultiAvatarsMode is true.
	 */
	private long mLastAvatarsHash;




	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		init();
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super( context, attrs );
		init();
	}

	public AvatarView(Context context) {
		super(context);
		init();
	}

	/**
	 * Loads the three shared placeholder bitmaps only while mNoAvatarBitmap is still null, so
	 * later views reuse the first view's bitmaps. In edit mode the gap keeps its old value, and
	 * the clamp below raises it to at least 1.
	 */
	private void init() {
		Context context = getContext();
		mAvatarBorderOverlay = FastResources.getDrawable( R.drawable.ft_avatar_border_overlay, context );
		if (!isInEditMode()) {
			mAvatarsDivideSize = 1.0f;
		}
		if (mAvatarsDivideSize < 1f)
			mAvatarsDivideSize = 1f;
		if (mNoAvatarBitmap == null) {
			mNoAvatarBitmap = FastResources.fromResource( R.drawable.ft_img_default_avatar, context );
			mMUCOnlineAvatarBitmap = FastResources.fromResource( R.drawable.ft_img_muc_online_avatar, context );
			mMUCOfflineAvatarBitmap = FastResources.fromResource( R.drawable.ft_img_muc_offline_avatar, context );
		}
		super.setScaleType( ImageView.ScaleType.CENTER_CROP );
		setBackgroundColor( Color.WHITE );
		if (!isInEditMode()) {
			super.setImageBitmap( mNoAvatarBitmap );
		}
		mAvatarPresent = false;
		mMultiAvatarsMode = false;
	}

	/**
	 * Shows bitmap, or the default avatar when bitmap is null. Passing null while the default is
	 * already shown returns at once. After setAvatars, mAvatarPresent is true, so a null here
	 * switches back to the default image.
	 */
	public void setAvatar(Bitmap bitmap) {
		if(!mAvatarPresent && null == bitmap)
			return;
		
		mAvatarPresent = (bitmap != null);
		mMultiAvatarsMode = false;
		mDrawBorder = true;
		super.setImageBitmap( bitmap != null ? bitmap : mNoAvatarBitmap);
	}
	
	public static int getAvatarSideSize() {
		return FastResources.getSize(R.dimen.ft_avatar_view_side);
	}
	
	/**
	 * With zero avatars it shows the online or offline group placeholder. With one, the avatar
	 * shares halves with the online group placeholder. Two fill halves, three fill a half and two
	 * quarters, and four or more fill quarters using only the first four. If the hash matches
	 * while the view is already in multi mode, it returns without redrawing.
	 */
	public void setAvatars(boolean as_online, Bitmap...avatars) {
		mAvatarPresent = true;
		final boolean empty = (avatars.length == 0);
		final long hash = calculateState( as_online, avatars );
		if (mLastAvatarsHash == hash && mMultiAvatarsMode)
			return;
		mLastAvatarsHash = hash;
		mMultiAvatarsMode = true;
		mDrawBorder = empty || !as_online;
		if (empty) {
			setImageBitmap( as_online ? mMUCOnlineAvatarBitmap : mMUCOfflineAvatarBitmap );
		}
		else {
			final int size = FastResources.getSize( R.dimen.ft_avatar_view_side );
			Bitmap result;
			// The composite is reused while its width matches the current side size. Otherwise a
			// new bitmap replaces it and the old one is recycled, so nothing else may keep drawing
			// an earlier composite.
			if (mUsedComposite != null && mUsedComposite.getWidth() == size) {
				result = mUsedComposite;
			}
			else {
				result = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
				if (LOG.isLogEnabled())
					LOG.DO( "AvatarView", "Recreating composite" );
				if (mUsedComposite != null)
					mUsedComposite.recycle();
				mUsedComposite = result;
			}
			final Canvas canvas = new Canvas( result );
			// A reused bitmap still holds the previous composite, so it is cleared to transparent
			// before the new one is drawn over it.
			canvas.drawColor( 0x00000000, PorterDuff.Mode.CLEAR );
			switch (avatars.length) {
				case 1:
					drawDouble( canvas, avatars[0], mMUCOnlineAvatarBitmap );
					break;
				case 2:
					drawDouble( canvas, avatars );
					break;
				case 3:
					drawTriple( canvas, avatars );
					break;
				default:
					drawQuadruple( canvas, avatars );
			}
			super.setImageBitmap( result );
		}
	}

	/**
	 * Creates a new bitmap on every call and keeps no reference to it, so the caller owns the
	 * result. A newly created bitmap starts transparent, so no clear step is needed here.
	 */
	public static Bitmap buildAvatarsForNotify(Bitmap...avatars) {
		Bitmap result;
		final boolean empty = (avatars.length == 0);
		if (empty) {
			result = FastResources.fromResource( R.drawable.ft_img_muc_avatar );
		}
		else {
			final int size = FastResources.getSize( R.dimen.ft_avatar_view_side );
			result = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
			final Canvas canvas = new Canvas( result );
			switch (avatars.length) {
				case 1:
					drawDouble( canvas, avatars[0], FastResources.fromResource( R.drawable.ft_img_muc_avatar ) );
					break;
				case 2:
					drawDouble( canvas, avatars );
					break;
				case 3:
					drawTriple( canvas, avatars );
					break;
				default:
					drawQuadruple( canvas, avatars );
			}
		}
		return result;
	}


	/**
	 * Draws avatars[0] and avatars[1] as the left and right halves. Each bitmap is stretched to
	 * full height over a box one canvas width wide, centered on its half, then clipped so only its
	 * middle strip shows. For a 100 px canvas with gap 1: width is 49 and offset is 25. The left
	 * clip is 0..49 with destination -25..75, and the right clip is 51..100 with destination
	 * 25..125.
	 */
	private static void drawDouble(Canvas canvas, Bitmap...avatars) {
		final float canvas_width = canvas.getWidth();
		final float canvas_height = canvas.getHeight();
		final float width = canvas_width / 2 - mAvatarsDivideSize;
		final float offset = canvas_width / 4;
		canvas.save();
		canvas.clipRect( 0, 0, width, canvas_height );
		mRect.set( -offset, 0, canvas_width / 2 + offset, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[0] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( canvas_width - width, 0, canvas_width, canvas_height );
		mRect.set( canvas_width / 2 - offset, 0, canvas_width + offset, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[1] ), null, mRect, mFilterPaint );
		canvas.restore();
	}

	/**
	 * The left half is drawn as in drawDouble. avatars[1] and avatars[2] are scaled whole into the
	 * top-right and bottom-right quarters, then clipped to squares of side width/2 minus the gap.
	 * With 100 px and gap 1, the right cells are 51..100 by 0..49 and 51..100 by 51..100.
	 */
	private static void drawTriple(Canvas canvas, Bitmap...avatars) {
		final float canvas_width = canvas.getWidth();
		final float canvas_height = canvas.getHeight();
		final float side = canvas_width / 2 - mAvatarsDivideSize;
		final float offset = canvas_width / 4;
		canvas.save();
		canvas.clipRect( 0, 0, side, canvas_height );
		mRect.set( -offset, 0, canvas_width / 2 + offset, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[0] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( canvas_width - side, 0, canvas_width, side );
		mRect.set( canvas_width / 2, 0, canvas_width, canvas_height / 2 );
		canvas.drawBitmap( verifyForNull( avatars[1] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( canvas_width - side, canvas_height - side, canvas_width, canvas_height );
		mRect.set( canvas_width / 2, canvas_height / 2, canvas_width, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[2] ), null, mRect, mFilterPaint );
		canvas.restore();
	}

	/**
	 * Scales each of the first four bitmaps into one quarter and clips it to a square of side
	 * width/2 minus the gap in its corner. This leaves a cross-shaped seam twice the gap wide.
	 */
	private static void drawQuadruple(Canvas canvas, Bitmap...avatars) {
		final float canvas_width = canvas.getWidth();
		final float canvas_height = canvas.getHeight();
		final float side = canvas_width / 2 - mAvatarsDivideSize;
		canvas.save();
		canvas.clipRect( 0, 0, side, side );
		mRect.set( 0, 0, canvas_width / 2, canvas_height / 2 );
		canvas.drawBitmap( verifyForNull( avatars[0] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( canvas_width - side, 0, canvas_width, side );
		mRect.set( canvas_width / 2, 0, canvas_width, canvas_height / 2 );
		canvas.drawBitmap( verifyForNull( avatars[1] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( 0, canvas_height - side, side, canvas_height );
		mRect.set( 0, canvas_height / 2, canvas_width / 2, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[2] ), null, mRect, mFilterPaint );
		canvas.restore();
		canvas.save();
		canvas.clipRect( canvas_width - side, canvas_height - side, canvas_width, canvas_height );
		mRect.set( canvas_width / 2, canvas_height / 2, canvas_width, canvas_height );
		canvas.drawBitmap( verifyForNull( avatars[3] ), null, mRect, mFilterPaint );
		canvas.restore();
	}

	/**
	 * Null entries are drawn as the default avatar.
	 */
	private static Bitmap verifyForNull(Bitmap source) {
		return source == null ? mNoAvatarBitmap : source;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		if (isInEditMode()) {
			canvas.drawARGB( 0xFF, 0xFF, 0xFF, 0xFF );
		}
		else {
			super.dispatchDraw( canvas );
		}
	}

	/**
	 * Adds 1 when online, then each bitmap's hashCode, counting 1 for each null. Online with
	 * bitmaps hashing to 10 and 20 gives 31. Offline with two nulls gives 2.
	 */
	private static long calculateState(boolean as_online, Bitmap...bitmaps) {
		long state = 0;
		if (as_online)
			state++;
		for (Bitmap b: bitmaps)
			state += (b == null) ? 1 : b.hashCode();
		return state;
	}

}
