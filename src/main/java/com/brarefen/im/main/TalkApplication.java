package com.brarefen.im.main;

import android.app.Application;

import com.brarefen.im.data.Signals;

/**
 * The application object: the Context every part of the app reaches through INSTANCE, the login
 * state and the lock flags shared by the screens.
 */
public class TalkApplication extends Application {
	public static TalkApplication INSTANCE;

	public enum AppState { LOGIN_NEEDED, INVALID_KEY, LOGGING, STARTUP_LOGIN_FAILED, LOGGED }

	/** Request code for other apps whose return must not ask for the PIN. */
	public static final int DONT_NEED_LOCK_APP = 0x0fff;

	public static long mPauseTime;
	public static boolean mAppLocked;
	public static boolean mAppLockedByScreen;
	public static boolean mRemoveLogs;
	public static boolean LOGIN_ACTIVITY_PASSED;

	private static AppState mState = AppState.LOGIN_NEEDED;

	@Override
	public void onCreate() {
		INSTANCE = this;
		super.onCreate();
	}

	public static AppState getState() {
		return mState;
	}

	/** Stores the state and sends signal 19 with it. */
	public static void setState(AppState state) {
		mState = state;
		Signals.sendSignal(19, state);
	}
}
