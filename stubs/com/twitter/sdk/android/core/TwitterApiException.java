/*
 * Stand-in for the Twitter SDK's TwitterApiException: a call to the Twitter API failed, with the
 * API's error code and message.
 */
package com.twitter.sdk.android.core;

public class TwitterApiException extends TwitterException {

	private final int mErrorCode;
	private final String mErrorMessage;

	public TwitterApiException(int errorCode, String errorMessage) {
		super(errorCode + ": " + errorMessage);
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
