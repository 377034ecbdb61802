/*
 * Stand-in for the Twitter SDK's TwitterAuthClient. The SDK signs in through a login screen that
 * answers the activity under TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE; this host has no such
 * screen, so authorize() hands the activity that answer at once, on the main thread, through its
 * onActivityResult: with no signed-in user (the default) the screen's failure, result code 1 with
 * the TwitterAuthException "Failed to get request token" in the "auth_error" extra; with a user
 * from TwitterCore.setSignedInUser, RESULT_OK with the user's id, screen name and token.
 * onActivityResult then makes the session and calls the authorize callback, as the SDK does.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class TwitterAuthClient {

	private static final int RESULT_AUTH_ERROR = 1;

	private Callback<TwitterSession> mPendingCallback;

	public TwitterAuthClient() {
	}

	public void authorize(final Activity activity, Callback<TwitterSession> callback) {
		mPendingCallback = callback;

		final Intent data = new Intent();
		final int resultCode;
		User user = TwitterCore.getSignedInUser();
		if (user != null) {
			resultCode = Activity.RESULT_OK;
			data.putExtra("user_id", user.id).putExtra("screen_name", user.screenName)
					.putExtra("tk", UUID.randomUUID().toString()).putExtra("ts", UUID.randomUUID().toString());
		} else {
			resultCode = RESULT_AUTH_ERROR;
			data.putExtra("auth_error", new TwitterAuthException("Failed to get request token"));
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isDestroyed())
					deliverResult(activity, TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE, resultCode, data);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || mPendingCallback == null)
			return;
		Callback<TwitterSession> callback = mPendingCallback;
		mPendingCallback = null;

		if (resultCode == Activity.RESULT_OK && data != null) {
			TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")),
					data.getLongExtra("user_id", 0));
			TwitterCore.getInstance().getSessionManager().setActiveSession(session);
			callback.success(new Result<TwitterSession>(session));
		} else if (resultCode == Activity.RESULT_CANCELED || data == null) {
			callback.failure(new TwitterAuthException("Authorization failed, request was canceled."));
		} else {
			callback.failure((TwitterAuthException) data.getSerializableExtra("auth_error"));
		}
	}

	/** Calls the activity's onActivityResult, as the system does when a started screen finishes. */
	private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(activity, requestCode, resultCode, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
