/*
 * Shows a row of equal-width tab labels above a ViewPager, with a thin bottom line and a thicker
 * indicator that slides under the tabs. bindViewPager hooks the pager's callbacks: scroll offsets
 * move the indicator, and page selection bolds the active label and notifies the listener. Labels
 * must be added with addPageLabel in page order, because a label's child index is the page it
 * opens.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class ViewPagerTabs extends LinearLayout {

    private ViewPager mPager;

    private static final int COLOR_ACTIVE_TAB = 0xff447fbc;
    private static final int COLOR_INACTIVE_TAB = 0xffa1bfdd;

    /**
     * Page whose label is bold; -1 until a pager is bound.
     */
    private int mActiveTabIndex = -1;
    /**
     * Page the indicator is anchored to, and the fraction toward the next page it has moved.
     */
    private int mAnimationBasisIndex = 0;
    private float mAnimationShiftFactor = 0;

    private Paint mBottomLinePaint = new Paint();
    private Paint mSelectedTabLinePaint;
    private int mActiveTabLineThickness;
    private int mBottomLineThickness;
    private int mLabelsBottomPadding;

    public interface OnPageSelectedListener {
        public void onPageSelected(int pageNo);
    }

    private OnPageSelectedListener mListener;

    @SuppressLint("NewApi")
    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBottomLinePaint.setColor(0xffd7e3f0);

        mSelectedTabLinePaint = new Paint();
        mSelectedTabLinePaint.setColor(COLOR_ACTIVE_TAB);

        if (isInEditMode()) {
            mActiveTabLineThickness = 3;
            mBottomLineThickness = 1;
            mLabelsBottomPadding = 1;
            setMinimumHeight(38);
        } else {
            mActiveTabLineThickness = FastResources.intByDensity(3);
            mBottomLineThickness = FastResources.intByDensity(1);
            mLabelsBottomPadding = FastResources.intByDensity(1);
            setMinimumHeight(FastResources.intByDensity(38));
        }

        // The bottom line is kept at least one pixel thick even if density scaling rounds it to 0.
        if (mBottomLineThickness < 1) {
            mBottomLineThickness = 1;
        }

        setBackgroundColor(0xffedf6ff);
        // LinearLayout skips onDraw by default; this enables the line and indicator drawing.
        setWillNotDraw(false);

        // Forcing left-to-right keeps child i at x = i * tabWidth, which is the position onDraw
        // assumes for page i.
        if (FastResources.itIsRTL()) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
    }

    public void bindViewPager(ViewPager pager) {
        mPager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While swiping from page 1 halfway to page 2, position is 1 and the offset is
                // 0.5, so the indicator sits halfway between the two tabs.
                mAnimationBasisIndex = position;
                mAnimationShiftFactor = positionOffset;
                invalidate();
            }
            @Override
            public void onPageSelected(int pageIndex) {
                mActiveTabIndex = pageIndex;
                cumputeTabsColors();
                invalidate();
                if (mListener != null) {
                    mListener.onPageSelected(pageIndex);
                }
            }
        });
        // The state starts at the pager's current page, so the indicator and bold label are
        // correct before any callback arrives.
        mActiveTabIndex = pager.getCurrentItem();
        mAnimationBasisIndex = mActiveTabIndex;
        mAnimationShiftFactor = 0;
        cumputeTabsColors();
        invalidate();
    }

    public void addPageLabel(int labelResId) {

        TextView title = new TextView(getContext());
        title.setText(labelResId);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        title.setTypeface(Typeface.DEFAULT);
        title.setTextSize(15);
        title.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
        title.setPadding(0, 0, 0, mLabelsBottomPadding);
        title.setTextColor(COLOR_ACTIVE_TAB);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab's child index is used as the page number, with an animated switch.
                mPager.setCurrentItem(indexOfChild(v), true);
            }
        });
        // A weight of 1 gives every label an equal share of the width, matching the width / count
        // used in onDraw.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        addView(title, lp);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        mListener = listener;
    }

    private void cumputeTabsColors() {
        int childCount = getChildCount();
        // Only the typeface changes: bold for the active tab, regular for the rest. Every child is
        // cast to TextView.
        for (int ch=0; ch<childCount; ++ch) {
            TextView tab = (TextView)getChildAt(ch);
            if (ch == mActiveTabIndex) {
                tab.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                tab.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int scrWidth = getWidth();
        int scrHeight = getHeight();
        canvas.drawRect(0, scrHeight - mBottomLineThickness, scrWidth, scrHeight, mBottomLinePaint);

        int childCount = getChildCount();
        if (childCount > 0) {
            // For example, a width of 900 with 3 tabs gives 300 per tab; basis 1 with offset 0.5
            // puts the indicator at x 450 to 750.
            int tabWidth = getWidth() / getChildCount();
            int tabPos = mAnimationBasisIndex * tabWidth + (int)(tabWidth * mAnimationShiftFactor);
            canvas.drawRect(tabPos, scrHeight - mActiveTabLineThickness, tabPos + tabWidth, scrHeight, mSelectedTabLinePaint);
        }
    }
}
