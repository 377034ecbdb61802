/*
 * Facebook SDK backend that fetches the user's profile or posts to the feed through the active
 * Session. getUserInfo and postToWall each build a request. When the active session is open the
 * Graph request is sent at once; otherwise the request is queued and a session is opened for
 * publishing. When login returns RESULT_OK with an open session, processRequestQueue replays the
 * queue, checking each request's permission first. Responses arrive in static callback classes
 * that register with the helper, so they survive a state save. Errors go to handleRequestError,
 * which may reopen the session, queue the request and ask for a permission, or report failure.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.Request.GraphUserCallback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.brarefen.im.R;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.social.SocialManager.Listener;
import com.brarefen.im.utils.social.SocialManager.Message;
import com.brarefen.im.utils.social.SocialManager.RequestMethod;
import com.brarefen.im.utils.social.SocialManager.SocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookHelper extends BaseSocialHelper {

	private static final String TAG = "FacebookHelper";
	private static final String PERMISSION_EMAIL = "email";
	private static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";
	private static final String PERMISSION_PUBLIC_PROFILE = "public_profile";

	private UiLifecycleHelper mUiHelper;
	/**
	 * Permissions asked for whenever a session is opened for publishing.
	 */
	private ArrayList<String> mPermissions = new ArrayList<String>(Arrays.asList(PERMISSION_EMAIL, PERMISSION_PUBLISH_ACTIONS));

	public FacebookHelper(Activity activity, Listener listener) {
		super(activity, listener);
		// mStatusCallback is declared lower in the class, but field initializers run before the
		// constructor body, so it is already set here.
		mUiHelper = new UiLifecycleHelper(activity, mStatusCallback);
	}

	@Override
	public int getIconResource() {
		return R.drawable.ft_ic_facebook;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class restores callbacks and the queue before the SDK helper restores its
		// session state.
		mUiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		mUiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mUiHelper.onActivityResult(requestCode, resultCode, data);
		// Results with any other request code are only passed on to mUiHelper above.
		if (requestCode == 64206) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// we have successfully opened a session
				Session session = Session.getActiveSession();
				// When the session is not open, the queue is kept and nothing is sent.
				if (session.isOpened()) {
					processRequestQueue(session);
				}
				break;
			case Activity.RESULT_CANCELED:
				getListener().onSocialAuthCanceled(SocialNetwork.FACEBOOK);
				break;
			}
		}
	}

	private void processRequestQueue(Session session) {
		// A request whose permission is missing is reported to the listener as a canceled login,
		// without its request id.
		for (SocialNetworkRequest request : getRequests()) {
			switch (request.method) {
			case GET_USER_INFO:
				if (session.isPermissionGranted(PERMISSION_PUBLIC_PROFILE)) {
					requestUserInfo(session, request);
				}
				else {
					getListener().onSocialAuthCanceled(SocialNetwork.FACEBOOK);
				}
				break;
			case POST_TO_WALL:
				if (session.isPermissionGranted(PERMISSION_PUBLISH_ACTIONS)) {
					requestPostToWall(session, request);
				}
				else {
					getListener().onSocialAuthCanceled(SocialNetwork.FACEBOOK);
				}
				break;
			}
		}
		// The whole queue is dropped after one pass, including requests that were reported as
		// canceled.
		clearRequets();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		mUiHelper.onPause();
	}

	@Override
	public void onStop() {
		mUiHelper.onStop();
	}

	@Override
	public void onDestroy() {
		mUiHelper.onDestroy();
	}

	@Override
	public int getUserInfo() {
		// Params stay null because the user-info path never reads them.
		SocialNetworkRequest request = new SocialNetworkRequest(RequestMethod.GET_USER_INFO, null);
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			requestUserInfo(session, request);
		}
		else {
			openSession(session, request);
		}
		// This id is passed back later with the request's completion or failure, so the caller can
		// match them up.
		return request.id;
	}

	@Override
	public int postToWall(String message, String picturePath) {
		Bundle params = new Bundle();
		// Only the message goes into the params; picturePath is not stored.
		params.putString(PARAM_WALL_MESSAGE, message);
		SocialNetworkRequest request = new SocialNetworkRequest(RequestMethod.POST_TO_WALL, params);
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			requestPostToWall(session, request);
		}
		else {
			openSession(session, request);
		}
		return request.id;
	}

	private void openSession(SocialNetworkRequest request) {
		// A null session makes the other overload always create a new one.
		openSession(null, request);
	}

	private void openSession(Session session, SocialNetworkRequest request) {
		// The request is queued before login starts, so onActivityResult can replay it once the
		// session opens.
		addRequest(request);
		if (session != null) {
			SessionState state = session.getState();
			// An existing session is reused only if it has been created but not opened yet; in any
			// other state a fresh Session replaces it as the active one.
			if ((state == SessionState.CREATED) || (state == SessionState.CREATED_TOKEN_LOADED)) {
				openSessionForPublish(session);
				return;
			}
		}
		Session newSession = new Session(getActivity());
		Session.setActiveSession(newSession);
		openSessionForPublish(newSession);
	}

	private void openSessionForPublish(Session session) {
		// The login result comes back through onActivityResult, and state changes come through
		// mStatusCallback.
		session.openForPublish(new Session.OpenRequest(getActivity()).setPermissions(mPermissions).setDefaultAudience(
				SessionDefaultAudience.EVERYONE));
	}

	/**
	 * Static, so it holds no hidden reference to the outer helper; mHelper is its only link, and
	 * setHelper swaps it after a restore.
	 */
	private static class GraphUserCallbackImpl implements GraphUserCallback, SocialHelperCallback {

		private SocialNetworkRequest mRequest;
		private FacebookHelper mHelper;

		private GraphUserCallbackImpl(SocialNetworkRequest request, FacebookHelper helper) {
			super();
			this.mRequest = request;
			mHelper = helper;
			// Registering in the constructor puts the callback into mCallbacks, so a state save
			// before the response arrives carries it along.
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (FacebookHelper) helper;
		}

		@Override
		public void onCompleted(GraphUser user, Response response) {
			final FacebookRequestError error = response.getError();
			if (error == null) {
				// Built from the user id rather than read from the response, asking for a 1024 by
				// 1024 picture.
				final String url = "https://graph.facebook.com/" + user.getId() + "/picture?width=1024&height=1024";
				final String email = (String) user.getProperty("email");
				final UserInfo userInfo = new UserInfo(user.getFirstName(), user.getLastName(), url, email);
				mHelper.getListener().onSocialRequestCompleted(mRequest.id, SocialNetwork.FACEBOOK, mRequest.method, userInfo);
			}
			else {
				mHelper.handleRequestError(error, mRequest);
			}
			// Removed on both success and error, after the listener has been told.
			mHelper.unregisterCallback(this);
		}
	}

	private static class GraphUserPostFeedCallback implements Callback, SocialHelperCallback {

		private SocialNetworkRequest mRequest;
		private FacebookHelper mHelper;

		private GraphUserPostFeedCallback(SocialNetworkRequest request, FacebookHelper helper) {
			super();
			this.mRequest = request;
			mHelper = helper;
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (FacebookHelper) helper;
		}

		@Override
		public void onCompleted(Response response) {
			final FacebookRequestError error = response.getError();
			if (error == null) {
				mHelper.getListener().onSocialRequestCompleted(mRequest.id, SocialNetwork.FACEBOOK, mRequest.method, null);
			}
			else {
				mHelper.handleRequestError(error, mRequest);
			}
			mHelper.unregisterCallback(this);
		}

	}

	private void requestUserInfo(Session session, SocialNetworkRequest request) {
		GraphUserCallback callback = new GraphUserCallbackImpl(request, this);
		Request.newMeRequest(session, callback).executeAsync();
	}

	private void requestPostToWall(Session session, SocialNetworkRequest request) {
		Bundle postParams = new Bundle();
		// The wall message is sent as the post's "link" parameter.
		postParams.putString("link", request.params.getString(PARAM_WALL_MESSAGE));
		Request facebookRequest = new Request(session, "me/feed", postParams, HttpMethod.POST, new GraphUserPostFeedCallback(request, this));
		RequestAsyncTask task = new RequestAsyncTask(facebookRequest);
		task.execute();
	}

	private void handleRequestError(FacebookRequestError error, SocialNetworkRequest request) {
		final int code = error.getErrorCode();
		final int subCode = error.getSubErrorCode();
		final String message = error.getErrorMessage();
		LOG.DO(TAG, "Error: {" + code + "," + subCode + "} " + message);
		// Authentication and permission errors try to recover by opening a session or asking for a
		// permission, and each of those paths returns early; every other listed category reports
		// failure to the listener.
		switch (error.getCategory()) {
		case AUTHENTICATION_REOPEN_SESSION:
			switch (subCode) {
			case 459:
			case 464:
				// the user has to resolve this on the Facebook site
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://m.facebook.com"));
				getActivity().startActivity(intent);
				return;
			default:
				// Any other sub-code reopens with a brand-new session; the request is queued again
				// and replayed after login.
				openSession(request);
				return;
			}
		case AUTHENTICATION_RETRY:
			openSession(request);
			return;
		case PERMISSION:
			switch (code) {
			default:
				Session session = Session.getActiveSession();
				if (session.isOpened()) {
					// Queued again so that, after the permission dialog returns through
					// onActivityResult, processRequestQueue retries it.
					addRequest(request);
					switch (request.method) {
					case GET_USER_INFO:
						session.requestNewReadPermissions(new Session.NewPermissionsRequest(getActivity(), PERMISSION_PUBLIC_PROFILE));
						break;
					case POST_TO_WALL:
						session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), PERMISSION_PUBLISH_ACTIONS)
								.setDefaultAudience(SessionDefaultAudience.EVERYONE));
						break;
					}
				}
				else {
					// With no open session, a full login is started instead of a permission
					// request.
					openSession(request);
				}
				return;
			}
		case CLIENT:
		case BAD_REQUEST:
		case OTHER:
		case THROTTLING:
		case SERVER:
			switch (code) {
			default:

				break;
			}
			String userTitle = error.getErrorUserTitle();
			String userMessage = error.getErrorUserMessage();
			// The failure carries the SDK's user-facing title and message together with the raw
			// error message.
			getListener().onSocialRequestFailed(request.id, SocialNetwork.FACEBOOK, request.method, new Message(userTitle, userMessage, message));
			return;
		}
	}

	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only state changes that carry an exception are acted on; others are just logged.
			if (exception != null) {
				LOG.DO(TAG, "Facebook session: " + session + "(" + exception.getMessage() + ")", exception);
				if (exception instanceof FacebookOperationCanceledException) {
					getListener().onSocialAuthCanceled(SocialNetwork.FACEBOOK);
				}
				else {
					String detailMessage = null;
					String message = exception.getMessage();
					// For these two cancel messages, detailMessage stays null, so the failure is
					// reported without detail text.
					if (TextUtils.equals(message, "User canceled log in.") ||
							TextUtils.equals(message, "Operation canceled")) {
						// ignore
					}
					else {
						detailMessage = exception.getLocalizedMessage();
					}
					getListener().onSocialAuthFailed(SocialNetwork.FACEBOOK, new Message(null, null, detailMessage));
				}
				// Any queued requests are dropped after a failed or canceled login.
				clearRequets();
			}
			else {
				LOG.DO(TAG, "Facebook session: " + session);
			}
		}
	};
}
