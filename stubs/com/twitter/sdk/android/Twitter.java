/*
 * Stand-in for the Twitter SDK's Fabric kit, made with the app's consumer key and secret.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	private final TwitterAuthConfig mAuthConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		mAuthConfig = authConfig;
	}
}
