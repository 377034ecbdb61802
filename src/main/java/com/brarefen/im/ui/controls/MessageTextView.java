/*
 * Draws a CharSequence through a StaticLayout built during measure, sizing itself to the widest
 * line and the summed line heights. Touches are handled only on ClickableSpans. A down on a span
 * posts a delayed long-tap task through MT, and an up on the same span clicks it. The long-tap
 * task climbs the parents to an enclosing ListView and fires its item long-click listener instead.
 * Text and size changes set mTextChanged, which the next onMeasure consumes.
 */
package com.brarefen.im.ui.controls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class MessageTextView extends View {
		
	@SuppressWarnings("unused")
	public MessageTextView(Context context, AttributeSet atrs) {
		super(context, atrs);
		
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setTextSize(64);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.linkColor = 0xFF345BA1;
		
		// The long tap fires after the system long-press timeout.
		mLongTapDelay = ViewConfiguration.getLongPressTimeout();

		// mText is never null, because setText also maps null to an empty string.
		mText = "";
	}
	
	public void setSizeAndColor(float sizeInPixels, int color) {
		mPaint.setTextSize(sizeInPixels);
		mPaint.setColor(color);
		// Forces a new StaticLayout on the next measure, even if the text is unchanged.
		mTextChanged = true;
		requestLayout();
	}
	
	public void setText(CharSequence text) {		
		if (text == null) {
			text = "";
		}
		// The OR keeps a pending change from setSizeAndColor when the new text equals the old.
		mTextChanged |= !mText.equals(text);
		mText = text;
		if (mTextChanged) {
			requestLayout();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		final float y = ev.getY();

		boolean rc = false;
		
		// Returns true only for a down or up that concerns a span, so other touches fall through
		// to the parent.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:			
			// A down that misses every span returns false, so this view gets no further events of
			// that gesture.
			mMatchedSpan = matchToSpan(x, (int)y);
			if (mMatchedSpan != null) {
				MT.post(mLongTapDispatcher, mLongTapDelay);
				rc = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMatchedSpan != null) {
				ClickableSpan currentSpan = matchToSpan(x, (int)y);
				// A click needs the up over the same span object as the down, with the window
				// focused.
				if (mMatchedSpan == currentSpan && hasWindowFocus()) {
					try {
						mMatchedSpan.onClick(this);
						playSoundEffect(SoundEffectConstants.CLICK);
					} catch (ActivityNotFoundException e) {
						if (LOG.isLogEnabled())
							LOG.DO("MessageTextView", e.getMessage(), e);
					}
				}	
				mMatchedSpan = null;
				MT.remove(mLongTapDispatcher);
				rc = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel removes the pending long tap but leaves mMatchedSpan set.
			MT.remove(mLongTapDispatcher);
			break;
		}
		
		return rc;
	}

	/**
	 * Maps the touch to a character offset via the line at y and the horizontal position x, and
	 * returns the first ClickableSpan covering that offset. It returns null without a layout, for
	 * non-Spanned text, or when no span matches.
	 */
	private ClickableSpan matchToSpan(float x, int y) {
		ClickableSpan matchedSpan = null;
		if (mLayout != null) {
			if (mText instanceof Spanned) {
				Spanned sp = (Spanned) mText;
				int line = mLayout.getLineForVertical(y);
				int offset = mLayout.getOffsetForHorizontal(line, x);
				ClickableSpan[] spans = sp.getSpans(offset, offset, ClickableSpan.class);
				if (spans != null && spans.length != 0) {
					matchedSpan = spans[0];
				}
			}
		}
		return matchedSpan;
	}
	
	/**
	 * Runs after mLongTapDelay unless the up or a cancel removes it first.
	 */
	private MTTask mLongTapDispatcher = new MTTask() {			
		@Override
		public void execute() {
			// Try to find list and item to dispatch long tap
			ListView	listView = null;
			View		listItem = null;
			// listItem moves up one parent per pass, so when a ListView is reached, listItem is
			// that list's direct child holding this view. The loop stops empty-handed at a parent
			// that is not a View.
			for (ViewParent viewParent = null; ; listItem = (View)viewParent) {
				if (listItem == null) {
					viewParent = MessageTextView.this.getParent();
				} else {
					viewParent = listItem.getParent();
				}
				if (!(viewParent instanceof View))
					break;
				if (viewParent instanceof ListView) {				
					listView = (ListView)viewParent;
					break;
				}
			}
			if (listView == null || listItem == null)
				return;			
			AdapterView.OnItemLongClickListener listener = listView.getOnItemLongClickListener();
			if (listener == null)
				return;
			// The row's position is found by probing a point just inside the row's top-left
			// corner.
			int pos = listView.pointToPosition(1, listItem.getTop() + 1);
			if (pos == AdapterView.INVALID_POSITION)
				return;			
			try {
				((Vibrator) TalkApplication.INSTANCE.getSystemService("vibrator")).vibrate(20L);
			} catch (Throwable e) {}
			// Clearing the span stops the following up from also clicking it.
			mMatchedSpan = null;
			listener.onItemLongClick(listView, listItem, pos, listView.getAdapter().getItemId(pos));
		}
	};
	
	@SuppressWarnings("deprecation")	
	@Override
	public void onMeasure(int wSpec, int hSpec) {
		int width = MeasureSpec.getSize(wSpec);
		int height = MeasureSpec.getSize(hSpec);
						
		boolean is_rtl = FastResources.itIsRTL();		
		
		boolean allow_correction = false;
		if (mTextChanged) {
			mTextChanged = false;
			// Both branches of the alignment choice give ALIGN_NORMAL.
			mLayout = new StaticLayout(mText, mPaint, width, is_rtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);			
			allow_correction = true; // Just created layout, may be recreated once with the measured width
		}
		
		if (mLayout != null) {
			Rect rc = new Rect();
			int lines_count = mLayout.getLineCount();
			int working_width = 0;
 			float working_height = 0;
 			// Workaround for real RTL lines
 			boolean has_direction_conflict_lines = false;
 			// A single line whose paragraph direction disagrees with the locale direction is
 			// flagged, and in the loop any right-to-left paragraph is flagged too.
 			if (lines_count == 1) {
 				if (
 					(!is_rtl && mLayout.getParagraphDirection (0) != Layout.DIR_LEFT_TO_RIGHT)
 					||
 					( is_rtl && mLayout.getParagraphDirection (0) == Layout.DIR_RIGHT_TO_LEFT)
 					) 
 				has_direction_conflict_lines = true;
 			}
 			// ~Workaround for real RTL lines
            for (int i = 0; i < lines_count; ++i) {
            	mLayout.getLineBounds(i, rc);
            	// Workaround for real RTL lines
            	if ( !has_direction_conflict_lines && mLayout.getParagraphDirection (i) == Layout.DIR_RIGHT_TO_LEFT )
            		has_direction_conflict_lines = true;
            	// ~Workaround for real RTL lines
            	
            	float line_width = mLayout.getLineWidth(i);
            	// For example, a line width of 120.4 with a paragraph left of 0 gives 120, so the
            	// final width is 121.
            	line_width += mLayout.getParagraphLeft(i);
            	working_height += rc.height();
            	if (working_width < line_width) 
            		working_width = (int) line_width;
            }
            width = working_width + 1; 
            height = (int) working_height;
                        
            // Workaround for real RTL lines
            if (allow_correction && has_direction_conflict_lines) {
            	// The layout is rebuilt at the reduced width only on the pass that created it, so
            	// a later measure never rebuilds it again.
            	mLayout = new StaticLayout(mText, mPaint, width, is_rtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            }
            // ~Workaround for real RTL lines
		}
				
		// A built layout always adds 1 to the width, so a zero width only occurs with no layout
		// and a zero spec size; either zero becomes 10 pixels.
		if (width == 0) {
			width = 10;
		}  
		if (height == 0) {
			height = 10;
		}
		
		setMeasuredDimension(width, height);
	}	
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
		
	@Override
	public void dispatchDraw(Canvas canvas) {
		if (mLayout != null) {
			// Nothing is drawn before the first measure builds a layout.
			mLayout.draw(canvas);
		}		
	}

	/**
	 * Rebuilt only inside onMeasure and read by matchToSpan and dispatchDraw.
	 */
	private Layout mLayout;
	private TextPaint mPaint = new TextPaint();
	private CharSequence mText;
	private boolean mTextChanged;
	private long mLongTapDelay;
	/**
	 * The span pressed in the current gesture, or null when no span is armed.
	 */
	private ClickableSpan mMatchedSpan;
}
