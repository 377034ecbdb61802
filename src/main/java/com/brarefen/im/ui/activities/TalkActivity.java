/*
 * Base activity for the app's screens that tracks every live instance in a shared static stack and
 * derives an app-wide foreground or background state from their pause flags, notifying registered
 * listeners. Each instance adds a one-pixel overlay window, subscribes to signals, and shows a
 * progress dialog whose visibility survives recreation through the saved bundle. setContentView
 * wraps the content in a RootLayout and wires a shared action-bar search panel whose text is
 * passed to a weakly held SearchBarListener. On resume it may launch a PIN screen, reconnect the
 * long-poll connection or open the old-version warning. Activity results are routed to static
 * listeners by request code.
 */
package com.brarefen.im.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.EndSessionEvent;
import com.devtodev.core.data.consts.StartSessionEvent;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Reconnector;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.ContentHeightLogView;
import com.brarefen.im.ui.controls.RootLayout;
import com.brarefen.im.ui.dialogs.IndProgressDialog;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.KeyboardTools;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.ViewUtils;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class TalkActivity extends FragmentActivity {

	/**
	 * Foreground fields and methods
	 */
	private final static long mForegroundCheckDelay = 1000;
	/**
	 * Every created, not yet destroyed instance in creation order: added at the end of onCreate
	 * and removed in onDestroy, so the last element is the most recently created one.
	 */
	private final static ArrayList<TalkActivity> mActivitiesStack = new ArrayList<TalkActivity>();
	/**
	 * App-wide flag, set at once on any resume and cleared only by the delayed check task.
	 */
	private static boolean mIsForeground = false;

	private final static ArrayList<TalkActivityForegroundListener> mForegroundListeners = new ArrayList<TalkActivityForegroundListener>();

	private final static Handler mForegroundCheckHandler = new Handler();
	/**
	 * Runs one second after a pause and switches to background only if no instance in the stack is
	 * unpaused. If another activity resumes within that second, onActivityResumed cancels this
	 * task, so moving between two screens never reports background.
	 */
	private final static Runnable mForegroundCheckTask = new Runnable() {

		@Override
		public void run() {

			if (mIsForeground) {
				boolean has_foreground = false;
				for (TalkActivity a : mActivitiesStack) {
					if (!a.mPaused) {
						has_foreground = true;
						break;
					}
				}
				if (!has_foreground) {
					// Now is background
					mIsForeground = false;
					for (TalkActivityForegroundListener l : mForegroundListeners) {
						l.onBecameBackground();
					}
				}
			}
		}

	};

	/**
	 * Cancels any pending background check first, then notifies listeners only on a real
	 * background-to-foreground change, so resuming a second activity fires no callback.
	 */
	private static void onActivityResumed() {

		// Now is foreground
		mForegroundCheckHandler.removeCallbacks(mForegroundCheckTask);
		if (!mIsForeground) {
			mIsForeground = true;
			for (TalkActivityForegroundListener l : mForegroundListeners) {
				l.onBecameForeground();
			}
		}
	}

	/**
	 * Cancels an earlier check and posts a new one, so only the last pause in a burst is
	 * evaluated; nothing is posted while already in the background.
	 */
	private static void onActivityPaused() {

		// Delayed handling
		mForegroundCheckHandler.removeCallbacks(mForegroundCheckTask);
		if (mIsForeground) {
			mForegroundCheckHandler.postDelayed(mForegroundCheckTask, mForegroundCheckDelay);
		}
	}

	/**
	 * Registrer listener for application states
	 * @param listener
	 */
	public final static void registerForegroundListener(TalkActivityForegroundListener listener) {

		// A duplicate registration is ignored, so each listener is called at most once per change.
		if (!mForegroundListeners.contains(listener)) {
			mForegroundListeners.add(listener);
		}
	}

	/**
	 * Removes a listener
	 * @param listener
	 */
	public final static void removeForegroundListener(TalkActivityForegroundListener listener) {

		mForegroundListeners.remove(listener);
	}

	public static boolean hasAnyForeground() {
		return mIsForeground;
	}

	/**
	 * Calls finish on each tracked activity; removal from the stack happens later, in each
	 * onDestroy, so the loop does not skip entries.
	 */
	public static final void finishAllActivities() {

		for (int i = 0; i < mActivitiesStack.size(); i++) {
			mActivitiesStack.get(i).finish();
		}

	}

	/**
	 * Returns true for an empty stack as well.
	 */
	public final static boolean isAllActivitiesPaused() {

		for (int i = 0; i < mActivitiesStack.size(); i++) {
			if (!mActivitiesStack.get(i).mPaused) {
				return false;
			}
		}

		return true;
	}

	public final static Activity getTopmostActivity() {
		// Returns the most recently created live activity, or null when none exist.
		return mActivitiesStack.size() == 0 ? null : mActivitiesStack.get(mActivitiesStack.size() - 1);
	}

	/**
	 * It finds last activity of certain type.
	 * @param clazz activity type
	 * @return last activity of certain type or <code>null</code>
	 */
	public static Activity getTopmostActivity(final Class<?> clazz) {
		Activity activity = null;
		// Walks from newest to oldest and matches the exact class, so an instance of a subclass of
		// clazz is not returned.
		for (int i = mActivitiesStack.size() - 1; i >= 0; --i) {
			activity = mActivitiesStack.get(i);
			if (activity.getClass().equals(clazz)) {
				return activity;
			}
		}
		return null;
	}

	protected void setOnTouchscreenActivityListener(RootLayout.OnTouchscreenActivity listener) {

		mRootLayout.setTouchscreenActivityListener(listener);
	}

	// List of signals that can be required by all subclasses
	private int mRequiredSignals[];

	private Signals.SignalCatcher mSignalCatcher;

	/**
	 * Starts true so a created but never resumed activity counts as paused for the foreground
	 * checks.
	 */
	protected boolean mPaused = true;

	/**
	 * True from onSaveInstanceState until the next onRestoreInstanceState or onResume.
	 */
	private boolean mSavingState;

	/**
	 * Set in onCreate when a saved state is given and cleared in onPause, so it covers the first
	 * create-to-pause cycle after recreation.
	 */
	private boolean mRestoringState;

	private RootLayout mRootLayout;

	/**
	 * Whether the search panel is open; restored in onCreate and read by setContentView to reopen
	 * the panel.
	 */
	private boolean mSearchMode;

	private TextWatcher mActionSearchInputWatcher;

	/**
	 * Set by setContentView only when the layout has an ft_action_search container; search cannot
	 * open without it.
	 */
	private boolean mSearchPanelPresent;

	private boolean mIsDestroyed;

	private ContentHeightLogView mContentHeightLogger;

	private boolean mBackActionEnabled = true;

	protected boolean mLoadingInterrupted;

	/**
	 * Headless fragment kept across configuration changes by setRetainInstance; it is added only
	 * on a fresh create, and after recreation the same instance is attached to the new activity,
	 * which getCurrentActivity relies on.
	 */
	public static final class TalkRetainFragment extends Fragment {

		private final static String FRAGMENT_TAG = TalkRetainFragment.class.getName();

		public static TalkRetainFragment createFragment(FragmentManager fm) {

			TalkRetainFragment result = new TalkRetainFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(result, FRAGMENT_TAG).commit();

			return result;
		}

		public static TalkRetainFragment findFragment(FragmentManager fm) {

			return (TalkRetainFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		}

		public TalkRetainFragment() {

			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

			// Returns no view, so the fragment adds nothing to the layout.
			return null;
		}
	}

	/**
	 * Callback for start or stop of search
	 *
	 */
	public interface SearchBarListener {

		public void onSearch(String tag);

		public void onSearchStart();

		public void onSearchStop();
	}

	/**
	 * Weak reference, so the activity does not keep the listener alive; the caller must keep its
	 * own reference or callbacks stop silently.
	 */
	private WeakReference<SearchBarListener> mSearchBarListener;

	public TalkActivity() {

	}

	// The smileys update signal (68) is always required
	private void processRequiredSignals(int[] required_signals) {
		// Appends the smileys signal when it is missing, or creates a one-element array for null
		// input. For example [5, 9] becomes [5, 9, SIGNAL_SMILEYS_LOADED], while an array already
		// containing it is used as given.
		if (required_signals != null) {
			boolean smileys_found = false;
			for (int val : required_signals) {
				if (val == Signals.SIGNAL_SMILEYS_LOADED) {
					smileys_found = true;
					break;
				}
			}
			if (!smileys_found) {
				int[] copy = new int[required_signals.length + 1];
				System.arraycopy(required_signals, 0, copy, 0, required_signals.length);
				copy[copy.length - 1] = Signals.SIGNAL_SMILEYS_LOADED;
				required_signals = copy;
			}
		} else {
			required_signals = new int[] { Signals.SIGNAL_SMILEYS_LOADED };
		}
		mRequiredSignals = required_signals;
	}

	/**
	 * Variant of onCreate which also subscribes the activity to the given signals.
	 */
	public void onCreate(Bundle state, final int[] required_signals) {
		processRequiredSignals(required_signals);
		// Restores search mode and progress visibility before super.onCreate, so setContentView
		// and checkForIndProgressDialog see the restored values.
		if (state != null) {
			mRestoringState = true;
			mSearchMode = state.getBoolean(STATE_SEARCH_MODE);
			mIndProgressVisible = state.getBoolean("ind_progress_visible");
		}

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		// requestFeature has to run before super.onCreate and before any content is set, or the
		// window rejects it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Builds a one-pixel-wide, full-height overlay at the top centre that takes no focus or
		// touches, so it sits over the screen without affecting input; it is removed in onDestroy.
		WindowManager.LayoutParams window_params = new WindowManager.LayoutParams();

		window_params.alpha = 0.1f;
		window_params.dimAmount = 0.0f;
		window_params.width = 1;
		window_params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window_params.format = 1;
		window_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		window_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && this instanceof LoginFormActivity) {
			window_params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}

		// Created with the application context, not the activity, and added straight to the
		// WindowManager.
		ContentHeightLogView content_height_logger = new ContentHeightLogView(TalkApplication.INSTANCE);
		mContentHeightLogger = content_height_logger;

		wm.addView(content_height_logger, window_params);

		super.onCreate(state);

		// A recreated activity finds the retained fragment already present, so a second one is not
		// added.
		if (state == null) {
			TalkRetainFragment.createFragment(getSupportFragmentManager());
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Locale code: " + Locale.getDefault().getLanguage() + "     Country: "
					+ Locale.getDefault().getDisplayCountry()
					+ "     DPI: " + FastResources.getDefaultDisplayMetrics().densityDpi
					+ "     DPI factor: " + FastResources.getDefaultDisplayMetrics().density);
		}

		if (mRequiredSignals != null) {
			// The catcher always repaints smiley views in the root layout first and then forwards
			// every signal to onSignal for subclasses.
			mSignalCatcher =
					new Signals.SignalCatcher() {

						@Override
						public void onSignal(int code, Object... args) {
							switch (code) {
							// Smileys update
							case Signals.SIGNAL_SMILEYS_LOADED:
								ViewUtils.invalidateViewWithSmileys(mRootLayout);
								break;
							}
							TalkActivity.this.onSignal(code, args);
						}
					};
			Signals.addCatcher(mSignalCatcher, mRequiredSignals);
		}

		// Registered only after all setup, so finishAllActivities and getTopmostActivity never see
		// a half-created instance.
		mActivitiesStack.add(this);

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Created: " + getClass().getName());
		}

		// Re-shows the progress dialog when the restored state had it visible.
		checkForIndProgressDialog();
	}

	/**
	 *  This is a standard method onCreate
	 */
	@Override
	public void onCreate(Bundle state) {
		// With no extra signals this still subscribes to the smileys signal.
		processRequiredSignals(null);
		if (state != null) {
			mRestoringState = true;
			mSearchMode = state.getBoolean(STATE_SEARCH_MODE);
			mIndProgressVisible = state.getBoolean("ind_progress_visible");
		}

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		}

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams window_params = new WindowManager.LayoutParams();

		window_params.alpha = 0.1f;
		window_params.dimAmount = 0.0f;
		window_params.width = 1;
		window_params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window_params.format = 1;
		window_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		window_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && this instanceof LoginFormActivity) {
			window_params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}

		ContentHeightLogView content_height_logger = new ContentHeightLogView(TalkApplication.INSTANCE);
		mContentHeightLogger = content_height_logger;

		wm.addView(content_height_logger, window_params);

		super.onCreate(state);

		if (state == null) {
			TalkRetainFragment.createFragment(getSupportFragmentManager());
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Locale code: " + Locale.getDefault().getLanguage() + "     Country: "
					+ Locale.getDefault().getDisplayCountry()
					+ "     DPI: " + FastResources.getDefaultDisplayMetrics().densityDpi
					+ "     DPI factor: " + FastResources.getDefaultDisplayMetrics().density);
		}

		if (mRequiredSignals != null) {
			// Unlike the variant taking signals, this catcher only repaints smiley views and does
			// not call onSignal.
			mSignalCatcher =
					new Signals.SignalCatcher() {

						@Override
						public void onSignal(int code, Object... args) {
							switch (code) {
							// Smileys update
							case Signals.SIGNAL_SMILEYS_LOADED:
								ViewUtils.invalidateViewWithSmileys(mRootLayout);
								break;
							}
						}
					};
			Signals.addCatcher(mSignalCatcher, mRequiredSignals);
		}

		mActivitiesStack.add(this);

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Created: " + getClass().getName());
		}

		checkForIndProgressDialog();
	}

	/**
	 * Progress indicator state, controlled by
	 * {@link #showIndProgress()}
	 * {@link #hideIndProgress()}
	 */
	private boolean mIndProgressVisible;

	private IndProgressDialog mIndProgress;

	/**
	 * Shows the progress indicator.
	 */
	public void showIndProgress() {
		if (!mIndProgressVisible) {
			mIndProgressVisible = true;
			checkForIndProgressDialog();
		}
	}

	/**
	 * Hides the progress indicator.
	 */
	public void hideIndProgress() {
		if (mIndProgressVisible) {
			mIndProgressVisible = false;
			checkForIndProgressDialog();
		}
	}

	private void checkForIndProgressDialog() {
		// Does nothing when the dialog's showing state already matches the flag. Otherwise any old
		// dialog is dismissed, with errors ignored, and a new one is shown only if visibility is
		// wanted and the activity is not destroyed.
		if ((mIndProgressVisible && mIndProgress != null && mIndProgress.isShowing())
				|| (!mIndProgressVisible && (mIndProgress == null || !mIndProgress.isShowing()))) {
			return;
		}

		if (mIndProgress != null) {
			try {
				mIndProgress.dismiss();
			} catch (Throwable t) {
			}
		}

		if (mIndProgressVisible && !mIsDestroyed) {
			mIndProgress = new IndProgressDialog(this, null);
			mIndProgress.show();
		}
	}

	/**
	 * Hook for subclasses, called for each signal they subscribed to through onCreate(Bundle,
	 * int[]).
	 */
	protected void onSignal(int code, Object... args) {

	}

	private static final String STATE_SEARCH_MODE = "search_mode";

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Search mode is kept only across configuration changes
		if (supportIsChangingConfigurations()) {
			state.putBoolean(STATE_SEARCH_MODE, mSearchMode);
		}
		// The flag is saved before hideIndProgress clears it; reversing these two lines would
		// always save false.
		state.putBoolean("ind_progress_visible", mIndProgressVisible);
		hideIndProgress();

		mSavingState = true;

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "onSaveInstanceState");
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);

		// mSearchMode was restored in onCreate, so the panel is already open; this only brings the
		// keyboard in line with the root layout's current state.
		if (mSearchMode) {
			EditText input = (EditText) findViewById(R.id.ft_action_search_input);
			if (mRootLayout.isKeyboardShown()) {
				KeyboardTools.showKeyboard(input);
			} else {
				KeyboardTools.hideKeyboard(input);
			}
		}

		mSavingState = false;

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "onRestoreInstanceState");
		}
	}

	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
		return super.onKeyDown(key_code, event);
	}

	@Override
	public boolean onKeyUp(int key_code, KeyEvent event) {
		if (mRootLayout != null) {
			View menu_button = mRootLayout.findViewById(R.id.ft_menu_btn);
			// A hardware menu key press clicks the visible on-screen menu button, with click sound
			// muted for that click, and consumes the event.
			if (menu_button != null && menu_button.getVisibility() == View.VISIBLE && key_code == KeyEvent.KEYCODE_MENU) {
				menu_button.setSoundEffectsEnabled(false);
				menu_button.performClick();
				menu_button.setSoundEffectsEnabled(true);
				return true;
			}
		}
		return super.onKeyUp(key_code, event);
	}

	public boolean isActivityDestroyed() {

		return mIsDestroyed;
	}

	@Override
	public void onDestroy() {
		// The overlay is removed before super.onDestroy, since it was added to the WindowManager
		// outside the activity's own view tree.
		if (mContentHeightLogger != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeViewImmediate(mContentHeightLogger);
		}

		super.onDestroy();

		mIsDestroyed = true;
		if (mSignalCatcher != null) {
			Signals.removeCatcher(mSignalCatcher);
		}

		mActivitiesStack.remove(this);

		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Destroyed: " + getClass().getName());
		}
		// Keyboard getters check for null, so they return false or 0 from here on.
		mRootLayout = null;
	}

	@Override
	public void onPause() {

		super.onPause();

		mPaused = true;
		mRestoringState = false;
		// A configuration change keeps search open so it can be restored; any other pause closes
		// it.
		if (!supportIsChangingConfigurations()) {
			hideActionSearch();
		}

		if (TalkProto.mProtoConnected)
			TalkProto.updateLastActivityTime();

		// The pause time drives the PIN lock in onResume; these three activity types do not update
		// it, so passing through them does not restart the timeout.
		if (!(this instanceof OldVersionWarnActivity) && !(this instanceof LaunchActivity)
				&& !(this instanceof FastMessagesActivity))
			TalkApplication.mPauseTime = System.currentTimeMillis();

		// Called after mPaused is set, so the delayed check sees this activity as paused.
		onActivityPaused();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Called before mPaused is cleared; this is harmless because foreground is set directly
		// here and only the delayed check reads the flags.
		onActivityResumed();

		if (PrivacyManager.isProtected()) {
			// After at least 2000 ms since the last recorded pause the PIN screen opens on the
			// topmost activity; within that window it opens only if the app is already marked
			// locked. For example, a pause at time 10000 and a resume at 12500 gives 2500, which
			// is at least 2000, so the PIN screen is launched.
			if (System.currentTimeMillis() - TalkApplication.mPauseTime >= 2000L) {
				if (!(this instanceof OldVersionWarnActivity) && !(this instanceof LaunchActivity)
						&& !(this instanceof FastMessagesActivity))
					PinCodeActivity.launch(TalkActivity.getTopmostActivity(), 3);
			} else {
				if (TalkApplication.mAppLocked && !(this instanceof PinCodeActivity))
					PinCodeActivity.launch(TalkActivity.getTopmostActivity(), 3);
			}
		}

		mSavingState = false;

		mPaused = false;

		// Reconnects on resume only when fully disconnected, a profile is stored, the network is
		// up and this is not FastMessagesActivity.
		if (LongPollConnection.isTotalyDisconnected() && ProfileDataManager.isProfileDataPresent()
				&& !(this instanceof FastMessagesActivity)
				&& Network.isNetworkAvailable()) {

			if (LOG.isLogEnabled()) {
				LOG.DO("Reconnector", "Reconnect from TalkActivity under " + getClass().getName());
			}
			Reconnector.reconnectNow();
		}

		// Skipped while restoring state, so the warning is not launched again right after
		// recreation.
		if (!isRestoringState() && VersionChecker.isAppVersionLocked() && !(this instanceof OldVersionWarnActivity)) {
			OldVersionWarnActivity.launch(this);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Each start and stop opens and closes a DevToDev session.
		DevToDev.startSession(StartSessionEvent.New);
	}

	@Override
	public void onStop() {

		super.onStop();

		DevToDev.endSession(EndSessionEvent.Closed);
	}

	/**
	 * Unlike the check in onResume, this tests the topmost activity and whether the app's package
	 * owns the front task, not network availability.
	 */
	public static boolean shouldReconnect() {

		return LongPollConnection.isTotalyDisconnected() && ProfileDataManager.isProfileDataPresent()
				&& !(getTopmostActivity() instanceof FastMessagesActivity) && is4TalkTaskActive();
	}

	public void setBackActionEnabled(boolean value) {

		// Ignored after destroy; otherwise it needs setContentView to have run, because
		// bindBackActionListener reads mRootLayout.
		if (!mIsDestroyed) {
			mBackActionEnabled = value;
			bindBackActionListener();
		}
	}

	private void bindBackActionListener() {

		View window_up = mRootLayout.findViewById(R.id.ft_window_title_up);
		final View up_arrow = mRootLayout.findViewById(R.id.ft_window_up_arrow);

		if (window_up != null) {
			// The up arrow is also kept while searching, so it can close the search through
			// onBackPressed even when back is disabled.
			if (mBackActionEnabled || mSearchMode) {
				if (up_arrow != null) {
					up_arrow.setVisibility(View.VISIBLE);
				}

				window_up.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks visibility at click time, so hiding the arrow elsewhere also
						// disables the click.
						if (up_arrow != null && up_arrow.getVisibility() == View.VISIBLE) {
							TalkActivity.this.onBackPressed();
						}
					}

				});
			} else {
				if (up_arrow != null) {
					up_arrow.setVisibility(View.INVISIBLE);
				}
				window_up.setOnClickListener(null);
				window_up.setClickable(false);
			}
		}
	}

	@Override
	public void setContentView(int res_id) {
		// Inflates with no parent and passes the view to the View overload, so both paths get the
		// same wrapping.
		setContentView(View.inflate(this, res_id, null));
	}

	@Override
	@SuppressLint("NewApi")
	public void setContentView(View view) {

		// Check on common actions
		View action_search_btn = view.findViewById(R.id.ft_action_search_btn);
		if (action_search_btn != null) {
			action_search_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TalkActivity.this.showActionSearch();
				}
			});
		}

		mRootLayout = new RootLayout(this);
		mRootLayout.addView(view);

		// Below API 17 and from API 11 up, software rendering is forced on the root except for the
		// listed activity types.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& !(this instanceof PositionSelectActivity) && !(this instanceof InChatViewer)
				&& !(this instanceof StickersManagerActivity) && !(this instanceof StickersPreviewActivity)) {
			mRootLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// On devices where the reported memory limit is 64 or less, drawing caches are turned off
		// through the whole tree.
		if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {
			DrawingCacheSwitcher.disableDrawingCacheHierarchical(mRootLayout);
		}

		ViewGroup action_search = (ViewGroup) mRootLayout.findViewById(R.id.ft_action_search);
		if (action_search != null) {
			mSearchPanelPresent = true;
			View action_search_panel = View.inflate(this, R.layout.ft_action_bar_search, null);
			action_search.addView(action_search_panel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// Reopens the search panel after recreation when search mode was saved.
			if (mSearchMode) {
				showActionSearchView();
			}
		}

		bindBackActionListener();

		super.setContentView(mRootLayout);
	}
	public void onBackPressed() {

		// In search mode Back only closes the search. Otherwise, if the default handling throws,
		// the activity is finished instead.
		if (mSearchMode) {
			hideActionSearch();
		} else {
			try {
				super.onBackPressed();
			} catch (Throwable t) {
				finish();
			}
		}
	}

	public final void setSearchBarListener(SearchBarListener listener) {

		// null is ignored; a replaced listener gets onSearchStop first so it does not stay in
		// search state.
		if (listener != null) {
			SearchBarListener old_listener = getBindedSearchBarListener();
			// Check unbinding from previous listener
			if (old_listener != null) {
				old_listener.onSearchStop();
			}
			mSearchBarListener = new WeakReference<SearchBarListener>(listener);
		}
	}

	public final void removeSearchBarListener(SearchBarListener listener) {

		if (listener != null) {
			SearchBarListener old_listener = getBindedSearchBarListener();

			// Clears the binding only when the given listener is the one bound, so a stale caller
			// cannot unbind a newer listener.
			if (old_listener != null && old_listener == listener) {
				mSearchBarListener = null;
			}
		}
	}

	private SearchBarListener getBindedSearchBarListener() {

		return mSearchBarListener == null ? null : mSearchBarListener.get();
	}

	public final void showActionSearch() {
		// Works only when the layout has a search panel and search is not already open.
		if (mSearchPanelPresent && !mSearchMode) {

			mSearchMode = true;
			showActionSearchView();

			EditText input = (EditText) findViewById(R.id.ft_action_search_input);
			input.setText("");
			KeyboardTools.showKeyboard(input);

			// Rebinds so the up arrow is shown and clickable while searching.
			bindBackActionListener();

			onSearchStart();
		}
	}

	public final void hideActionSearch() {
		// The flag is cleared before the input is emptied, so the watcher's onSearch("") runs
		// first and onSearchStop follows, in that order.
		if (mSearchPanelPresent && mSearchMode) {
			mSearchMode = false;

			View action_buttons = findViewById(R.id.ft_action_btns_layer);
			View action_buttons_extra = findViewById(R.id.ft_action_btns_layer1);
			if (action_buttons != null)
				action_buttons.setVisibility(View.VISIBLE);
			if (action_buttons_extra != null)
				action_buttons_extra.setVisibility(View.VISIBLE);
			View title = findViewById(R.id.ft_window_title);
			View subtitle = findViewById(R.id.ft_window_subtitle);
			if (title != null)
				title.setVisibility(View.VISIBLE);
			if (subtitle != null)
				subtitle.setVisibility(View.VISIBLE);
			((ViewGroup) findViewById(R.id.ft_action_search)).setVisibility(View.GONE);

			EditText input = (EditText) findViewById(R.id.ft_action_search_input);

			bindBackActionListener();

			// Reset the input
			input.setText("");
			// Focus is requested so the keyboard can be hidden from this input, and the input is
			// then made unfocusable until search reopens.
			input.requestFocus();
			KeyboardTools.hideKeyboardNoDelay(input);
			input.setFocusable(false);
			input.setFocusableInTouchMode(false);

			onSearchStop();
		}
	}

	/**
	 * Hides the action buttons, title and subtitle and shows the search container; it relies on
	 * mRootLayout and the inflated panel, so it runs only after setContentView has added them.
	 */
	private void showActionSearchView() {

		// Hide subsequent views
		View action_buttons = mRootLayout.findViewById(R.id.ft_action_btns_layer);
		View action_buttons_extra = mRootLayout.findViewById(R.id.ft_action_btns_layer1);
		if (action_buttons != null)
			action_buttons.setVisibility(View.GONE);
		if (action_buttons_extra != null)
			action_buttons_extra.setVisibility(View.GONE);
		View title = mRootLayout.findViewById(R.id.ft_window_title);
		View subtitle = mRootLayout.findViewById(R.id.ft_window_subtitle);
		if (title != null)
			title.setVisibility(View.GONE);
		if (subtitle != null)
			subtitle.setVisibility(View.GONE);
		((ViewGroup) mRootLayout.findViewById(R.id.ft_action_search)).setVisibility(View.VISIBLE);

		final View input_hint = mRootLayout.findViewById(R.id.ft_action_search_hint_icon);
		final View input_clear = mRootLayout.findViewById(R.id.ft_action_search_clear_btn);
		final EditText input = (EditText) mRootLayout.findViewById(R.id.ft_action_search_input);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		// The watcher is added only once per activity, so reopening search does not stack
		// duplicate callbacks.
		if (mActionSearchInputWatcher == null) {
			mActionSearchInputWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Empty input shows the hint icon and hides the clear button, and the reverse
					// otherwise. Text is lower-cased with the default locale before it is passed
					// on, so typing "Ab" calls onSearch("ab").
					input_hint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
					input_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
					TalkActivity.this.onSearch(s.toString().toLowerCase());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			};
			input.addTextChangedListener(mActionSearchInputWatcher);
		}
		// Clearing goes through setText, so the watcher also reports the empty query.
		input_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText("");
			}

		});
		input.requestFocus();
	}

	protected void onSearchStart() {

		SearchBarListener listener = getBindedSearchBarListener();
		if (listener != null) {
			listener.onSearchStart();
		}
	}

	protected void onSearch(String tag) {

		SearchBarListener listener = getBindedSearchBarListener();
		if (listener != null) {
			listener.onSearch(tag);
		}
	}

	protected void onSearchStop() {

		SearchBarListener listener = getBindedSearchBarListener();
		if (listener != null) {
			listener.onSearchStop();
		}
	}

	public void setWindowTitle(int res_id) {

		setWindowTitle(FastResources.getText(res_id));
	}

	public void setWindowTitle(CharSequence title) {

		// A missing or non-TextView title view is caught and only logged.
		try {
			((TextView) findViewById(R.id.ft_window_title)).setText(title);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setWindowSubtitle(int res_id) {

		setWindowSubtitle(FastResources.getText(res_id));
	}

	public void setWindowSubtitle(CharSequence title) {

		try {
			((TextView) findViewById(R.id.ft_window_subtitle)).setText(title);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setKeyboardListener(RootLayout.OnKeyboardShownListener listener) {

		mRootLayout.setKeyboardListener(listener);
	}

	public void setHoverListener(RootLayout.OnHoverListener listener) {

		mRootLayout.setHoverListener(listener);
	}

	public boolean isKeyboardShown() {

		// False and 0 when no root layout exists, before setContentView or after onDestroy.
		return mRootLayout != null ? mRootLayout.isKeyboardShown() : false;
	}

	public int getKeyboardHeight() {

		return mRootLayout != null ? mRootLayout.getKeyboardHeight() : 0;
	}

	public int getLastSavedKeyboardHeight(boolean use_limit) {

		return mRootLayout != null ? mRootLayout.getLastSavedKeyboardHeight(use_limit) : 0;
	}

	public boolean isSavingState() {

		return mSavingState;
	}

	public boolean isRestoringState() {

		return mRestoringState;
	}

	/**
	 * Handler for specific activity result
	 */
	public static abstract class OnActivityResultListener {

		/**
		 * Shared counter for automatic request codes. It starts at 4096 and, after handing out
		 * 32767, wraps back to 4096, so codes stay between 4096 and 32767.
		 */
		private static int mRequestCodeGenerator = 4096;

		private int mRequestCode;
		private boolean mOneShoot;

		public OnActivityResultListener(boolean one_shoot) {

			this.mRequestCode = mRequestCodeGenerator++;
			this.mOneShoot = one_shoot;
			// Cycle request code
			if (mRequestCodeGenerator > Short.MAX_VALUE) {
				mRequestCodeGenerator = 4096;
			}
		}

		/**
		 * A listener built with an explicit code is never one-shot, so it stays registered until
		 * removed.
		 */
		public OnActivityResultListener(int requestCode) {

			mRequestCode = requestCode;
		}

		public final int getRequestCode() {

			return mRequestCode;
		}

		public abstract void onActivityResult(int result_code, Intent result);
	}

	private static final ArrayList<OnActivityResultListener> mOnActivityResultListeners = new ArrayList<OnActivityResultListener>();

	public final static void addOnActivityResultListener(OnActivityResultListener listener) {

		// Adding is guarded by the same lock as dispatch in onActivityResult.
		synchronized (mOnActivityResultListeners) {
			if (!mOnActivityResultListeners.contains(listener)) {
				mOnActivityResultListeners.add(listener);
			}
		}
	}

	public final static void removeOnActivityResultListener(OnActivityResultListener listener) {

		synchronized (mOnActivityResultListeners) {
			mOnActivityResultListeners.remove(listener);
		}
	}

	@Override
	public void onActivityResult(int request_code, int result_code, Intent result) {

		// A result tagged DONT_NEED_LOCK_APP refreshes the pause time and unlocks the app, unless
		// the lock came from the screen, so returning from that launch does not show the PIN
		// screen.
		if (PrivacyManager.isProtected() && request_code == TalkApplication.DONT_NEED_LOCK_APP
				&& !TalkApplication.mAppLockedByScreen) {
			TalkApplication.mPauseTime = System.currentTimeMillis();
			TalkApplication.mAppLocked = false;
		}
		// Check common result listeners
		synchronized (mOnActivityResultListeners) {

			// Every listener with a matching code is called. Removing a one-shot listener shifts
			// the rest left, so i and length are both reduced; for example, with listeners [A, B]
			// and A removed at i = 0, i goes back to 0 and B is still checked.
			for (int i = 0, length = mOnActivityResultListeners.size(); i < length; i++) {
				OnActivityResultListener listener = mOnActivityResultListeners.get(i);
				if (listener.mRequestCode == request_code) {
					listener.onActivityResult(result_code, result);
					if (listener.mOneShoot) {
						// Remove one shot listener
						mOnActivityResultListeners.remove(i);
						// Keep loop consistence
						i--;
						length--;
					}
				}
			}
		}
	}

	// --- External application state methods --- 
	public static boolean isBlacklistActivityShowing() {
		// Looks only at the base activity of the first task in the list; any failure, such as an
		// empty list or a refused call, yields false.
		boolean result = false;

		try {
			ActivityManager am = (ActivityManager) TalkApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE);
			String package_name = am.getRunningTasks(Integer.MAX_VALUE).get(
					0).baseActivity.getPackageName().toLowerCase();

			// The package name is already lower-cased, so the match ignores case.
			if (package_name.contains(".camera")) {
				result = true;
			} else if (package_name.contains(".gallery")) {
				result = true;
			}

		} catch (Throwable t) {
		}

		return result;
	}

	public static boolean is4TalkTaskActive() {
		boolean result = false;

		try {
			ActivityManager am = (ActivityManager) TalkApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE);
			String package_name = am.getRunningTasks(Integer.MAX_VALUE).get(
					0).baseActivity.getPackageName().toLowerCase();
			if (LOG.isLogEnabled()) {
				LOG.DO("TalkActivity", "Current task: " + package_name);
			}
			// True only when the front task's base package equals the app's package exactly.
			result = package_name.equals("com.brarefen.im");

		} catch (Throwable t) {
		}

		return result;
	}

	public static String getActiveTaskPackage() {
		// This fallback text is returned when the task list cannot be read.
		String result = "Unavailable";

		try {
			ActivityManager am = (ActivityManager) TalkApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE);
			result = am.getRunningTasks(Integer.MAX_VALUE).get(0).baseActivity.getPackageName().toLowerCase();

		} catch (Throwable t) {
		}

		return result;
	}

	public TalkActivity getCurrentActivity() {
		// Through the retained fragment this returns the activity now attached to it, which after
		// recreation may be a different instance from this one; null before the fragment is added.
		TalkRetainFragment fragment = TalkRetainFragment.findFragment(getSupportFragmentManager());
		return fragment != null ? (TalkActivity) fragment.getActivity() : null;
	}

	/**
	 * isChangingConfigurations() is available since API 11 only.
	 */
	@SuppressLint("NewApi")
	private boolean supportIsChangingConfigurations() {
		// Below API 11 this always returns false, so search mode is never saved and search closes
		// on every pause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return isChangingConfigurations();
		}
		return false;
	}

	@Override
	public void finalize() {
		LOG.DO("TalkComponent", "Finalized " + this);
	}

	/**
	 * Notified by the static foreground tracking: once when the first activity resumes from
	 * background, and once when a pause leaves all tracked activities paused for a full second.
	 */
	public interface TalkActivityForegroundListener {

		public void onBecameBackground();

		public void onBecameForeground();
	}
}
