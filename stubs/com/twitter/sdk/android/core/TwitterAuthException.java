/*
 * Stand-in for the Twitter SDK's TwitterAuthException: a sign-in failed or the session is not
 * authorized.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthException extends TwitterException {

	public TwitterAuthException(String detailMessage) {
		super(detailMessage);
	}
}
