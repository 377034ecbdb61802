/*
 * Shows a horizontal strip of sticker grid pages, one screen width each, that the user pages
 * through by swiping. refill builds the pages: a recent-stickers page at index 0, then one page
 * per purchased gallery. It then jumps to the last stored tab. onLayout places the children side
 * by side, and the view's horizontal scroll offset selects which one is visible. Touch handling in
 * dispatchTouchEvent either drags the strip or leaves the gesture to the grid, and the Scroller
 * with computeScroll animates the snap to a page. Each page change is reported through
 * PageListener, and the next draw activates and reloads the grid of the new current page.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.smileys.RecentContent;

import java.util.List;

/**
 * Composite control to show stickers grid views one by one with fast swipe control;
 */
public class StickersTabsHolder extends FrameLayout {

    /**
     * Duration in milliseconds of the snap animation started by scrollToPageSmooth.
     */
    private static final int PAGE_ANIMATION_DELAY = 200;
    private static final String TAG = "StickersTabsHolder";
    /**
     * Touch slop used to decide whether a gesture is vertical (the page locks) or horizontal (a
     * drag starts).
     */
    private int mScrollDetect;
    /**
     * Paging slop: the minimum horizontal distance on release that turns the page instead of
     * snapping back.
     */
    private int mPageScrollDetect;
    private float mLastDownX;
    private float mLastDownY;
    /**
     * Set once a gesture moves vertically past the slop; the rest of that gesture no longer drags
     * or pages.
     */
    private boolean mTouchLocked;
    private boolean mAnimating;
    private float mLastX;
    private boolean mScrolling;
    private Scroller mScroller;
    /**
     * Index of the page being shown or animated to; -1 until the first scrollToPage.
     */
    private int mCurrentPage = -1;
    /**
     * Page whose grid was last activated and reloaded by dispatchDraw; -1 forces a reload on the
     * next draw.
     */
    private int mLastDrawnPage = -1;
    /**
     * Page used by onLayout when no page has been chosen yet.
     */
    private int mDefaultPage;

    public interface PageListener {
        /**
         * Called on page scrolling.
         * @param page_index The target page. If smooth scrolling is in progress it is destination page
         * @param inertially if false page is forcefully set to the index, otherwise smooth scroll animation is starting
         */
        void onPageSwitched(int page_index, boolean inertially);
    }

    /**
     * Receives every page change; scrollToPage reports false and scrollToPageSmooth reports true.
     */
    private PageListener mListener;
    private SmileysSelector.SelectionListener mSelectionListener;
    private String mPartnerId;

    /**
     * Constructor
     * @param context
     * @param partner_id
     */
    public StickersTabsHolder(Context context, String partner_id) {
        super(context);
        setBackgroundColor(0xffced3d7);
        mPartnerId = partner_id;

        ViewConfiguration vc = ViewConfiguration.get(context);
        mScrollDetect = vc.getScaledTouchSlop();
        mPageScrollDetect = vc.getScaledPagingTouchSlop();

        mScroller = new Scroller(context, new DecelerateInterpolator());

        mDefaultPage = 0;
    }

    /**
     * Fill with content
     * @param galleries_list full list of galleries descriptions, NOT only purchased ones
     */
    public void refill(List<GalleryInfo> galleries_list) {
        // Dropping all pages and resetting the drawn page makes the next draw reload the new
        // current grid.
        removeAllViews();
        mLastDrawnPage = -1;

        // Recent page is always the first one
        RecentStickersGridView grid = new RecentStickersGridView(getContext(), mPartnerId);
        addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Non-purchased galleries are skipped, so page index i maps to the i-th purchased gallery
        // plus one.
        for (GalleryInfo info : galleries_list) {
            if (!info.mPurchased) {
                continue; // only purchased galleries get a page
            }
            StickersGridView page = new StickersGridView(getContext(), mPartnerId);
            page.setGallery(info);
            addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // With no stored tab the value is -1, which the next step treats like page 0.
        int scroll_to_page = SettingsManager.getInteger("stickers_last_used_tab", -1);

        boolean recent_present = RecentContent.hasStickers();

        if (LOG.isLogEnabled()) {
            LOG.DO(TAG, "Recent stickers is present: " + recent_present);
        }

        // Without recent stickers skip the recent page
        if (scroll_to_page <= 0) {
            if (!RecentContent.hasStickers()) {
                scroll_to_page = 1;
            }
        }

        scrollToPage(scroll_to_page);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The framework state is wrapped in a Bundle next to the page index;
        // onRestoreInstanceState expects this exact Bundle layout.
        Parcelable state = super.onSaveInstanceState();
        Bundle my_state = new Bundle();
        my_state.putParcelable("super_state", state);
        my_state.putInt("current_page", mCurrentPage);
        return my_state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle my_state = (Bundle) state;
        super.onRestoreInstanceState(my_state.getParcelable("super_state"));
        // Only the index is restored; the scroll offset is set again by onLayout when the size
        // changes.
        mCurrentPage = my_state.getInt("current_page");
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Before any page is chosen, jump to the default page so the strip has a defined offset.
        if (mCurrentPage < 0) {
            scrollToPage(mDefaultPage);
        }

        // After a size change the old offset no longer matches page boundaries; re-scrolling
        // recomputes it from the new width.
        if (changed) {
            scrollToPage(mCurrentPage);
        }

        int scr_width = right - left;
        int scr_height = bottom - top;
        int count = getChildCount();
        // Children are laid out at width * i. For example, with a width of 1080 the page at index
        // 3 spans x 3240 to 4320, and scrolling to 3240 shows it.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int child_left = scr_width * i;
            child.layout(child_left, 0, child_left + scr_width, scr_height);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves the scroll offset to the Scroller's current x. When the Scroller has
        // finished, animating stops, and invalidate keeps frames coming until then.
        if (mAnimating) {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                scrollTo(x, 0);
            } else {
                mAnimating = false;
            }

            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            // While a snap animation runs, a new touch is swallowed and does not reach the grids.
            case MotionEvent.ACTION_DOWN: {
                mLastDownX = x;
                mLastDownY = y;

                if (mAnimating) {
                    return true;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                // Release after a horizontal drag: a positive delta (finger moved left) of at
                // least the paging slop goes to the next page, a negative one to the previous
                // page, and anything shorter snaps back. scrollToPageSmooth clamps at both ends.
                if (!mTouchLocked && mScrolling) {
                    float delta = mLastDownX - x;
                    if (Math.abs(delta) >= mPageScrollDetect) {
                        if (delta >= 0) { // next page
                            scrollToPageSmooth(mCurrentPage + 1);
                        } else { // prev page
                            scrollToPageSmooth(mCurrentPage - 1);
                        }
                    } else {
                        scrollToPageSmooth(mCurrentPage);
                    }
                }

                // Every gesture ends by clearing both flags, so the next ACTION_DOWN starts
                // undecided.
                mTouchLocked = false;
                mScrolling = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mTouchLocked = false;
                mScrolling = false;
                // A cancelled gesture jumps straight back to the current page boundary, without
                // animation.
                scrollToPage(mCurrentPage);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!mTouchLocked) {
                    if (!mScrolling) {
                        // The vertical check comes first, so a diagonal move that passes both
                        // slops locks the page instead of dragging it.
                        float yDistance = Math.abs(mLastDownY - y);
                        if (yDistance >= mScrollDetect) {
                            mTouchLocked = true;
                            break;
                        }

                        float xDistance = Math.abs(mLastDownX - x);
                        if (xDistance >= mScrollDetect) {
                            mScrolling = true;
                            // Resetting the down x to the point where dragging started means the
                            // release delta is measured from there, not from the first touch.
                            mLastX = x;
                            mLastDownX = x;
                            // A synthetic ACTION_CANCEL is sent to the children so the grid under
                            // the finger stops handling this gesture once paging takes over.
                            MotionEvent ce = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_CANCEL, x, y, 0);
                            super.dispatchTouchEvent(ce);
                            ce.recycle();
                            return true;
                        }
                    }
                    else {
                        // While dragging, the strip follows the finger by the x change since the
                        // last move event.
                        float delta = mLastX - x;
                        scrollBy((int)delta, 0);
                        mLastX = x;
                    }
                }

                break;
            }

        }

        // All other events still reach the children, and the holder always reports the event as
        // consumed.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            setActiveGrid(true);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching re-applies the active flags and reloads the grid of the last drawn page.
        setActiveGrid(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        boolean changed = false;
        // The grid is reloaded only on the first draw after the current page changes; later draws
        // just refresh the active flags.
        if (mLastDrawnPage != mCurrentPage) {
            mLastDrawnPage = mCurrentPage;
            changed = true;
        }

        setActiveGrid(changed);
    }

    private void setActiveGrid(boolean changed) {
        // Only the child at the last drawn page is marked active; every other page is set
        // inactive.
        for (int i = 0; i < getChildCount(); ++i) {
            StickersGridView v = (StickersGridView) getChildAt(i);
            if (i == mLastDrawnPage) {
                v.setActive(true);
                if (changed) {
                    v.reloadAllStickers();
                }
            } else {
                v.setActive(false);
            }
        }
    }

    private void scrollToPage(int page) {
        int count = getChildCount();

        // Clamps into range. With no children the clamp yields -1, because count - 1 is -1.
        if (page < 0) {
            page = 0;
        }
        if (page >= count) {
            page = count - 1;
        }

        mCurrentPage = page;

        int scr_width = getRight() - getLeft();
        // Jumps without animation. For example, a width of 1080 and page 2 gives offset 2160.
        scrollTo(scr_width * page, 0);

        if (mListener != null) {
            mListener.onPageSwitched(page, false);
        }
    }

    public void scrollToPageSmooth(int page) {
        int count = getChildCount();

        if (page < 0) {
            page = 0;
        }
        if (page >= count) {
            page = count - 1;
        }

        // The target page is stored at once, so the listener and any touch during the animation
        // see the destination page.
        mCurrentPage = page;

        int scr_width = getRight() - getLeft();

        mAnimating = true;
        int start_x = getScrollX();
        // The scroll is started with no distance, and setFinalX then sets the target. For example,
        // page 2 at a width of 1080 animates from the current x to 2160 over 200 ms.
        mScroller.startScroll(start_x, 0, 0, 0, PAGE_ANIMATION_DELAY);
        int final_x = scr_width * page;
        mScroller.setFinalX(final_x);
        invalidate();

        if (mListener != null) {
            mListener.onPageSwitched(page, true);
        }
    }

    /**
     * Scrolls page to selected gallery defined by id
     * @param id
     * @param smooth use smooth scrolling with animation if value is true, forcefully set page otherwise
     */
    public void scrollToGallery(int id, boolean smooth) {
        int count = getChildCount();
        int page = -1;

        for (int i = 0; i < count; ++i) {
            View v = getChildAt(i);
            // Id -1 selects the recent page; an id with no matching page leaves the position
            // unchanged.
            if (id == -1 && (v instanceof RecentStickersGridView)) {
                page = 0;
                break;
            }

            StickersGridView grid = (StickersGridView) v;
            if (grid.getGalleryId() == id) {
                page = i;
                break;
            }
        }

        if (page >= 0) {
            if (smooth) {
                scrollToPageSmooth(page);
            } else {
                scrollToPage(page);
            }
        }
    }

    /**
     * Reload particular gallery tab
     * @param id
     */
    public void updateGalleryPage(int id) {
        int count = getChildCount();
        // Pages before the matching one are invalidated; the matching page is reloaded and the
        // loop stops there, so later pages are not touched.
        for (int i = 0; i < count; ++i) {
            StickersGridView v = (StickersGridView) getChildAt(i);
            if (v.getGalleryId() == id) {
                v.reloadAllStickers();
                break;
            }
            try {
                v.invalidateViews();
            } catch (Throwable ignores) {
                // invalidation failures are ignored
            }
        }
    }

    /**
     * Reload sticker on particular gallery tab
     * @param galleryId
     * @param stickerId
     * @param opt_sticker optional sticker bitmap passed to the grid
     */
    public void updateGalleryPage(int galleryId, int stickerId, Bitmap opt_sticker) {
        int count = getChildCount();
        // Same walk as the single-id overload, but only the one sticker on the matching page is
        // reloaded.
        for (int i = 0; i < count; ++i) {
            StickersGridView v = (StickersGridView) getChildAt(i);
            if (v.getGalleryId() == galleryId) {
                v.reloadSticker(galleryId, stickerId, opt_sticker);
                break;
            }
            try {
                v.invalidateViews();
            } catch (Throwable ignores) {
                // invalidation failures are ignored
            }
        }
    }

    /**
     * Converts page index to gallery id
     * @param index
     * @return ether gallery_id defining page or -2 if index is not valid
     */
    public int convertPageIdToGalleryId(int index) {
        // Returns -2 for an index out of range and -1 for the recent page.
        int galleryId = -2;
        if (index >= 0 && index < getChildCount()) { // where galleryId is -1 id this is Recent stickers
            View v = getChildAt(index);
            if (v instanceof RecentStickersGridView) {
                galleryId = - 1;
            } else {
                galleryId = ((StickersGridView) v).getGalleryId();
            }
        }
        
        return galleryId;
    }

    /**
     * Assign page listener
     * @param listener
     */
    public void setPageListener(PageListener listener) {
        mListener = listener;
        if (mListener != null) {
            // The new listener is told the current page right away; this is -1 if no page has been
            // set yet.
            mListener.onPageSwitched(mCurrentPage, false);
        }
    }

    public void setSelectionListener(SmileysSelector.SelectionListener listener) {
        mSelectionListener = listener;
    }
}
