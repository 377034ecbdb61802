/*
 * Stand-in for the Twitter SDK's TwitterException: why a call failed.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

	public TwitterException(String detailMessage) {
		super(detailMessage);
	}
}
