/*
 * Shows a fixed set of attachment buttons in a horizontal strip divided into pages that the user
 * swipes between. onMeasure finds the largest button, and onLayout fits as many equal-width
 * buttons per page as the width allows, placing pages one after another with arrow gutters at
 * their edges; the view then scrolls horizontally to show one page at a time. dispatchTouchEvent
 * turns horizontal drags into scrolling and, on release, snaps to a page through scrollToPage,
 * whose animation the Scroller holds for computeScroll to read. dispatchDraw overlays arrows on
 * the visible area, and a click on a button reports its type to the listener.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.brarefen.im.R;

import java.util.ArrayList;
import java.util.Collections;

public class AttachPanel extends ViewGroup
{
    /**
     * Receives one of the Button TYPE_ constants when its button is clicked.
     */
    public interface AttachSelectedListener
    {
        public void onAttachSelected(int type);
    }
    
    /**
     * Duration in milliseconds of the animated snap to a page.
     */
    private static final int SCROLL_DELAY = 320;
    
    private ViewConfiguration mViewCfg;
    private Scroller mScroller;
    private AttachSelectedListener mAttachListener;
    
    private float mLastX;
    private float mLastDownX;
    /**
     * Right edge of the last button plus the right arrow region; dispatchDraw hides the right
     * arrow once the visible area reaches it.
     */
    private int mScrollRegion;
    /**
     * Each arrow region is twice the arrow's intrinsic width; layout reserves half of each as a
     * gutter at the page edges.
     */
    private int mLeftArrowRegion;
    private int mRightArrowRegion;
    /**
     * Half the arrow width, used as the inset of each arrow inside its region.
     */
    private int mArrowCorrection; 
    private int mArrowsTopOffset;
    private boolean mScrolling;
    private Drawable mArrowLeft;
    private Drawable mArrowRight;
    private int mArrowsHeight;
    private int mMaxButtonWidth;
    private int mMaxButtonHeight;
    private int mButtonsPerPage;
    private int mPagesCount;
    /**
     * Page index kept across layouts; scrollToPage clamps it to the pages that exist.
     */
    private int mCurrentPage = 0;
    
    public AttachPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mViewCfg = ViewConfiguration.get(context);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // The buttons are created before the arrow drawables are loaded; fillButtons reads only
        // the context and, at click time, the listener field.
        fillButtons();
        
        Resources res = getResources();
        mArrowLeft = res.getDrawable(R.drawable.ft_ic_attach_list_arrow_left);
        mArrowRight = res.getDrawable(R.drawable.ft_ic_attach_list_arrow_right);
        mLeftArrowRegion = mArrowLeft.getIntrinsicWidth() * 2;
        mRightArrowRegion = mArrowRight.getIntrinsicWidth() * 2;
        mArrowCorrection = mArrowLeft.getIntrinsicWidth() / 2;
        mArrowsHeight = mArrowLeft.getIntrinsicHeight();
    }
    
    public void setAttachListener(AttachSelectedListener listener)
    {
        mAttachListener = listener;
    }
    
    private void fillButtons()
    {
        Context context = getContext();
        ArrayList<Button> buttons = new ArrayList<Button>();
        buttons.add(new Button(context, Button.TYPE_GALLERY));
        buttons.add(new Button(context, Button.TYPE_PHOTO));
        buttons.add(new Button(context, Button.TYPE_VIDEO));
        buttons.add(new Button(context, Button.TYPE_LOCATION));
        buttons.add(new Button(context, Button.TYPE_AUDIO));
        buttons.add(new Button(context, Button.TYPE_CONTACT));
        buttons.add(new Button(context, Button.TYPE_FILE));
        // Sorts by mPriority; priority is type + 1 for every type, so the order matches the order
        // of creation.
        Collections.sort(buttons);
        
        for (Button button : buttons)
        {
            addView(button.mView);
            // Every button view gets its own listener that reads the Button back from the view's
            // tag, so the reported type follows the clicked view; mAttachListener is read at click
            // time, so setAttachListener may be called after construction.
            button.mView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    if (mAttachListener != null)
                    {
                        mAttachListener.onAttachSelected(((Button)v.getTag()).mType);
                    }
                }
            });
        }
    }

    @Override
    public void onMeasure(int wspec, int hspec)
    {
        int max_width = 0, max_height = 0;
        // Children may be as wide as they like but must fill the panel's height; only the largest
        // width and height are kept, for the equal-size grid in onLayout.
        int w_spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
        int h_spec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(hspec), MeasureSpec.EXACTLY);
        int child_count = getChildCount();
        for (int i = 0; i < child_count; i++)
        {
            View child = getChildAt(i);
            child.measure(w_spec, h_spec);
            int measured_width = child.getMeasuredWidth(), measured_height = child.getMeasuredHeight();
            if (measured_width > max_width)
            {
                max_width = measured_width;
            }
            if (measured_height > max_height)
            {
                max_height = measured_height;
            }
        }
        mMaxButtonWidth = max_width;
        mMaxButtonHeight = max_height;
        // The panel takes the sizes from the parent's specs, whatever their mode.
        setMeasuredDimension(MeasureSpec.getSize(wspec), MeasureSpec.getSize(hspec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l, height = b - t;
        // Only half of each arrow region is reserved on a page. Example: width 480 with 20 px
        // arrows gives regions of 40 and allowed_width 480 - 20 - 20 = 440.
        int allowed_width = width - mLeftArrowRegion / 2 - mRightArrowRegion / 2;
        int buttons_count_to_fit = allowed_width / mMaxButtonWidth;
        // At least one button per page, even when a button is wider than the allowed width.
        if (buttons_count_to_fit <= 0)
        {
            buttons_count_to_fit = 1;
        }
        // Spreads spare width over a page's buttons: with a widest button of 100 and 440 allowed,
        // 4 fit and each becomes 110 wide. This overwrites the measured maximum until the next
        // onMeasure.
        mMaxButtonWidth = allowed_width / buttons_count_to_fit;
        mArrowsTopOffset = height / 2 - mArrowsHeight / 2;

        int max_button_width = mMaxButtonWidth, max_button_height = mMaxButtonHeight;
        // Buttons and arrows are centred vertically.
        int buttons_top_offset = height / 2 - max_button_height / 2;
        mButtonsPerPage = buttons_count_to_fit;
        
        int child_count = getChildCount();
        int x = mLeftArrowRegion / 2;
        int help_counter = 0;
        mPagesCount = 1;
        for (int i = 0; i < child_count; i++)
        {
            // A new page skips both half-gutters, so pages sit one panel width apart whenever
            // allowed_width divides evenly; scrollToPage relies on this. Example: width 480, 7
            // buttons, 4 per page: page 0 starts at 20, page 1 at 460 + 40 = 500, which is 480
            // plus the same 20 px gutter.
            if (help_counter == buttons_count_to_fit)
            {
                help_counter = 0;
                mPagesCount++;
                x += mLeftArrowRegion / 2 + mRightArrowRegion / 2;
            }
            int left = x, top = buttons_top_offset, right = left + max_button_width, bottom = top + max_button_height;
            x += max_button_width;
            getChildAt(i).layout(left, top, right, bottom);
            help_counter++;
        }
        // Needs at least one child. In the example the last button (page 1, third slot) spans 720
        // to 830, giving a scroll region of 870.
        mScrollRegion = getChildAt(child_count - 1).getRight() + mRightArrowRegion;
        
        // After a size change the view jumps, without animation, to the current page's new offset.
        if (changed)
        {
            scrollToPage(mCurrentPage, false);
        }
    }
    
    @Override
    public void computeScroll()
    {
        // Moves the view to the scroller's current position while a snap runs; once it has ended
        // the scroller is marked finished.
        if (mScroller.computeScrollOffset())
        {
            scrollTo(mScroller.getCurrX(), 0);
        }
        else
        {
            mScroller.forceFinished(true);
        }
    }
    
    /**
     * Always returns true, so the panel keeps receiving the whole gesture. Children get every
     * event except the moves made while dragging.
     */
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean intercept = false;
        int action = event.getAction();
        float x = event.getX();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running snap, so the drag starts from the current
                // position; a tap snaps again on release.
                mScroller.abortAnimation(); 
                mLastDownX = x;
                mLastX = x;
                break;
            // On release, a drag longer than twice the paging slop moves one page in the swipe's
            // direction, finger moving left going to the next page; shorter drags and taps snap
            // back to the current page, which also settles any partial scroll.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling)
                {
                    if (Math.abs(mLastDownX - x) > mViewCfg.getScaledPagingTouchSlop() * 2)
                    {
                        if (mLastDownX - x > 0)
                        {
                            scrollToPage(mCurrentPage + 1, true);
                        }
                        if (mLastDownX - x < 0)
                        {
                            scrollToPage(mCurrentPage - 1, true);
                        }
                    }
                    else
                    {
                        scrollToPage(mCurrentPage, true);
                    }
                }
                else
                {
                    scrollToPage(mCurrentPage, true);
                }
                mScrolling =  false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only once the finger is more than the touch slop from where it
                // went down; the children then get a cancel so a pressed button is released.
                if (!mScrolling && Math.abs(mLastDownX - x) > mViewCfg.getScaledTouchSlop())
                {
                    mScrolling = true;
                    super.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, event.getY(), 0));
                }
                if (mScrolling)
                {
                    intercept = true;
                    // Scrolls by the finger's movement since the last event, with the sign
                    // reversed, so the content follows the finger.
                    scrollBy(-(int)(x - mLastX), 0);
                }
                mLastX = x;
                break;
        }

        if (!intercept)
        {
            super.dispatchTouchEvent(event);
        }
        return true;
    }
    
    private void scrollToPage(int page, boolean smooth)
    {
        // Clamps to 0..mPagesCount - 1 so swipes past either end stay on the first or last page.
        if (page < 0)
        {
            page = 0;
        }
        if (page >= mPagesCount)
        {
            page = mPagesCount - 1;
        }
        mCurrentPage = page;
        // Pages are one panel width apart, as laid out in onLayout.
        int target_x = getWidth() * page;
        if (smooth)
        {
            // Starts a zero-distance scroll from the current position and then moves its end to
            // target_x, so the Scroller runs from here to the page over SCROLL_DELAY ms;
            // computeScroll reads positions from it.
            mScroller.startScroll(getScrollX(), 0, 0, 0, SCROLL_DELAY);
            mScroller.setFinalX(target_x);
            scrollTo(mScroller.getCurrX(), 0);
        }
        else
        {
            scrollTo(target_x, 0);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        int scroll = getScrollX();
        canvas.save();
        // Arrows are drawn after the children and translated by the scroll offset, so they stay
        // fixed over the visible area while the content moves.
        canvas.translate(scroll, 0);
        if (mPagesCount > 1)
        {
            int width = getRight() - getLeft();
            int arrow_correction = mArrowCorrection;
            int arrow_top = mArrowsTopOffset;
            int arrow_width = mArrowLeft.getIntrinsicWidth(), arrow_height = mArrowLeft.getIntrinsicHeight();
            // With arrow width a, the left arrow spans a/2 to 3a/2 and the right arrow spans width
            // - 3a/2 to width - a/2, each inside its region of 2a.
            mArrowLeft.setBounds(arrow_correction, arrow_top, arrow_correction + arrow_width, arrow_top + arrow_height);
            int right_arrow_offset = width - mRightArrowRegion + arrow_correction;
            mArrowRight.setBounds(right_arrow_offset, arrow_top, right_arrow_offset + arrow_width, arrow_top + arrow_height);
            // The left arrow shows once scrolled more than 10 px; the right arrow while the
            // visible right edge is short of mScrollRegion. In the example, page 1 at scroll 480
            // reaches 960, not below 870, so only the left arrow is drawn.
            if (scroll > 10)
            {
                mArrowLeft.draw(canvas);
            }
            if (scroll + width < mScrollRegion)
            {
                mArrowRight.draw(canvas);
            }
        }
    }

    /**
     * Pairs an inflated attachment item view with its type, and orders buttons by mPriority.
     */
    public static class Button implements Comparable<Button>
    {
        public static final int TYPE_GALLERY = 0;
        public static final int TYPE_PHOTO = 1;
        public static final int TYPE_VIDEO = 2;
        public static final int TYPE_LOCATION = 3;
        public static final int TYPE_AUDIO = 4;
        public static final int TYPE_CONTACT = 5;
        public static final int TYPE_FILE = 6;        
        
        private View mView;
        private int mType;
        private int mPriority;
        
        private Button(Context context, int type)
        {
            mType = type;
            mView = View.inflate(context, R.layout.ft_attach_item, null);
            // The tag links the view back to this Button; the click listener in fillButtons
            // depends on it.
            mView.setTag(this);
            setIcon();
            setLabel();
            // Icon, label and priority each derive from mType, which must already be set.
            loadPriority();
        }
        
        private void setIcon()
        {
            int resource = 0;
            switch (mType)
            {
                case TYPE_GALLERY:
                    resource = R.drawable.ft_ic_attach_picture;
                    break;
                case TYPE_PHOTO:
                    resource = R.drawable.ft_ic_attach_photo;
                    break;
                case TYPE_VIDEO:
                    resource = R.drawable.ft_ic_attach_video;
                    break;
                case TYPE_LOCATION:
                    resource = R.drawable.ft_ic_attach_location;
                    break;
                case TYPE_AUDIO:
                    resource = R.drawable.ft_ic_attach_audio;
                    break;
                case TYPE_CONTACT:
                    resource = R.drawable.ft_ic_attach_contact;
                    break;
                case TYPE_FILE:
                    resource = R.drawable.ft_ic_attach_file;
                    break;
            }
            ((ImageView)mView.findViewById(R.id.ft_icon)).setImageResource(resource);
        }
        
        private void setLabel()
        {
            int resource = 0;
            switch (mType)
            {
                case TYPE_GALLERY:
                    resource = R.string.ft_add_content_attach_picture;
                    break;
                case TYPE_PHOTO:
                    resource = R.string.ft_add_content_attach_photo;
                    break;
                case TYPE_VIDEO:
                    resource = R.string.ft_add_content_attach_video;
                    break;
                case TYPE_LOCATION:
                    resource = R.string.ft_add_content_attach_location;
                    break;
                case TYPE_AUDIO:
                    resource = R.string.ft_add_content_attach_audio;
                    break;
                case TYPE_CONTACT:
                    resource = R.string.ft_add_content_attach_contact;
                    break;
                case TYPE_FILE:
                    resource = R.string.ft_add_content_attach_file;
                    break;
            }
            ((TextView)mView.findViewById(R.id.ft_label)).setText(resource);
        }

        @Override
        public int compareTo(Button another)
        {
            // Orders ascending by priority by comparison rather than subtraction, returning -1, 0
            // or 1.
            return mPriority < another.mPriority ? -1 : (mPriority > another.mPriority ? 1 : 0);
        }

        private void loadPriority()
        {
            int priority = 0;
            switch (mType)
            {
                case TYPE_GALLERY:
                    priority = 1;
                    break;
                case TYPE_PHOTO:
                    priority = 2;
                    break;
                case TYPE_VIDEO:
                    priority = 3;
                    break;
                case TYPE_LOCATION:
                    priority = 4;
                    break;
                case TYPE_AUDIO:
                    priority = 5;
                    break;
                case TYPE_CONTACT:
                    priority = 6;
                    break;
                case TYPE_FILE:
                    priority = 7;
                    break;
            }
            mPriority = priority;
        }
    }
}
