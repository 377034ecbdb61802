/*
 * Binds MediaStore image rows to grid cells in two modes: an album list, where each row is an
 * album's cover with its name and image count, and the images of one album, where each cell has a
 * checkmark. AlbumsCursorWrapper groups a cursor's rows by bucket and maps positions to each
 * album's cover row; its inner AlbumImagesCursorWrapper exposes count rows of the same cursor,
 * starting at an offset. Checked images are kept in the order they were checked and capped at
 * MAX_CHECKED_COUNT, and the per-album counts are rebuilt after each change. Thumbnails load on
 * AsyncTasks into a shared LRU cache and are tied to their views through AsyncDrawable, so stale
 * loads are cancelled.
 */
package com.brarefen.im.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GalleryAdapter extends SimpleCursorAdapter 
{
  private static final String TAG = "GalleryAdapter";
  
  /**
   * setChecked refuses any new entry once this many images are checked.
   */
  public static final int MAX_CHECKED_COUNT = 20;
  
  private static final String STATE_CHECKED_IMAGES = "state_checked_images";
  
  /**
   * swapCursor requires every cursor to implement this. albumImageExists checks an id against the
   * full image set, and getSupportWrappedCursor gives the base cursor that swapCursor compares.
   */
  public interface GalleryCursor
  {
    public boolean albumImageExists(long id);
    public Cursor getSupportWrappedCursor();
  }
  
  /**
   * Describes one bucket: its image count, plus the cursor row, path and date taken of its cover,
   * which is the first row of that bucket found in the cursor.
   */
  public static class AlbumInfo implements Comparable<AlbumInfo>
  {
    private int mSize;
    private String mCoverImageData;
    private long mCoverImageDateTaken;
    private int mCoverImagePosition;    
    /**
     * Paths that start with this DCIM Camera prefix mark camera albums, which compareTo sorts
     * first.
     */
    private static final String sCameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).
                                                  getAbsolutePath() + "/" + "Camera" + "/";
    
    private AlbumInfo(int position, String data, long datetaken)
    {
      mSize = 1;
      
      mCoverImagePosition = position;
      mCoverImageData = data;
      mCoverImageDateTaken = datetaken;
    }
    
    public int getCoverImagePosition() 
    { 
      return mCoverImagePosition; 
    }
    
    public int getSize() 
    { 
      return mSize; 
    }

    /**
     * Example: a Camera album dated 100 sorts before a Downloads album dated 500, while two other
     * albums dated 500 and 100 come out as 500 then 100.
     */
    public int compareTo(AlbumInfo another)
    {      
      // Camera-folder albums sort first. Albums of the same kind follow by cover date taken, newest first.
      // Equal dates give 0.
      final boolean camera = mCoverImageData.startsWith(sCameraPath);
      final boolean anotherCamera = another.mCoverImageData.startsWith(sCameraPath);
      if (camera != anotherCamera)
      {
        return camera ? -1 : 1;
      }
      
      if (mCoverImageDateTaken == another.mCoverImageDateTaken)
      {
        return 0;
      }
      
      return mCoverImageDateTaken < another.mCoverImageDateTaken ? 1 : -1;
    }
  }

  /**
   * Presents one row per album instead of one per image. getCount is the number of albums, and
   * moveToPosition jumps to the album's cover row, so column reads return the cover's values.
   */
  public static class AlbumsCursorWrapper extends CursorWrapper implements GalleryCursor
  {
    private Cursor mCursor;
    
    private ArrayList<AlbumInfo> mAlbumList;
    private Map<Integer, AlbumInfo> mAlbumMap;
    private Set<Long> mAlbumImagesSet; 

    public AlbumsCursorWrapper(Cursor cursor) 
    {
      super(cursor);
      
      mCursor = cursor;
      
      getAlbums(cursor);
    }
    
    @Override
    public int getCount() 
    {
      return mAlbumList.size();
    }
    
    @Override
    public boolean moveToPosition(int position) 
    {
      // Example: if sorted album 0 has its cover at underlying row 7, moveToPosition(0) moves to
      // row 7. A position outside the list throws from ArrayList.get instead of returning false.
      return super.moveToPosition(mAlbumList.get(position).getCoverImagePosition()); 
    }
    
    @Override
    public boolean albumImageExists(long id)
    {
      return mAlbumImagesSet.contains(id);
    }
    
    @Override
    public Cursor getSupportWrappedCursor() 
    {
      return mCursor; 
    }

    /**
     * Maps position p to row offset + p of the base cursor; for example, offset 12 and count 5
     * cover rows 12 to 16. The existence check and the base cursor come from the enclosing
     * wrapper, so swapCursor sees both wrappers as the same data.
     */
    public class AlbumImagesCursorWrapper extends CursorWrapper implements GalleryCursor
    {
      private int mCount;
      private int mOffset;
      
      public AlbumImagesCursorWrapper(int offset, int count) 
      {
        super(AlbumsCursorWrapper.this.getSupportWrappedCursor());
        
        mOffset = offset;
        mCount = count;
      }
      
      @Override
      public int getCount() 
      {
        return mCount;
      }
      
      @Override
      public boolean moveToPosition(int position) 
      {
        return super.moveToPosition(mOffset + position); 
      }
      
      @Override
      public boolean albumImageExists(long id)
      {
        return AlbumsCursorWrapper.this.albumImageExists(id);
      }

      @Override
      public Cursor getSupportWrappedCursor() 
      { 
        return AlbumsCursorWrapper.this.getSupportWrappedCursor(); 
      }      
    }    
    
    public AlbumInfo getAlbumByPosition(int position)
    {
      return mAlbumList.get(position);
    }
    
    public AlbumInfo getAlbumByBucketId(int bucketId)
    {
      return mAlbumMap.get(bucketId);
    }

    /**
     * Makes one pass over the cursor. It records every image id, creates an AlbumInfo at the first
     * row of each new bucket and counts that bucket's later rows. HashMap order is arbitrary, so
     * the list is then sorted with compareTo; an empty cursor gives an empty list.
     */
    @SuppressLint("UseSparseArrays") 
    private ArrayList<AlbumInfo> getAlbums(Cursor cursor)
    {
      mAlbumMap = new HashMap<>();
      mAlbumImagesSet = new HashSet<>(cursor.getCount());
      
      if (cursor.moveToFirst())
      {
        final int IDX_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        final int IDX_BUCKET_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
        final int IDX_DATA = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        final int IDX_DATE_TAKEN = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

        do 
        {
          final long id = cursor.getLong(IDX_ID);
          final int bucketId = cursor.getInt(IDX_BUCKET_ID);
          final long dateTaken = cursor.getLong(IDX_DATE_TAKEN);
          final String coverImageData = cursor.getString(IDX_DATA);
          
          mAlbumImagesSet.add(id);
          
          AlbumInfo ai = mAlbumMap.get(bucketId);
          if (ai == null)
          {
            // Example: rows 0, 3 and 4 in bucket 9 give a cover position of 0 and a size of 3.
            mAlbumMap.put(bucketId, new AlbumInfo(cursor.getPosition(), coverImageData, dateTaken));
          }
          else 
          {
            ai.mSize += 1;
          }
        } 
        while (cursor.moveToNext());

        // Rewinds the cursor so it is not left past the last row after the scan.
        final int pos = cursor.getPosition();
        if (pos != 0)
        {
          cursor.moveToFirst();
        }
      }
      
      mAlbumList = new ArrayList<>(mAlbumMap.values());
      
      Collections.sort(mAlbumList);
      
      return mAlbumList;
    }    
  }
  
  private static class ViewHolder
  {
    private ImageView mImagePreview;
    private ImageView mImageCheckmark;
    private View mCheckedImageMask;
    private TextView mTextViewAlbumTitle;
    private TextView mTextViewImagesCount;
    private View mLayoutAlbumSummary;
  }
  
  /**
   * Maps each checked id to its bucket and file path. The LinkedHashMap keeps the order in which
   * images were checked, and getCheckedImages returns them in that order.
   */
  @SuppressLint("UseSparseArrays") 
  private HashMap<Long, ImageValues> mCheckedImages = new LinkedHashMap<Long, ImageValues>();
  @SuppressLint("UseSparseArrays") 
  private HashMap<Integer, Integer> mCheckedImagesInAlbums = new HashMap<Integer, Integer>();
  /**
   * Ids whose thumbnail could not be produced. Finished loads add to this set, and nothing in this
   * class removes them.
   */
  private HashSet<Long> mBrokenImages = new HashSet<Long>();
  
  /**
   * Supplied by the caller and keyed by image id, so one cache can serve several adapters.
   */
  private final LruCache<Long, Bitmap> mMemoryCache;

  public GalleryAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags,
                        LruCache<Long, Bitmap> memoryCache)
  {
    super(context, layout, cursor, from, to, flags);
    
    mMemoryCache = memoryCache;
  }  
  
  /**
   * Rejects cursors that do not implement GalleryCursor and refreshes the column indices. The
   * checks are pruned only when the base cursor differs, so switching between the album list and
   * one album keeps every check. A null cursor clears all checks.
   */
  @Override
  public Cursor swapCursor(Cursor cursor) 
  {
    if (cursor != null)
    {
      if (!(cursor instanceof GalleryCursor))
      {
        throw new IllegalArgumentException("Cursor for GalleryAdapter must implement GalleryAdapter.GalleryCursor");
      }      
      
      // The indices must be current before the superclass swap leads to binding.
      initColumnIndices(cursor);
      
      if (mCursor != null && 
          !((GalleryCursor)cursor).getSupportWrappedCursor().equals(((GalleryCursor)mCursor).getSupportWrappedCursor()))
      {
        syncChecked(cursor); 
      }      
    }
    else
    {
      syncChecked(null);
    }    
    
    return super.swapCursor(cursor);
  }  
  
  /**
   * Reuses the ViewHolder kept in the view's tag and tags both image views with the row id, so
   * async loads can tell whether the view was rebound. An album cell then shows its title and
   * count without a checkmark. An image cell shows its checkmark and mask by checked state, or
   * hides both for a broken image.
   */
  @Override
  public void bindView(View view, Context context, Cursor cursor) 
  {
    ViewHolder vh = (ViewHolder)view.getTag();
    if (vh == null)
    {
      vh = new ViewHolder();
      vh.mImagePreview = (ImageView)view.findViewById(R.id.ft_gallery_preview_image);
      vh.mImageCheckmark = (ImageView)view.findViewById(R.id.checkmark);
      vh.mCheckedImageMask = view.findViewById(R.id.ft_gallery_image_checked_mask);
      vh.mTextViewAlbumTitle = (TextView)view.findViewById(R.id.ft_gallery_album_title);
      vh.mTextViewImagesCount = (TextView)view.findViewById(R.id.ft_gallery_album_images_count);
      vh.mLayoutAlbumSummary = view.findViewById(R.id.ft_gallery_album_summary);
      
      view.setTag(vh);
    }    
    
    final long id = cursor.getLong(IDX_ID);
    final boolean broken = mBrokenImages.contains(id);
    
    vh.mImagePreview.setTag(R.id.tag_gallery_image_view_id, id);
    vh.mImageCheckmark.setTag(R.id.tag_gallery_image_view_id, id);
    
    if (broken)
    {
      // Broken images are not loaded again. Clearing the drawable also drops any AsyncDrawable, so
      // a pending task for an older id no longer matches this view.
      vh.mImagePreview.setImageDrawable(null);
    }
    else 
    {
      final int orientation= cursor.getInt(IDX_ORIENTATION);
      loadBitmap(id, orientation, vh.mImagePreview, vh.mImageCheckmark);
    }
    
    if (cursor instanceof AlbumsCursorWrapper)
    {
      vh.mLayoutAlbumSummary.setVisibility(View.VISIBLE);
      
      final int bucketId = cursor.getInt(IDX_BUCKET_ID);
      final String bucketDisplayName = cursor.getString(IDX_BUCKET_DISPLAY_NAME);
      
      vh.mCheckedImageMask.setVisibility(View.GONE);
      vh.mImageCheckmark.setVisibility(View.INVISIBLE);
      
      vh.mTextViewAlbumTitle.setText(bucketDisplayName);

      AlbumInfo info = ((AlbumsCursorWrapper)cursor).getAlbumByBucketId(bucketId);        
      // Example: an album of 40 images with 3 checked shows the formatted string built from 3 and
      // 40; with none checked it shows just 40.
      Integer cnt = mCheckedImagesInAlbums.get(bucketId);
      if (cnt == null || cnt == 0)
      {
        vh.mTextViewImagesCount.setText(StringUtils.intToString(info.getSize()));
      }
      else 
      {
        vh.mTextViewImagesCount.setText(Html.fromHtml(mContext.getString(R.string.ft_gallery_album_images_count, 
                                                                         cnt, 
                                                                         info.getSize())));
      }
      
      
      
    }
    else
    {
      vh.mLayoutAlbumSummary.setVisibility(View.GONE);
      
      if (broken)
      {
        vh.mCheckedImageMask.setVisibility(View.GONE);
        vh.mImageCheckmark.setVisibility(View.GONE);
      }
      else 
      {
        vh.mImageCheckmark.setVisibility(View.VISIBLE);
        
        if (mCheckedImages.containsKey(id))
        {
          vh.mCheckedImageMask.setVisibility(View.VISIBLE);
          vh.mImageCheckmark.setImageResource(R.drawable.btn_check_on_holo_white);
        }
        else 
        {
          vh.mCheckedImageMask.setVisibility(View.GONE);
          vh.mImageCheckmark.setImageResource(R.drawable.btn_check_off_holo_white);
        }        
      }
    }
  }
  
  /**
   * Builds each content URI by appending the id to the external images URI, in check order, and
   * maps it to the stored file path.
   */
  public Map<Uri, String> getCheckedImages()
  {
    final Map<Uri, String> result = new LinkedHashMap<Uri, String>(mCheckedImages.size());
    
    for (Map.Entry<Long, ImageValues> entry : mCheckedImages.entrySet())
    {
      result.put(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getKey().toString()), 
                                      entry.getValue().mData);
    }
    
    return result;
  }
  
  /**
   * Example: with 20 images checked, a 21st is refused and false is returned. Checking an id that
   * is already present replaces its values but still needs room below the cap.
   */
  public boolean setChecked(Long id, int bucketId, String data)
  {
    boolean result;
    
    if (mCheckedImages.size() < MAX_CHECKED_COUNT)
    {
      result = true;
      mCheckedImages.put(id, new ImageValues(bucketId, data));
      updateCheckedImagesInAlbums();
    }
    else 
    {
      result = false;
    }
    
    return result;
  }    
  
  public void setUnchecked(Long id)
  {
    mCheckedImages.remove(id);
    updateCheckedImagesInAlbums();
  }  
  
  public boolean isChecked(long id)
  {
    return mCheckedImages.containsKey(id);
  }
  
  public boolean isBroken(long id)
  {
    return mBrokenImages.contains(id);
  }
  
  /**
   * Saves the check map as one serializable value; loadState puts it back and rebuilds the
   * per-album counts.
   */
  public void saveState(Bundle outState)
  {
    outState.putSerializable(STATE_CHECKED_IMAGES, mCheckedImages);
  }
  
  public void loadState(Bundle savedInstanceState)
  {    
    // Expects a bundle that saveState filled.
    mCheckedImages = (HashMap<Long, ImageValues>)savedInstanceState.getSerializable(STATE_CHECKED_IMAGES);
    updateCheckedImagesInAlbums();
  }
  
  /**
   * Serializable so the check map can be stored in a Bundle.
   */
  private static class ImageValues implements Serializable
  {    
    private int mBucketId;
    private String mData;
    
    private ImageValues(int bucketId, String data)
    {
      mBucketId = bucketId;
      mData = data;
    }
  }
  
  /**
   * Column positions cached by initColumnIndices for the current cursor; bindView reads columns
   * through them.
   */
  private int IDX_ID;
  private int IDX_BUCKET_ID;
  private int IDX_BUCKET_DISPLAY_NAME;
  private int IDX_ORIENTATION;
  
  private void initColumnIndices(Cursor cursor)
  {
    IDX_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
    IDX_BUCKET_ID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
    IDX_BUCKET_DISPLAY_NAME = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    IDX_ORIENTATION = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
  }
  
  /**
   * Rebuilds the counts from scratch; for example, checks in buckets 5, 5 and 8 give 5 mapped to 2
   * and 8 mapped to 1.
   */
  private void updateCheckedImagesInAlbums()
  {
    mCheckedImagesInAlbums.clear();
    
    for (Map.Entry<Long, ImageValues> entry : mCheckedImages.entrySet())
    {
      final Integer bucketId = entry.getValue().mBucketId;
      
      Integer cnt = mCheckedImagesInAlbums.get(bucketId);
      if (cnt == null)
      {
        mCheckedImagesInAlbums.put(bucketId, 1);
      }
      else 
      {
        mCheckedImagesInAlbums.put(bucketId, mCheckedImagesInAlbums.get(bucketId) + 1);
      }
    }    
  }  
  
  /**
   * Drops checked ids that the new cursor's full image set lacks, then recounts; a null cursor
   * clears both maps.
   */
  private void syncChecked(Cursor cursor)
  {
    if (cursor != null)
    {
      for (Iterator<Long> iterator = mCheckedImages.keySet().iterator(); iterator.hasNext();)
      {
        final long id = iterator.next();
        if (!((GalleryCursor)cursor).albumImageExists(id))
        {
          iterator.remove();
        }
      }
      
      updateCheckedImagesInAlbums();
    }
    else 
    {
      mCheckedImages.clear();
      mCheckedImagesInAlbums.clear();
    }
  }
  
  /**
   * Keeps the first bitmap stored under a key, so a later load of the same id does not replace it.
   */
  private void addBitmapToMemoryCache(long key, Bitmap bitmap) 
  {
    if (getBitmapFromMemCache(key) == null) 
    {
       mMemoryCache.put(key, bitmap);
    }
  }

  private Bitmap getBitmapFromMemCache(long key) 
  {
    return mMemoryCache.get(key);
  }
  
  /**
   * Runs after an OutOfMemoryError during decoding and halves the cache's current size, for
   * example from 30 units to 15. A size of 1 gives 0, which leaves the cache unchanged.
   */
  private void trimMemoryCache()
  {    
    synchronized (mMemoryCache) 
    {
      final int newMaxSize = mMemoryCache.size() / 2;
      if (newMaxSize > 0)
      {
        mMemoryCache.trimToSize(newMaxSize);
      }
    }
  }

  /**
   * Loads one thumbnail off the main thread, rotates it by the image's orientation and caches it.
   * On the main thread it sets the bitmap only if the ImageView is still linked to this task. A
   * missing thumbnail marks the id broken and hides its checkmark if the view still shows that id.
   */
  class BitmapWorkerTaskNew extends AsyncTask<Long, Void, Bitmap> 
  {
    /**
     * Stays 0 until doInBackground runs, and cancelPotentialWork cancels a task whose id is still
     * 0.
     */
    private long mId = 0;
    private final WeakReference<ImageView> mImageViewReference;
    private final WeakReference<View> mCheckmarkViewReference;
    
    private boolean mBroken;
    private int mOrientation;

    public BitmapWorkerTaskNew(ImageView imageView, View checkmarkView, int orientation)
    {
      mImageViewReference = new WeakReference<ImageView>(imageView);
      mCheckmarkViewReference = new WeakReference<View>(checkmarkView);
      
      mOrientation = orientation;
    }
    
    @Override
    protected Bitmap doInBackground(Long... params) 
    {
      mId = params[0];
      Bitmap bitmap;
      
      try
      {
        // On OutOfMemoryError the cache is shrunk and the decode is tried once more; a second
        // failure propagates.
        bitmap = getThumbnail(mId);
      }
      catch (OutOfMemoryError e)
      {
        LOG.DO(TAG, "MediaStore.Images.Thumbnails.getThumbnail failed. Trying to reduce bitmap cache size.", e);        
        
        trimMemoryCache();
        
        bitmap = getThumbnail(mId);        
      }
      
      if (bitmap != null) // otherwise image is broken
      {
        addBitmapToMemoryCache(mId, bitmap);
      }
      
      return bitmap;
    }
    
    private Bitmap getThumbnail(long id)
    {
      // MINI_KIND asks MediaStore for its small thumbnail. A null result means no thumbnail could
      // be made, which marks the image broken.
      Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                                                           id, MediaStore.Images.Thumbnails.MINI_KIND, null);
      
      if (b != null)
      {
        b = rotateImage(b, mOrientation);
      }
      else
      {
        mBroken = true;
      }
      
      return b;
    }
    
    private Bitmap rotateImage(Bitmap image, int orientation)
    {
      Bitmap result;
      
      if (orientation != 0)
      {
        Matrix matrix = new Matrix();
        // Rotates about the centre by the orientation in degrees, so 90 or 270 swaps width and
        // height. The source is recycled only when a new bitmap was made, and any failure falls
        // back to the unrotated image.
        matrix.setRotate(orientation, 0.5f * image.getWidth(), 0.5f * image.getHeight());
        
        try 
        {
          result = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
          if (result != image)
          {
            image.recycle();
          }
        } 
        catch (Throwable t)
        {
          Log.w(TAG, "Failed to rotate thumbnail", t);
          
          result = image;
        }
      }
      else
      {
        result = image;
      }
      
      return result;
    }    
    
    @Override
    protected void onPostExecute(Bitmap bitmap) 
    {
      // A cancelled task's bitmap is not shown, even though doInBackground already cached it.
      if (isCancelled()) 
      {
        bitmap = null;
      }

      if (bitmap != null) 
      {
        ImageView imageView = mImageViewReference.get();
        // The view may have been rebound since the task started, so only the task held by its
        // current AsyncDrawable may set the image.
        BitmapWorkerTaskNew bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (this == bitmapWorkerTask && imageView != null) 
        {
          imageView.setImageBitmap(bitmap);
        }
      }
      
      if (mBroken)
      {
        final View checkmarkView = mCheckmarkViewReference.get();
        if (checkmarkView != null && !isViewReused(checkmarkView))
        {
          checkmarkView.setVisibility(View.GONE);
        }
        
        // The id is recorded even when the view was reused, so later binds skip loading it.
        mBrokenImages.add(mId);        
      }      
    }
    
    /**
     * True when the view's id tag is missing or belongs to a different image.
     */
    private boolean isViewReused(View view)
    {
      Long viewImageId = (Long)view.getTag(R.id.tag_gallery_image_view_id);
      return viewImageId == null || viewImageId.longValue() != mId;
    }
  }

  /**
   * A placeholder that links an ImageView to its loading task by weak reference, so the view can
   * find and cancel the task without keeping it alive.
   */
  static class AsyncDrawable extends BitmapDrawable 
  {
    private final WeakReference<BitmapWorkerTaskNew> bitmapWorkerTaskReference;

    public AsyncDrawable(Resources res, BitmapWorkerTaskNew bitmapWorkerTask) 
    {
        super(res, (Bitmap)null);
        bitmapWorkerTaskReference =
            new WeakReference<BitmapWorkerTaskNew>(bitmapWorkerTask);
    }

    public BitmapWorkerTaskNew getBitmapWorkerTask() 
    {
      return bitmapWorkerTaskReference.get();
    }
  }  
  
  /**
   * A cache hit sets the bitmap directly. Otherwise a task starts only if cancelPotentialWork
   * allows it, and its AsyncDrawable is set before execute, so the link is in place before the
   * task finishes.
   */
  private void loadBitmap(long id, int orientation, ImageView imageView, View checkmarkView) 
  {
    final Bitmap bitmap = getBitmapFromMemCache(id);
    if (bitmap != null) 
    {
      imageView.setImageBitmap(bitmap);
    }
    else 
    {
        if (cancelPotentialWork(id, imageView)) 
        {
            final BitmapWorkerTaskNew task = new BitmapWorkerTaskNew(imageView, checkmarkView, orientation);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(id);
        }    
    }
  }
  
  /**
   * Returns true when a new load should start: no task is attached, or the attached task has no id
   * yet or a different id, and that task is then cancelled. Returns false when the same id is
   * already loading.
   */
  public static boolean cancelPotentialWork(long id, ImageView imageView) 
  {
    final BitmapWorkerTaskNew bitmapWorkerTask = getBitmapWorkerTask(imageView);

    boolean result;
    
    if (bitmapWorkerTask != null) 
    {
        final long bitmapId = bitmapWorkerTask.mId;
        if (bitmapId == 0 || bitmapId != id) 
        {
          bitmapWorkerTask.cancel(true);
          result = true;
        } 
        else 
        {
          // The same work is already in progress.
          result = false;
        }
    } 
    else 
    {
      // No task associated with the ImageView
      result = true;
    }
    
    return result;
  }  
  
  /**
   * Returns null for a null view and for any drawable other than an AsyncDrawable, including a
   * finished bitmap.
   */
  private static BitmapWorkerTaskNew getBitmapWorkerTask(ImageView imageView) 
  {
    if (imageView != null) 
    {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) 
      {
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getBitmapWorkerTask();
      }
    }
    
    return null;
  }
}
