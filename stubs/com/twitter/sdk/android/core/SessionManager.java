/*
 * Stand-in for the Twitter SDK's SessionManager: holds the active session, set when a sign-in
 * succeeds.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {

	private volatile T mActiveSession;

	public T getActiveSession() {
		return mActiveSession;
	}

	public void setActiveSession(T session) {
		mActiveSession = session;
	}

	public void clearActiveSession() {
		mActiveSession = null;
	}
}
