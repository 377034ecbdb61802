/*
 * Draws a horizontal playback bar made of a thin background strip, a filled progress part and a
 * thumb. When a listener is set, the user can drag the thumb to pick a seek position. Touch
 * handling updates mSeek and mInSeek, which dispatchDraw reads to place the thumb, and release
 * reports the position to the listener. Colors come from overridable getters called in the
 * constructor, and right-to-left layouts are mirrored.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class PlaybackTrack extends View implements PlaybackTrackInterface {
	private int BACKGROUND_COLOR = 0xFFFFFFFF;
	
	private boolean mSeekEnabled;
	private long mSeek;
	private float mTouchDownY;
	private boolean mInSeek;

	private int mProgressHeight;
	protected Drawable mThumb;
	protected int mThumbWidth;
	protected int mThumbHeight;
	private ColorFilter mThumbColorFilter;
	private Rect mBackgroundRect;
	private Rect mProgressRect;
	private Paint mBackgroundPaint;
	private Paint mProgressPaint;
	private long mProgress;
	private long mMax;
	private SeekListener mSeekListener;
	
	public PlaybackTrack(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mThumb = context.getResources().getDrawable(R.drawable.ft_ic_playback_track_thumb).getConstantState().newDrawable();
		mThumbWidth = mThumb.getIntrinsicWidth();
		mThumbHeight = mThumb.getIntrinsicHeight();
		
		// Multiplies by zero and adds the progress color, so every thumb pixel takes that color
		// while keeping its alpha.
		mThumbColorFilter = new LightingColorFilter(0, getProgressColor());
		
		mBackgroundRect = new Rect();
		mProgressRect = new Rect();
		
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(getBackgroundColor());
		
		mProgressPaint = new Paint();
		mProgressPaint.setColor(getProgressColor());
		
		// In the layout editor, shows a half-filled bar with a fixed height instead of reading
		// density.
		if (isInEditMode()) {
			mProgress = 50;
			mMax = 100;
			mProgressHeight = 6;
		}
		else {
			mProgressHeight = FastResources.intByDensity(3); //3dp
		}
	}
	
	protected int getBackgroundColor() {
		return BACKGROUND_COLOR;
	}
	
	protected int getProgressColor() {
		return PROGRESS_COLOR;
	}
	
	@Override
	public void onMeasure(int wspec, int hspec) {
		// Takes the offered sizes whatever the spec mode, so the bar fills its slot.
		int width = MeasureSpec.getSize(wspec);
		int height = MeasureSpec.getSize(hspec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Without a listener, touches go to the default handling and any drag state is dropped.
		if (mSeekEnabled) {
			final int action = event.getAction();
			final float x = event.getX();
			final float y = event.getY();
	
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					mTouchDownY = y;
					break;
					
				case MotionEvent.ACTION_UP:
					// In right-to-left layouts the seek is mirrored only on release, so the thumb
					// follows the finger while dragging and the listener gets the mirrored value.
					if (mInSeek) {
						if (FastResources.itIsRTL())
							mSeek = mMax - mSeek;
						mSeekListener.onSeek(mProgress, mSeek, mMax);
					}
					
				// ACTION_UP falls through here to end the drag and redraw the thumb at the
				// progress position.
				case MotionEvent.ACTION_CANCEL:
					mInSeek = false;
					invalidate();
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (mInSeek) {
						// Example: view 220 px, thumb 20 px, max 1000 and finger at x 50 give seek
						// 250; values past either end are clamped to 0..max.
						final int width = getWidth() - mThumbWidth;
						mSeek = (long)((mMax * x) / width);			
						if (mSeek > mMax) mSeek = mMax;
						if (mSeek < 0) mSeek = 0;
						if (Math.abs(mTouchDownY - y) > 100) // no horizontal actions after vertical gesture
							mInSeek = false;
						invalidate();
					}
					else {
						// A drag begins on the first move that stays within 100 px vertically of
						// the down point.
						if (Math.abs(mTouchDownY - y) <= 100) // horizontal action must be performed within 100 px from down
							mInSeek = true;
					}
					break;
			}
		}
		else {
			mInSeek = false;
			return super.dispatchTouchEvent(event);
		}
		
		return true;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		((BitmapDrawable)mThumb).getPaint().setColorFilter(mThumbColorFilter);
		
		final int width = getWidth();
		final int height = getHeight();
		final int height_center = height / 2;
		final int max_width = width - mThumbWidth;
		
		canvas.save();
		// Shifts by half the thumb so the thumb stays inside the view at both ends of the track.
		canvas.translate(mThumbWidth / 2, 0);
		
		// The background strip is the middle third of the progress height, nudged down a pixel
		// when the height isn't divisible by 3: height 6 gives rows 2..4, height 7 gives 3..5.
		int part_height = mProgressHeight / 3;
		int add_for_background = (part_height * 3 == mProgressHeight) ? 0 : 1;
		mBackgroundRect.set(0, part_height + add_for_background, max_width, part_height * 2 + add_for_background);
		int progress_width = (mMax == 0) ? 0 : (int)((mProgress * (max_width)) / mMax);
		final boolean in_edit_mode = isInEditMode();
		final boolean it_is_rtl = in_edit_mode ? false : FastResources.itIsRTL();
		// In right-to-left mode the fill grows from the right end.
		if (it_is_rtl) {
			progress_width = max_width - progress_width;
			mProgressRect.set(progress_width, 0, max_width, mProgressHeight);
		}
		else {
			mProgressRect.set(0, 0, progress_width, mProgressHeight);
		}

		canvas.save();
		canvas.translate(0, height_center - (mProgressHeight / 2));		
		canvas.drawRect(mBackgroundRect, mBackgroundPaint);
		canvas.drawRect(mProgressRect, mProgressPaint);
		canvas.restore();

		if (mInSeek) {
			int seek_progress_width = (mMax == 0) ? 0 : (int)((mSeek * (max_width)) / mMax);
			mThumb.setBounds(seek_progress_width - mThumbWidth / 2,
					 height_center - mThumbWidth / 2,
					 seek_progress_width + mThumbHeight / 2,
					 height_center + mThumbHeight / 2);
		}
		else {
			mThumb.setBounds(progress_width - mThumbWidth / 2,
					 height_center - mThumbWidth / 2,
					 progress_width + mThumbHeight / 2,
					 height_center + mThumbHeight / 2);
		}
		mThumb.draw(canvas);

		canvas.restore();
	}
	
	@Override
	public void setProgress(long value) {
		if (value != mProgress) {
			// Clamped to the current max, so while max is still 0 any value stores 0.
			mProgress = (value > mMax) ? mMax : value;
			invalidate();
		}
	}
	
	@Override
	public void setMax(long value) {
		if (value != mMax) {
			mMax = value;
			invalidate();
		}
	}
	
	@Override
	public String asPercentage() {
		// Truncates: progress 37 of 200 gives 18%.
		int percentage = (mMax == 0) ? 0 : (int)((mProgress * 100) / mMax);
		return String.valueOf(percentage) + "%";
	}
	
	@Override
	public void setSeekListener(SeekListener listener) {
		mSeekListener = listener;
		mSeekEnabled = (mSeekListener != null);
	}
}
