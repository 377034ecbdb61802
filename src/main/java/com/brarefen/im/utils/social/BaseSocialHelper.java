/*
 * Shared base for the per-network login helpers: it holds the activity, the listener, the live
 * list of pending response callbacks and a queue of requests that wait for a session. Subclasses
 * forward activity lifecycle calls here. onSaveInstanceState puts the callback list into a
 * process-wide static map under a random id and parcels the request queue. onCreate, given that
 * Bundle, looks the list up, points each callback at the new helper and rebuilds the queue. Both
 * state keys carry the concrete class name, so several helpers can save into one Bundle.
 */
package com.brarefen.im.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarefen.im.utils.social.SocialManager.Listener;
import com.brarefen.im.utils.social.SocialManager.RequestMethod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public abstract class BaseSocialHelper {

	protected static final String STATE_CALLBACKS = "callbacks";

	protected static final String STATE_REQUESTS = "requests";

	protected static final String PARAM_WALL_MESSAGE = "wall_message";

	protected static final String PARAM_WALL_PICTURE = "wall_picture";

	protected interface SocialHelperCallback {

		void setHelper(BaseSocialHelper helper);

	}

	protected static class SocialNetworkRequest implements Parcelable {

		/**
		 * Shared by every request in the process, so ids are handed out in creation order starting
		 * at 0.
		 */
		private static int sRequestCounter = 0;

		int id;
		/**
		 * Parceled as its ordinal, so reordering the RequestMethod constants changes what a saved
		 * request restores to.
		 */
		RequestMethod method;
		Bundle params;

		public SocialNetworkRequest(RequestMethod method, Bundle params) {
			id = sRequestCounter++;
			this.method = method;
			this.params = params;
		}

		private SocialNetworkRequest(Parcel in) {
			id = in.readInt();
			// The array index is the ordinal written by writeToParcel.
			method = RequestMethod.values()[in.readInt()];
			params = in.readParcelable(Bundle.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(method.ordinal());
			dest.writeParcelable(params, flags);
		}

		public static final Creator<SocialNetworkRequest> CREATOR = new Creator<SocialNetworkRequest>() {

			@Override
			public SocialNetworkRequest createFromParcel(Parcel in) {
				return new SocialNetworkRequest(in);
			}

			@Override
			public SocialNetworkRequest[] newArray(int size) {
				return new SocialNetworkRequest[size];
			}
		};
	}

	/**
	 * Mapper
	 */
	protected static class RegisteredObjects {

		/**
		 * Static, so it outlives any one activity, but it exists only in memory: an id saved in a
		 * Bundle resolves only while the same process is alive.
		 */
		private static final HashMap<Long, Object> sRegisteredObjects = new HashMap<Long, Object>();

		public static Object getRegisteredObject(long registeredObjectId) {
			return sRegisteredObjects.get(registeredObjectId);
		}

		/**
		 * Draws random longs until it finds one that is unused and nonzero. Zero is excluded
		 * because Bundle.getLong returns 0 for a missing key and mSavedCallbacksId starts at 0, so
		 * neither can match a real entry.
		 */
		public static long registerObject(Object object) {
			final Random rand = new Random();
			long nextRand;
			do {
				nextRand = rand.nextLong();
			} while (sRegisteredObjects.containsKey(nextRand) || (nextRand == 0));
			sRegisteredObjects.put(nextRand, object);
			return nextRand;
		}

		public static void unregisterObject(long registeredObjectId) {
			sRegisteredObjects.remove(registeredObjectId);
		}
	}

	private Activity mActivity;
	private Listener mListener;
	private ArrayList<SocialHelperCallback> mCallbacks = new ArrayList<BaseSocialHelper.SocialHelperCallback>();
	private ArrayDeque<SocialNetworkRequest> mRequestQueue = new ArrayDeque<SocialNetworkRequest>();
	/**
	 * Id of the callback list registered by the last save; 0 until the first save, and
	 * unregistering 0 removes nothing.
	 */
	private long mSavedCallbacksId;

	protected BaseSocialHelper(Activity activity, Listener listener) {
		super();
		mActivity = activity;
		mListener = listener;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public Listener getListener() {
		return mListener;
	}

	public abstract int getIconResource();

	@SuppressWarnings("unused")
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			long id = savedInstanceState.getLong(getCallbacksStateKey());
			// The saved id maps to the helper's mCallbacks list from before the restart, as
			// registered by onSaveInstanceState.
			ArrayList<SocialHelperCallback> graphUserCallbacks = (ArrayList<SocialHelperCallback>) RegisteredObjects.getRegisteredObject(id);
			if (graphUserCallbacks != null) {
				// The entry is removed so it is used once. Each callback is then retargeted
				// through setHelper, so its later response reaches this helper rather than the old
				// one, and is added to this helper's list.
				RegisteredObjects.unregisterObject(id);
				for (SocialHelperCallback callback : graphUserCallbacks) {
					callback.setHelper(this);
					registerCallback(callback);
				}
			}
			Parcelable[] parcelableArray = savedInstanceState.getParcelableArray(getRequestQueueStateKey());
			// The queue is rebuilt from copies parceled at save time, not from the old live queue.
			mRequestQueue = new ArrayDeque<SocialNetworkRequest>(parcelableArray.length);
			Collections.addAll(mRequestQueue, Arrays.copyOf(parcelableArray, parcelableArray.length, SocialNetworkRequest[].class));
		}
	}

	public abstract void onResume();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	@SuppressWarnings("unused")
	public void onSaveInstanceState(Bundle outState) {
		// The live list itself is registered, not a copy, and the entry from the previous save is replaced.
		RegisteredObjects.unregisterObject(mSavedCallbacksId);
		long id = RegisteredObjects.registerObject(mCallbacks);
		mSavedCallbacksId = id;
		outState.putLong(getCallbacksStateKey(), id);
		// Unlike the callbacks, the queue goes into the Bundle by value as a Parcelable array.
		outState.putParcelableArray(getRequestQueueStateKey(), mRequestQueue.toArray(new SocialNetworkRequest[mRequestQueue.size()]));
	}

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	protected void registerCallback(SocialHelperCallback callback) {
		mCallbacks.add(callback);
	}

	protected void unregisterCallback(SocialHelperCallback callback) {
		mCallbacks.remove(callback);
	}

	protected ArrayDeque<SocialNetworkRequest> getRequests() {
		return mRequestQueue;
	}

	protected void addRequest(SocialNetworkRequest request) {
		mRequestQueue.add(request);
	}

	protected void clearRequets() {
		mRequestQueue.clear();
	}

	private String getCallbacksStateKey() {
		// For example, a subclass named FacebookHelper saves under "callbacks_" followed by its
		// fully qualified class name.
		return STATE_CALLBACKS + "_" + getClass().getName();
	}

	private String getRequestQueueStateKey() {
		return STATE_REQUESTS + "_" + getClass().getName();
	}

	public abstract int getUserInfo();

	public abstract int postToWall(String message, String picturePath);

	/**
	 * Plain value holder for the profile fields reported to the listener; bigPhotoUrl is a picture
	 * URL that each subclass builds for a large size.
	 */
	public static class UserInfo {

		private String name;
		private String surname;
		private String bigPhotoUrl;
		private String email;

		public UserInfo(String name, String surname, String bigPhotoUrl, String email) {
			super();
			this.name = name;
			this.surname = surname;
			this.bigPhotoUrl = bigPhotoUrl;
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public String getEmail() {
			return email;
		}

		public String getBigPhotoUrl() {
			return bigPhotoUrl;
		}

	}
}
