/*
 * Loads contact photos in the background and hands them to a list adapter or an avatar view.
 * getPhoto either returns the bitmap of a matching cached BitmapHolder or queues a new holder and
 * returns null. A single LoaderThread, started when the class is first loaded, polls the shared
 * cache for holders not yet loaded and decodes them. It then posts an MT task that calls
 * notifyDataSetChanged on the adapter or sets the bitmap on an AvatarViewer. A later getPhoto for
 * the same key then returns the filled bitmap. At most 16 holders are kept, and the oldest is
 * dropped first.
 */
package com.brarefen.im.utils.phonebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoLoader {

	private final static int CACHE_SIZE = 16;

	/**
	 * One queued or finished load, keyed by its container's hash plus photo URI and reserve file
	 * path. The container is held only through a WeakReference, so the cache does not keep a
	 * discarded adapter or view alive.
	 */
	private static class BitmapHolder {

		
		private final static int STATE_NOT_LOADED = 0;
		private final static int STATE_LOADING = 1;
		private final static int STATE_DONE = 2;
		/**
		 * Set only when the load step throws past its inner catches; a holder in this state is
		 * never picked up again.
		 */
		private final static int STATE_NOT_PRESENT = 3;
		
		private Uri mPhotoUri;
		private String mReserveAvatarFile;
		private WeakReference<BaseAdapter> mAdapterToRefresh;
		private WeakReference<View> mAvatarView;
		private Bitmap mPhoto;
		private int mState;
		/**
		 * Stored separately from the weak reference so cache lookups still compare correctly after
		 * the container has been collected.
		 */
		private int mContainerHash;
		private boolean mForAdapter;
		
		private BitmapHolder(Uri photo_uri, BaseAdapter adapter, final String reserve_avatar_file) {
			mPhotoUri = photo_uri;
			mReserveAvatarFile = reserve_avatar_file;
			mState = STATE_NOT_LOADED;
			mAdapterToRefresh = new WeakReference<BaseAdapter>(adapter);
			mContainerHash = adapter.hashCode();
			mForAdapter = true;
		}
		
		private BitmapHolder(Uri photo_uri, View avatar_view_for, final String reserve_avatar_file) {
			mPhotoUri = photo_uri;
			mReserveAvatarFile = reserve_avatar_file;
			mState = STATE_NOT_LOADED;
			mAvatarView = new WeakReference<View>(avatar_view_for);
			mContainerHash = avatar_view_for.hashCode();
			mForAdapter = false;
		}
		
		private boolean forAdapter() {
			return mForAdapter;
		}
		
		/**
		 * Only an AvatarViewer gets the bitmap set directly; a holder for any other view type gets
		 * no callback action.
		 */
		private boolean forAvatar() {
			if (mAvatarView != null) {
				View view = mAvatarView.get();
				if (view != null && view instanceof AvatarViewer) return true;
				else return false;
			}
			return false;
		}
		
		/**
		 * False once every container has been collected, so the posted callback then does nothing.
		 */
		private boolean hasHolder() {
			return 
				(mAdapterToRefresh != null && mAdapterToRefresh.get() != null) || 
				(mAvatarView   != null && mAvatarView.get() != null);
		}
	}
	
	
	/**
	 * Insertion-ordered, with index 0 the oldest. It is accessed under the class lock by
	 * getNotLoaded, getPhoto and clear.
	 */
	private static ArrayList<BitmapHolder> mCache = new ArrayList<PhotoLoader.BitmapHolder>();
	/**
	 * Creating the thread in a static initializer, with start() in its constructor, starts loading
	 * as soon as PhotoLoader is first used.
	 */
	private static LoaderThread mLoader = new LoaderThread();
	
	private static class LoaderThread extends Thread {
		
		private boolean mAlive = true;
		
		private LoaderThread() {
			super();
			start();
		}
		
		private void exit() {
			mAlive = false;
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			Bitmap photo;
			// Picks one NOT_LOADED holder per pass, or sleeps 150 ms when none is waiting, until
			// exit clears mAlive.
			while (mAlive) {
				final BitmapHolder holder = getNotLoaded();
				if (holder != null) {
					if (!mAlive) break;
					// Marked LOADING before decoding, so getNotLoaded does not return the same
					// holder again on the next pass.
					holder.mState = BitmapHolder.STATE_LOADING;
					try {
						if (mAlive) {
							// the reserve avatar file is tried first, the phone book photo is the fallback
							try {
								photo = BitmapFactory.decodeFile(holder.mReserveAvatarFile);
								holder.mPhoto = holder.forAdapter() ? 
										BitmapUtils.normalize(photo) : BitmapUtils.normalize(photo);
							}
							catch (Throwable t) {
							}
							
							// Reached when the reserve file is missing, unreadable or failed to
							// decode; the phone book photo is then tried through its URI.
							if (holder.mPhoto == null) {
								photo = PhoneBookCache.getContactPhoto(holder.mPhotoUri);
								try {
									holder.mPhoto = holder.forAdapter() ? 
											BitmapUtils.normalize(photo)
											: BitmapUtils.normalize(photo);
								}
								catch (Throwable t) {
								}
							}
							// DONE is set even when both sources gave no bitmap. getPhoto then
							// keeps returning null for that key without queueing it again.
							holder.mState = BitmapHolder.STATE_DONE;
							MT.post(new MTTask() {
								@Override
								public void execute() {
									if (holder.hasHolder()) {
										if (holder.forAdapter()) {
											BaseAdapter adapter = holder.mAdapterToRefresh.get();
											if (adapter == null) return;
											else adapter.notifyDataSetChanged();
										}
										if (holder.forAvatar()) {
											AvatarViewer view = (AvatarViewer)holder.mAvatarView.get();
											if (view != null) view.setImageBitmap(holder.mPhoto);
										}
									}
								}
							});
						}
						else break;
					}
					catch (Throwable t) {
						// Any other failure marks the holder NOT_PRESENT, so it drops out of the
						// queue for good.
						holder.mState = BitmapHolder.STATE_NOT_PRESENT;
					}
				}
				else {
					try {
						Thread.sleep(150);
					}
					catch (Throwable t) {
					}
				}
			}
		}
	}
	
	/**
	 * Returns the oldest waiting holder, because the list is in insertion order.
	 */
	private static synchronized BitmapHolder getNotLoaded() {
		BitmapHolder holder;
		for (int i=0; i<mCache.size(); i++) {
			holder = mCache.get(i);
			if (holder.mState == BitmapHolder.STATE_NOT_LOADED) return holder;
		}
		return null;
	}
	
	/**
	 * Does nothing and returns null when there is neither a URI nor a reserve file. Otherwise it
	 * returns the cached bitmap for this adapter and key, or queues a new holder and returns null.
	 */
	public static synchronized Bitmap getPhoto(Uri photo_uri, BaseAdapter adapter_to_refresh, final String reserve_avatar_file) {
		if (photo_uri != null || !StringUtils.isEmpty(reserve_avatar_file)) {
			int container_hash = adapter_to_refresh.hashCode();
			for (int i=0; i<mCache.size(); i++) {
				BitmapHolder holder = mCache.get(i);
				if (holder.mContainerHash == container_hash) {
					// Comparing with == first lets two null URIs (or two identical references)
					// match without calling equals.
					boolean uri_check = holder.mPhotoUri == photo_uri || (holder.mPhotoUri != null && holder.mPhotoUri.equals(photo_uri));
					boolean path_check = holder.mReserveAvatarFile == reserve_avatar_file || (holder.mReserveAvatarFile != null && holder.mReserveAvatarFile.equals(reserve_avatar_file));
					// Can be null while the holder is still loading; returning here avoids
					// queueing a duplicate load for the same key.
					if (uri_check && path_check) return holder.mPhoto;
				}
			}
			mCache.add(new BitmapHolder(photo_uri, adapter_to_refresh, reserve_avatar_file));
			// Evicts the oldest holder once the cache goes past 16 entries, even if that holder
			// has not been loaded yet.
			if (mCache.size() > CACHE_SIZE) mCache.remove(0);
		}
		return null;
	}
	
	/**
	 * Same lookup and queueing as the adapter variant, but keyed on the view. When the load
	 * finishes, an AvatarViewer receives the bitmap directly.
	 */
	public static synchronized Bitmap getPhoto(Uri photo_uri, View avatar_view_for, final String reserve_avatar_file) {
		if (photo_uri != null || !StringUtils.isEmpty(reserve_avatar_file)) {
			int container_hash = avatar_view_for.hashCode();
			for (int i=0; i<mCache.size(); i++) {
				BitmapHolder holder = mCache.get(i);
				if (holder.mContainerHash == container_hash) {
					boolean uri_check = holder.mPhotoUri == photo_uri || (holder.mPhotoUri != null && holder.mPhotoUri.equals(photo_uri));
					boolean path_check = holder.mReserveAvatarFile == reserve_avatar_file || (holder.mReserveAvatarFile != null && holder.mReserveAvatarFile.equals(reserve_avatar_file));
					if (uri_check && path_check) return holder.mPhoto;
				}
			}
			mCache.add(new BitmapHolder(photo_uri, avatar_view_for, reserve_avatar_file));
			if (mCache.size() > CACHE_SIZE) mCache.remove(0);
		}
		return null;
	}
	
	/**
	 * Stops the loader and empties the cache. Nothing in this class restarts the loader, so
	 * holders queued after this call are never loaded.
	 */
	public static synchronized void clear() {
		mLoader.exit();
		mCache.clear();
	}
}
