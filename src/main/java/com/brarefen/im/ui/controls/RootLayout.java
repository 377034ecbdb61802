/*
 * Detects whether the soft keyboard is open by comparing the height this root view is measured
 * with, plus its distance from the top of the screen, against a full-screen height held by
 * ContentHeightLogView, and reports shows, dismissals and height changes to one
 * OnKeyboardShownListener. Keyboard heights are saved per orientation through SettingsManager, so
 * a height can be offered before the keyboard appears again. In touch mode it also turns hover
 * events into delayed hover hints for an OnHoverListener. It reports every touch reaching it to an
 * OnTouchscreenActivity listener. Each listener is held singly and replaced by its setter.
 */
package com.brarefen.im.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class RootLayout extends FrameLayout {
	
	public static final int ID = 0xDEADBEEF;
	private static final String KEYBOARD_SETTING_PORT = "keyboard_portrait_size_2";
	private static final String KEYBOARD_SETTING_LAND = "keyboard_landscape_size_2";
	
	/**
	 * Static, so it is shared by every instance; it is taken from the view's on-screen y position
	 * at the first measure where that is above zero, and read again while it stays zero or below.
	 */
	private static int mNotificationBarHeight = -1; 
	
	/**
	 * Milliseconds a hover must rest, after the trigger is armed, before the hint is enabled.
	 */
	private static long HOVER_ENABLE_DELAY = 500;
	
	private boolean mKeyboardIsShown;
	private boolean mHoverEnabled;
	/**
	 * True when the next small hover move should schedule mHoverEnableDelay; cleared once it does,
	 * so a resting hover posts the task only once.
	 */
	private boolean mHelpTrigger;
	/**
	 * Vertical hover movement in pixels, from 48 density-scaled units, that hides the hint and
	 * re-arms the trigger.
	 */
	private int mHoverDiactivationDelta;
	
	private int mKeyboardHeight;
	
	private OnKeyboardShownListener mKeyboardListener;
	private OnTouchscreenActivity mTouchscreenListener;
	private OnHoverListener mHoverListener;
	
	private ViewPosCalculator mViewPosCalculator = new ViewPosCalculator(this);
	
	/**
	 * Runs after HOVER_ENABLE_DELAY; the focus check drops a hint that would otherwise appear
	 * after the window lost focus between posting and running.
	 */
	private MTTask mHoverEnableDelay = new MTTask() {
		@Override
		public void execute() {
			if (hasWindowFocus()) {
				dispatchHoverHintEnabled(mLastHoverSpotX, mLastHoverSpotY);
			}
		}
	};
	
	private int mLastHoverSpotX;
	private int mLastHoverSpotY;
	
	public RootLayout(Context context) {
		super(context);
		setContentDescription("Root layout");
		setId(ID);
		
		mHoverDiactivationDelta = FastResources.intByDensity(48);
		
		mCurrentOrientation = context.getResources().getConfiguration().orientation;
		LOG.DO("RootLayout", "Instance created");
		LOG.DO("RootLayout", "Saved portrait keyboard height: "+SettingsManager.getInteger(KEYBOARD_SETTING_PORT));
		LOG.DO("RootLayout", "Saved landscape keyboard height: "+SettingsManager.getInteger(KEYBOARD_SETTING_LAND));
		LOG.DO("RootLayout", "Current orientation: "+mCurrentOrientation);
		LOG.DO("RootLayout", "Default for current orientation: "+FastResources.getSize(R.dimen.ft_add_content_overlay_height));
		mMinimumKeyboardHeight = FastResources.getSize(R.dimen.ft_add_content_overlay_min_height);
		LOG.DO("RootLayout", "Minimum keyboard height: "+mMinimumKeyboardHeight);
		// Any gap between the full-screen height and the visible height larger than this many
		// pixels counts as an open keyboard.
		mAcceptableDiffError = FastResources.intByDensity(100);
		LOG.DO("RootLayout", "Acceptable diff error: "+mAcceptableDiffError);
	}
	
	/**
	 * Outside touch mode or without window focus, hover events get the normal view handling;
	 * otherwise they are consumed here, true is returned, and they only drive the hover hint.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean dispatchHoverEvent(MotionEvent event) {
		boolean ret = true;
		
		if (!isInTouchMode() || !hasWindowFocus()) {
			ret = super.dispatchHoverEvent(event);
		} else {
			switch (event.getAction()) {
			// Entering does nothing; the hint is only scheduled from moves.
			case MotionEvent.ACTION_HOVER_ENTER:
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
			// Leaving or cancelling hides the hint, re-arms the trigger and drops a pending
			// enable, so a later move starts a fresh delay.
			case MotionEvent.ACTION_HOVER_EXIT:
				dispatchHoverHintDisabled();
				mHelpTrigger = true;
				MT.remove(mHoverEnableDelay);
				break;
				
			case MotionEvent.ACTION_HOVER_MOVE:
				
				float x = event.getX();
				float y = event.getY();
				
				// Only vertical distance from the last recorded spot is checked; horizontal
				// movement never hides the hint.
				float delta_y = mLastHoverSpotY - y;
				
				// Example: with a delta of 144 px and a spot at y 300, a move to y 460 hides the
				// hint and makes 460 the new spot, while a move to 400 keeps it.
				if (Math.abs(delta_y) >= mHoverDiactivationDelta) {
					dispatchHoverHintDisabled();
					MT.remove(mHoverEnableDelay);
					
					mLastHoverSpotX = (int)x;
					mLastHoverSpotY = (int)y;
					mHelpTrigger = true;
					break;
					
				} else {
					// The spot recorded here is what mHoverEnableDelay later reports, so the hint
					// appears where the pointer settled, not where small moves later took it.
					if (mHelpTrigger) {
						mLastHoverSpotX = (int)event.getX();
						mLastHoverSpotY = (int)event.getY();
						MT.post(mHoverEnableDelay, HOVER_ENABLE_DELAY);
						mHelpTrigger = false;
					}
				}
				break;
			}
		}
		return ret;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus resets hover state the same way a hover exit does.
		if (!hasFocus) {
			dispatchHoverHintDisabled();
			mHelpTrigger = true;
			MT.remove(mHoverEnableDelay);
		}
	}
	
	/**
	 * Both dispatch methods act only when mHoverEnabled actually changes, so repeated enables or
	 * disables notify the listener once.
	 */
	private void dispatchHoverHintEnabled(int x, int y) {
		if (mHoverEnabled == false) {
			mHoverEnabled = true;
			if (mHoverListener != null) {
				mHoverListener.onHoveredAt(x, y, mViewPosCalculator);
			}
			if (LOG.isLogEnabled()) {
				LOG.DO("RootLayout", "Hover enabled at " + x + "x" + y);
			}
		}
	}
	
	private void dispatchHoverHintDisabled() {
		if (mHoverEnabled == true) {
			mHoverEnabled = false;
			if (mHoverListener != null) {
				mHoverListener.onHoverDisabled();
			}
			if (LOG.isLogEnabled()) {
				LOG.DO("RootLayout", "Hover disabled");
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Called for every event passing through, whether or not a child later handles it; the
		// base class's return value is kept, so interception is unchanged.
		if (mTouchscreenListener != null) {
			mTouchscreenListener.onTouchscreenActivity();
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchscreenListener != null) {
			mTouchscreenListener.onTouchscreenActivity();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		// The base state is wrapped in a Bundle under super_state; onRestoreInstanceState casts
		// back to Bundle and unwraps it, so both must use the same keys.
		Bundle my_state = new Bundle();
		my_state.putParcelable("super_state", state);
		my_state.putBoolean("keyboard_is_shown", mKeyboardIsShown);
		my_state.putInt("total_height", mTotalHeight);
		return my_state;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle my_state = (Bundle) state;
		super.onRestoreInstanceState(my_state.getParcelable("super_state"));
		
		mKeyboardIsShown = my_state.getBoolean("keyboard_is_shown");
		mTotalHeight = my_state.getInt("total_height");
	}
	
	private int mPreviousVisibleHeight = 0;
	private long mPrevCallTime;
	private int mCurrentOrientation;
	private int mMinimumKeyboardHeight;
	private int mAcceptableDiffError;
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Each early return below still measures through the base class, so only keyboard
		// detection is skipped, never layout.
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		if (mNotificationBarHeight <= 0) {
			mNotificationBarHeight = pos[1];
		}
		
		if (mNotificationBarHeight == 0) { // is it at the very top?
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// The full-screen height comes from a static field of ContentHeightLogView; zero means it
		// has not been recorded yet, so detection is skipped.
		int underkeyboard_visible_height = ContentHeightLogView.mCurrentScreenHeight;
		// Adding the notification bar height makes the measured height comparable to the
		// full-screen height. Example: a spec of 1100 with a bar of 60 gives 1160.
		int visible_height = MeasureSpec.getSize(heightMeasureSpec) + mNotificationBarHeight;
		
		if (underkeyboard_visible_height == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (visible_height > underkeyboard_visible_height) {
			// the height spec is larger than the whole screen, so it cannot be trusted
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			LOG.DO("RootLayout", "Wrong measuring detected.  Visible height is bigger than all height (" + visible_height+", "+underkeyboard_visible_height+")");
			return;
		}
		
		if (mPreviousVisibleHeight == visible_height) { // same as before?
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// mPrevCallTime is updated even when this measurement is rejected below, so the 300 ms
		// window runs from the latest changed height.
		long call_time = SystemClock.uptimeMillis();
		long call_time_delta = call_time - mPrevCallTime;
		mPrevCallTime = call_time;
		
		// Example: full height 1920 and visible height 1160 give a difference of 760; with an
		// acceptable error of 300 the keyboard counts as active and 760 becomes its height.
		int bottom_difference = underkeyboard_visible_height - visible_height;
		
		boolean keyboard_active = false;
		
		if (mAcceptableDiffError < Math.abs(bottom_difference)) {
			keyboard_active = true;
		}
		
		LOG.DO("RootLayout", "Visible height: "+visible_height);
		LOG.DO("RootLayout", "Difference: "+bottom_difference);
		
		// A difference of exactly zero arriving within 300 ms of the previous changed height is
		// treated as a spurious measurement and ignored.
		if (call_time_delta < 300 && bottom_difference == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			LOG.DO("RootLayout", "Wrong measuring detected.");
			return;
		}
		
		// Stored after the 300 ms check, so a rejected height is evaluated again when measured next.
		mPreviousVisibleHeight = visible_height;
			
		// Four cases: shown and still active updates, saves and reports the height; shown and no
		// longer active reports a dismissal; hidden and now active saves the height and reports a
		// show; hidden and still inactive reports a height clamped by limitHeight.
		if (mKeyboardIsShown) {
			if (!keyboard_active) {
				mKeyboardIsShown = false;
				notifyKeyboardListener();
			} else {
				mKeyboardHeight = bottom_difference;
				saveLastAvailableKeyboardHeight();
				notifyKeyboardHeightUpdated(false);
			}
		} else {
			if (keyboard_active) {
				mKeyboardHeight = bottom_difference;
				mKeyboardIsShown = true;
				saveLastAvailableKeyboardHeight();
				notifyKeyboardListener();
			} else {
				notifyKeyboardHeightUpdated(true);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private int mTotalHeight = -1;
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Reports whatever mKeyboardIsShown holds, so callers must set that flag, and mKeyboardHeight
	 * for a show, before calling.
	 */
	private void notifyKeyboardListener() {
		if (mKeyboardIsShown == true) {
			
			if (mKeyboardListener != null) {
				int keyboard_height = mKeyboardHeight;
				mKeyboardListener.onKeyboardShown(keyboard_height);
			}
			LOG.DO("RootLayout", "Keyboard is shown with height: "+mKeyboardHeight);
			
		} else {
			if (mKeyboardListener != null) {
				mKeyboardListener.onKeyboardDismissed();
			}
			LOG.DO("RootLayout", "Keyboard is dismissed");
		}
	}
	
	/**
	 * A zero stored height falls back to the saved or default height, which is also written into
	 * mKeyboardHeight; the limit, when requested, applies only to the reported value, not to the
	 * field.
	 */
	private void notifyKeyboardHeightUpdated(boolean use_limit) {
		if (mKeyboardListener != null) {
			if (mKeyboardHeight == 0) {
				mKeyboardHeight = getLastSavedKeyboardHeight(false);
			}
			LOG.DO("RootLayout", "Keyboard height updated 1: "+mKeyboardHeight);
			int keyboard_height = mKeyboardHeight;
			if (use_limit) keyboard_height = limitHeight(keyboard_height);
			LOG.DO("RootLayout", "Keyboard height updated 2: "+mKeyboardHeight);
			mKeyboardListener.onKeyboardHeightUpdated(keyboard_height);
		}
	}
	
	private void saveLastAvailableKeyboardHeight() {
		String key;
		// The orientation is read from a boolean resource, so saving and reading use the key of
		// the configuration current at the time of the call.
		if (FastResources.getBoolean(R.bool.ft_it_is_landscape)) {
			key = KEYBOARD_SETTING_LAND;
		} else {
			key = KEYBOARD_SETTING_PORT;
		}
		
		LOG.DO("RootLayout", "Saving keyboard height: "+mKeyboardHeight);
		SettingsManager.putInteger(key, mKeyboardHeight);
	}
	
	public int getLastSavedKeyboardHeight(boolean use_limit) {
		String key;
		if (FastResources.getBoolean(R.bool.ft_it_is_landscape)) {
			key = KEYBOARD_SETTING_LAND;
		} else {
			key = KEYBOARD_SETTING_PORT;
		}
		int result = SettingsManager.getInteger(key);
		// Zero stands for nothing saved yet, so the default dimension is returned instead.
		if (result == 0) {
			result = FastResources.getSize(R.dimen.ft_add_content_overlay_height);
			LOG.DO("RootLayout", "Returning height from dimen.xml: "+result);
		}
		
		if (use_limit) {
			result = limitHeight(result);
			LOG.DO("RootLayout", "Using limit: "+result);
		}
		
		return result;
	}
	
	/**
	 * Clamps to at most half the full-screen height, then to at least the minimum, so the minimum
	 * wins when the two cross. Example: with screen 1920 and minimum 400, 1200 becomes 960 and 300
	 * becomes 400.
	 */
	private int limitHeight(int source_height) {
		int result = source_height; 
		
		int half_of_height = ContentHeightLogView.mCurrentScreenHeight / 2;
		if (source_height > half_of_height) result = half_of_height;
		
		if (result < mMinimumKeyboardHeight) result = mMinimumKeyboardHeight;
		
		return result;
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	public void setKeyboardListener(OnKeyboardShownListener l) {
		mKeyboardListener = l;
	}
	
	public boolean isKeyboardShown() {
		return mKeyboardIsShown;
	}
	
	/**
	 * Unlike limitHeight, this clamps only to half of this view's current height and applies no
	 * minimum; it returns the last measured value even after a dismissal.
	 */
	public int getKeyboardHeight() {
		int result = mKeyboardHeight;
		int half_height = getHeight() / 2;
		if (result > half_height) result = half_height;
		return result;
	}
	
	public void setTouchscreenActivityListener(OnTouchscreenActivity l) {
		mTouchscreenListener = l;
	}
	
	public interface OnKeyboardShownListener {
		public void onKeyboardShown(int height);
		
		public void onKeyboardDismissed();
		
		public void onKeyboardHeightUpdated(int height);
	}
	
	public interface OnHoverListener {
		public void onHoveredAt(int x, int y, ViewPosCalculator calculator);
		
		public void onHoverDisabled();
	}
	
	public interface OnTouchscreenActivity {
		public void onTouchscreenActivity();
	}
	
	/**
	 * Handed to OnHoverListener so a listener can find a view's offset from the root layout.
	 */
	public static class ViewPosCalculator {
		private int[] mHelper = new int[2];
		private View mRootLayout;
		
		private ViewPosCalculator(RootLayout root) {
			mRootLayout = root;
		}
		
		/**
		 * Both positions are read in window coordinates and subtracted; example: root at (0, 75)
		 * and view at (40, 300) give (40, 225). The same array is returned and overwritten on
		 * every call, so read or copy it before calling again.
		 */
		public int[] getXY(View forWhichView) {
			int[] helper = mHelper;
			mRootLayout.getLocationInWindow(helper);
			final int root_x = helper[0];
			final int root_y = helper[1];
			
			forWhichView.getLocationInWindow(helper);
			int view_x = helper[0];
			int view_y = helper[1];
			
			helper[0] = view_x - root_x;
			helper[1] = view_y - root_y;
			
			return helper;
		}
	}
	
	public void setHoverListener(OnHoverListener l) {
		mHoverListener = l;
	}
	
}
