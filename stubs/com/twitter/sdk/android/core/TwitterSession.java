/*
 * Stand-in for the Twitter SDK's TwitterSession: a signed-in user's token and id.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

	private final TwitterAuthToken mAuthToken;
	private final long mUserId;

	public TwitterSession(TwitterAuthToken authToken, long userId) {
		mAuthToken = authToken;
		mUserId = userId;
	}

	public TwitterAuthToken getAuthToken() {
		return mAuthToken;
	}

	public long getUserId() {
		return mUserId;
	}
}
