/*
 * Draws a chat message bubble behind or around the layout's children, with an optional tail at the
 * lower left or lower right corner. setBubbleState pushes direction, color and mask flag into the
 * inner BubbleDrawable. Its setBounds rebuilds the cached Path only when size, layout direction,
 * tail direction or mask flag changed, and dispatchDraw calls setBounds before every draw, so a
 * state change shows on the next frame. Without a mask the path is filled under the children; with
 * a mask the children sit on a solid background and everything outside the bubble is erased inside
 * an offscreen layer.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class BubbleView extends RelativeLayout {


	/**
	 * The only bubble renderer; it is created once in the constructor and reused for every frame.
	 */
	private BubbleDrawable mBackDrawable;

	/**
	 * Tail code handed to BubbleDrawable: 1 puts the tail on the lower left, 2 on the lower right,
	 * 0 means no tail with 22dp corners, and any other value means no tail with 14dp corners.
	 */
	private int mDirection = -1;

	private boolean mDirectionIndicator=false;
	
	private int mColor = 0;	
	
	/**
	 * Background painted under the children in mask mode; it is assigned only when setBubbleState
	 * is called with mask true, otherwise it stays 0.
	 */
	private int mBackColor;
	
	private boolean mUseMask = false;	
	
	/**
	 * Kept only for getDirection; drawing never reads it and uses mDirection instead.
	 */
	private int mDirectionInfo;
	
	private int mAlphaMaskRegion;

	
	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (isInEditMode()) {
			setBubbleState(2, true, -5249537, true);
		} else {
			mAlphaMaskRegion = FastResources
					.getSize(R.dimen.ft_chat_bubble_mask_side_alpha_region);
		}

		mBackDrawable = new BubbleDrawable(mColor, getContext());

	}
	
	/**
	 * Has no effect in edit mode. When directed is false the tail is dropped but the corner style
	 * is kept: dir 1 or 2 becomes -1 (no tail, 14dp corners), while dir 0 stays 0.
	 */
	public void setBubbleState(int dir, boolean directed, int color, boolean mask) {
		
		if (!isInEditMode()) {
			mDirection = dir;
			mDirectionIndicator=directed;
			mColor = color;
			mUseMask = mask;
			
			if (mUseMask)
				mBackColor = mColor;
			
			if (mDirectionIndicator)
				mBackDrawable.setState(mDirection, mColor, mUseMask);
			else 
				mBackDrawable.setState(mDirection == 0 ? 
						mDirection : -1, mColor, mUseMask);
		}

	}
	
	public void setDirection(int direction){
		mDirectionInfo=direction;
	}
	
	public int getDirection(){
		return mDirectionInfo;
	}

	public boolean isUseCachedBubbleScheme() {
		return mUseMask;
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		
		boolean edit_mode = isInEditMode();

		if (edit_mode) {
			
			canvas.drawColor(mBackColor);
			super.dispatchDraw(canvas);

			if (mUseMask) {

				mBackDrawable.setBounds(0, 0, getWidth(), getHeight());
				mBackDrawable.draw(canvas);

			}

			return;
		}

		if (mUseMask) {

			int w = getWidth();
			int h = getHeight();
			// The offscreen layer lets the DST_OUT paint erase only what this view drew; drawn
			// straight onto the canvas, it would also affect pixels already drawn beneath the
			// view.
			int n = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);

			// Order matters: background, then children, then the inverse-filled outline, so the
			// erase trims background and children alike to the bubble shape.
			canvas.drawColor(mBackColor);
			super.dispatchDraw(canvas);

			mBackDrawable.setBounds(0, 0, w, h);
			mBackDrawable.draw(canvas);
			// Composites the layer and returns the canvas to the save depth recorded before drawing began.
			canvas.restoreToCount(n);

		} else {
			// Without a mask the filled bubble goes first so the children draw on top of it.
			mBackDrawable.setBounds(0, 0, getWidth(), getHeight());
			mBackDrawable.draw(canvas);
			super.dispatchDraw(canvas);
		}

	}
	/**
	 * Ignores setAlpha and color filters; its look is set only through setState and the bounds.
	 */
	public class BubbleDrawable extends Drawable {

		private static final String TAG = "BubbleDrawable";
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path mPath = new Path();
		private RectF mHelper = new RectF();
		/**
		 * Inputs of the last path build, compared in setBounds to skip rebuilding when nothing
		 * changed.
		 */
		private Rect mLastBounds = new Rect();
		private boolean mLastRTL;
		private int mLastDirection;
		private boolean mMask, mLastMask;
		private int mDirection;



		public BubbleDrawable(int color, Context context) {
			mPaint.setColor(color);
			mDirection = -1;
		}

		/**
		 * The path is not rebuilt here; the next setBounds picks up the change. The DST_OUT
		 * xfermode is used only while as_mask is true.
		 */
		public void setState(int direction, int color, boolean as_mask) {
			mDirection = direction;
			mMask = as_mask;
			mPaint.setColor(color);

			if (as_mask) {
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			} else {
				mPaint.setXfermode(null);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setBounds(Rect bounds) {
			setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);

			boolean rtl = FastResources.itIsRTL();

			// Rebuilds only if the bounds, the RTL flag, the direction or the mask flag differ
			// from the previous build; setState alone never triggers a rebuild.
			if (mLastBounds.left != left || mLastBounds.top != top
					|| mLastBounds.right != right
					|| mLastBounds.bottom != bottom || mLastRTL != rtl
					|| mLastDirection != mDirection || mLastMask != mMask) {

				mLastBounds.set(left, top, right, bottom);
				mLastRTL = rtl;
				mLastDirection = mDirection;
				mLastMask = mMask;

				Path p = mPath;
				RectF h = mHelper;

				p.rewind();
				// In mask mode the inverse fill covers everything outside the outline, which the
				// DST_OUT paint then erases.
				p.setFillType(mMask ? Path.FillType.INVERSE_WINDING
						: Path.FillType.WINDING);

				int r = 0;

				// The body is inset by x11 (9dp) on both sides to leave room for a tail; the
				// outline uses 0 as its top and left, so bounds must start at the origin, as
				// dispatchDraw passes them.
				int x11 = FastResources.intByDensity(9);
				int tail_height = FastResources.intByDensity(12);
				// Tail control points: the tip lands at x 0 just above bottom (y2), the first
				// curve bends through a point 1dp below bottom (y3), and the second curve returns
				// to the body edge tail_height (12dp) above bottom.
				float x2 = x11 * 0.8f;
				float y2 = bottom - FastResources.floatByDensity(0.5f);
				float x3 = x11 * 0.9f;
				float y3 = bottom + FastResources.intByDensity(1);
				float koeff = 0.33f;

				int rd;
				int direction = mDirection;

				// mirror the tail side for right-to-left layouts
				if (rtl) {
					switch (direction) {
					case 1:
						direction = 2;
						break;
					case 2:
						direction = 1;
						break;
					}
				}

				if (direction == 1) {

					rd = 14;

					r = FastResources.intByDensity(rd);

					p.moveTo(x11, r);
					h.set(x11, 0, x11 + r, r);
					p.arcTo(h, 180, 90);
					p.lineTo(right - x11, 0);
					h.set(right - x11 - r, 0, right - x11, r);
					p.arcTo(h, 270, 90);
					p.lineTo(right - x11, bottom - r);
					h.set(right - x11 - r, bottom - r, right - x11, bottom);
					p.arcTo(h, 0, 90);
					p.lineTo(x11 + r, bottom);
					h.set(x11, bottom - r, x11 + r, bottom);
					// Only 35 of the corner's 90 degrees are drawn, so the tail curves start
					// partway round the lower-left corner.
					p.arcTo(h, 90, 35);

					p.quadTo(x2, y3, 0, y2);
					p.quadTo(x3, bottom - tail_height * koeff, x11, bottom - tail_height);

					p.close();

					if (mMask) {
						p.moveTo(right + 5, 0);
						p.lineTo(right + 5, 1);
						p.lineTo(right + 4, 1);
						p.close();

					}

				} else if (direction == 2) {

					rd = 14;

					r = FastResources.intByDensity(rd);

					p.moveTo(x11, r);
					h.set(x11, 0, x11 + r, r);
					p.arcTo(h, 180, 90);
					p.lineTo(right - x11, 0);
					h.set(right - x11 - r, 0, right - x11, r);
					p.arcTo(h, 270, 90);
					p.lineTo(right - x11, bottom - r);
					h.set(right - x11 - r, bottom - r, right - x11, bottom);
					p.arcTo(h, 0, 90);
					p.lineTo(x11 + r, bottom);
					h.set(x11, bottom - r, x11 + r, bottom);
					p.arcTo(h, 90, 35);

					p.quadTo(x2, y3, 0, y2);
					p.quadTo(x3, bottom - tail_height * koeff, x11, bottom - tail_height);

					p.close();

					if (mMask) {
						p.moveTo(right + 5, 0);
						p.lineTo(right + 5, 1);
						p.lineTo(right + 4, 1);
						p.close();

					}

					// Mirrors the left-tailed shape: x becomes (right - left) - x, so with width
					// 200 the tip at x 0 moves to 200 and the 9dp inset moves to 200 - 9dp.
					Matrix m = new Matrix();
					m.postScale(-1, 1);
					m.postTranslate(right - left, 0);

					p.transform(m);
				} else if (direction == 0) {

					// The no-tail case with direction 0 uses a larger 22dp radius and a full
					// 90-degree lower-left arc.
					rd = 22;

					r = FastResources.intByDensity(rd);

					p.moveTo(x11, r);
					h.set(x11, 0, x11 + r, r);
					p.arcTo(h, 180, 90);
					p.lineTo(right - x11, 0);
					h.set(right - x11 - r, 0, right - x11, r);
					p.arcTo(h, 270, 90);
					p.lineTo(right - x11, bottom - r);
					h.set(right - x11 - r, bottom - r, right - x11, bottom);
					p.arcTo(h, 0, 90);
					p.lineTo(x11 + r, bottom);
					h.set(x11, bottom - r, x11 + r, bottom);
					p.arcTo(h, 90, 90);

					p.close();

					if (mMask) {
						p.moveTo(right + 5, 0);
						p.lineTo(right + 5, 1);
						p.lineTo(right + 4, 1);
						p.close();

						p.moveTo(-5, 0);
						p.lineTo(-5, 1);
						p.lineTo(-4, 1);
						p.close();
					}
				} else {

					rd = 14;

					r = FastResources.intByDensity(rd);

					p.moveTo(x11, r);
					h.set(x11, 0, x11 + r, r);
					p.arcTo(h, 180, 90);
					p.lineTo(right - x11, 0);
					h.set(right - x11 - r, 0, right - x11, r);
					p.arcTo(h, 270, 90);
					p.lineTo(right - x11, bottom - r);
					h.set(right - x11 - r, bottom - r, right - x11, bottom);
					p.arcTo(h, 0, 90);
					p.lineTo(x11 + r, bottom);
					h.set(x11, bottom - r, x11 + r, bottom);
					p.arcTo(h, 90, 90);

					p.close();

					if (mMask) {
						p.moveTo(right + 5, 0);
						p.lineTo(right + 5, 1);
						p.lineTo(right + 4, 1);
						p.close();

						p.moveTo(-5, 0);
						p.lineTo(-5, 1);
						p.lineTo(-4, 1);
						p.close();
					}
				}

			}
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			// Clips to the last built bounds, which keeps the inverse fill of mask mode inside the
			// drawable's area.
			canvas.clipRect(0, 0, mLastBounds.right, mLastBounds.bottom);
			canvas.drawPath(mPath, mPaint);
			canvas.restore();
		}
	}

}
