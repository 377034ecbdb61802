/*
 * Stand-in for the VK SDK's (1.3-era API) VKRequest. The VK API is not reachable from this host, so
 * requests are answered here, on the main thread, for the signed-in user (VKSdk.setSignedInUser):
 * without a token, the API's "User authorization failed" error (code 5); "users.get" with the user;
 * "execute" (the app's one script: the user with photo_max_orig, then the profile photos) with the
 * user and an empty photo list; any other method (posting, uploading) fails as an HTTP failure.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

	public enum HttpMethod {
		GET, POST
	}

	public abstract static class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}

		public void onError(VKError error) {
		}
	}


	private final String mMethod;
	private final VKParameters mParameters;
	private final HttpMethod mHttpMethod;

	public VKRequest(String method, VKParameters parameters, HttpMethod httpMethod) {
		mMethod = method;
		mParameters = parameters;
		mHttpMethod = httpMethod;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer(listener);
			}
		});
	}

	private void answer(VKRequestListener listener) {
		JSONObject user = VKSdk.getSignedInUser();
		if (VKSdk.getAccessToken() == null || user == null) {
			VKError apiError = new VKError(5);
			apiError.errorMessage = "User authorization failed: no access_token passed.";
			VKError error = new VKError(VKError.VK_API_ERROR);
			error.apiError = apiError;
			listener.onError(error);
			return;
		}
		try {
			JSONObject json;
			if ("users.get".equals(mMethod)) {
				JSONObject u = new JSONObject().put("id", user.get("id")).put("first_name", user.get("first_name"))
						.put("last_name", user.get("last_name"));
				json = new JSONObject().put("response", new JSONArray().put(u));
			} else if ("execute".equals(mMethod)) {
				JSONObject photos = new JSONObject().put("count", 0).put("items", new JSONArray());
				json = new JSONObject().put("response", new JSONArray().put(new JSONArray().put(user)).put(photos));
			} else {
				VKError error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
				error.errorMessage = "VK API is not reachable from this host";
				error.httpError = new IOException(error.errorMessage + " (" + mMethod + ")");
				listener.onError(error);
				return;
			}
			VKResponse response = new VKResponse();
			response.json = json;
			listener.onComplete(response);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
