/*
 * Google Play services backend that reads the signed-in user's Plus profile through a
 * GoogleApiClient. getUserInfo fetches at once when the client is connected; otherwise it queues
 * the request and connects, and onConnected drains the queue. A connection failure that has a
 * resolution launches that sign-in flow under RC_SIGN_IN, and mIntentInProgress blocks a second
 * launch until onActivityResult clears it. The base onCreate and onSaveInstanceState are
 * overridden with empty bodies, so neither the queue nor the callbacks survive an activity
 * restart. The client is disconnected in onStop and its listeners are unregistered in onDestroy.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.brarefen.im.R;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.social.SocialManager.Listener;
import com.brarefen.im.utils.social.SocialManager.Message;
import com.brarefen.im.utils.social.SocialManager.RequestMethod;
import com.brarefen.im.utils.social.SocialManager.SocialNetwork;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class GoogleHelper extends BaseSocialHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "GoogleHelper";

	/* Request code used to invoke sign in user interactions. */
	private static final int RC_SIGN_IN = 0x6006;

	private GoogleApiClient mGoogleApiClient;

	/* Is there a ConnectionResult resolution in progress? */
	private boolean mIntentInProgress;

	public GoogleHelper(Activity activity, Listener listener) {
		super(activity, listener);
		mGoogleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE).build();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ft_ic_google;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {}

	@Override
	public void onResume() {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			// Cleared first so that a later connection failure can start a new resolution.
			mIntentInProgress = false;
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (!mGoogleApiClient.isConnected()) {
					// A successful connect leads to onConnected, which sends the queued requests.
					mGoogleApiClient.connect();
				}
				else {
					getListener().onSocialRequestCompleted(0, SocialNetwork.GOOGLE, RequestMethod.POST_TO_WALL, null);
				}
				break;
			case Activity.RESULT_CANCELED:
				getListener().onSocialAuthCanceled(SocialNetwork.GOOGLE);
				// Queued requests are dropped when sign-in is canceled.
				clearRequets();
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {
		if (mGoogleApiClient.isConnected()) {
			// After this, a later getUserInfo call queues its request and connects again.
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		mGoogleApiClient.unregisterConnectionFailedListener(this);
	}

	@Override
	public int getUserInfo() {
		SocialNetworkRequest request = new SocialNetworkRequest(RequestMethod.GET_USER_INFO, null);
		if (mGoogleApiClient.isConnected()) {
			requestUserInfo(request);
		}
		else {
			addRequest(request);
			mGoogleApiClient.connect();
		}
		return request.id;
	}

	@Override
	public int postToWall(String message, String picturePath) {
		// Feed posting is unsupported for this network; callers must not route postToWall here.
		throw new RuntimeException("Not implemented here.");
	}

	/**
	 * Fetch information about the user who has just signed in.
	 */
	private void requestUserInfo(SocialNetworkRequest request) {
		// This can return null, which is reported as a failed request rather than thrown.
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (person != null) {
			final Person.Name name = person.getName();
			final String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			String url = person.getImage().getUrl();
			// The size parameter is appended as an extra query argument when the URL already has a
			// query string, and as the first one otherwise.
			if (url.contains("?")) {
				url += "&sz=1024";
			}
			else {
				url += "?sz=1024";
			}
			final UserInfo userInfo = new UserInfo(name.getGivenName(), name.getFamilyName(), url, email);
			getListener().onSocialRequestCompleted(request.id, SocialNetwork.GOOGLE, request.method, userInfo);
		}
		else {
			String message = "Profile information for the current user unavailable.";
			LOG.DO(TAG, message);
			getListener().onSocialRequestFailed(request.id, SocialNetwork.GOOGLE, request.method, new Message(null, null, message));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		processRequestQueue();
	}

	private void processRequestQueue() {
		// Only GET_USER_INFO is handled; any other queued method is discarded by the clear below.
		for (SocialNetworkRequest request : getRequests()) {
			switch (request.method) {
			case GET_USER_INFO:
				requestUserInfo(request);
				break;
			}
		}
		clearRequets();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects right away; a success runs onConnected and drains the queue again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// When a resolution is already running, further failures are ignored until
		// onActivityResult resets the flag.
		if (!mIntentInProgress && result.hasResolution()) {
			try {
				mIntentInProgress = true;
				getActivity().startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			}
			catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
		else if (!mIntentInProgress) {
			LOG.DO(TAG, "Connection failed: " + result.toString());
			// A failure with no resolution is always reported with the same message text, whatever
			// the result's error code.
			getListener().onSocialAuthFailed(
					SocialNetwork.GOOGLE,
					new Message(null, null, getActivity().getString(R.string.ft_error_user_info_google_plus_not_installed)));
			clearRequets();
		}
	}

}
