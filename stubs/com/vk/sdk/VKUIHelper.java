/*
 * Stand-in for the VK SDK's (1.3-era API) VKUIHelper: keeps the activity on top, which the SDK's
 * dialogs show on. No VK login screen is started on this host, so no result of one comes back.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public final class VKUIHelper {

	private static Activity sTopActivity;

	private VKUIHelper() {
	}

	public static void onCreate(Activity activity) {
		sTopActivity = activity;
	}

	public static void onResume(Activity activity) {
		sTopActivity = activity;
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public static void onDestroy(Activity activity) {
		if (sTopActivity == activity)
			sTopActivity = null;
	}

	public static Activity getTopActivity() {
		return sTopActivity;
	}
}
