/*
 * Keeps an in-memory map of thumbnails keyed by ThumbnailSource, backed by one file per source on
 * disk. getThumbnail returns a bitmap only when an entry is DONE and its weakly held bitmap is
 * still alive; otherwise it queues work and returns null. Sources that have a disk file are queued
 * for the single LocalLoader thread, which decodes that file. Sources without one get a Loader
 * thread that fetches the URL or reads the local file, writes the disk file and records the
 * result, and loads report through Signals.SIGNAL_THUMBNAIL_LOADED.
 */
package com.brarefen.im.utils.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Process;

import com.brarefen.im.data.Signals;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.NetTools.CloseableResponse;
import com.brarefen.im.utils.images.ExifWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailsCache {
	private static final String TAG = "ThumbnailsCache";
	public static class Thumbnail {
		
		/**
		 * PROCESSING marks an entry not yet loaded, LOADING a disk read in progress, DONE a
		 * finished load and BROKEN a failed one. The ordinal is written as the first byte of the
		 * disk file, so reordering the constants changes how existing files are read.
		 */
		private static enum State {
			PROCESSING,
			DONE,
			BROKEN,
			LOADING
		}
		
		private ThumbnailSource mSource;
		private State mState;
		/**
		 * Held weakly so the bitmap can be garbage collected; getThumbnail reloads a DONE entry
		 * from disk once its bitmap has been collected.
		 */
		private WeakReference<Bitmap> mBitmap;
		/**
		 * Set by load(). loadFromUrl and loadFromFile commit their result only when the calling
		 * Loader is this field's value.
		 */
		private Loader mLoader;
		
		private Thumbnail(ThumbnailSource source) {
			mSource = source;
			mState = State.PROCESSING;
		}
		
		private Bitmap extractBitmap() {
			return mBitmap == null ? null : mBitmap.get();
		}
		
		private Bitmap getBitmap() {
			return mState != State.DONE ? null : extractBitmap();
		}
				
		private static boolean hasLocalCache(ThumbnailSource source) {
			final File cached_thumbnail = new File(getFileName(source));
			// The header is three bytes (state, reserved byte, presence flag). A header-only file,
			// as written after a failed load, therefore does not count as a cache, and the source
			// is loaded afresh.
			return cached_thumbnail.length() > 3;
		}
		
		private static void erase(ThumbnailSource src) {
			FileUtils.delete(getFileName(src));
		}

		private void setState(State state) {
			synchronized(mState) {
				mState = state;
			}
		}
		
		private static void duplicateSource(ThumbnailSource old_source, ThumbnailSource new_source, boolean keep_src) {
			final String this_file = getFileName(old_source);
			final String dest_file = getFileName(new_source);
			final boolean copied = FileUtils.copyFileDirect(this_file, dest_file);
			if(!keep_src && copied) {
				FileUtils.delete(this_file);
			}
		}
		
		private ThumbnailSource getSource() {
			synchronized(this) {
				return mSource;
			}
		}

		private State getState() {
			synchronized(mState) {
				return mState;
			}
		}
		
		public boolean isBroken() {
			synchronized(mState) {
				return mState == State.BROKEN;
			}
		}
		
		private void load() {
			mLoader = new Loader();
			mLoader.start();
		}
		
		/**
		 * Runs on the LocalLoader thread. It reads the header, decodes the PNG if the flag is set,
		 * and ends in BROKEN when no bitmap was decoded. A missing file ends in DONE without a new
		 * bitmap, and the signal is sent in every case.
		 */
		private void loadFromLocalCache() {
			DataInputStream in = null;
			State loaded_state = null;
			Bitmap bitmap = null;
			synchronized(mState) {
				mState = State.LOADING;
			}
			try {
				in = new DataInputStream(new FileInputStream(getFileName(mSource)));
				// header: saved state, reserved byte, bitmap presence flag
				final State state = State.values()[in.read()];
				in.read();
				
				final BitmapFactory.Options opts = new BitmapFactory.Options();
					
				if (in.readBoolean()) {
					bitmap = BitmapFactory.decodeStream(in, null, opts);
				}
				
				if(bitmap == null) {
					loaded_state = State.BROKEN;
				} else {
					// Oversized cached images are scaled to fit within 320x320, keeping their aspect
					// ratio.
					if(bitmap.getWidth() > 320 || bitmap.getHeight() > 320) {
						// For example, 640x480 gives a scale of 0.5 and a 320x240 result.
						// Math.max(1, ...) keeps a very thin image such as 1000x2 at 320x1 rather
						// than a zero-pixel side.
						final float scale = 320f / Math.max(bitmap.getWidth(), bitmap.getHeight());
						bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
					}
				}
				
				mBitmap = new WeakReference<Bitmap>(bitmap);

			} catch(FileNotFoundException ex) {
			} catch (Throwable e) {
					e.printStackTrace();
			}
			if(in != null) {
				try {
					in.close();
				} catch(Throwable e) {

				}
			}
			synchronized(mState) {
				if(loaded_state == null) {
					loaded_state = State.DONE;
				}
				mState = loaded_state;
			}
			Signals.sendSignal(Signals.SIGNAL_THUMBNAIL_LOADED, mSource, bitmap);
		}
		
		private static String getFileName(ThumbnailSource source) {
			return FastResources.THUMBNAILS_DATA_PATH + source.getUID() + ".thmb";
		}
		
		/**
		 * Writes the header with the current state, then a PNG at quality 100 when a bitmap is
		 * given. Write errors are swallowed, leaving whatever bytes were already written.
		 */
		protected void saveSelf(Bitmap hard_referenced_bitmap) {
			DataOutputStream out = null;
			synchronized(this) {

				try {
					out = new DataOutputStream(new FileOutputStream(getFileName(getSource())));
					out.write(mState.ordinal());
					out.write(0);

					Bitmap bitmap = hard_referenced_bitmap;

					if (bitmap != null) {
						out.writeBoolean(true);
						bitmap.compress(CompressFormat.PNG, 100, out);
					} else {
						out.writeBoolean(false);
					}
				} catch(Throwable e) {
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch(Throwable e) {
				}
			}
		}

		/**
		 * Same format as the instance version but always records DONE; insertThumbnail uses it to
		 * store a caller-supplied image.
		 */
		protected static void saveSelf(ThumbnailSource src, Bitmap bitmap) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Attempt to write custom thumbnail " + src.getSource() + " " + bitmap);
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new FileOutputStream(getFileName(src)));
				out.write(State.DONE.ordinal());
				out.write(0);
				if (bitmap != null) {
					out.writeBoolean(true);
					bitmap.compress(CompressFormat.PNG, 100, out);
				} else {
					out.writeBoolean(false);
				}
			} catch(Throwable e) {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while writing thumbnail " + src.getSource(), e);
			}
			if(out != null) {
				try {
					out.close();
				} catch(Throwable e) {
				}
			}
		}
		
		private class Loader extends Thread {
			public void run() {
				setName("Thumbnail loader");
				Process.setThreadPriority(5);
				final ThumbnailSource thumbnail_source = getSource();
				// Unknown source types are marked BROKEN at once and signalled with the UID
				// instead of the source and bitmap.
				switch(thumbnail_source.getType()) {
				case ThumbnailSource.TYPE_URL:
					loadFromUrl(this);
					break;
				case ThumbnailSource.TYPE_FILE:
					loadFromFile(this);
					break;
				default:
					mState = Thumbnail.State.BROKEN;
					Signals.sendSignal(Signals.SIGNAL_THUMBNAIL_LOADED, thumbnail_source.getUID());
					break;
				}
			}
		}
		
		private void loadFromUrl(Loader loader) {
			
			final ThumbnailSource thumbnail_source = getSource();
			final String source = thumbnail_source.getSource();
			CloseableResponse response = null;
			
			try {
				
				final boolean secured = thumbnail_source.needSecuredConnection();

				if(thumbnail_source.needSecuredConnection()) {
					response = NetTools.buildSecuredGETConnection(source, false);
				} else {
					response = NetTools.buildUnsecuredGETConnection(source, false);
				}
				
				
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Accessing (secured: " + secured + "): " + source);
				final int response_code = response.mResponse.getStatusLine().getStatusCode();
				if(response_code != 200) {
					// A non-200 status throws with the response body in the message, so it takes
					// the failure path below.
					throw new RuntimeException("Invalid response code: " + response_code + "(" + NetTools.readContentCompletely(response.mResponse.getEntity().getContent()) + ")");
				}
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Response code: " + response_code);
				
                final Bitmap image = ExifWrapper.normalizeOrientation(response.mResponse.getEntity().getContent(), false, true);
                if(image == null) {
                    throw new RuntimeException("Image is null");
                }
                if(LOG.isLogEnabled())LOG.DO(TAG, "Bitmap decoded: " + image.getWidth() + "x" + image.getHeight());
                if(mLoader != null && mLoader == loader) {
                    mBitmap = new WeakReference<Bitmap>(image);
                    mState = image == null ? State.BROKEN : State.DONE;
                    saveSelf(image);
                    if(LOG.isLogEnabled())LOG.DO(TAG, "Bitmap saved");
					
                    Signals.sendSignal(Signals.SIGNAL_THUMBNAIL_LOADED, thumbnail_source, image);
                }
            } catch(Throwable t) {
                // On failure the entry becomes BROKEN and a header-only file is written.
                // hasLocalCache ignores that file, so getThumbnail retries through sheduleForLoad,
                // and no signal is sent on this path.
                if(LOG.isLogEnabled())LOG.DO(TAG, "Error while accessing thumbnail: " + source, t);
                if(mLoader != null && mLoader == loader) {
                    mBitmap = null;
                    mState = State.BROKEN;
                    saveSelf(null);
                }
            } finally {
                if(response != null) {
                    response.close();
                }
			}
		}
		
		private void loadFromFile(Loader loader) {
			
			final ThumbnailSource thumbnail_source = getSource();
			final String source = thumbnail_source.getSource();
			
			try {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Accessing: " + source);
				final Bitmap image;
				// A video gets a frame thumbnail normalized to 320; any other file is decoded
				// resized to 320 scaled by screen density.
				if(FilesProcessor.itIsVideo(source)) {
					image = BitmapUtils.normalize(ThumbnailUtils.createVideoThumbnail(source, 1), 320);				
				} else {
					image = BitmapUtils.loadResized(source, true, FastResources.intByDensity(320));
				}
				
				if(mLoader != null && mLoader == loader) {
					mBitmap = new WeakReference<Bitmap>(image);
					mState = image == null ? State.BROKEN : State.DONE;
					saveSelf(image);
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Saved: " + source);
					Signals.sendSignal(Signals.SIGNAL_THUMBNAIL_LOADED, thumbnail_source, image);
				}
			} catch(Throwable t) {
				t.printStackTrace();
				if(mLoader != null && mLoader == loader) {
					mBitmap = null;
					mState = State.BROKEN;
					saveSelf(null);
				}
			}
		}
	}
	
	/**
	 * Shared by caller threads, LocalLoader and Loader threads; each access here is wrapped in
	 * synchronized(mCache).
	 */
	private static Map<ThumbnailSource, Thumbnail> mCache = new HashMap<ThumbnailSource, Thumbnail>();
	/**
	 * Pending disk loads, newest first, holding at most MAX_SHEDULED_FOR_LOCAL_LOADING entries;
	 * the same source may appear more than once.
	 */
	private static ArrayList<ThumbnailSource> mLoadingThumbnails = new ArrayList<ThumbnailSource>();
	
	private static final int MAX_SHEDULED_FOR_LOCAL_LOADING = 10;
	
	/**
	 * Puts new requests at the front and, when the list already holds 10, first drops the last
	 * (oldest) one. If the dropped source is no longer in the list and its entry is still a
	 * PROCESSING placeholder with no Loader, the entry is removed. Without that, the placeholder
	 * would stay PROCESSING and getThumbnail would keep returning null; once removed, a later call
	 * recreates and requeues it.
	 */
	private static void sheduleForLocalLoad(ThumbnailSource source){
		ThumbnailSource dropped = null;
		synchronized (mLoadingThumbnails) {
			if( mLoadingThumbnails.size() == MAX_SHEDULED_FOR_LOCAL_LOADING) {
				dropped = mLoadingThumbnails.remove(9);
			}
			mLoadingThumbnails.add(0, source);
			if(dropped != null && mLoadingThumbnails.contains(dropped)) {
				dropped = null;
			}
		}
		if(dropped != null) {
			synchronized(mCache) {
				final Thumbnail thumbnail = mCache.get(dropped);
				if(thumbnail != null && thumbnail.mLoader == null && thumbnail.getState() == Thumbnail.State.PROCESSING) {
					mCache.remove(dropped);
				}
			}
		}
	}
	
	/**
	 * Created during class initialization, so the polling thread starts the first time
	 * ThumbnailsCache is used.
	 */
	private static LocalLoader mLocalLoader = new LocalLoader();
	
	private static class LocalLoader extends Thread {
		
		private LocalLoader() {
			super("Thumbnails local loader");
			start();
		}
		
		/**
		 * Takes the newest queued source and sleeps 150 ms when the queue is empty. Any error is
		 * swallowed so the loop keeps running.
		 */
		public void run() {
			ThumbnailSource source;
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while(true) {
				try {
					source = null;
					synchronized (mLoadingThumbnails) {
						if (mLoadingThumbnails.size() > 0 ) {
							source = mLoadingThumbnails.remove(0) ;
						} 
					}
					
					if (source == null) {
						Thread.sleep(150);
					} else {
						ThumbnailsCache.tryLoadFromLocalCache(source);
					}
				} catch (Throwable e) {

				}
			}
		}
	}
	
	/**
	 * For example, on the first call for a source with a disk file, a PROCESSING placeholder is
	 * stored, the source is queued and null is returned; once LocalLoader decodes the file, the
	 * next call returns the bitmap. PROCESSING and LOADING entries return null without queuing
	 * more work, and BROKEN entries start a new load.
	 */
	public static Bitmap getThumbnail(ThumbnailSource source) {
		
		if(source != null) {
			Thumbnail thumbnail;
			synchronized(mCache) {
				thumbnail = mCache.get(source);
			}
			if(thumbnail == null) {
				if (Thumbnail.hasLocalCache(source)) {
					thumbnail = new Thumbnail(source);
					synchronized (mCache) {
						mCache.put(source, thumbnail);	
					}		
					sheduleForLocalLoad(source);
				} else {
					sheduleForLoad(source);
				}
			} else {
				final Thumbnail.State state = thumbnail.getState();
				if(state == Thumbnail.State.DONE) {
					final Bitmap bitmap = thumbnail.getBitmap();
					// The state is read again because LocalLoader may have moved the entry to
					// LOADING in the meantime.
					if (bitmap == null && Thumbnail.hasLocalCache(source) && thumbnail.getState() == Thumbnail.State.DONE) {
						sheduleForLocalLoad(source);
					}
					return bitmap;
				} else if(state == Thumbnail.State.BROKEN) {
					sheduleForLoad(source);
				}
			}
		}
		return null;
	}
	
	/**
	 * Deletes the disk file and the entry under the cache lock, so getThumbnail finds neither and
	 * starts a fresh load. The nested synchronized(mCache) is allowed because Java monitors are
	 * reentrant.
	 */
	public static void reloadThumbnail(ThumbnailSource src) {
		if(src == null) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "reloadThumbnail: src is null.");
			return;
		}
		synchronized(mCache) {
			Thumbnail.erase(src);
			mCache.remove(src);
			getThumbnail(src);
		}
	}

	/**
	 * Overwrites the disk file only; an existing in-memory entry keeps its state and bitmap.
	 */
	public static void insertThumbnail(ThumbnailSource src, Bitmap image) {
		if(src == null) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "insertThumbnail: src is null.");
			return;
		}
		if(image == null) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "insertThumbnail: image is null.");
			return;
		}
		synchronized(mCache) {
			Thumbnail.erase(src);
			Thumbnail.saveSelf(src, image);
		}
	}

	/**
	 * Does nothing unless src has a disk file. The dst entry reuses src's weak bitmap and is DONE
	 * while that bitmap is alive, otherwise BROKEN, which makes the next getThumbnail(dst) start a
	 * new load.
	 */
	public static void duplicateSource(ThumbnailSource src, ThumbnailSource dst, boolean keep_src) {
		if(src == null || dst == null) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "updateSource: src or dst is null. (src: " + src + "; dst: " + dst);
			return;
		}

		if(!Thumbnail.hasLocalCache(src)) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "updateSource: thumbnail for source '" + src + "' is not found");
			return;
		}

		Thumbnail.duplicateSource(src, dst, keep_src);
		if(LOG.isLogEnabled()) LOG.DO(TAG, "updateSource: thumbnail for source '" + src + "' is duplicated");

		final Thumbnail new_thumbnail = new Thumbnail(dst);
		final Thumbnail old_thumbnail;
		synchronized(mCache) {
			if(!keep_src) {
				old_thumbnail = mCache.remove(src);
			} else {
				old_thumbnail = mCache.get(src);
			}
		}
		if(old_thumbnail == null) {
			new_thumbnail.mState = Thumbnail.State.BROKEN;
		} else {
			new_thumbnail.mBitmap = old_thumbnail.mBitmap;
			if(new_thumbnail.mBitmap == null || new_thumbnail.mBitmap.get() == null) {
				new_thumbnail.mState = Thumbnail.State.BROKEN;
			} else {
				new_thumbnail.mState = Thumbnail.State.DONE;
			}
		}
		synchronized(mCache) {
			mCache.put(dst, new_thumbnail);
		}
		synchronized(mCache) {
			// Deletes the src file whenever keep_src is false, including when the earlier copy
			// failed.
			if(!keep_src) {
				Thumbnail.erase(src);
			}
		}
	}
	
	
	
	/**
	 * Does nothing when the entry was removed after being queued, for example by
	 * sheduleForLocalLoad dropping it.
	 */
	private static void tryLoadFromLocalCache(ThumbnailSource source) {
		Thumbnail thumbnail;
		synchronized(mCache) {
			thumbnail = mCache.get(source);
		}
		if(thumbnail != null) {
			thumbnail.loadFromLocalCache();
		}
	}
	
	private static void sheduleForLoad(ThumbnailSource source) {
		// URL sources are skipped while the network is unavailable, leaving no entry so a later
		// call tries again. Otherwise any existing entry for the source, such as a BROKEN one, is
		// replaced.
		if(source.getType() != ThumbnailSource.TYPE_URL || Network.isNetworkAvailable()) {
			Thumbnail thumbnail = new Thumbnail(source);
			synchronized(mCache) {
				mCache.put(source, thumbnail);	
			}
			thumbnail.load();
		}
	}
}
