/*
 * Connects the app's social layer to VK through the VK SDK, offering a user-info lookup and a wall
 * post with a photo. getUserInfo and postToWall build a SocialNetworkRequest and run it at once
 * when VKSdk.wakeUpSession() succeeds; otherwise they queue it and start authorization, and the
 * SDK listener drains the queue when a token arrives. Each request then runs as a chain of two VK
 * calls. Each listener registers itself with the helper, reports the result or failure to the
 * SocialManager.Listener, and then unregisters. Cancellation, access denial and captcha errors
 * clear the queue, while API errors 5 and 15 log out, requeue the request and re-authorize.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarefen.im.R;
import com.brarefen.im.utils.LOG;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKHelper extends BaseSocialHelper {
	private static final String RESPONSE = "response";

	private static final String TAG = "VKHelper";

	/**
	 * Permissions passed to every VKSdk.authorize call in this class: on first use, on token
	 * expiry and on forced re-authorization.
	 */
	private static final String[] sScope = new String[] { "friends", "wall", "photos" };

	/**
	 * Last step of the user-info chain. It keeps the names from the first users.get call and turns
	 * the execute response into a UserInfo carrying the largest profile photo URL found.
	 */
	private static class VKPhotosRequestListener extends VKRequestListenerImpl implements SocialHelperCallback {

		private String mFirstName;
		private String mLastName;

		private VKPhotosRequestListener(SocialNetworkRequest request, VKHelper helper, String firstName, String lastName) {
			super(request, helper);
			mFirstName = firstName;
			mLastName = lastName;
		}

		@Override
		protected void handleResponse(VKResponse response) throws JSONException, JSONFieldsException {
			// The response array is [users.get result, photos.getProfile result], in the order
			// returned by the code built in requestUserPhoto.
			final JSONArray answer = response.json.getJSONArray(RESPONSE);
			if (LOG.isLogEnabled())
				LOG.DO(TAG, response.json.toString(3));
			if (answer == null)
				throw new JSONFieldsException(response.json.toString());

			final JSONArray photos = answer.getJSONObject(1).getJSONArray("items");
			// The profile's photo_max_orig is the fallback URL; it becomes an empty string when
			// the users array is empty.
			final JSONObject profile = answer.getJSONArray(0).optJSONObject(0);
			final String photo_max_orig;
			if (profile == null)
				photo_max_orig = "";
			else
				photo_max_orig = profile.optString("photo_max_orig");
			String max_size_photo_url;
			if (photos == null)
				throw new JSONFieldsException(response.json.toString());
			// With no profile photos, the fallback URL is reported directly.
			if (photos.length() == 0) {
				UserInfo userInfo = new UserInfo(mFirstName, mLastName, photo_max_orig, null);
				getHelper().getListener().onSocialRequestCompleted(getRequest().id, SocialManager.SocialNetwork.VK, getRequest().method, userInfo);
			}
			else {
				final JSONObject firstItem = photos.getJSONObject(0);
				if (firstItem == null)
					throw new JSONFieldsException(response.json.toString());

				final JSONArray names = firstItem.names();
				if (names == null)
					throw new JSONFieldsException(response.json.toString());
				// Keys without the photo_ prefix leave 0 in their slot. Example: keys id, photo_75
				// and photo_604 give [0, 75, 604] after sorting, so the URL is read from
				// photo_604. With no photo_ keys the largest value is 0 and photo_max_orig is used
				// instead.
				int[] sizes = new int[names.length()];
				for (int i = 0; i < sizes.length; ++i) {
					final String src = names.getString(i);
					if (src.startsWith("photo_")) {
						if (LOG.isLogEnabled())
							LOG.DO(TAG, "Grabbing size " + src);
						sizes[i] = Integer.parseInt(src.substring(6));
					}
				}
				Arrays.sort(sizes);
				if (sizes.length > 0 && sizes[sizes.length - 1] > 0) {
					max_size_photo_url = firstItem.getString("photo_" + sizes[sizes.length - 1]);
				}
				else
					max_size_photo_url = photo_max_orig;
				if (LOG.isLogEnabled())
					LOG.DO(TAG, "Max size photo url " + max_size_photo_url);
				UserInfo userInfo = new UserInfo(mFirstName, mLastName, max_size_photo_url, null);
				getHelper().getListener().onSocialRequestCompleted(getRequest().id, SocialManager.SocialNetwork.VK, getRequest().method, userInfo);
			}
		}
	};

	/**
	 * First step of the user-info chain. It reads the first user from the users.get response and
	 * passes that user's names on to the photo request.
	 */
	private static class VKUserRequestListener extends VKRequestListenerImpl implements SocialHelperCallback {
		private VKUserRequestListener(SocialNetworkRequest request, VKHelper helper) {
			super(request, helper);
		}

		@Override
		protected void handleResponse(VKResponse response) throws JSONException, JSONFieldsException {
			final JSONArray usersJson = response.json.getJSONArray(RESPONSE);
			if (usersJson == null)
				throw new JSONFieldsException(response.json.toString());
			final JSONObject userJson = usersJson.getJSONObject(0);
			if (userJson == null)
				throw new JSONFieldsException(response.json.toString());
			final VKApiUser user = new VKApiUser(userJson);
			requestUserPhoto(user.first_name, user.last_name);
		}

		private void requestUserPhoto(final String firstName, final String lastName) {
			// VKScript run by the execute method, so that user fields and one profile photo come
			// back in a single request. The result is [user, photos], which
			// VKPhotosRequestListener reads as indexes 0 and 1.
			final String code = 
					"var user = API.users.get({\"fields\":\"photo_max_orig,contacts,connections,site,nickname,screen_name\"});\n"+
					"var photos = API.photos.getProfile({\"rev\":1,\"count\":1});\n"+
					"return [user,photos];";
			VKRequest vkRequest = new VKRequest("execute", VKParameters.from("code", code), VKRequest.HttpMethod.GET);
			// The same SocialNetworkRequest is passed on, so the final callback reports the id the
			// caller received.
			vkRequest.executeWithListener(new VKPhotosRequestListener(getRequest(), getHelper(), firstName, lastName));
		}
	};

	/**
	 * First step of the wall-post chain, after the photo upload. It posts a wall entry whose
	 * attachments are a link built from wall_message and the uploaded photo.
	 */
	private static class VKUploadWallPhotoRequestListener extends VKRequestListenerImpl implements SocialHelperCallback {
		private VKUploadWallPhotoRequestListener(SocialNetworkRequest request, VKHelper helper) {
			super(request, helper);
		}

		@Override
		protected void handleResponse(VKResponse response) throws JSONException, JSONFieldsException {
			final VKApiPhoto photo = ((VKPhotoArray)response.parsedModel).get(0);
			VKApiLink link = new VKApiLink(getRequest().params.getString("wall_message"));
			VKRequest vkRequest = VKApi.wall().post(VKParameters.from("attachments", new VKAttachments(link, photo)));
			vkRequest.executeWithListener(new VKPostToWallRequestListener(getRequest(), getHelper()));
		}
	};

	/**
	 * Last step of the wall-post chain. It reports completion with a null payload.
	 */
	private static class VKPostToWallRequestListener extends VKRequestListenerImpl implements SocialHelperCallback {
		private VKPostToWallRequestListener(SocialNetworkRequest request, VKHelper helper) {
			super(request, helper);
		}

		@Override
		protected void handleResponse(VKResponse response) throws JSONException, JSONFieldsException {
			getHelper().getListener().onSocialRequestCompleted(getRequest().id, SocialManager.SocialNetwork.VK, getRequest().method, null);
		}
	}

	/**
	 * Base class for every listener in this class. It holds the originating request and the
	 * helper, registers with the helper on construction, and unregisters after success, a parse
	 * failure or a reported error. setHelper lets the helper swap in a new VKHelper instance.
	 */
	private abstract static class VKRequestListenerImpl extends VKRequest.VKRequestListener implements SocialHelperCallback {
		private SocialNetworkRequest mRequest;
		private VKHelper mHelper;

		private VKRequestListenerImpl(SocialNetworkRequest request, VKHelper helper) {
			mRequest = request;
			mHelper = helper;
			// Registration happens before the VK request executes. In a chain, the next listener
			// is registered inside handleResponse before the current one unregisters in
			// onComplete.
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (VKHelper) helper;
		}

		@Override
		public void onComplete(VKResponse response) {
			try {
				handleResponse(response);
			} catch (JSONException|JSONFieldsException e) {
				// Parse failures become onSocialRequestFailed calls rather than escaping the SDK
				// callback.
				handleJsonError(e.getMessage());
			}
			mHelper.unregisterCallback(this);
		}

		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			LOG.DO(TAG(), String.format("Attempt %d/%d failed.", attemptNumber, totalAttempts));
		}

		@Override
		public void onError(VKError error) {
			// Error handling is moved to the UI thread, because onErrorSync calls the app listener
			// and may start authorization.
			mHelper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					onErrorSync(error);
					}
					});
		}

		private void onErrorSync(VKError error) {
			logVkError(TAG(), error);
			switch (error.errorCode) {
				case VKError.VK_API_ERROR: {
					// force re-authorization when one of these API errors occurs
					switch (error.apiError.errorCode) {
						case 5: // User authorization failed
						case 15: // Access denied: no access to call this method
							VKSdk.logout();
							// The original request is requeued so processRequestQueue retries it
							// once a new token arrives. The return skips the failure report for
							// this attempt.
							mHelper.addRequest(mRequest);
							mHelper.unregisterCallback(this);
							VKSdk.authorize(sScope);
							return;
					}
					break;
				}
				default:
					break;
			}
			if (LOG.isLogEnabled())
				LOG.DO(TAG, "Request failed: " + error);
			// The API-level message is preferred when the error came from the VK API; otherwise
			// the SDK's own message is used.
			String s = error.apiError != null ? error.apiError.errorMessage : error.errorMessage;
			mHelper.getListener().onSocialRequestFailed(mRequest.id, SocialManager.SocialNetwork.VK, mRequest.method, new SocialManager.Message(null, null, s));
			mHelper.unregisterCallback(this);
		}

		protected VKHelper getHelper() {
			return mHelper;
		}

		protected SocialNetworkRequest getRequest() {
			return mRequest;
		}

		protected abstract void handleResponse(VKResponse response)
				throws JSONException, JSONFieldsException;

		protected class JSONFieldsException extends Exception {
			public JSONFieldsException(String s) {
				super(s);
			}
		};

		/**
		 * Does not unregister; onComplete does that after this returns.
		 */
		private void handleJsonError(final String message) {
			final String resultMessage = "Failed to parse JSON: " + message;
						LOG.DO(TAG(), resultMessage);
						mHelper.getListener().onSocialRequestFailed(mRequest.id, SocialManager.SocialNetwork.VK, mRequest.method, new SocialManager.Message(null, null, resultMessage));
		}

		/**
		 * Uses the runtime class name so logs name the concrete listener subclass.
		 */
		private String TAG() {
			return getClass().getName();
		}
	};

	/**
	 * A non-static inner class, so it works on the enclosing helper's request queue and listener.
	 */
	private class VKSdkListenerImpl extends VKSdkListener {
		private static final String TAG = "VKHelper::VKSdkListenerImpl";

		/**
		 * A new or accepted token runs the requests queued while authorization was pending.
		 */
		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			processRequestQueue();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			processRequestQueue();
		}

		/**
		 * Re-authorizes without clearing the queue, so queued requests run once the new token
		 * arrives.
		 */
		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			VKSdk.authorize(sScope);
		}

		/**
		 * Shows the captcha dialog but still reports an auth failure and drops every queued
		 * request.
		 */
		@Override
		public void onCaptchaError(VKError captchaError) {
			logVkError(TAG, captchaError);
			new VKCaptchaDialog(captchaError).show();
			getListener().onSocialAuthFailed(SocialManager.SocialNetwork.VK, null);
			clearRequets();
		}

		@Override
		public void onAccessDenied(VKError authError) {
			switch (authError.errorCode) {
				case VKError.VK_CANCELED:
					getListener().onSocialAuthCanceled(SocialManager.SocialNetwork.VK);
					break;
				default:
					logVkError(TAG, authError);
					String resultMessage = null;
					// The denial message compared here is reported with a null message; any other
					// message is passed through.
					if (!TextUtils.equals(authError.errorMessage, "User denied your request")) {
						resultMessage = authError.errorMessage;
					}
					getListener().onSocialAuthFailed(SocialManager.SocialNetwork.VK, new SocialManager.Message(null,
							null, resultMessage));
			}
			clearRequets();
		}
	}

	public VKHelper(Activity activity, SocialManager.Listener listener) {
		super(activity, listener);
		// The listener registered here receives the token and auth events that drive
		// processRequestQueue.
		VKSdk.initialize(new VKSdkListenerImpl(), "YOUR_VK_APP_ID");
	}

	@Override
	public int getIconResource() {
		return R.drawable.ft_ic_vk;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKUIHelper.onCreate(getActivity());
	}

	@Override
	public void onResume() {
		VKUIHelper.onResume(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		VKUIHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
		// Any canceled activity result, once VKUIHelper has processed it, is treated as a canceled
		// VK login and drops the queued requests.
		switch (resultCode) {
			case Activity.RESULT_CANCELED:
				getListener().onSocialAuthCanceled(SocialManager.SocialNetwork.VK);
				clearRequets();
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		VKUIHelper.onDestroy(getActivity());
	}

	@Override
	public int getUserInfo() {
		SocialNetworkRequest request = new SocialNetworkRequest(SocialManager.RequestMethod.GET_USER_INFO, null);
		// When no usable session exists, the request waits in the queue until onReceiveNewToken or
		// onAcceptUserToken fires. The returned id lets the caller match later callbacks.
		if (VKSdk.wakeUpSession()) {
			requestUserInfo(request);
		} else {
			addRequest(request);
			VKSdk.authorize(sScope);
		}
		return request.id;
	}

	@Override
	public int postToWall(String message, String picturePath) {
		final Bundle params = new Bundle();
		// These keys are read back by requestPostToWall (picture path) and
		// VKUploadWallPhotoRequestListener (message).
		params.putString("wall_message", message);
		params.putString("wall_picture", picturePath);
		SocialNetworkRequest request = new SocialNetworkRequest(SocialManager.RequestMethod.POST_TO_WALL, params);
		if (VKSdk.wakeUpSession()) {
			requestPostToWall(request);
		} else {
			addRequest(request);
			VKSdk.authorize(sScope);
		}
		return request.id;
	}

	private void processRequestQueue() {
		// Each queued request is dispatched by its method. The queue is then cleared, so requests
		// with any other method are dropped without running.
		for (SocialNetworkRequest request : getRequests()) {
			switch (request.method) {
				case GET_USER_INFO:
					requestUserInfo(request);
					break;
				case POST_TO_WALL:
					requestPostToWall(request);
					break;
			}
		}
		clearRequets();
	}

	private void requestUserInfo(SocialNetworkRequest request) {
		VKRequest vkRequest = VKApi.users().get();
		vkRequest.executeWithListener(new VKUserRequestListener(request, this));
	}

	private void requestPostToWall(SocialNetworkRequest request) {
		// The upload reads the picture from the path stored under wall_picture; the resulting
		// photo is posted by the listener.
		VKRequest vkRequest = VKApi.uploadWallPhotoRequest(
				new File(request.params.getString("wall_picture")), 0L, 0);
		vkRequest.executeWithListener(new VKUploadWallPhotoRequestListener(request, this));
	}

	/**
	 * Null errors are ignored. When there is an HTTP error, it is passed along so the log includes
	 * it.
	 */
	private static void logVkError(String TAG, VKError error) {
		if (error != null) {
			if (error.httpError != null) {
				LOG.DO(TAG, error.toString(), error.httpError);
			} else {
				LOG.DO(TAG, error.toString());
			}
		}
	}
}
