package com.brarefen.im.utils.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brarefen.im.R;

import java.util.ArrayList;

/**
 * Holds an activity's whole window content (attachToActivity) and lets the user drag it away from
 * a screen edge. Released past SCROLL_THRESHOLD of its size, or flung, the content slides out and
 * the activity finishes; otherwise it slides back. A shadow follows the content's edge and the
 * uncovered part is dimmed less the further the content moves.
 *
 * Attributes (styleable SwipeBackLayout, default style SwipeBackLayout): edge_size, edge_flag
 * (0 left, 1 right, 2 bottom, 3 all), shadow_left, shadow_right, shadow_bottom.
 */
public class SwipeBackLayout extends FrameLayout {

	public interface SwipeListener {
		/**
		 * state is a ViewDragHelper state (idle, dragging, settling).
		 */
		void onScrollStateChange(int state, float scrollPercent);

		void onEdgeTouch(int edgeFlag);

		void onScrollOverThreshold();
	}

	private static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
	private static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
	private static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;
	private static final int[] EDGE_FLAGS = { EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM, EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM };

	private static final float SCROLL_THRESHOLD = 0.3f;
	private static final int DEFAULT_EDGE_SIZE_DP = 20;
	private static final int MIN_FLING_VELOCITY_DP = 400;
	private static final int OVERSCROLL_DISTANCE = 10;
	private static final int SCRIM_ALPHA = 0x99;

	private final ViewDragHelper mDragHelper;
	private final ArrayList<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private final Paint mScrimPaint = new Paint();

	private Activity mActivity;
	private View mContentView;

	private boolean mEnable = true;
	private int mEdgeFlag;
	private int mEdgeSize;
	private int mTrackingEdge;

	private Drawable mShadowLeft;
	private Drawable mShadowRight;
	private Drawable mShadowBottom;

	private float mDownX;
	private float mDownY;
	private int mContentLeft;
	private int mContentTop;
	private float mScrollPercent;
	private boolean mOverThreshold;
	private boolean mInLayout;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.SwipeBackLayoutStyle);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mDragHelper = ViewDragHelper.create(this, new DragCallback());

		final float density = getResources().getDisplayMetrics().density;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeBackLayout, defStyle, R.style.SwipeBackLayout);
		mEdgeSize = a.getDimensionPixelSize(R.styleable.SwipeBackLayout_edge_size, (int) (DEFAULT_EDGE_SIZE_DP * density));
		mEdgeFlag = EDGE_FLAGS[a.getInt(R.styleable.SwipeBackLayout_edge_flag, 0)];
		mShadowLeft = getResources().getDrawable(a.getResourceId(R.styleable.SwipeBackLayout_shadow_left, R.drawable.shadow_left));
		mShadowRight = getResources().getDrawable(a.getResourceId(R.styleable.SwipeBackLayout_shadow_right, R.drawable.shadow_right));
		mShadowBottom = getResources().getDrawable(a.getResourceId(R.styleable.SwipeBackLayout_shadow_bottom, R.drawable.shadow_bottom));
		a.recycle();

		mDragHelper.setMinVelocity(MIN_FLING_VELOCITY_DP * density);
	}

	public void addSwipeListener(SwipeListener listener) {
		mListeners.add(listener);
	}

	public void removeSwipeListener(SwipeListener listener) {
		mListeners.remove(listener);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	/**
	 * Slides the content out over the enabled edge (left first); the activity finishes when it is
	 * fully out.
	 */
	public void scrollToFinishActivity() {
		if (mContentView == null) {
			return;
		}

		final int width = mContentView.getWidth();
		final int height = mContentView.getHeight();
		int left = 0;
		int top = 0;

		if ((mEdgeFlag & EDGE_LEFT) != 0) {
			mTrackingEdge = EDGE_LEFT;
			left = width + mShadowLeft.getIntrinsicWidth() + OVERSCROLL_DISTANCE;
		} else if ((mEdgeFlag & EDGE_RIGHT) != 0) {
			mTrackingEdge = EDGE_RIGHT;
			left = -(width + mShadowRight.getIntrinsicWidth() + OVERSCROLL_DISTANCE);
		} else {
			mTrackingEdge = EDGE_BOTTOM;
			top = -(height + mShadowBottom.getIntrinsicHeight() + OVERSCROLL_DISTANCE);
		}

		mDragHelper.smoothSlideViewTo(mContentView, left, top);
		invalidate();
	}

	/**
	 * Moves the window's content (the decor view's child) into this layout, and this layout into
	 * the decor view. The content gets the theme's window background, as the window itself is made
	 * transparent (SwipeBackActivityHelper.onActivityCreate).
	 */
	void attachToActivity(Activity activity) {
		mActivity = activity;

		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View decor_child = decor.getChildAt(0);
		decor_child.setBackgroundResource(background);
		decor.removeView(decor_child);
		addView(decor_child);
		mContentView = decor_child;
		decor.addView(this);
	}

	/**
	 * The edge under the last touch-down that the gesture may start from, or 0.
	 */
	private int touchedEdge() {
		int edges = 0;

		if (mDownX < mEdgeSize) {
			edges |= EDGE_LEFT;
		}
		if (mDownX > getWidth() - mEdgeSize) {
			edges |= EDGE_RIGHT;
		}
		if (mDownY > getHeight() - mEdgeSize) {
			edges |= EDGE_BOTTOM;
		}

		edges &= mEdgeFlag;

		if ((edges & EDGE_LEFT) != 0) {
			return EDGE_LEFT;
		}
		if ((edges & EDGE_RIGHT) != 0) {
			return EDGE_RIGHT;
		}
		return edges;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			return false;
		}
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			return false;
		}
		mDragHelper.processTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The content keeps its dragged offset through layout passes.
		mInLayout = true;
		if (mContentView != null) {
			mContentView.layout(mContentLeft, mContentTop, mContentLeft + mContentView.getMeasuredWidth(),
					mContentTop + mContentView.getMeasuredHeight());
		}
		mInLayout = false;
	}

	@Override
	public void requestLayout() {
		if (!mInLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawing_time) {
		final boolean result = super.drawChild(canvas, child, drawing_time);

		if (child == mContentView && mScrollPercent > 0 && mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
			final float percent = Math.min(mScrollPercent, 1f);
			final int alpha = (int) ((1 - percent) * 255);

			// The uncovered part, dimmed less as the content leaves.
			mScrimPaint.setColor(((int) (SCRIM_ALPHA * (1 - percent)) << 24));

			if ((mTrackingEdge & EDGE_LEFT) != 0) {
				canvas.drawRect(0, 0, child.getLeft(), getHeight(), mScrimPaint);
				mShadowLeft.setBounds(child.getLeft() - mShadowLeft.getIntrinsicWidth(), child.getTop(), child.getLeft(), child.getBottom());
				mShadowLeft.setAlpha(alpha);
				mShadowLeft.draw(canvas);
			} else if ((mTrackingEdge & EDGE_RIGHT) != 0) {
				canvas.drawRect(child.getRight(), 0, getWidth(), getHeight(), mScrimPaint);
				mShadowRight.setBounds(child.getRight(), child.getTop(), child.getRight() + mShadowRight.getIntrinsicWidth(), child.getBottom());
				mShadowRight.setAlpha(alpha);
				mShadowRight.draw(canvas);
			} else if ((mTrackingEdge & EDGE_BOTTOM) != 0) {
				canvas.drawRect(0, child.getBottom(), getWidth(), getHeight(), mScrimPaint);
				mShadowBottom.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + mShadowBottom.getIntrinsicHeight());
				mShadowBottom.setAlpha(alpha);
				mShadowBottom.draw(canvas);
			}
		}
		return result;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointer_id) {
			if (!mEnable || child != mContentView) {
				return false;
			}

			final int edge = touchedEdge();

			if (edge == 0) {
				return false;
			}

			mTrackingEdge = edge;
			mOverThreshold = false;

			for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners)) {
				listener.onEdgeTouch(edge);
			}
			return true;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return mEdgeFlag & (EDGE_LEFT | EDGE_RIGHT);
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return mEdgeFlag & EDGE_BOTTOM;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if ((mTrackingEdge & EDGE_LEFT) != 0) {
				return clamp(left, 0, child.getWidth());
			}
			if ((mTrackingEdge & EDGE_RIGHT) != 0) {
				return clamp(left, -child.getWidth(), 0);
			}
			return 0;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			if ((mTrackingEdge & EDGE_BOTTOM) != 0) {
				return clamp(top, -child.getHeight(), 0);
			}
			return 0;
		}

		@Override
		public void onViewPositionChanged(View changed_view, int left, int top, int dx, int dy) {
			mContentLeft = left;
			mContentTop = top;

			if ((mTrackingEdge & EDGE_LEFT) != 0) {
				mScrollPercent = Math.abs((float) left / (changed_view.getWidth() + mShadowLeft.getIntrinsicWidth()));
			} else if ((mTrackingEdge & EDGE_RIGHT) != 0) {
				mScrollPercent = Math.abs((float) left / (changed_view.getWidth() + mShadowRight.getIntrinsicWidth()));
			} else if ((mTrackingEdge & EDGE_BOTTOM) != 0) {
				mScrollPercent = Math.abs((float) top / (changed_view.getHeight() + mShadowBottom.getIntrinsicHeight()));
			}
			invalidate();

			final ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>(mListeners);

			if (mScrollPercent >= SCROLL_THRESHOLD && !mOverThreshold) {
				mOverThreshold = true;
				for (SwipeListener listener : listeners) {
					listener.onScrollOverThreshold();
				}
			} else if (mScrollPercent < SCROLL_THRESHOLD) {
				mOverThreshold = false;
			}

			for (SwipeListener listener : listeners) {
				listener.onScrollStateChange(mDragHelper.getViewDragState(), mScrollPercent);
			}

			// Fully out: the activity goes without its closing animation, the slide was it.
			if (mScrollPercent >= 1 && mActivity != null && !mActivity.isFinishing()) {
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onViewReleased(View released_child, float xvel, float yvel) {
			final int width = released_child.getWidth();
			final int height = released_child.getHeight();
			final boolean past_threshold = mScrollPercent > SCROLL_THRESHOLD;
			int left = 0;
			int top = 0;

			// A fling away from the edge finishes even below the threshold (velocities below the
			// minimum come in as 0).
			if ((mTrackingEdge & EDGE_LEFT) != 0) {
				left = xvel > 0 || xvel == 0 && past_threshold ? width + mShadowLeft.getIntrinsicWidth() + OVERSCROLL_DISTANCE : 0;
			} else if ((mTrackingEdge & EDGE_RIGHT) != 0) {
				left = xvel < 0 || xvel == 0 && past_threshold ? -(width + mShadowRight.getIntrinsicWidth() + OVERSCROLL_DISTANCE) : 0;
			} else if ((mTrackingEdge & EDGE_BOTTOM) != 0) {
				top = yvel < 0 || yvel == 0 && past_threshold ? -(height + mShadowBottom.getIntrinsicHeight() + OVERSCROLL_DISTANCE) : 0;
			}

			mDragHelper.settleCapturedViewAt(left, top);
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners)) {
				listener.onScrollStateChange(state, mScrollPercent);
			}
		}
	}
}
