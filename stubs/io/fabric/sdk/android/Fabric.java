/*
 * Stand-in for Fabric, the Twitter SDK's kit container: with() records that the kits were set up,
 * isInitialized() tells whether that has happened in this process.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	private static Fabric sInstance;

	private final Kit[] mKits;

	private Fabric(Kit[] kits) {
		mKits = kits;
	}

	public static synchronized boolean isInitialized() {
		return sInstance != null;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (sInstance == null)
			sInstance = new Fabric(kits);
		return sInstance;
	}
}
