/*
 * Hosts six smiley category selectors as full-size pages placed side by side, and lets the user
 * swipe between them. The constructor wraps each selector in a vertical ScrollView page. onLayout
 * puts page i at x = width * i, so the view's horizontal scroll offset picks the visible page.
 * dispatchTouchEvent decides for each gesture whether it is vertical (left to the page) or a
 * horizontal drag handled here, and on release snaps with scrollToPageSmooth, whose Scroller
 * animation computeScroll advances. Page changes go through scrollToPage or scrollToPageSmooth,
 * which clamp the index, store mCurrentPage and notify the PageListener.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.ViewUtils;
import com.brarefen.im.utils.smileys.RecentContent;
import com.brarefen.im.utils.smileys.SmileysManager;

public class SmileysTabsHolder extends FrameLayout {

	public interface PageListener {
		public void onPageSwitched(int page);
	}
	
	/**
	 * Duration in milliseconds of the snap animation started by scrollToPageSmooth.
	 */
	private static final int PAGE_ANIMATION_DELAY = 200;
	
	/**
	 * Touch slop: movement past it decides whether a gesture is vertical or a horizontal page
	 * drag.
	 */
	private int mScrollDetect;
	/**
	 * Paging slop: on release, horizontal travel must reach it to change page; shorter drags snap
	 * back.
	 */
	private int mPageScrollDetect;
	
	private float mLastDownX, mLastDownY;
	private float mLastX;
	
	private Scroller mScroller;
	/**
	 * True once a horizontal drag has been claimed; the finger then moves the pages directly.
	 */
	private boolean mScrolling;
	/**
	 * True once a gesture has turned vertical; paging is then ignored until the touch ends.
	 */
	private boolean mTouchLocked;
	private boolean mAnimating;
	/**
	 * -1 means no page has been chosen yet, so the first onLayout applies mDefaultPage.
	 */
	private int mCurrentPage = -1;
	private int mDefaultPage;
	
	private PageListener mListener;
	
	private SmileysSelector.SelectionListener mSelectionListener;
	
	public SmileysTabsHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ViewConfiguration cfg = ViewConfiguration.get(context);
		mScrollDetect = cfg.getScaledTouchSlop();
		mPageScrollDetect = cfg.getScaledPagingTouchSlop();
		mScroller = new Scroller(context, new DecelerateInterpolator());
		
		// The view opens on page 0 (recent) only if recent smileys exist, otherwise on page 1.
		mDefaultPage = RecentContent.hasSmileys() ? 0 : 1;
		
		long start_ms = SystemClock.elapsedRealtime();
			// The order of these calls fixes the page indices, and mDefaultPage relies on recent
			// being page 0.
			appendCategory(SmileysManager.mPreloadedCategoryRecent);
			appendCategory(SmileysManager.mPreloadedCategorySmiley);
			appendCategory(SmileysManager.mPreloadedCategoryBell);
			appendCategory(SmileysManager.mPreloadedCategoryFlower);
			appendCategory(SmileysManager.mPreloadedCategoryCar);
			appendCategory(SmileysManager.mPreloadedCategoryWtf);
		
		if (LOG.isLogEnabled()) LOG.DO("SmileysTabsHolder", "SmileysTabsHolder done in " + (SystemClock.elapsedRealtime() - start_ms));
	}
	
	@SuppressLint("NewApi")
	private void appendCategory(SmileysSelector selector) {
		// The selector comes from a static field and may still be attached to an earlier parent;
		// Android throws if a view that has a parent is added again.
		ViewUtils.removeFromParent(selector);
		
		ScrollView scroll_container = new ScrollView(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			scroll_container.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Picks made on the recent page are not written back to the recent list.
		final boolean update_recent = !(selector instanceof RecentSmileysSelector);
		
		SmileysSelector.SelectionListener listener = new SmileysSelector.SelectionListener() {
			
			@Override
			public void onSmileySelected(String tag) {
				if (update_recent) RecentContent.updateSmiley(tag);
				if (mSelectionListener != null) mSelectionListener.onSmileySelected(tag);
			}
		};
		
		selector.setSelectionListener(listener);
		scroll_container.addView(selector, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		addView(scroll_container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Clears each selector's listener so the static selectors no longer call into this holder, and
	 * detaches each selector from its ScrollView before all pages are removed. The casts hold
	 * because appendCategory builds every page this way.
	 */
	public void dropCategories() {
		for(int i = 0; i < getChildCount(); ++i) {
			ViewGroup group = (ViewGroup) getChildAt(i);
			if (group == null || group.getChildCount() == 0) continue;
			SmileysSelector selector = (SmileysSelector) group.getChildAt(0);
			selector.setSelectionListener(null);
			group.removeAllViews();
		}
		removeAllViews();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable super_state = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("super_state", super_state);
		state.putInt("current_page", mCurrentPage);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state_) {
		Bundle state = (Bundle)state_;
		super.onRestoreInstanceState(state.getParcelable("super_state"));
		mCurrentPage = state.getInt("current_page");
	}

	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// On the first layout the default page is applied. When the size changed, the current page
		// is applied again so the offset fits the new width, e.g. page 2 at width 480 gives
		// scrollX 960.
		if (mCurrentPage < 0) scrollToPage(mDefaultPage);
		if (changed) scrollToPage(mCurrentPage);
		
		int width = r - l;
		int height = b - t;
		
		int child_count = getChildCount();
		
		for (int i = 0; i < child_count; ++i) {
			View child = getChildAt(i);
			// Page i spans [width * i, width * (i + 1)); at width 480, page 2 covers 960 to 1440.
			int left = width * i;
			
			child.layout(left, 0, left + width, height);
		}
	}
	
	@Override
	public void computeScroll() {
		 // Drawing calls this. While animating, it applies the Scroller's current x and
		 // invalidates to ask for the next frame; once computeScrollOffset reports the end,
		 // mAnimating is cleared.
		 if (mAnimating) {
			if (mScroller.computeScrollOffset()){
				int new_x = mScroller.getCurrX();
			    scrollTo(new_x, 0);
			} else {
				mAnimating = false;
			}
	        invalidate();
	    }
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float X = event.getX();
		float Y = event.getY();
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mLastDownX = X;
				mLastDownY = Y;
				
				// A touch that starts during the snap animation is swallowed and not passed to the
				// pages.
				if (mAnimating) return true;
			}
			break;
			case MotionEvent.ACTION_UP: {
				// Only a horizontal drag that was never locked vertical snaps. mLastDownX was
				// reset where the drag was claimed, and a positive diff (finger moved left) goes
				// forward. Example with slop 16: down at 200, up at 150 gives diff 50 and the next
				// page; up at 190 gives diff 10 and a snap back.
				if (!(mTouchLocked || !mScrolling)) {
					float diff = mLastDownX - X;
					if (Math.abs(diff) >= mPageScrollDetect) {
						if (diff >= 0) {
							scrollToPageSmooth(mCurrentPage + 1);
						} else {
							scrollToPageSmooth(mCurrentPage - 1);
						}
					} else {
						scrollToPageSmooth(mCurrentPage);
					}
				}
				mTouchLocked = false;
				mScrolling = false;
			}
			break;
			
			case MotionEvent.ACTION_MOVE: {
				if (!mTouchLocked) {
					if (mScrolling) {
						float diff = mLastX - X;
						scrollBy((int)diff, 0);
						mLastX = X;
					} else {
						// Vertical movement is checked first, so a diagonal move past the slop
						// goes to the page's ScrollView.
						float y_distance = Math.abs(mLastDownY - Y);
						if (y_distance >= mScrollDetect) {
							mTouchLocked = true;
						} else {
							float x_distance = Math.abs(mLastDownX - X);
							if (x_distance >= mScrollDetect) {
								// Anchors reset so the pages don't jump by the slop distance. A
								// synthetic cancel makes children drop their own handling of the
								// gesture, and this move is not forwarded.
								mScrolling = true;
								mLastX = X;
								mLastDownX = X;
								
								MotionEvent cancelation_event = MotionEvent.obtain(SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(),
										MotionEvent.ACTION_CANCEL,
										X, Y, 0);
								
								super.dispatchTouchEvent(cancelation_event);
								cancelation_event.recycle();
								
								return true;
							}
						}
					}
				}
			}
			break;
			
			case MotionEvent.ACTION_CANCEL: {
				mTouchLocked = false;
				mScrolling = false;
				// A cancelled gesture jumps back to the current page without animation.
				scrollToPage(mCurrentPage);
			}
		}
		
		// Events that didn't return early go to the children; returning true keeps the rest of the
		// gesture coming here.
		super.dispatchTouchEvent(event);
		return true;
	}
	
	/**
	 * Clamps to [0, childCount - 1]: with six pages, -1 becomes 0 and 6 becomes 5. With no pages
	 * the index ends as -1.
	 */
	private void scrollToPage(int page) {
		 int child_count = getChildCount();
		 if (page < 0) page = 0;
		 if (page >= child_count) page = child_count - 1;
		 
		 mCurrentPage = page;
		 int width = getRight() - getLeft();
		 scrollTo(width * page, 0);
		 
		 if (mListener != null) mListener.onPageSwitched(page);
	}
	
	public void scrollToPageSmooth(int page) {
		 int child_count = getChildCount();
		 if (page < 0) page = 0;
		 if (page >= child_count) page = child_count - 1;
		 
		 mCurrentPage = page;
		 int width = getRight() - getLeft();
		 
		 mAnimating = true;
		 
		 int scroll_x = getScrollX();
		 // A zero-length scroll is started, then its end point moves to the page offset. The
		 // Scroller keeps the 200 ms duration and animates from the current scrollX to width *
		 // page.
		 mScroller.startScroll(scroll_x, 0, 0, 0, PAGE_ANIMATION_DELAY);
		 mScroller.setFinalX(width * page);
		 invalidate();
		 
		 // The listener hears of the switch at once, before the animation ends.
		 if (mListener != null) mListener.onPageSwitched(page);
	}
	
	public void setPageListener(PageListener listener) {
		mListener = listener;
		// A new listener learns the current page at once; before the first layout that is -1.
		if (mListener != null) mListener.onPageSwitched(mCurrentPage);
	}
	
	public void setSelectionListener(SmileysSelector.SelectionListener listener) {
		mSelectionListener = listener;
	}
	
	
}
