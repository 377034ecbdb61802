/*
 * Handles the Twitter side of the social helpers: fetching the signed-in user's profile and
 * posting a status with one uploaded image. Each public request builds a SocialNetworkRequest. If
 * the SDK has an active session the request runs at once; otherwise it is queued, the SDK login
 * flow starts, and TwitterSessionCallback replays the queue once a session arrives. Posting takes
 * two steps: the image is uploaded on a background queue with an OAuth-signed multipart POST, then
 * the returned media id is attached to a status update. Each async callback registers with the
 * helper when created and unregisters when it finishes, and results and errors go to the shared
 * Listener.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarefen.im.R;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.social.SocialManager.Listener;
import com.brarefen.im.utils.social.SocialManager.Message;
import com.brarefen.im.utils.social.SocialManager.RequestMethod;
import com.brarefen.im.utils.social.SocialManager.SocialNetwork;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class TwitterHelper extends BaseSocialHelper {
	private static final String TAG = "TwitterHelper";

	/**
	 * Consumer key and secret, used both for the SDK auth config and for signing the hand-built
	 * upload request.
	 */
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

	/**
	 * Media upload bypasses the SDK's API client and posts to this endpoint directly; the file
	 * goes in the multipart part named by TWITTER_UPLOAD_PARAM_MEDIA.
	 */
	private static final String TWITTER_UPLOAD_URL = "https://upload.twitter.com/1.1/media/upload.json";
	private static final String TWITTER_UPLOAD_PARAM_MEDIA = "media";

	/**
	 * Guarded by Fabric.isInitialized, so every new helper's constructor can call it without
	 * setting up the kit twice.
	 */
	public static void init(Context appContext) {
		if (!Fabric.isInitialized()) {
			TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
			Fabric.with(appContext, new Twitter(authConfig));
		}
	}

	/**
	 * Drives the login flow; it must see activity results, so onActivityResult forwards to it
	 * before anything else.
	 */
	private TwitterAuthClient mAuthClient;

	public TwitterHelper(Activity activity, Listener listener) {
		super(activity, listener);

		init(activity);

		mAuthClient = new TwitterAuthClient();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ft_ic_twitter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Forwarded first so the SDK can finish its own flow; a successful login reaches
			// TwitterSessionCallback rather than the switch below.
			mAuthClient.onActivityResult(requestCode, resultCode, data);

			// Only the SDK's auth request code is interpreted here; other results go just to the
			// auth client.
			if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE)
				switch (resultCode) {
				case Activity.RESULT_OK:
					if (data != null) {
						data.getLongExtra("user_id", 0);
						data.getStringExtra("screen_name");
						data.getStringExtra("tk");
						data.getStringExtra("ts");
					}
					break;
				// Cancelling drops every queued request, so their ids never get a request
				// callback; the Listener only hears onSocialAuthCanceled.
				case Activity.RESULT_CANCELED:
					getListener().onSocialAuthCanceled(SocialNetwork.TWITTER);
					clearRequets();
					break;
				// Result code 1 carries the SDK's failure as a serializable "auth_error" extra.
				case 1:
					if (data != null) {
						RuntimeException ex = (RuntimeException) data.getSerializableExtra("auth_error");
						String errorMessage = ex.getLocalizedMessage();
						// When the request token could not be fetched and the official app with
						// the expected signature is not installed, the generic message is replaced
						// with a localized "not installed" string.
						if (TextUtils.equals(ex.getMessage(), "Failed to get request token") && !ssoActivityAvailable()) {
							// Do not support SSO without Twitter app
							errorMessage = getActivity().getString(R.string.ft_error_user_info_twitter_not_installed);
						}
						getListener().onSocialAuthFailed(SocialNetwork.TWITTER, new Message(null, null, errorMessage));
					}
					clearRequets();
					break;
				default:
					break;
				}
		} catch (final TwitterAuthException e) {
			getListener().onSocialAuthFailed(SocialNetwork.TWITTER, new Message(null, null, e.getMessage()));
			clearRequets();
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
	}

	@Override
	public int getUserInfo() {
		// The request is created before the session check, so its id is the same whether it runs
		// now or after login.
		SocialNetworkRequest request = new SocialNetworkRequest(RequestMethod.GET_USER_INFO, null);
		TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (session != null)
			requestAccountEntities(session, request);
		else
			authorize(request);

		return request.id;
	}

	@Override
	public int postToWall(String message, String picture) {
		Bundle params = new Bundle();
		params.putString("wall_message", message);
		params.putString("wall_picture", picture);
		SocialNetworkRequest request = new SocialNetworkRequest(RequestMethod.POST_TO_WALL, params);
		TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();
		if (session != null)
			requestPostToWall(session, request);
		else
			authorize(request);

		return request.id;
	}

	/**
	 * True only if the com.twitter.android package is installed and one of its signing
	 * certificates, in toCharsString hex form, equals the embedded value; a missing package
	 * returns false at once.
	 */
	private boolean ssoActivityAvailable() {
		boolean result = false;
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo("com.twitter.android", PackageManager.GET_SIGNATURES);
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}

		for (Signature signature : info.signatures)
			if ("3082025d308201c6a00302010202044bd76cce300d06092a864886f70d01010505003073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e6420526563686973301e170d3130303432373233303133345a170d3438303832353233303133345a3073310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31163014060355040a130d547769747465722c20496e632e310f300d060355040b13064d6f62696c65311630140603550403130d4c656c616e642052656368697330819f300d06092a864886f70d010101050003818d003081890281810086233c2e51c62232d49cc932e470713d63a6a1106b38f9e442e01bc79ca4f95c72b2cb3f1369ef7dea6036bff7c4b2828cb3787e7657ad83986751ced5b131fcc6f413efb7334e32ed9787f9e9a249ae108fa66009ac7a7932c25d37e1e07d4f9f66aa494c270dbac87d261c9668d321c2fba4ef2800e46671a597ff2eac5d7f0203010001300d06092a864886f70d0101050500038181003e1f01cb6ea8be8d2cecef5cd2a64c97ba8728aa5f08f8275d00508d64d139b6a72c5716b40a040df0eeeda04de9361107e123ee8d3dc05e70c8a355f46dbadf1235443b0b214c57211afd4edd147451c443d49498d2a7ff27e45a99c39b9e47429a1dae843ba233bf8ca81296dbe1dc5c5434514d995b0279246809392a219b"
					.equals(signature.toCharsString())) {
				result = true;
				break;
			}

		return result;
	}

	private void authorize(SocialNetworkRequest request) {
		// Queued before login starts so processRequestQueue finds the request when the session
		// callback fires; each call creates a fresh TwitterSessionCallback.
		addRequest(request);
		mAuthClient.authorize(getActivity(), new TwitterSessionCallback(this));
	}

	/**
	 * Dispatches every queued request against the new session and then empties the queue. Each
	 * dispatched request is already held by its own callback, so clearing does not lose it, and a
	 * later auth error re-queues it through authorize.
	 */
	private void processRequestQueue(TwitterSession session) {
		for (SocialNetworkRequest r : getRequests()) {
			switch (r.method) {
			case GET_USER_INFO:
				requestAccountEntities(session, r);
				break;

			case POST_TO_WALL:
				requestPostToWall(session, r);
				break;

			default:
				break;
			}
		}
		clearRequets();
	}

	private void requestAccountEntities(TwitterSession session, SocialNetworkRequest request) {
		TwitterCore twitterCore = TwitterCore.getInstance();
		TwitterApiClient twitterApiClient = twitterCore.getApiClient(session);
		UserCallback userCallback = new UserCallback(request, this);
		twitterApiClient.getAccountService().verifyCredentials(true, true, userCallback);
	}

	/**
	 * The picture is always uploaded first; the status text is sent only after the upload
	 * succeeds, in UploadCallback.onUploadFinished.
	 */
	private void requestPostToWall(TwitterSession session, SocialNetworkRequest request) {
		uploadMedia(request.params.getString("wall_picture"), session, new UploadCallback(request, this));
	}

	private void uploadMedia(final String imagePath, final TwitterSession session, final UploadCallback callback) {
		// Token and secret are read on the calling thread and captured for the background task,
		// which signs the request with them.
		final String token = ((TwitterAuthToken) session.getAuthToken()).token;
		final String secret = ((TwitterAuthToken) session.getAuthToken()).secret;

		// Network work runs on the "misc_workline" queue; every outcome is reposted with
		// MT.post(task) before UploadCallback is called.
		MT.post("misc_workline", new MTTask() {
			@Override
			public void execute() {
				CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(TWITTER_KEY, TWITTER_SECRET);
				consumer.setTokenWithSecret(token, secret);
				// The token is set both as the signing token and as an explicit extra OAuth
				// parameter.
				HttpParameters additionalParameters = new HttpParameters();
				additionalParameters.put("oauth_token", token);
				consumer.setAdditionalParameters(additionalParameters);
				HttpPost request = new HttpPost(TWITTER_UPLOAD_URL);

				try {
					// Signed before the entity is attached, so only the URL and OAuth parameters
					// enter the signature, not the multipart body.
					consumer.sign(request);
				} catch (OAuthMessageSignerException | OAuthExpectationFailedException
						| OAuthCommunicationException e) {
					throw new RuntimeException(e);
				}

				MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();
				entity.addPart(TWITTER_UPLOAD_PARAM_MEDIA, new FileBody(new File(imagePath)));
				request.setEntity(entity);

				String userAgent = System.getProperty("http.agent");
				final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent);
				try {
					HttpResponse response = httpClient.execute(request);
					final StatusLine statusLine = response.getStatusLine();
					// Only HTTP 200 counts as success; the media id is read from media_id_string,
					// e.g. a body {"media_id_string":"123"} yields "123".
					if (statusLine.getStatusCode() == 200) {
						String responseStr = NetTools.readContentCompletely(response.getEntity().getContent());
						if (LOG.isLogEnabled())
							LOG.DO(TAG, "Upload media result: " + responseStr);
						JSONObject jsonObject = new JSONObject(responseStr);
						final String mediaId = jsonObject.getString("media_id_string");
						response.getEntity().consumeContent();
						MT.post(new MTTask() {
							@Override
							public void execute() {
								callback.onUploadFinished(session, mediaId);
							}
						});
					} else {
						// Non-200 responses pass the real status code on, so a 401 makes
						// UploadCallback re-authorize instead of failing.
						MT.post(new MTTask() {
							@Override
							public void execute() {
								if (LOG.isLogEnabled())
									LOG.DO(TAG, "Error reading upload media response: " + statusLine);
								callback.onUploadFailed(statusLine.getReasonPhrase(), statusLine.getStatusCode());
							}
						});
					}
				} catch (final IOException | JSONException e) {
					if (LOG.isLogEnabled())
						LOG.DO(TAG, "Error reading upload media response: " + e);
					// I/O and JSON errors use code -1, which UploadCallback always reports as a
					// plain failure and never as an auth problem.
					MT.post(new MTTask() {
						@Override
						public void execute() {
							callback.onUploadFailed(e.getMessage(), -1);
						}
					});
				} finally {
					// Runs on every path, including non-200 responses and caught exceptions.
					httpClient.close();
				}
			}
		});
	}

	/**
	 * Auth exceptions re-queue the request and restart login, so the caller's id can still
	 * complete later. Every other TwitterException, API errors included, ends the request with
	 * onSocialRequestFailed carrying the localized message.
	 */
	private void hadleRequestError(TwitterException e, SocialNetworkRequest request) {
		LOG.DO(TAG, e.getMessage(), e);
		if (e instanceof TwitterApiException) {
			TwitterApiException ex = (TwitterApiException) e;
			LOG.DO(TAG, ex.getErrorCode() + ": " + ex.getErrorMessage());
		}
		if (e instanceof TwitterAuthException) {
			LOG.DO(TAG, "Authorize...");
			authorize(request);
		} else
			getListener().onSocialRequestFailed(request.id, SocialNetwork.TWITTER, request.method,
					new Message(null, null, e.getLocalizedMessage()));
	}

	/**
	 * Exposes CustomService through the SDK's service factory, so its calls go out with the
	 * session's credentials.
	 */
	static class MyTwitterApiClient extends TwitterApiClient {
		public MyTwitterApiClient(TwitterSession session) {
			super(session);
		}

		public CustomService getCustomService() {
			return getService(CustomService.class);
		}
	}

	/**
	 * Form-encoded status update that carries the text and the media ids from the upload step.
	 */
	static interface CustomService {
		@FormUrlEncoded
		@POST("/1.1/statuses/update.json")
		void update(@Field("status") String text, @Field("media_ids") String[] mediaIds,
				Callback<com.twitter.sdk.android.core.models.Tweet> cb);
	}

	/**
	 * Final step of postToWall: success reports completion with a null result, because no tweet
	 * data is passed on.
	 */
	private static class TweetCallback extends Callback<Tweet> implements SocialHelperCallback {
		private SocialNetworkRequest mRequest;
		private TwitterHelper mHelper;

		private TweetCallback(SocialNetworkRequest request, TwitterHelper helper) {
			mRequest = request;
			mHelper = helper;
			mHelper.registerCallback(this);
		}

		/**
		 * Retargets the callback to another helper; the cast means that helper must be a
		 * TwitterHelper.
		 */
		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (TwitterHelper) helper;
		}

		@Override
		public void success(Result<Tweet> userResult) {
			mHelper.getListener().onSocialRequestCompleted(mRequest.id, SocialNetwork.TWITTER, mRequest.method, null);
			mHelper.unregisterCallback(this);
		}

		@Override
		public void failure(TwitterException e) {
			mHelper.hadleRequestError(e, mRequest);
			mHelper.unregisterCallback(this);
		}
	}

	/**
	 * Not an SDK callback: uploadMedia calls it directly from tasks posted through MT.
	 */
	private static class UploadCallback implements SocialHelperCallback {
		private SocialNetworkRequest mRequest;
		private TwitterHelper mHelper;

		private UploadCallback(SocialNetworkRequest request, TwitterHelper helper) {
			mRequest = request;
			mHelper = helper;
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (TwitterHelper) helper;
		}

		/**
		 * The TweetCallback is created, and so registered, before this callback unregisters, so
		 * the request stays tracked during the hand-off.
		 */
		public void onUploadFinished(final TwitterSession session, String mediaId) {
			MyTwitterApiClient twitterApiClient = new MyTwitterApiClient(session);
			TweetCallback tweetCallback = new TweetCallback(mRequest, mHelper);
			twitterApiClient.getCustomService().update(mRequest.params.getString("wall_message"),
					new String[] { mediaId }, tweetCallback);

			mHelper.unregisterCallback(this);
		}

		public void onUploadFailed(String message, int code) {
			// 401 means the stored token was rejected, so the request is re-queued and login
			// restarted. Any other code, including -1 from I/O or JSON errors, ends the request
			// with onSocialRequestFailed.
			switch (code) {
			case 401:
				LOG.DO(TAG, "Authorize...");
				mHelper.authorize(mRequest);
				break;

			default:
				mHelper.getListener().onSocialRequestFailed(mRequest.id, SocialNetwork.TWITTER, mRequest.method,
						new Message(null, null, message));
				break;
			}
			mHelper.unregisterCallback(this);
		}
	}

	private static class UserCallback extends Callback<User> implements SocialHelperCallback {
		private SocialNetworkRequest mRequest;
		private TwitterHelper mHelper;

		private UserCallback(SocialNetworkRequest request, TwitterHelper helper) {
			mRequest = request;
			mHelper = helper;
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (TwitterHelper) helper;
		}

		@Override
		public void success(Result<User> userResult) {
			User user = userResult.data;

			String firstName;
			String lastName;
			// Splits the trimmed display name after a leading word: "Jane Q Public" gives first
			// "Jane" and last "Q Public". A single word, or a first word containing a non-word
			// character such as a hyphen, falls back to the untrimmed full name as first name and
			// the screen name as last name.
			Pattern p = Pattern.compile("(\\w+)\\s+(.+?)");
			Matcher m = p.matcher(user.name.trim());
			if (m.matches()) {
				firstName = m.group(1);
				lastName = m.group(2);
			} else {
				firstName = user.name;
				lastName = user.screenName;
			}

			// Uses the https profile image URL; the fourth UserInfo field is left null.
			UserInfo userInfo = new UserInfo(firstName, lastName, user.profileImageUrlHttps, null);

			mHelper.getListener().onSocialRequestCompleted(mRequest.id, SocialNetwork.TWITTER, mRequest.method,
					userInfo);

			mHelper.unregisterCallback(this);
		}

		@Override
		public void failure(final TwitterException e) {
			mHelper.hadleRequestError(e, mRequest);
			mHelper.unregisterCallback(this);
		}
	}

	/**
	 * Success replays every queued request with the new session. Failure only logs: queued
	 * requests stay in the queue and the Listener is not told here, since login errors are
	 * reported through onActivityResult.
	 */
	private static class TwitterSessionCallback extends Callback<TwitterSession> implements SocialHelperCallback {
		private TwitterHelper mHelper;

		private TwitterSessionCallback(TwitterHelper helper) {
			mHelper = helper;
			mHelper.registerCallback(this);
		}

		@Override
		public void setHelper(BaseSocialHelper helper) {
			mHelper = (TwitterHelper) helper;
		}

		@Override
		public void success(Result<TwitterSession> session) {
			mHelper.processRequestQueue(session.data);

			mHelper.unregisterCallback(this);
		}

		@Override
		public void failure(final TwitterException e) {
			LOG.DO(TAG, e.getMessage(), e);
			mHelper.unregisterCallback(this);
		}
	}
}
