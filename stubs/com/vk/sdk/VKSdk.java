/*
 * Stand-in for the VK SDK's VKSdk in its 1.3-era API (sign-in is not rebuilt here). No VK account is
 * signed in on this host, so authorize() answers the listener, on the main thread, with
 * onAccessDenied and a VK_CANCELED error, as when the login screen is left. A test may hand it a
 * signed-in user through setSignedInUser; then authorize() issues a token to the listener's
 * onReceiveNewToken and the API requests answer from that user (see VKRequest). The token lives
 * while the process does, until logout().
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class VKSdk {


	private static volatile VKSdkListener sListener;
	private static volatile VKAccessToken sAccessToken;
	private static volatile JSONObject sSignedInUser;

	private VKSdk() {
	}

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
	}

	/** True while a token issued by authorize() is held. */
	public static boolean wakeUpSession() {
		return sAccessToken != null;
	}

	public static void authorize(String... scope) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				VKSdkListener listener = sListener;
				JSONObject user = sSignedInUser;
				if (user != null) {
					VKAccessToken token = new VKAccessToken(UUID.randomUUID().toString(), user.optString("id"));
					sAccessToken = token;
					if (listener != null)
						listener.onReceiveNewToken(token);
				} else if (listener != null) {
					VKError error = new VKError(VKError.VK_CANCELED);
					error.errorMessage = "User canceled request";
					listener.onAccessDenied(error);
				}
			}
		});
	}

	public static void logout() {
		sAccessToken = null;
	}

	public static VKAccessToken getAccessToken() {
		return sAccessToken;
	}

	/** Signs a user in on this host; a null firstName signs out and drops the token. */
	public static void setSignedInUser(int id, String firstName, String lastName, String photoUrl) {
		if (firstName == null) {
			sSignedInUser = null;
			sAccessToken = null;
			return;
		}
		try {
			sSignedInUser = new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
					.put("photo_max_orig", photoUrl);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The signed-in user as the VK API describes one (id, first_name, last_name, photo_max_orig), or null. */
	public static JSONObject getSignedInUser() {
		return sSignedInUser;
	}
}
