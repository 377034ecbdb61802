/*
 * Stand-in for the Twitter SDK's TwitterCore (sign-in is not rebuilt here). No Twitter account is
 * signed in on this host, so a sign-in fails the way the SDK's login screen fails (see
 * TwitterAuthClient). A test may hand it a signed-in user through setSignedInUser; then sign-in
 * and verifyCredentials answer from that user through the normal callbacks.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterCore {

	private static final TwitterCore sInstance = new TwitterCore();

	private static volatile User sSignedInUser;

	private final SessionManager<TwitterSession> mSessionManager = new SessionManager<TwitterSession>();

	private TwitterCore() {
	}

	public static TwitterCore getInstance() {
		return sInstance;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return mSessionManager;
	}

	public TwitterApiClient getApiClient(TwitterSession session) {
		return new TwitterApiClient(session);
	}

	/** Signs a user in on this host; a null name signs out and ends the active session. */
	public static void setSignedInUser(long id, String name, String screenName, String profileImageUrlHttps) {
		if (name != null) {
			sSignedInUser = new User(id, name, screenName, profileImageUrlHttps);
		} else {
			sSignedInUser = null;
			sInstance.mSessionManager.clearActiveSession();
		}
	}

	/** The user a test signed in, or null. */
	public static User getSignedInUser() {
		return sSignedInUser;
	}
}
