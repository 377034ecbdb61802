/*
 * Stand-in for the Twitter SDK's TwitterAuthConfig: the app's consumer key and secret, and the
 * request code under which the sign-in result comes back to the activity.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

	private final String mConsumerKey;
	private final String mConsumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}
}
