package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.utils.FastResources;

/**
 * The message list of a chat or room. The adapter (MessagesAdapter) supplies the floating date
 * bubbles, so floating categories are always on. On top of the rows it draws a line above the
 * first unread message and, while the partner (or anyone in the room) is typing, a small bubble
 * with three dots at the bottom. It remembers whether the last touch went down on a message
 * bubble, since only such taps open a message.
 */
public class MessagesView extends SectionListView {

	private static final int UNREAD_MARK_COLOR = 0xff33b5e5;
	private static final int COMPOSING_BACK_COLOR = 0xffe3e6ea;
	private static final int COMPOSING_DOT_COLOR = 0xff828593;

	private String mPartnerId;
	private int mUnreadSinceIndex = -1;
	private boolean mLastTouchInBubble;
	private boolean mComposing;

	private final Rect mBubbleRect = new Rect();
	private final RectF mComposingRect = new RectF();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mUnreadMarkHeight;
	private int mComposingWidth;
	private int mComposingHeight;
	private int mComposingMargin;

	/**
	 * Signals 40/41 (partner starts/stops typing) carry the composing id; the set for this chat is
	 * read back from TypingProcessor.
	 */
	private final Signals.SignalCatcher mComposingCatcher = new Signals.SignalCatcher() {
		@Override
		public void onSignal(int signal_id, Object... data) {
			updateComposing();
		}
	};

	public MessagesView(Context context) {
		super(context);
		init();
	}

	public MessagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MessagesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setUseFloatingCategories(true);

		mUnreadMarkHeight = Math.max(1, FastResources.intByDensity(2));
		mComposingWidth = FastResources.intByDensity(48);
		mComposingHeight = FastResources.intByDensity(24);
		mComposingMargin = FastResources.intByDensity(8);
	}

	public void setPartnerId(String partner_id) {
		mPartnerId = partner_id;
		updateComposing();
	}

	/**
	 * Adapter position of the first unread incoming message, -1 for none.
	 */
	public void setUnreadSinceIndex(int index) {
		mUnreadSinceIndex = index;
		invalidate();
	}

	public boolean lastTouchInBubble() {
		return mLastTouchInBubble;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Signals.addCatcher(mComposingCatcher, Signals.SIGNAL_COMPOSING_START, Signals.SIGNAL_COMPOSING_STOP);
		updateComposing();
	}

	@Override
	protected void onDetachedFromWindow() {
		Signals.removeCatcher(mComposingCatcher);
		super.onDetachedFromWindow();
	}

	private void updateComposing() {
		boolean composing = mPartnerId != null && !TypingProcessor.getComposingList(mPartnerId).isEmpty();

		if (composing != mComposing) {
			mComposing = composing;
			invalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastTouchInBubble = isInBubble((int) ev.getX(), (int) ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Whether (x, y) lies on the visible ft_msg_bubble of the row under it.
	 */
	private boolean isInBubble(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);

			if (y >= row.getTop() && y < row.getBottom()) {
				View bubble = row.findViewById(R.id.ft_msg_bubble);

				if (bubble == null || !bubble.isShown()) {
					return false;
				}

				mBubbleRect.set(0, 0, bubble.getWidth(), bubble.getHeight());
				offsetDescendantRectToMyCoords(bubble, mBubbleRect);
				return mBubbleRect.contains(x, y);
			}
		}
		return false;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		final int first = getFirstVisiblePosition();

		if (mUnreadSinceIndex >= first && mUnreadSinceIndex < first + getChildCount()) {
			View row = getChildAt(mUnreadSinceIndex - first);
			int top = row.getTop();

			mPaint.setColor(UNREAD_MARK_COLOR);
			canvas.drawRect(0, top, getWidth(), top + mUnreadMarkHeight, mPaint);
		}

		if (mComposing) {
			float bottom = getHeight() - mComposingMargin;
			float radius = mComposingHeight / 2f;

			mComposingRect.set(mComposingMargin, bottom - mComposingHeight, mComposingMargin + mComposingWidth, bottom);
			mPaint.setColor(COMPOSING_BACK_COLOR);
			canvas.drawRoundRect(mComposingRect, radius, radius, mPaint);

			mPaint.setColor(COMPOSING_DOT_COLOR);
			float step = mComposingWidth / 4f;
			for (int i = 1; i <= 3; i++) {
				canvas.drawCircle(mComposingRect.left + step * i, mComposingRect.centerY(), radius / 4f, mPaint);
			}
		}
	}
}
