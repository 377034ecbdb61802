/*
 * Extends ListView with a draggable fast-scroll track and thumb on one edge (left in RTL, right
 * otherwise), a pop-out hint showing the current section label, and a section header pinned over
 * the top of the list. setAdapter registers a data observer that drops the cached header, and, for
 * adapters with category frames, a scroll listener that shows the header and fades it after idle.
 * On each frame, dispatchDraw calls computeSeparator to choose and place the pinned header, draws
 * it with a fade alpha, then draws the hint and scroll bar over the children. onLayout decides
 * whether the bar is shown, and dispatchTouchEvent turns drags on it into setSelection calls plus
 * a label refresh. setScrollBarEnabled must run before the bar can appear, because it creates the
 * paints and drawables and sets the flag that onLayout checks.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class SectionListView extends ListView {
    private final static String TAG = "SectionListView";

    /**
     * Replaces the hint text when a section label does not start with a letter.
     */
    public final static String INDEX_SYMBOL = "#";

    /**
     * Implemented by the adapter. useCategoriesFromAdapter returns the id of a category frame
     * inside item views, or 0 when section rows are separate items. A value above 0 also installs
     * the scroll listener in setAdapter. getCategoryTopOffset gives the pinned header's top margin
     * and the line a section must cross to become current.
     */
    public static interface SectionProvider {
        public int useCategoriesFromAdapter();
        public int getCategoryTopOffset();

        public boolean hasSections();
        public String getSectionLabel(int position);
        public boolean itIsSection(int position);
        public View getSectionView(int position, View convertView, ViewGroup parent);
    }

    // Configuration
    private int mScrollBarWidth;
    /**
     * Distance from the bar edge to the track line. onLayout also uses it as list padding on that
     * side so rows stay clear of the track.
     */
    private int mScrollBarXCenter;
    private int mScrollBarThumbWidth;
    private int mScrollBarThumbHeight;
    private int mScrollBarVPadd;
    /**
     * A drag keeps scrolling only while the finger stays within this distance of the bar edge.
     */
    private int mInScrollRegion;

    private int mScrollBarHintWidth;
    private int mScrollBarHintHeight;
    private int mScrollBarHintBorder;
    private int mScrollBarHintVPadd;

    private Paint mScrollBarHint;
    private Paint mScrollBarHintBack;
    /**
     * Hint slide position in [-1, 0]. At -1 the hint is a full width off screen, at 0 it is fully
     * shown, and it moves 0.15 per frame.
     */
    private float mCategoryAniOffset;

    private Paint mScrollBarLine;
    private Paint mScrollBarLineActive;

    private Drawable mScrollThumbNormal;
    private Drawable mScrollThumbPressed;
    
    private boolean mRTL;

    private DataSetObserver mObserver;

    /**
     * Set only in onLayout, and only after setScrollBarEnabled has set mUseScrollBar.
     */
    private boolean mShouldDrawScrollBar;
    /**
     * True from a down press on the bar until up or cancel, or until the finger leaves
     * mInScrollRegion. mInScrollY holds the clamped finger y used to place the thumb.
     */
    private boolean mInScroll;
    private int mInScrollY;

    private String mCategoryText;
    private Rect mScrollBarHintRect;
    private Rect mScrollBarHintTextBounds;
    /**
     * Drives the hint: dispatchDraw slides it in only while this is true during a drag.
     */
    private boolean mCategoryHasText;

    private boolean mUseScrollBar;

    private static final long CATEGORY_HIDE_DELAY = 3 * 1000;
    /**
     * Only clears the visibility flag. dispatchDraw then lowers mCurrentSeparatorAniAlpha by 10
     * per frame until the header is transparent.
     */
    private MTTask mCategoryHideTask = new MTTask() {
        public void execute() {
            mCurrentSeparatorVisible = false;
            invalidate();
        }
    };

    /**
     * -1 means no header is cached. computeSeparator reuses mCurrentSeparatorView as long as the
     * chosen section index stays the same.
     */
    private int mCurrentSeparatorIndex = -1;
    private int mCurrentSeparatorHeight;
    private int mCurrentSeparatorAlpha;
    private View mCurrentSeparatorView;
    private int mNextSeparatorIndex;
    /**
     * Y where the next section starts (row top minus divider, or its category frame top).
     * Integer.MAX_VALUE when no such row is laid out, which leaves the pinned header at its
     * resting offset.
     */
    private int mNextSeparatorY;

    private boolean mUseFloatingCategories = false;
    private ListAdapter mAdapter;

    /**
     * Fade alpha, separate from the layout alpha. The smaller of the two is used when drawing.
     */
    private int mCurrentSeparatorAniAlpha = 255;
    private boolean mCurrentSeparatorVisible = true;

    public SectionListView(Context context) {
        super(context);
        init();
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private static final int HINT_SHADOW_COLOR = 0x28000000;
    private static final int HINT_BORDER_COLOR = 0xff33b5e5;
    private static final int HINT_BACK_COLOR = 0xff33b5e5;

    /**
     * Converts fixed dp sizes to pixels. Width and center are adjusted for parity: an odd width of
     * 25 gives center 12 and width 26, while an even 50 gives center 26. The thumb width is 53% of
     * the bar, rounded up to even so it splits evenly around the track: 26 * 0.53 = 13.78,
     * truncated to 13, then raised to 14.
     */
    private void init() {
        mScrollBarWidth = FastResources.intByDensity(25);
        if(mScrollBarWidth % 2 != 0) {
            mScrollBarXCenter = mScrollBarWidth / 2;
            mScrollBarWidth++;
        } else {
            mScrollBarXCenter = mScrollBarWidth / 2 + 1;
        }

        mScrollBarThumbWidth = (int)(mScrollBarWidth * 0.53);

        if(mScrollBarThumbWidth % 2 != 0)
            mScrollBarThumbWidth++;

        mScrollBarThumbHeight = FastResources.intByDensity(36);
        mScrollBarVPadd = FastResources.intByDensity(6);

        mInScrollRegion = FastResources.intByDensity(64);

        mScrollBarHintWidth = FastResources.intByDensity(30);
        mScrollBarHintHeight = FastResources.intByDensity(26);

        mScrollBarHintVPadd = FastResources.intByDensity(2);

        mScrollBarHintBorder = FastResources.intByDensity(1);
        // The hint border is capped at one pixel on any density.
        if(mScrollBarHintBorder > 1)
            mScrollBarHintBorder = 1;

        mCategoryAniOffset = -1.0f;
        
        // Read once here. dispatchTouchEvent, onLayout and the drawing code use this cached value,
        // while computeSeparator queries FastResources again.
        mRTL = FastResources.itIsRTL(); 
    }

    /**
     * Hides the platform scroll bar so only the custom one is drawn. dispatchDraw and drawHint use
     * the paints, rects and drawables created here without null checks, and they are reached only
     * after onLayout sees mUseScrollBar.
     */
    public void setScrollBarEnabled() {
        mUseScrollBar = true;
    	setVerticalScrollBarEnabled(false);

        mScrollBarLine = new Paint();
        mScrollBarLine.setStyle(Paint.Style.STROKE);

        mScrollBarLine.setColor(0xffdddddd);

        mScrollBarLineActive = new Paint();
        mScrollBarLineActive.setStyle(Paint.Style.STROKE);
        mScrollBarLineActive.setColor(0xff777777);

        mScrollBarHint = new Paint();
        mScrollBarHint.setTextSize(FastResources.floatByDensity(16.0f));
        mScrollBarHint.setColor(0xffffffff);
        mScrollBarHint.setAntiAlias(true);
        mScrollBarHint.setTypeface(Typeface.DEFAULT_BOLD);

        mScrollBarHintBack = new Paint();
        mScrollBarHintBack.setStyle(Paint.Style.FILL);
        mScrollBarHintBack.setColor(0xff777777);

        mScrollBarHintRect = new Rect();
        mScrollBarHintTextBounds = new Rect();

        mScrollThumbNormal = FastResources.getDrawable(R.drawable.scroll_thumb_normal);
        mScrollThumbPressed = FastResources.getDrawable(R.drawable.scroll_thumb_pressed);
    }

    public void setUseFloatingCategories(boolean value) {
        mUseFloatingCategories = value;
    }

    /**
     * The old observer is unregistered before the swap, so a replaced adapter no longer resets
     * this view's header.
     */
    public void setAdapter(ListAdapter adapter) {
        if(mAdapter != null && mObserver != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mObserver = null;
        }

        mAdapter = adapter;

        if(adapter != null) {
            if(adapter instanceof SectionProvider) {
               SectionProvider sectionAdapter = (SectionProvider)adapter;

               if(sectionAdapter.useCategoriesFromAdapter() > 0) {
                   // Replaces any scroll listener set earlier. Touch scrolling cancels a pending
                   // hide and shows the header again. Idle and fling both schedule the hide 3 s
                   // later.
                   this.setOnScrollListener(new OnScrollListener() {
                       public void onScrollStateChanged(AbsListView view, int scrollState) {
                           if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                               MT.remove(mCategoryHideTask);

                               mCurrentSeparatorVisible = true;
                               invalidate();
                           } else {
                               MT.post(mCategoryHideTask, CATEGORY_HIDE_DELAY);
                           }
                       }

                       public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                       }
                   });

                   // Starts fully visible and schedules a hide, so the header fades after 3 s even
                   // if the user never scrolls.
                   mCurrentSeparatorVisible = true;
                   mCurrentSeparatorAniAlpha = 255;
                   
                   MT.post(mCategoryHideTask, CATEGORY_HIDE_DELAY);
               }
            }

            // Any data change or invalidation drops the cached header. The next draw then rebuilds
            // it from the adapter, because the old view may show content for a position that has
            // changed.
            mObserver = new DataSetObserver() {
                public void onChanged() {
                    resetSeparator();
                }

                public void onInvalidated() {
                    resetSeparator();
                }
            };

            adapter.registerDataSetObserver(mObserver);
        }

        super.setAdapter(adapter);
    }

    private void resetSeparator() {
        mCurrentSeparatorIndex = -1;
        mCurrentSeparatorView = null;
    }

    @SuppressLint("NewApi")
	private void computeSeparator() {
        if(mAdapter != null && mAdapter instanceof SectionProvider && mAdapter.getCount() != 0) {
            SectionProvider section_provider = (SectionProvider)mAdapter;

            final int first_visible_position = this.getFirstVisiblePosition();
            // The first visible position can reach getCount(), the partial viewing case. With 10
            // items, position 10 clamps to 9 so the section lookups stay in range.
            final int first_visible_item = first_visible_position < mAdapter.getCount()? 
            		first_visible_position: mAdapter.getCount() - 1;

            int current_separator_index = -1;
            int next_separator_index = -1;

            final int divider_height = this.getDividerHeight();
            final int category_view_id = section_provider.useCategoriesFromAdapter();

            int i, category_offset;

            // With standalone section rows, the offset is 0, so the next-section test below only
            // asks whether a row is a section.
            if(category_view_id == 0) {
                category_offset = 0; // no categories in item views
            } else {
                category_offset = section_provider.getCategoryTopOffset();// offset of category view frame relative item view
            }

            // Stays true unless a visible section's category frame has reached the offset line.
            // When true, the current section is searched for above the first visible item.
            boolean need_correction = true;

            // First consider current separator index
            if (category_view_id > 0) {
                View next_category_child = null;
                int view_idx = 0;

                for(i = 0; i < this.getChildCount(); i++) {
                    if(section_provider.itIsSection(first_visible_item + i)) {
                        next_category_child = this.getChildAt(i);
                        view_idx = i;
                        break;
                    }
                }

                if (next_category_child != null) {
                   final View category_view = next_category_child.findViewById(category_view_id);
                   // The baseline is the row top plus the frame's top inside the row. A row top of
                   // -5 with a frame top of 20 gives 15.
                   final int baseline = next_category_child.getTop() + (category_view == null? 0: category_view.getTop());

                   // A baseline below the offset means this section has not reached the pinned
                   // slot, so an earlier one is current. With offset 10 and baseline 15 the search
                   // goes backward. With baseline 8, this row becomes current.
                   if (category_offset < baseline) {
                       need_correction = true;
                   } else {
                       need_correction = false;
                   }

                   if(need_correction == false) {
                       current_separator_index = first_visible_item + view_idx;
                   }
                }

                if(need_correction) {
                    // visible child is a regular item.
                    // find a previous section
                    for (i = first_visible_item - 1; i >= 0; i--) {
                        if(section_provider.itIsSection(i)) {
                            current_separator_index = i;
                            break;
                        }
                    }
                }
            } else {
                // Standalone rows: the search includes the first visible item itself, so a section
                // row at the top is its own pinned header.
                for(i = first_visible_item; i >= 0; i--) {
                    if(section_provider.itIsSection(i)) {
                        current_separator_index = i;
                        break;
                    }
                }
            }

            // Next section
            for (i = first_visible_item; i < mAdapter.getCount(); i++) {
                if (section_provider.itIsSection(i) && i != current_separator_index) {
                    if(category_offset == 0) {
                        next_separator_index = i;
                        break;
                    } else {
                        View child = this.getChildAt(i - first_visible_item);

                        if(child == null) {
                            // includes (/ results from) partial viewing case
                            next_separator_index = i;
                            break;
                        }

                        final View category_view = child.findViewById(category_view_id);
                        final int baseline = child.getTop() + (category_view == null? 0: category_view.getTop());

                        if (category_offset < baseline) {
                            next_separator_index = i;
                            break;
                        }
                    }
                }
            }

            if(next_separator_index >= 0) {
                int child_index = next_separator_index - first_visible_item;

                // When the next section is not among the children, MAX_VALUE keeps it from pushing
                // the header.
                if(this.getChildCount() <= child_index) {
                    mNextSeparatorY = Integer.MAX_VALUE; // partial viewing case
                } else {
                    if(category_view_id == 0)
                        mNextSeparatorY = this.getChildAt(child_index).getTop() - divider_height;
                    else {
                        final View base_child = this.getChildAt(child_index);
                        final View category_view = base_child.findViewById(category_view_id);
                        final int baseline = base_child.getTop() + (category_view == null? 0: category_view.getTop());
                        mNextSeparatorY = baseline;
                    }
                }
            } else {
                mNextSeparatorY = Integer.MAX_VALUE;
            }

            // A new header view is built only when the index changes. The old view is passed as
            // convertView for reuse, with a null parent.
            if(current_separator_index >= 0 && mUseFloatingCategories) {
                if(mCurrentSeparatorIndex == current_separator_index) {
                    // View mCurrentSeparatorView remains unchanged
                } else {
                    if(mAdapter instanceof SectionProvider) {
                        if(category_view_id == 0) {
                            mCurrentSeparatorView = mAdapter.getView(current_separator_index, mCurrentSeparatorView, null);
                        } else {
                            // section_provider - must be SectionProvider in this block
                            mCurrentSeparatorView = section_provider.getSectionView(current_separator_index, mCurrentSeparatorView, null);
                        }
                    }
                    
                    if(FastResources.itIsRTL())
                    	mCurrentSeparatorView.setLayoutDirection(1);

                    // Measured at the list's inner width and at most its height. The measured
                    // height is cached for the push-up check below.
                    int w_spec = MeasureSpec.makeMeasureSpec(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(), MeasureSpec.EXACTLY);
                    int h_spec = MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST);
                    mCurrentSeparatorView.measure(w_spec, h_spec);

                    mCurrentSeparatorHeight = mCurrentSeparatorView.getMeasuredHeight();
                }
            } else {
                mCurrentSeparatorView = null;
            }

            if (mCurrentSeparatorView != null) {
                int offset = 0;

                // The next section pushes the header up once it comes within the header height
                // plus twice the offset. With height 40, offset 5 and next y 30: 30 < 50, so the
                // top becomes 30 - 45 = -15 and the header spans -15..25. Otherwise the top rests
                // at 5.
                if (mNextSeparatorY < mCurrentSeparatorHeight + category_offset * 2) {
                    offset = mNextSeparatorY - (mCurrentSeparatorHeight + category_offset);
                } else {
                    offset += category_offset;
                }
                
                // Always full here, so in dispatchDraw only the fade alpha can make the header
                // translucent.
                mCurrentSeparatorAlpha = 255;
                mCurrentSeparatorView.layout(0, offset, getWidth(), offset + mCurrentSeparatorView.getMeasuredHeight());
             }

             // Stored even when it is -1, so a later valid index differs and forces a rebuild.
             mCurrentSeparatorIndex = current_separator_index;
        } else
            resetSeparator();
    }

    /**
     * Updates the hint text from the section label at the first visible position, clamped to the
     * last item as in computeSeparator.
     */
    private void attachCategoryLabel(int firstVisiblePosition) {
        String categoryName = null;

        if(mAdapter instanceof SectionProvider) {
            SectionProvider sectionAdapter = (SectionProvider)mAdapter;

            if(!sectionAdapter.hasSections()) {
                if(firstVisiblePosition >= mAdapter.getCount()) // see comment in the computeSeparator() about partially viewing case 
                    categoryName = sectionAdapter.getSectionLabel(mAdapter.getCount() - 1);
                else
                    categoryName = sectionAdapter.getSectionLabel(firstVisiblePosition);
            }
        }

        // An empty label keeps the last text so the hint can still be drawn while it slides out.
        if(!StringUtils.isEmpty(categoryName))
            mCategoryText = categoryName;
 
        // Records whether a label was found. An empty label leaves mCategoryHasText false, so the
        // hint slides out. Otherwise a label starting with a non-letter becomes "#" (for example
        // "9x"), and a label starting with a letter is uppercased ("bravo" to "BRAVO").
        if(!(mCategoryHasText = !StringUtils.isEmpty(categoryName))) {
        } else {
            if(!Character.isLetter(mCategoryText.charAt(0))) {
                mCategoryText = INDEX_SYMBOL;
            } else {
                mCategoryText = mCategoryText.toUpperCase();
            }
        }
        
        this.invalidate();
    }

    /**
     * With standalone section rows, the first child is skipped when it is a section, because
     * dispatchDraw paints the pinned copy in the same place. The pinned view itself is not a child
     * (indexOfChild returns -1), so it is never skipped.
     */
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    	if(mUseFloatingCategories && mAdapter != null && mAdapter instanceof SectionProvider) {
    		SectionProvider sections = (SectionProvider)mAdapter;
    		
    		if(sections.useCategoriesFromAdapter() == 0 &&
    				this.indexOfChild(child) == 0 && sections.itIsSection(this.getFirstVisiblePosition())) {
        		return false;
        	}
        }
    	
        return super.drawChild(canvas, child, drawingTime);
    }

    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(mUseScrollBar) {
	        boolean should_show_scroll_bar = true;
	        boolean last_position_at_the_end = false;
	
	        // The bar is hidden only when there are no children, or when every row fits. That
	        // means the last child's bottom is within the available height, the first child sits
	        // at top 0 at position 0, and the last child is the adapter's last item.
	        int avail_height = b - t - this.getPaddingTop() - this.getPaddingBottom();
	
	        // Check if we need to show scroll bar
	        final int childCount = this.getChildCount();
	        int childrenHeight = 0;
	        boolean firstChildAtTop = false;
	
	        if(childCount > 0) {
	            // The last child's bottom, not a sum of child heights.
	            childrenHeight = this.getChildAt(this.getChildCount() - 1).getBottom();
	            firstChildAtTop = this.getChildAt(0).getTop() == 0;
	        }
	
	        boolean firstItemAtTheBeginning = this.getFirstVisiblePosition() == 0;
	
	        ListAdapter adapter = this.getAdapter();
	
	        if(adapter != null) {
	            last_position_at_the_end = (this.getFirstVisiblePosition() + this.getChildCount()) == adapter.getCount();
	        }
	
	        if(childCount == 0 || (childrenHeight <= avail_height && firstChildAtTop && firstItemAtTheBeginning && last_position_at_the_end)) {
	            should_show_scroll_bar = false;
	        }
	
	        if(should_show_scroll_bar) {
	            // Padding and relayout change only when the shown state flips. The onLayout that
	            // requestLayout triggers sees the same state, so it does not loop. setPadding also
	            // resets the other three sides to 0.
	            boolean should_relayout = !mShouldDrawScrollBar;
	
	            mShouldDrawScrollBar = true;
	
	            if(should_relayout) {
	            	if(mRTL)
	            		this.setPadding(mScrollBarXCenter, 0, 0, 0);
	            	else
	            		this.setPadding(0, 0, mScrollBarXCenter, 0);
	            	
	                relayoutChild();
	                this.requestLayout();
	            }
	        } else {
	            boolean should_relayout = mShouldDrawScrollBar;
	
	            mShouldDrawScrollBar = false;
	
	            if(should_relayout) {
	                this.setPadding(0, 0, 0, 0);
	                relayoutChild();
	                this.requestLayout();
	            }
	        }
        }
    }

    private void relayoutChild() {
        for(int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            view.requestLayout();
        }
    }

    /**
     * Touches that begin on the bar are handled here and never reach the list. Moves outside a
     * drag, and all up and cancel events, are still passed to super.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        final int width = this.getWidth();
        final int height = this.getHeight();

        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	 // In RTL, the left-edge check either claims the touch or breaks, so the
            	 // right-edge check runs only for LTR.
            	 if(mRTL)
            		 if (mShouldDrawScrollBar && x <= mScrollBarWidth) {
            			 mInScroll = true;
            			 return true;
            		 } else
            			 break;
                 if (mShouldDrawScrollBar && x >= width - mScrollBarWidth) {
                     mInScroll = true;
                     return true;
                 }
                 break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                 mInScroll = false;
                 this.invalidate();
                 break;
            case MotionEvent.ACTION_MOVE:
                 if(mInScroll) {
                     // The bar was hidden mid-drag, so the drag ends and the move is consumed.
                     if(!mShouldDrawScrollBar) {
                         mInScroll = false;
                         return true;
                     }

                     float ny = y;

                     int thumb_height_div_2 = mScrollBarThumbHeight / 2;

                     float min_y = mScrollBarVPadd + thumb_height_div_2;
                     float max_y = height - mScrollBarVPadd - thumb_height_div_2;

                     // Clamps y to the range of the thumb centre. With height 600, padding 6 and a
                     // 36 px thumb, y stays in 24..576.
                     if (ny < min_y)
                         ny = min_y;
                     else if (ny > max_y)
                         ny = max_y;

                     mInScrollY = (int)ny;
                     
                     if(mRTL) {
                   	  if(x > mInScrollRegion) {
                   		  mInScroll = false;
                   		  invalidate();
                   		  return true;
                   	  }
                     } else {
                   	  // Dragging more than mInScrollRegion away from the bar edge ends the drag.
                   	  if(x < width - mInScrollRegion) {
                   		  mInScroll = false;
                   		  invalidate();
                   		  return true;
                   	  }
                     }

                     ListAdapter adapter = this.getAdapter();
                     int totalItemsCount = adapter == null? 0: adapter.getCount();

                     float avail_scroll_height = height - mScrollBarVPadd * 2 - mScrollBarThumbHeight;
                     float sdist = ny - mScrollBarVPadd - thumb_height_div_2;

                     // Maps the finger to a position. In the example above, the available height
                     // is 552, and y 300 gives 276 / 552 = 0.5, so 100 items map to position 50.
                     // The clamp allows the count itself.
                     int top_pos = (int)(totalItemsCount * sdist / avail_scroll_height);

                     if (top_pos < 0)
                         top_pos = 0;
                     else if (top_pos >= totalItemsCount)
                         top_pos = totalItemsCount;

                     // The label is refreshed only when the selection moves, and it is read from
                     // the first visible position after setSelection.
                     if(this.getSelectedItemPosition() != top_pos) {
                         this.setSelection(top_pos);
                         attachCategoryLabel(this.getFirstVisiblePosition());
                     }

                     this.invalidate();
                     return true;
                 }
                 break;
        }

        // An IndexOutOfBoundsException from the list's own handling is swallowed, and false is
        // returned.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            if(LOG.isLogEnabled()) {
                LOG.DO(TAG, "Caught IndexOutOfBoundsException in dispatchTouchEvent");
            }
        }

        return false;
    }

    /**
     * Draw order is children, then the pinned header, then the hint and bar on top.
     * computeSeparator runs every frame, so the header tracks scrolling.
     */
    public void dispatchDraw(Canvas canvas) {    	
        super.dispatchDraw(canvas);

        this.computeSeparator();

        if(mCurrentSeparatorView != null) {
           if(mCurrentSeparatorVisible) {
        	 // The fade moves 10 per frame and invalidates until it is clamped. Going from 0 to
        	 // 255 takes about 26 frames.
        	 if(mCurrentSeparatorAniAlpha < 255) {
        		 mCurrentSeparatorAniAlpha += 10;
        		 
        		 if(mCurrentSeparatorAniAlpha > 255)
        			mCurrentSeparatorAniAlpha = 255;
        		 else
           	        this.invalidate();
      		 }
           } else {
        	 if(mCurrentSeparatorAniAlpha > 0) {
        		 mCurrentSeparatorAniAlpha -= 10;
        		
        		 if(mCurrentSeparatorAniAlpha < 0)
        			mCurrentSeparatorAniAlpha = 0;
        		else
           	        this.invalidate();
        	 }
           }

		   View v = mCurrentSeparatorView;
		   int sa = Math.min(mCurrentSeparatorAlpha, mCurrentSeparatorAniAlpha);
           // A partly faded header is drawn through an alpha layer bounded by its own rect.
           if(sa < 255) {
               canvas.saveLayerAlpha(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), sa, Canvas.ALL_SAVE_FLAG);
               this.drawChild(canvas, mCurrentSeparatorView, SystemClock.uptimeMillis());
               canvas.restore();
           } else {
               this.drawChild(canvas, mCurrentSeparatorView, SystemClock.uptimeMillis());
           }
        }

        if(mShouldDrawScrollBar)
        {
          // Draw scroll bar here

          ListAdapter rawAdapter = this.getAdapter();

          int totalItemsCount = rawAdapter == null? 0: rawAdapter.getCount();
          int firstVisibleItem = this.getFirstVisiblePosition();
          int visibleItemsCount = this.getChildCount();
          // Estimates the thumb position in items. With 100 items, first 40 and 10 visible: the
          // midpoint is 45, the percent is 45, and the offset is 45 * 10 / 100 + 40 = 44. At the
          // end the offset equals the total, putting the thumb at the bottom.
          int lastVisibleItem = firstVisibleItem + visibleItemsCount / 2;

          int offset = 0;

          if(firstVisibleItem == 0)
              offset = 0;
          else if(!(firstVisibleItem + visibleItemsCount == totalItemsCount))
          {
              int percent = (int) (lastVisibleItem * 100 / totalItemsCount);

              offset = percent * visibleItemsCount / 100;
              offset += firstVisibleItem;
          }
          else
              offset = firstVisibleItem + visibleItemsCount;

          // Handle category drawing logic
          if(mInScroll && mCategoryHasText) {
              // The hint slides in only during a drag with text. Starting from -1 it takes 7 steps
              // of 0.15 (reaching 0.05, then clamped to 0).
              if(mCategoryAniOffset < 0.0f) {
                 mCategoryAniOffset += 0.15f;

                 if(mCategoryAniOffset > 0.0f)
                     mCategoryAniOffset = 0.0f;
                 else
                     this.invalidate();
              }
          } else {
              if(mCategoryAniOffset > -1.0f) {
                 mCategoryAniOffset -= 0.15f;

                 if(mCategoryAniOffset < -1.0f)
                     mCategoryAniOffset = -1.0f;
                 else
                     this.invalidate();
              }
          }

          final int width = this.getWidth();
          final int height = this.getHeight();

          if(mCategoryAniOffset > -1.0f) { // draw the hint while it is at least partly shown
           canvas.save();
           // In LTR the shift is hintWidth * offset, so -1 puts the hint fully off the left edge.
           // RTL mirrors this from the right edge.
           if(mRTL)
          	 canvas.translate(width - mScrollBarHintWidth + (int)(mScrollBarHintWidth * -mCategoryAniOffset), mScrollBarHintVPadd);
           else
               canvas.translate((int)(mScrollBarHintWidth * mCategoryAniOffset), mScrollBarHintVPadd);
              drawHint(canvas);
           canvas.restore();
          }

          int avail_height = height;

          avail_height -= mScrollBarVPadd * 2;
          avail_height -= mScrollBarThumbHeight;

          int trans_y;

          // Scales the item offset to the free track length. An empty adapter keeps the thumb at
          // the top.
          if(totalItemsCount == 0) {
              trans_y = 0;
          } else {
              trans_y = offset * avail_height / totalItemsCount;
          }

          int thumb_height_div_2 = mScrollBarThumbHeight / 2;

          int x = width - mScrollBarXCenter;
          
          if(mRTL)
        	  x = mScrollBarXCenter;

          int ny1 = mScrollBarVPadd + thumb_height_div_2;
          int ny2 = height - mScrollBarVPadd - thumb_height_div_2;

          boolean is_in_scroll = mInScroll;

          // draw the track line
          canvas.drawLine(x, ny1, x, ny2, is_in_scroll? mScrollBarLineActive: mScrollBarLine);

          int thumb_width_div2 = mScrollBarThumbWidth / 2;
          int y;

          // During a drag the thumb is centred on the finger instead of following the list
          // position.
          if(mInScroll)
              y = mInScrollY - thumb_height_div_2; // mScrollBarVPadd couldn't be considered
          else
              y = mScrollBarVPadd + trans_y;

          Drawable d = is_in_scroll? mScrollThumbPressed: mScrollThumbNormal;
          // Centred on the track line, with the thumb's even width split evenly on both sides.
          d.setBounds(x - thumb_width_div2, y, x + thumb_width_div2, y + mScrollBarThumbHeight);
          d.draw(canvas);
        }
    }

    /**
     * Draws three layered rects at the origin (the caller translates and restores the canvas),
     * then centres the label text.
     */
    private void drawHint(Canvas canvas) {
        final Rect r = mScrollBarHintRect;
        final Rect text_bounds = mScrollBarHintTextBounds;

        // shadow
        r.set(0, 0, mScrollBarHintWidth, mScrollBarHintHeight);
        // The shadow extends past the box by the border width at the top, bottom and outer side:
        // right in LTR, left in RTL.
        r.top -= mScrollBarHintBorder;

        if(mRTL) {
        	r.left -= mScrollBarHintBorder;
        	r.bottom += mScrollBarHintBorder;
        } else {
        	r.right += mScrollBarHintBorder;
        	r.bottom += mScrollBarHintBorder;
        }

        mScrollBarHintBack.setColor(HINT_SHADOW_COLOR);
        canvas.drawRect(r, mScrollBarHintBack);

        // Border
        r.set(0, 0, mScrollBarHintWidth, mScrollBarHintHeight);
        mScrollBarHintBack.setColor(HINT_BORDER_COLOR);
        canvas.drawRect(r, mScrollBarHintBack);

        // Back
        if(mRTL) {
        	// The back is inset by the border on the same sides, so the border colour shows only
        	// there.
        	r.top += mScrollBarHintBorder;
        	r.left += mScrollBarHintBorder;
        	r.bottom -= mScrollBarHintBorder;
        } else {
        	r.top += mScrollBarHintBorder;
        	r.right -= mScrollBarHintBorder;
        	r.bottom -= mScrollBarHintBorder;
        }

        mScrollBarHintBack.setColor(HINT_BACK_COLOR);
        canvas.drawRect(r, mScrollBarHintBack);

        // Text
        mScrollBarHint.getTextBounds(mCategoryText, 0, 1, text_bounds);
        // Centring uses the bounds of the first character only. The baseline is (H + h) / 2 - (h +
        // ascent + descent). With H 26, h 12, ascent -15 and descent 4, this gives 19 - 1 = 18.
        int xx = (r.width() - text_bounds.width()) / 2;

        Paint.FontMetrics fm = mScrollBarHint.getFontMetrics();
        float yy = ((text_bounds.height() + fm.ascent + fm.descent));
        yy = (mScrollBarHintHeight + text_bounds.height()) / 2 - yy;

        canvas.drawText(mCategoryText, xx, yy, mScrollBarHint);
    }
}
