/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient
 * (see GoogleApiClient). A result carries a resolution only when one was given to it.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	/** No account is signed in. */
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public PendingIntent getResolution() {
		return mResolution;
	}

	@Override
	public String toString() {
		String status = mStatusCode == SUCCESS ? "SUCCESS" : mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN_ERROR_CODE(" + mStatusCode + ")";
		return "ConnectionResult{statusCode=" + status + ", resolution=" + mResolution + "}";
	}
}
