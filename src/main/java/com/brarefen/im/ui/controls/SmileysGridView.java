/*
 * Draws a list of smiley drawables as a grid in one view and maps a click back to the tag at the
 * touched cell. setInfo supplies parallel lists of tags and drawables and requests layout;
 * onMeasure picks the column count, sizes the view and packs each drawable's centred offset into
 * mRects; dispatchDraw reads those offsets back. Touch coordinates are recorded on every
 * dispatched event and read by the click listener through computeClickedCell.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.smileys.SmileysManager;

import java.util.List;

public class SmileysGridView extends View {
	
	protected interface OnSmileySelectedListener {
		public void onTagSelected(String tag);
	}
	
	/**
	 * Packed x/y offsets, one per smiley. Starts with room for 300 smileys and grows when measured.
	 */
	private long[] mRects = new long[300];
	private List<String> mChars;
	private List<Drawable> mSmileys;
	protected int mPadding;
	private OnSmileySelectedListener mListener;
	/**
	 * Width of one column: the full width divided evenly among the columns that fit, so it can
	 * exceed the smiley width.
	 */
	private int mCellWidth;
	private int mSmileyWidth;
	private int mSmileyHeight;
	private int mRows;
	private int mColumns;

	private int mLastTouchX;
	private int mLastTouchY;
	
	public SmileysGridView(Context context) {
		super(context);
		mSmileyWidth = SmileysManager.getSmileyWidth();
		mSmileyHeight = SmileysManager.getSmileyHeight();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				computeClickedCell();
			}
		});
		if (!isInEditMode()) {
			mPadding = FastResources.intByDensity(4);
		}
	}
	
	public void setListener(OnSmileySelectedListener l) {
		mListener = l;
	}
	
	/**
	 * Must be called before the view is measured or drawn, since both read mChars without a null
	 * check; smileys must hold at least as many entries as chars.
	 */
	public void setInfo(List<String> chars, List<Drawable> smileys) {
		mChars = chars;
		mSmileys = smileys;
		LOG.DO("SmileysGridView", "Smileys updated: "+mChars.size());
		requestLayout();
	}
	
	/**
	 * Row and column are found by scanning for the first boundary past the touch. Example: smiley
	 * height 40 and no padding, y 95 stops at 120, giving row 2. A touch at 0 finds nothing and is ignored.
	 */
	private void computeClickedCell() {
		int x = mLastTouchX;
		int y = mLastTouchY;
		
		if (mListener != null) {
			int clicked_column = -1;
			int clicked_row = -1;
			for (int i=0; i<y; i++) {
				int cumulative_height = i * mSmileyHeight + mPadding;
				if (cumulative_height > y) {
					clicked_row = i-1;
					break;
				}
			}
			
			// Example: cell width 108 and x 250 stop at i 3 (324), giving column 2; the cell index
			// is then mColumns times the row plus the column.
			for (int i=0; i<x; i++) {
				int cumulative_height = i * mCellWidth;
				if (cumulative_height > x) {
					clicked_column = i-1;
					break;
				}
			}
			
			if (clicked_row >= 0 && clicked_column >= 0) {
				int index = mColumns * clicked_row + clicked_column;
				if (index < mChars.size()) {
					mListener.onTagSelected(mChars.get(index));
				}
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mLastTouchX = (int) ev.getX();
		mLastTouchY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desired_width = MeasureSpec.getSize(widthMeasureSpec);
		// With no smileys the view keeps this small height and mRects is left unchanged.
		int desired_height = 10;
		int smileys_count = mChars.size();
		
		// Example: width 1080 and smiley width 100 give 10 columns of 108 px; 23 smileys then need
		// 3 rows.
		int columns_fits = desired_width / mSmileyWidth;
		if (columns_fits < 1) columns_fits = 1;
		
		mCellWidth = desired_width / columns_fits;
		mColumns = columns_fits;
		
		if (smileys_count > 0) {
			int rows = smileys_count / columns_fits;
			int remainder = smileys_count % columns_fits;
			
			if (remainder > 0) {
				rows++;
			}
			
			if(rows < 1) rows = 1;
			
			desired_height = (mPadding * 2) + (rows * mSmileyHeight); 
			
			int cell_width = mCellWidth;
			int cell_height = mSmileyHeight;
			
			int columns = columns_fits;
			
			if (mRects.length < smileys_count) {
				mRects = new long[smileys_count];
			}
			
			for (int i=0; i < smileys_count; i++) {
				int row = i / columns;
				int column = i % columns;
				
				int y = row * cell_height + mPadding;
				int x = column * cell_width;
				
				Drawable img = mSmileys.get(i);
				int img_width = img.getIntrinsicWidth();
				int img_height = img.getIntrinsicHeight();
				// Centres the drawable in its cell; a drawable wider than its cell gets a negative
				// offset, which survives packing because unpacking casts the low and high words
				// back to int.
				long img_x = ((cell_width - img_width) / 2) + x;
				long img_y = ((cell_height - img_height) / 2) + y;
				// x in the low 32 bits, y in the high 32 bits
				long img_bounds = (0x00000000FFFFFFFFL & img_x) | ((0x00000000FFFFFFFFL & img_y) << 32);
				
				mRects[i] = img_bounds;
			}
			
		}
		setMeasuredDimension(desired_width, desired_height);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		int smileys_count = mChars.size();
		long[] rects = mRects;
		if (smileys_count > 0) {
			for (int i=0; i < smileys_count; i++) {
				Drawable img = mSmileys.get(i);

				// Each drawable draws at its own bounds shifted by the packed offset; save and
				// restore undo the translation before the next one.
				canvas.save();
				
					long bounds = rects[i];
					int img_x = (int) (0xFFFFFFFFL & bounds);
					int img_y = (int) ((0xFFFFFFFF00000000L & bounds) >> 32);
					canvas.translate(img_x, img_y);
					img.draw(canvas);
					
				canvas.restore();
				
			}
		}
	}
	
}
