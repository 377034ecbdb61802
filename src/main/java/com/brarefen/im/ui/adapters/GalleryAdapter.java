/*
 * Shows MediaStore images in a grid, either as one tile per album or as the images of one album,
 * and tracks which images the user has checked. swapCursor requires a GalleryCursor;
 * AlbumsCursorWrapper groups the rows into albums, and its inner wrapper exposes a slice of the
 * same rows. bindView draws each tile and starts a BitmapWorkerTask when a thumbnail is not in the
 * shared LruCache. Each task finds its ImageView again through an AsyncDrawable placeholder and
 * the view's id tag. Checked images keep their check order, are capped at MAX_CHECKED_COUNT and
 * survive through saveState and loadState.
 */
package com.brarefen.im.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.media.MediaStoreUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GalleryAdapter extends SimpleCursorAdapter {
	/**
	 * setChecked refuses a new check once this many images are held.
	 */
	public static final int MAX_CHECKED_COUNT = 20;

	private static final String STATE_CHECKED_IMAGES = "state_checked_images";

	/**
	 * Keyed by MediaStore image id; the LinkedHashMap keeps the order images were checked, which
	 * getCheckedImages preserves.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, ImageValues> mCheckedImages = new LinkedHashMap<Long, ImageValues>();

	/**
	 * Derived from mCheckedImages by updateCheckedImagesInAlbums: bucket id mapped to the number
	 * of checked images in it, used for album tile counts.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> mCheckedImagesInAlbums = new HashMap<Integer, Integer>();

	/**
	 * Ids whose thumbnail failed to decode; filled in onPostExecute so later binds skip loading
	 * them.
	 */
	private HashSet<Long> mBrokenImages = new HashSet<Long>();

	/**
	 * Supplied by the caller, so thumbnails can outlive this adapter and be shared with other
	 * code.
	 */
	private final LruCache<Long, Bitmap> mMemoryCache;

	/**
	 * swapCursor rejects any cursor that does not implement this. albumImageExists decides which
	 * checked ids survive a cursor change, and getSupportWrappedCursor tells whether the
	 * underlying data changed.
	 */
	public interface GalleryCursor {
		boolean albumImageExists(long id);

		Cursor getSupportWrappedCursor();
	}

	/**
	 * Summary of one MediaStore bucket: the cursor row of its first image (the cover), that
	 * image's path and date taken, and the image count.
	 */
	public static class AlbumInfo implements Comparable<AlbumInfo> {
		private static final String CAMERA_PATH = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsolutePath() + "/Camera/";

		private int mCoverImagePosition;
		private String mCoverImageData;
		private long mCoverImageDateTaken;
		/**
		 * Starts at 1 because an AlbumInfo is created for the first image found in its bucket.
		 */
		private int mSize = 1;

		private AlbumInfo(int coverImagePosition, String coverImageData,
				long coverImageDateTaken) {
			mCoverImagePosition = coverImagePosition;
			mCoverImageData = (coverImageData != null) ? coverImageData : "";
			mCoverImageDateTaken = coverImageDateTaken;
		}

		public int getCoverImagePosition() {
			return mCoverImagePosition;
		}

		public int getSize() {
			return mSize;
		}

		/**
		 * Albums whose cover lies in the DCIM Camera folder sort before others. Otherwise a newer
		 * cover date sorts first: a cover taken at 200 comes before one taken at 100. Two Camera
		 * albums are also ordered newest first.
		 */
		@Override
		public int compareTo(AlbumInfo another) {
			int result = -1;

			if ((mCoverImageData.startsWith(CAMERA_PATH) && !another.mCoverImageData
					.startsWith(CAMERA_PATH))
					|| (!another.mCoverImageData.startsWith(CAMERA_PATH) && mCoverImageDateTaken > another.mCoverImageDateTaken))
				result = -1;
			else if ((another.mCoverImageData.startsWith(CAMERA_PATH) && !mCoverImageData
					.startsWith(CAMERA_PATH))
					|| mCoverImageDateTaken < another.mCoverImageDateTaken)
				result = 1;
			else if (mCoverImageDateTaken == another.mCoverImageDateTaken)
				result = 0;

			return result;
		}
	}

	private int IDX_ID;
	private int IDX_BUCKET_ID;
	private int IDX_BUCKET_DISPLAY_NAME;
	private int IDX_ORIENTATION;

	public GalleryAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int flags, LruCache<Long, Bitmap> memoryCache) {
		super(context, layout, c, from, to, flags);
		mMemoryCache = memoryCache;
	}

	/**
	 * A non-null cursor must be a GalleryCursor, or an IllegalArgumentException is thrown. Column
	 * indices are re-read each time, because a different cursor may order its columns differently.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		if (c != null) {
			if (!(c instanceof GalleryCursor)) {
				throw new IllegalArgumentException(
						"Cursor for GalleryAdapter must implement GalleryAdapter.GalleryCursor");
			}
			initColumnIndices(c);
			// Pruning happens only when the underlying cursor differs from the current one.
			// Switching between album view and an album's images over the same data keeps every
			// check, while a null cursor drops them all.
			if (mCursor != null
					&& !((GalleryCursor) c).getSupportWrappedCursor().equals(
							((GalleryCursor) mCursor).getSupportWrappedCursor()))
				syncChecked(c);
		}
		else
			syncChecked(null);
		return super.swapCursor(c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The ViewHolder is stored on the view's tag so recycled views skip the findViewById
		// lookups.
		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) {
			holder = new ViewHolder();
			holder.mImagePreview = (ImageView) view
					.findViewById(R.id.ft_gallery_preview_image);
			holder.mImageCheckmark = (ImageView) view
					.findViewById(R.id.checkmark);
			holder.mCheckedImageMask = view
					.findViewById(R.id.ft_gallery_image_checked_mask);
			holder.mTextViewAlbumTitle = (TextView) view
					.findViewById(R.id.ft_gallery_album_title);
			holder.mTextViewImagesCount = (TextView) view
					.findViewById(R.id.ft_gallery_album_images_count);
			holder.mLayoutAlbumSummary = view
					.findViewById(R.id.ft_gallery_album_summary);
			view.setTag(holder);
		}

		long imageId = cursor.getLong(IDX_ID);

		// isBroken could be changed by AsyncTask,
		// do not perform isBroken() multiple times
		boolean isBroken = isBroken(imageId);

		// Both views are tagged with the image id so a finishing task can tell whether the view
		// now shows another image.
		holder.mImagePreview.setTag(R.id.tag_gallery_image_view_id,
				Long.valueOf(imageId));
		holder.mImageCheckmark.setTag(R.id.tag_gallery_image_view_id,
				Long.valueOf(imageId));

		// Broken images get no decode attempt and an empty preview.
		if (!isBroken) {
			int orientationDegress = cursor.getInt(IDX_ORIENTATION);
			loadBitmap(imageId, orientationDegress, holder.mImagePreview,
					holder.mImageCheckmark);
		}
		else
			holder.mImagePreview.setImageDrawable(null);

		// Album tiles show title and count but never a checkmark or mask, because checks apply to
		// single images only.
		if (cursor instanceof AlbumsCursorWrapper) {
			holder.mLayoutAlbumSummary.setVisibility(View.VISIBLE);

			int bucketId = cursor.getInt(IDX_BUCKET_ID);
			String albumTitle = cursor.getString(IDX_BUCKET_DISPLAY_NAME);

			holder.mCheckedImageMask.setVisibility(View.GONE);
			holder.mImageCheckmark.setVisibility(View.INVISIBLE);
			holder.mTextViewAlbumTitle.setText(albumTitle);

			AlbumInfo albumInfo = ((AlbumsCursorWrapper) cursor)
					.getAlbumByBucketId(bucketId);
			Integer checkedInAlbum = mCheckedImagesInAlbums.get(bucketId);

			// With no checks the count is just the album size. With checks the formatted string
			// gets the checked count and the size, e.g. 2 and 15, and is parsed as HTML.
			if (checkedInAlbum == null || checkedInAlbum == 0)
				holder.mTextViewImagesCount.setText(StringUtils
						.intToString(albumInfo.getSize()));
			else
				holder.mTextViewImagesCount.setText(Html
						.fromHtml(mContext.getString(
								R.string.ft_gallery_album_images_count,
								checkedInAlbum, albumInfo.getSize())));
		}
		else {
			holder.mLayoutAlbumSummary.setVisibility(View.GONE);

			if (isBroken) {
				holder.mCheckedImageMask.setVisibility(View.GONE);
				holder.mImageCheckmark.setVisibility(View.GONE);
			}
			else {
				holder.mImageCheckmark.setVisibility(View.VISIBLE);

				// Image tiles show the mask and the filled checkmark only for ids in
				// mCheckedImages.
				if (mCheckedImages.containsKey(imageId)) {
					holder.mCheckedImageMask.setVisibility(View.VISIBLE);
					holder.mImageCheckmark
							.setImageResource(R.drawable.btn_check_on_holo_white);
				}
				else {
					holder.mCheckedImageMask.setVisibility(View.GONE);
					holder.mImageCheckmark
							.setImageResource(R.drawable.btn_check_off_holo_white);
				}
			}
		}
	}

	/**
	 * Builds each content Uri by appending the id to the external images Uri, e.g. id 42 becomes
	 * .../images/media/42, mapped to the stored file path, in check order.
	 */
	public Map<Uri, String> getCheckedImages() {
		final Map<Uri, String> result = new LinkedHashMap<Uri, String>(
				mCheckedImages.size());
		for (Entry<Long, ImageValues> entry : mCheckedImages.entrySet()) {
			Uri imageUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry
							.getKey().toString());
			result.put(imageUri, entry.getValue().mData);
		}
		return result;
	}

	/**
	 * Trying to mark image as 'Checked'
	 * 
	 * @param id
	 *            image id in MediaStore database
	 * @param bucketId
	 *            album id in MediaStore database
	 * 
	 * @return {@code true} is image marked as checked, {@code false} otherwise
	 */
	public boolean setChecked(Long id, int bucketId, String data) {
		boolean success = false;
		// Tested before insertion, so with 19 held a new check succeeds and with 20 it fails. This
		// holds even for an id already checked, which would otherwise only have its values
		// replaced.
		if (mCheckedImages.size() < MAX_CHECKED_COUNT) {
			mCheckedImages.put(id, new ImageValues(bucketId, data));
			updateCheckedImagesInAlbums();
			success = true;
		}
		return success;
	}

	/**
	 * Mark image as 'Unchecked'
	 * 
	 * @param id
	 *            image id in MediaStore database
	 */
	public void setUnchecked(Long id) {
		mCheckedImages.remove(id);
		updateCheckedImagesInAlbums();
	}

	public boolean isChecked(long id) {
		return mCheckedImages.containsKey(id);
	}

	public boolean isBroken(long id) {
		return mBrokenImages.contains(id);
	}

	/**
	 * Works because the map and ImageValues are Serializable.
	 */
	public void saveState(Bundle outState) {
		outState.putSerializable(STATE_CHECKED_IMAGES, mCheckedImages);
	}

	/**
	 * Replaces the checked map with the saved one and rebuilds per-album counts, which are not
	 * saved.
	 */
	public void loadState(Bundle savedInstanceState) {
		mCheckedImages = (HashMap<Long, ImageValues>) savedInstanceState
				.getSerializable(STATE_CHECKED_IMAGES);
		updateCheckedImagesInAlbums();
	}

	/**
	 * getColumnIndexOrThrow makes a cursor lacking any of these four columns fail here rather than
	 * later in bindView.
	 */
	private void initColumnIndices(Cursor cursor) {
		IDX_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		IDX_BUCKET_ID = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
		IDX_BUCKET_DISPLAY_NAME = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		IDX_ORIENTATION = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
	}

	/**
	 * Recounts from scratch: checked ids in buckets 5, 5 and 7 give {5: 2, 7: 1}.
	 */
	private void updateCheckedImagesInAlbums() {
		mCheckedImagesInAlbums.clear();
		Integer bucketId;
		for (Entry<Long, ImageValues> entry : mCheckedImages.entrySet()) {
			bucketId = entry.getValue().mBucketId;
			if (mCheckedImagesInAlbums.get(bucketId) == null)
				mCheckedImagesInAlbums.put(bucketId, 1);
			else
				mCheckedImagesInAlbums.put(bucketId,
						mCheckedImagesInAlbums.get(bucketId) + 1);
		}
	}

	/**
	 * Drops checked ids the new cursor no longer contains, through the iterator so the map can be
	 * changed while looping, then recounts per album.
	 */
	private void syncChecked(Cursor cursor) {
		if (cursor != null) {
			for (Iterator<Long> it = mCheckedImages.keySet().iterator(); it
					.hasNext();) {
				long imageId = it.next();
				if (!((GalleryCursor) cursor).albumImageExists(imageId))
					it.remove();
			}
			updateCheckedImagesInAlbums();
		}
		else {
			mCheckedImages.clear();
			mCheckedImagesInAlbums.clear();
		}
	}

	/**
	 * Keeps the first bitmap stored for an id; a later decode of the same id does not replace it.
	 */
	private void addBitmapToMemoryCache(long imageId, Bitmap bitmap) {
		if (getBitmapFromMemCache(imageId) == null) {
			mMemoryCache.put(Long.valueOf(imageId), bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(long imageId) {
		return mMemoryCache.get(Long.valueOf(imageId));
	}

	/**
	 * Called from the background thread, hence the lock on the cache. Trims to half the current
	 * size: 30 becomes 15, while a size of 1 gives 0 and nothing is trimmed.
	 */
	private void trimMemoryCache() {
		synchronized (mMemoryCache) {
			int trimSize = mMemoryCache.size() / 2;
			if (trimSize > 0)
				mMemoryCache.trimToSize(trimSize);
		}
	}

	private void loadBitmap(long imageId, int orientationDegress,
			ImageView imageView, View checkmarkView) {

		// On a cache miss a task starts only if the view has no task already loading this id. The
		// AsyncDrawable is set before execute so the view points at its task right away.
		Bitmap bitmap = getBitmapFromMemCache(imageId);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else if (cancelPotentialWork(imageId, imageView)) {
			final GalleryAdapter.BitmapWorkerTask task = new GalleryAdapter.BitmapWorkerTask(
					imageView, checkmarkView, orientationDegress);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext
					.getResources(), task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(imageId);
		}
	}

	public static boolean cancelPotentialWork(long imageId, ImageView imageView) {
		final GalleryAdapter.BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		// mId is 0 until doInBackground starts, so a task still waiting to run is always
		// cancelled. The caller gets true, meaning a new task should start.
		if (bitmapWorkerTask != null) {
			final long bitmapImageId = bitmapWorkerTask.mId;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapImageId == 0 || bitmapImageId != imageId) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
			else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * The ImageView's current drawable is the only link from a view to its running task.
	 */
	private static GalleryAdapter.BitmapWorkerTask getBitmapWorkerTask(
			ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final GalleryAdapter.AsyncDrawable asyncDrawable = (GalleryAdapter.AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Inner class, so it uses the adapter's context, cache and broken set. The views are held
	 * weakly so a pending task does not keep them alive.
	 */
	class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap> {
		private long mId = 0;
		private final WeakReference<ImageView> mImageViewReference;
		private final WeakReference<View> mCheckmarkViewReference;
		private int mOrientation = 0;

		private boolean mBroken;

		public BitmapWorkerTask(ImageView imageView, View checkmarkView,
				int orientation) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mCheckmarkViewReference = new WeakReference<View>(checkmarkView);
			mOrientation = orientation;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Long... params) {
			// Stored so cancelPotentialWork and isViewReused can compare ids while the task runs.
			mId = params[0];

			Bitmap result = null;

			// An OutOfMemoryError gets one retry after halving the cache. A second failure, or any
			// RuntimeException, leaves result null, which marks the image broken.
			try {
				result = getThumbnail(mId);
			}
			catch (OutOfMemoryError e) {
				LOG.DO(TAG, "getThumbnail failed. "
						+ "Trying to reduce bitmap cache size.", e);
				trimMemoryCache();
				try {
					result = getThumbnail(mId);
				}
				catch (OutOfMemoryError | RuntimeException e1) {
					LOG.DO(TAG, "getThumbnail failed.", e1);
				}
			}
			catch (RuntimeException e) {
				LOG.DO(TAG, "getThumbnail failed.", e);
			}

			if (result != null) {
				addBitmapToMemoryCache(mId, result);
			}
			else
				mBroken = true;

			return result;
		}

		/**
		 * MediaStoreUtils supplies the thumbnail, and BitmapUtils turns it by the row's
		 * orientation degrees.
		 */
		private Bitmap getThumbnail(long id) {
			Bitmap result = MediaStoreUtils.getThumbnail(
					mContext.getContentResolver(), id, null);

			if (result != null)
				result = BitmapUtils.rotateImage(result, mOrientation);

			return result;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is set only if the view's drawable still points to this task; a view
			// recycled for another image has a newer task or a bitmap.
			if (bitmap != null) {
				if (isCancelled()) {
					bitmap.recycle();
				}
				else {
					final ImageView imageView = mImageViewReference.get();
					final GalleryAdapter.BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
					if (this == bitmapWorkerTask && imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}

			// Runs even when cancelled. The checkmark is hidden only if its tag still holds this
			// id, and the id is recorded so later binds show the tile as broken.
			if (mBroken) {
				final View checkmarkView = mCheckmarkViewReference.get();

				if (checkmarkView != null && !isViewReused(checkmarkView)) {
					checkmarkView.setVisibility(View.GONE);
				}
				mBrokenImages.add(mId);
			}
		}

		/**
		 * True when the tag is missing or names another image, meaning the view was rebound after
		 * this task started.
		 */
		private boolean isViewReused(View view) {
			Long id = (Long) view.getTag(R.id.tag_gallery_image_view_id);
			return id == null || id.longValue() != mId;
		}
	}

	/**
	 * A placeholder with no bitmap that carries a weak link back to the task loading into the
	 * view.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<GalleryAdapter.BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res,
				GalleryAdapter.BitmapWorkerTask bitmapWorkerTask) {
			super(res,
					(android.graphics.Bitmap) null);
			bitmapWorkerTaskReference = new WeakReference<GalleryAdapter.BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public GalleryAdapter.BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Presents one row per album over a cursor of image rows. getCount returns the album count,
	 * and moveToPosition jumps to the row of the album's cover image, in the order set by
	 * AlbumInfo.compareTo.
	 */
	public static class AlbumsCursorWrapper extends CursorWrapper implements
			GalleryCursor {
		/**
		 * Sorted albums, indexed by adapter position.
		 */
		private ArrayList<AlbumInfo> mAlbumList;
		private Map<Integer, AlbumInfo> mAlbumMap;
		/**
		 * Every image id in the cursor, so albumImageExists is a set lookup.
		 */
		private Set<Long> mAlbumImagesSet;

		private Cursor mCursor;

		@Override
		public int getCount() {
			return mAlbumList.size();
		}

		@Override
		public boolean moveToPosition(int position) {
			return super.moveToPosition(mAlbumList.get(position)
					.getCoverImagePosition());
		}

		@Override
		public boolean albumImageExists(long id) {
			return mAlbumImagesSet.contains(Long.valueOf(id));
		}

		@Override
		public Cursor getSupportWrappedCursor() {
			return mCursor;
		}

		public AlbumInfo getAlbumByPosition(int position) {
			return mAlbumList.get(position);
		}

		public AlbumInfo getAlbumByBucketId(int bucketId) {
			return mAlbumMap.get(bucketId);
		}

		/**
		 * Exposes rows offset to offset+count-1 of the underlying cursor as positions 0 to
		 * count-1: with offset 10 and count 5, position 0 reads row 10 and position 4 reads row
		 * 14.
		 */
		public class AlbumImagesCursorWrapper extends CursorWrapper implements
				GalleryCursor {
			private int mOffset = 0;
			private int mCount = 0;

			public AlbumImagesCursorWrapper(int offset, int count) {
				super(AlbumsCursorWrapper.this.getSupportWrappedCursor());
				mOffset = offset;
				mCount = count;
			}

			@Override
			public int getCount() {
				return mCount;
			}

			@Override
			public boolean moveToPosition(int position) {
				return super.moveToPosition(mOffset + position);
			}

			@Override
			public boolean albumImageExists(long id) {
				return AlbumsCursorWrapper.this.albumImageExists(id);
			}

			@Override
			public Cursor getSupportWrappedCursor() {
				return AlbumsCursorWrapper.this.getSupportWrappedCursor();
			}
		}

		/**
		 * Scans every row once, makes one AlbumInfo per bucket from the first row seen, counts the
		 * later rows, and collects all ids. An empty cursor gives empty collections.
		 */
		@SuppressLint("UseSparseArrays")
		private ArrayList<AlbumInfo> getAlbums(Cursor cursor) {
			mAlbumMap = new HashMap<Integer, AlbumInfo>();
			mAlbumImagesSet = new HashSet<Long>(cursor.getCount());

			if (cursor.moveToFirst()) {
				final int IDX_ID = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				final int IDX_BUCKET_ID = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
				final int IDX_DATA = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				final int IDX_DATE_TAKEN = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

				long imageId;
				int bucketId;
				long dateTaken;
				String data;

				do {
					imageId = cursor.getLong(IDX_ID);
					bucketId = cursor.getInt(IDX_BUCKET_ID);
					dateTaken = cursor.getLong(IDX_DATE_TAKEN);
					data = cursor.getString(IDX_DATA);

					if (data == null && LOG.isLogEnabled())
						LOG.DO(TAG, "Data is null for bucket " + bucketId);

					mAlbumImagesSet.add(Long.valueOf(imageId));

					AlbumInfo albumInfo = mAlbumMap.get(bucketId);
					if (albumInfo == null)
						mAlbumMap.put(bucketId, new AlbumInfo(cursor
								.getPosition(), data, dateTaken));
					else
						++albumInfo.mSize;
				}
				while (cursor.moveToNext());

				// Returns the cursor to its first row after the full scan.
				if (cursor.getPosition() != 0)
					cursor.moveToFirst();
			}

			// HashMap order is arbitrary, so the list is sorted to give albums a stable order.
			mAlbumList = new ArrayList<AlbumInfo>(mAlbumMap.values());
			Collections.sort(mAlbumList);

			return mAlbumList;
		}

		public AlbumsCursorWrapper(Cursor cursor) {
			super(cursor);
			mCursor = cursor;
			getAlbums(cursor);
		}
	}

	/**
	 * Cached child views of one grid tile.
	 */
	private static class ViewHolder {
		private ImageView mImagePreview;
		private ImageView mImageCheckmark;
		private View mCheckedImageMask;
		private TextView mTextViewAlbumTitle;
		private TextView mTextViewImagesCount;
		private View mLayoutAlbumSummary;
	}

	/**
	 * Serializable so the checked map can be put in a Bundle. Keeps the bucket for album counts
	 * and the file path for getCheckedImages.
	 */
	private static class ImageValues implements Serializable {
		private int mBucketId;
		private String mData;

		private ImageValues(int bucketId, String data) {
			mBucketId = bucketId;
			mData = data;
		}
	}

	private static final String TAG = "GalleryAdapter";
}
