/*
 * Routes social-network work from one Activity to per-network helpers. The constructor builds one
 * helper for each SocialNetwork value, all sharing the same Activity and Listener, and keeps them
 * in a map. The Activity forwards its lifecycle calls and activity results here, and each is
 * passed on to every helper in the map. Requests go to the helper for the chosen network and
 * return an int id at once. Outcomes arrive later through the Listener callbacks carrying that id.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarefen.im.utils.FastResources;

import java.util.HashMap;
import java.util.Map;

public class SocialManager {

	/**
	 * Directory under the storage root from FastResources; it ends with a slash so file names can
	 * be appended directly.
	 */
	public static final String SOCIAL_PATH = FastResources.SD_ROOT_PATH + "Android/data/com.brarefen.im/social/";

	public enum RequestMethod {
		GET_USER_INFO, POST_TO_WALL
	}

	public enum SocialNetwork {
		/**
		 * toString gives the display name and getCode the short code, e.g. TWITTER gives "Twitter"
		 * and "tw".
		 */
		FACEBOOK("Facebook", "fb"), TWITTER("Twitter", "tw"), GOOGLE("Google+", "gp"), VK("VKontakte", "vk");

		private String mName;
		private String mCode;

		private SocialNetwork(String name, String code) {
			mName = name;
			mCode = code;
		}

		@Override
		public String toString() {
			return mName;
		}

		public String getCode() {
			return mCode;
		}
	}

	/**
	 * Error payload handed to the Listener; the Twitter helper fills only detailMessage and leaves
	 * title and text null.
	 */
	public static class Message {
		public String title;
		public String text;
		public String detailMessage;

		public Message(String title, String text, String detailMessage) {
			this.title = title;
			this.text = text;
			this.detailMessage = detailMessage;
		}
	}

	/**
	 * Request callbacks carry the id returned by requestUserInfo or postToWall so callers can
	 * match outcomes to calls; auth callbacks carry no id.
	 */
	public interface Listener {
		void onSocialAuthFailed(SocialNetwork socialNetwork, Message error);

		void onSocialAuthCanceled(SocialNetwork socialNetwork);

		void onSocialRequestFailed(int id, SocialNetwork socialNetwork, RequestMethod requestMethod, Message error);

		void onSocialRequestCompleted(int id, SocialNetwork socialNetwork, RequestMethod requestMethod, Object result);
	}

	/**
	 * Filled once in the constructor with four entries, one per SocialNetwork value, so the
	 * lookups below find a helper for any enum value.
	 */
	private Map<SocialNetwork, BaseSocialHelper> mSocialHelpers = new HashMap<SocialManager.SocialNetwork, BaseSocialHelper>();

	public SocialManager(Activity activity, Listener listener) {
		mSocialHelpers.put(SocialNetwork.FACEBOOK, new FacebookHelper(activity, listener));
		mSocialHelpers.put(SocialNetwork.TWITTER, new TwitterHelper(activity, listener));
		mSocialHelpers.put(SocialNetwork.GOOGLE, new GoogleHelper(activity, listener));
		mSocialHelpers.put(SocialNetwork.VK, new VKHelper(activity, listener));
	}

	public void onCreate(Bundle savedInstanceState) {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onCreate(savedInstanceState);
		}
	}

	public void onResume() {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onResume();
		}
	}

	/**
	 * Every helper sees every result and filters by requestCode itself; the Twitter helper, for
	 * example, interprets only its SDK auth request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onSaveInstanceState(outState);
		}
	}

	public void onPause() {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onPause();
		}
	}

	public void onStop() {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onStop();
		}
	}

	public void onDestroy() {
		for (BaseSocialHelper socialHelper : mSocialHelpers.values()) {
			socialHelper.onDestroy();
		}
	}

	public int getIconResource(SocialNetwork socialNetwork) {
		return mSocialHelpers.get(socialNetwork).getIconResource();
	}

	/**
	 * The returned id comes back in onSocialRequestCompleted; the Twitter helper passes a UserInfo
	 * as the result.
	 */
	public int requestUserInfo(SocialNetwork socialNetwork) {
		return mSocialHelpers.get(socialNetwork).getUserInfo();
	}

	/**
	 * picture is passed on unchanged; the Twitter helper treats it as a local file path to upload.
	 */
	public int postToWall(SocialNetwork socialNetwork, String message, String picture) {
		return mSocialHelpers.get(socialNetwork).postToWall(message, picture);
	}
}
