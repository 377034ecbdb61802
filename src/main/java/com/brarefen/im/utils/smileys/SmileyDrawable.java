/*
 * Draws one emoji cell from a page of emoji images held by native code, scaled to a target size.
 * Each draw asks EmojiPages to fill the shared pixel buffer in SmileysManager with the cell at
 * this page, column and row, then paints those pixels through a scaled canvas. Copies made by
 * clone keep the same source cell and share its source rectangle, and differ only in output size.
 */
package com.brarefen.im.utils.smileys;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.brarefen.im.nativelib.EmojiPages;

public class SmileyDrawable extends Drawable
{
	private static final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	private SmileyDrawable mReference;
	
	private int mPage;
	
	private Rect mFrom, mRect;
	
	private int mRow, mCol;
	private float mScaleFactor;

	private boolean mSelector;

	
	/**
	 * area is the side of the square source cell in pixels, and the scale is width divided by
	 * area; for example, area 64 and width 32 give 0.5, and height does not change the scale.
	 */
	protected SmileyDrawable(int page, int column, int row, int area, int width, int height) // emoji
	{
		mPage = page;
		mFrom = new Rect(0, 0, area, area);
		mRect = new Rect(0, 0, width, height);
		mCol = column;
		mRow = row;
		mScaleFactor = (float) mRect.width() / mFrom.height();
		mSelector = true;
		setBounds(mRect);
	}

	protected SmileyDrawable(SmileyDrawable drawable, int width, int height)
	{
		mPage = drawable.mPage;
		mReference = drawable;
		mFrom = drawable.mFrom;
		mCol = drawable.mCol;
		mRow = drawable.mRow;
		mRect = new Rect(0, 0, width, height);
		mScaleFactor = (float) mRect.width() / mFrom.height();
		setBounds(mRect);
	}
	
	protected SmileyDrawable(SmileyDrawable drawable) // clone
	{
		mPage = drawable.mPage;
		mReference = drawable;
		mFrom = drawable.mFrom;
		mCol = drawable.mCol;
		mRow = drawable.mRow;
		mRect = new Rect(0, 0, drawable.mRect.width(), drawable.mRect.height());
		mScaleFactor = (float) mRect.width() / mFrom.height();
		setBounds(mRect);
	}
	
	public SmileyDrawable clone(int width, int height)
	{
		return new SmileyDrawable(this, width, height);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return mRect.width();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return mRect.height();
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Nothing is drawn until the page is loaded.
		if (!SmileysManager.isPageLoaded(mPage)) return;
		
		int[] buffer = SmileysManager.mDrawingBuffer;
		int mode = SmileysManager.mEmojiSize;
		
		EmojiPages.fillDrawingBuffer(mPage, mCol, mRow, mode, buffer);
		
		canvas.save();
		canvas.scale(mScaleFactor, mScaleFactor);
		// The buffer's row stride is the emoji size mode, and only the area-sized square is drawn;
		// the scale applied above maps it onto the target width.
		canvas.drawBitmap(buffer, 0, mode, 0, 0, mFrom.width(), mFrom.height(), true, mPaint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		// 0 equals PixelFormat.UNKNOWN.
		return 0;
	}
}
