package com.brarefen.im.ui.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager.HistoryProvider.MediaEntity;
import com.brarefen.im.ui.controls.InChatViewerEntityBase;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InChatViewerAdapters {

	/**
	 * Pager adapter for the in-chat media viewer. Each page is a fresh InChatViewerEntityBase, and
	 * the page view itself is the key object the pager tracks.
	 */
	public static class Pages extends PagerAdapter {
	
		private OnClickListener mListener;
		
		private ArrayList<MediaEntity> mEntities = new ArrayList<MediaEntity>();
		
		public Pages(OnClickListener listener) {
			mListener = listener;
		}
		
		/**
		 * Copies the given entities into the adapter's own list, so later changes to the caller's
		 * list do not reach the pager until refill is called again.
		 */
		public void refill(ArrayList<MediaEntity> newEntities) {
			mEntities.clear();
			mEntities.addAll(newEntities);
			notifyDataSetChanged();
		}
	
		@Override
		public int getCount() { return mEntities.size(); }
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the key object and the view are the
			// same instance.
			return view.equals(object);
		}

	    /**
	     * Called when a new page is being instantiated.
	     *
	     * @param container The containing View in which the page will be shown.
	     * @param position The page position to be instantiated.
	     * @return Returns the view created for the page.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	// Pages are never reused. destroyItem drops the view, and a revisited position builds
	    	// a new one.
	    	InChatViewerEntityBase view = new InChatViewerEntityBase(container.getContext());
			view.updateFromMediaEntity(mEntities.get(position), mListener);
			container.addView(view);
	    	return view;
	    }

	    /*
	     * Called when a page is no longer needed and is being removed.
	     * Removes the view that was added in #instantiateItem(ViewGroup, int).
	     *
	     * @param container The containing View from which the page will be removed.
	     * @param position The page position  to be removed.
	     * @param object  as returned by #instantiateItem(ViewGroup, int)
	     */
	    @Override
	    public void destroyItem(ViewGroup collection, int position, Object view) {
	    	collection.removeView((View) view);
	    }    

	    public void resetItem(int position) {
	    }
	    
	    /**
	     * Called when the adapter views need to be saved.
	     * @return An empty Bundle.
	     */
	    @Override
	    public Parcelable saveState() {
	    	// No page state is saved, so the pager starts fresh after a state restore.
	    	Bundle b = new Bundle();
	    	return b;
	    }
	    
	    /**
	     * Called when the adapter views need to be restored.
	     * @param state Parcelable representing the current state.  This is typically
	     * that which was previously returned by #saveState().
	     * @param loader ClassLoader for the restored objects.
	     */
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	    	Bundle bundle = (Bundle) state;
	    }
	}
	
	/**
	 * Grid adapter of square previews. Decoding runs in an AsyncTask, and each cell's ImageView
	 * holds its running task through an AsyncDrawable.
	 */
	public static class GridCells extends ArrayAdapter<MediaEntity> {
			
		private static final String TAG = "InChatViewerAdapters.GridCells";
		
		/**
		 * Integer.MIN_VALUE marks the width as not yet computed. It is set once on the first
		 * getView and shared by every load task.
		 */
		private int mColumnWidth = Integer.MIN_VALUE;
		private final int NUM_COLUMNS_VERT_IMAGES;
		private final int NUM_COLUMNS_HORIZ_IMAGES;
		
		private LayoutInflater mInflater;
		
		public GridCells(Context context, int numColumnsVert, int numColumnsHoriz) {
			super(context, 0, new ArrayList<MediaEntity>());
			
			NUM_COLUMNS_VERT_IMAGES = numColumnsVert;
			NUM_COLUMNS_HORIZ_IMAGES = numColumnsHoriz;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
	    	View view = convertView;
	    	if (view == null) {
	    		if (mInflater == null) {
	    			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		}
	    		view = mInflater.inflate(R.layout.ft_inchat_media_viewer_grid_item, parent, false);
	    	}
	    	
	    	// The parent must be a GridView or this cast throws. The maximum width across both
	    	// orientations is used, so the value stays valid after rotation.
	    	if (mColumnWidth == Integer.MIN_VALUE) {
	    		mColumnWidth = getGridViewMaxColumnWidth(context, (GridView) parent);
	    	}
	    	MediaEntity mediaEntity = getItem(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.ft_gallery_preview_image);
			

			// Files that failed to decode before are not retried. The cell is left empty until
			// dropResources clears the marks.
			if (ImagesCache.isBrokenGridItem(mediaEntity.mMediaPath)) {
				if (LOG.isLogEnabled()) {
					LOG.DO("GridCells", "Image is broken");
				}
				imageView.setImageBitmap(null);
			} else {
				loadBitmap(mediaEntity, imageView);
			}
			
			return view;
		}
		
	    /**
	     * Wrapper for getColumnWidth method
	     * 
	     * @param a_res Resources
	     * @param grid Grid view in which cells are going to be placed
	     * 
	     * @returns computed column width
	     */
	    @SuppressLint("NewApi")
		private int getGridViewColumnWidthCompat(Resources a_res, GridView grid) {
	    	int columnWidth;
	    	// Below API 16 the width is derived from the parent's width. For example, a width of
	    	// 720, no padding, spacing 8 and 3 columns gives (720 + 8) / 3 - 8 = 234, and three
	    	// cells of 234 plus two gaps of 8 fill 718.
	    	if (Build.VERSION.SDK_INT >= 16) {
	    		columnWidth = grid.getColumnWidth();
	    	} else {
	    		int paddingLeft = grid.getPaddingLeft();
	    		int paddingRight = grid.getPaddingRight();
		        int horizontalSpacing = (int) a_res.getDimension(R.dimen.ft_gallery_grid_spacing);
		        int units = a_res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT? NUM_COLUMNS_VERT_IMAGES : NUM_COLUMNS_HORIZ_IMAGES;
		        int gridWidth = ((ViewGroup) grid.getParent()).getWidth();
		        columnWidth = ((gridWidth - paddingLeft - paddingRight + horizontalSpacing) / units) - horizontalSpacing;
	    	}
	        return columnWidth;
	    }
	    
		/**
		 * Computes grid item's max width based on screen dimensions and orientation
		 * 
		 * @param a_context Context
		 * @param grid	The GridView
		 * 
		 * @return maximum possible grid's item width 
		 */
		@SuppressLint("NewApi")
		private int getGridViewMaxColumnWidth(Context a_context, GridView grid) {
	    	// The context must be an Activity, or this cast throws.
	    	Display display = ((Activity) a_context).getWindowManager().getDefaultDisplay();
	    	Resources res = a_context.getResources();
	    	int paddingLeft = grid.getPaddingLeft();
	    	int paddingRight = grid.getPaddingRight();
            int horizontalSpacing = (int) res.getDimension(R.dimen.ft_gallery_grid_spacing);
	    	int w, h;
	        if (Build.VERSION.SDK_INT >= 13) {
	            Point size = new Point();
	            display.getSize(size);
	            w = size.x;
	            h = size.y;
	        } else {
	            w = display.getWidth();
	            h = display.getHeight();
	        }
	        // Picks the orientation that gives the wider cell. For example, at 1280x720 with 5
	        // landscape columns and 3 portrait columns, 1280/5 = 256 beats 720/3 = 240, so the
	        // long side is divided.
	        return Math.max(w, h) / (float) NUM_COLUMNS_HORIZ_IMAGES > Math.min(w, h) / (float) NUM_COLUMNS_VERT_IMAGES
	        		? (Math.max(w, h) - paddingLeft - paddingRight + horizontalSpacing) / NUM_COLUMNS_HORIZ_IMAGES - horizontalSpacing
	        		: (Math.min(w, h) - paddingLeft - paddingRight + horizontalSpacing) / NUM_COLUMNS_VERT_IMAGES - horizontalSpacing;
		}
		
		/**
		 * Loads preview bitmap for grid view item or retrieves it from cache
		 * 
		 * @param mediaEntity	Media entity to be loaded
		 * @param imageView	Image view reference
		 */
		private void loadBitmap(MediaEntity mediaEntity, ImageView imageView) {
			Bitmap bmp = ImagesCache.getLowCacheGridItem(mediaEntity.mMediaPath);
			// A cache hit replaces any AsyncDrawable. A task still running for this cell then
			// finds itself detached and drops its result.
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			} else if (cancelPotentialWork(mediaEntity.mSid, imageView)) {
			    	final BitmapWorkerTask task = new BitmapWorkerTask(imageView, mediaEntity);
			    	final AsyncDrawable asyncDrawable = new AsyncDrawable(getContext().getResources(), task);
			    	imageView.setImageDrawable(asyncDrawable);
			    	// The entity is passed in the constructor, so execute takes no parameters.
			    	task.execute();
			}
		}
		
		class BitmapWorkerTask extends AsyncTask<MediaEntity, Void, Bitmap> {
		    /**
		     * A weak reference, so a pending task does not keep a scrolled-away cell alive.
		     */
		    private final WeakReference<ImageView> mImageViewReference;
		    private MediaEntity mMediaEntity;

		    public BitmapWorkerTask(ImageView imageView, MediaEntity mediaEntity) {
		    	mImageViewReference = new WeakReference<ImageView>(imageView);
		    	mMediaEntity = mediaEntity;
		    }

		    @Override
		    protected Bitmap doInBackground(MediaEntity... params) {
		    	Bitmap bmp = null;
		    	try {
		    		bmp = ImagesCache.loadGridPreview(mMediaEntity.mMediaPath, mColumnWidth);
		    	} catch (OutOfMemoryError | RuntimeException e) {
		    		if (LOG.isLogEnabled()) {
						LOG.DO(TAG, e.toString(), e);
					}
		    	}
		        return bmp;
		    }
		    
		    @Override
		    protected void onPostExecute(Bitmap bitmap) {
		        if (bitmap != null) {
			        if (isCancelled()) {
			            bitmap.recycle();
			            return;
			        }
			        final ImageView imageView = mImageViewReference.get();
			        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			        // Sets the bitmap only if the cell still shows this task's AsyncDrawable. A
			        // recycled cell that was rebound to another entity keeps its newer load.
			        if (this == bitmapWorkerTask && imageView != null) {
		                imageView.setImageBitmap(bitmap);
			        }
		        }
		    }
		}
		
		/**
		 * Empty placeholder that ties an ImageView to its running task. The task is held weakly.
		 */
		static class AsyncDrawable extends BitmapDrawable {
		    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		    public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
		        super(res, (Bitmap) null);
		        bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		    }

		    public BitmapWorkerTask getBitmapWorkerTask() {
		        return bitmapWorkerTaskReference.get();
		    }
		}
		
		/**
		 * Checks if another running task was already associated with the same ImageView.
		 * If so and it loads a different entity, the previous task is cancelled.
		 * @param mediaEntitySid sid of the media entity to be loaded by the task
		 * @param imageView The ImageView to be checked.
		 * @return false if the same work is already in progress, true otherwise.
		 */
		public static boolean cancelPotentialWork(long mediaEntitySid, ImageView imageView) {
		    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		    if (bitmapWorkerTask != null) {
		        final long bitmapData = bitmapWorkerTask.mMediaEntity.mSid;
		        // A sid of 0 never counts as the same work, so such a load is always restarted.
		        if (bitmapData != 0 && bitmapData == mediaEntitySid) {
		            // The same work is already in progress.
		            return false;
		        } else {
		            // Cancel previous task.
		            bitmapWorkerTask.cancel(true);
		        }
		    }
		    return true;
		}
		
		/**
		* @param imageView Any imageView
		* @return Retrieve the currently active work task (if any) associated with this imageView.
		* Null if there is no such task.
		*/
		private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	       if (imageView != null) {
	           final Drawable drawable = imageView.getDrawable();
	           if (drawable instanceof AsyncDrawable) {
	               final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	               return asyncDrawable.getBitmapWorkerTask();
	           }
	        }
	        return null;
		}
	 }
	
	/**
	 * Static, process-wide bitmap cache and decoders. Grid previews, viewer previews and broken
	 * marks share the same maps. Grid entries are told apart by constructGridItemKey.
	 */
	public static class ImagesCache {
		
		private static final String TAG = "InChatViewerAdapters.ImagesCache";
		
		private static Handler mPreviewHandler;
		private static Handler mFullHandler;
		
		private static final LruCache<String, Bitmap> mLowCache;
		private static final Map<String, Object> mBrokenMarks = new HashMap<String, Object>();
		
		private static final Set<InChatViewerEntityBase> mTasks = new HashSet<InChatViewerEntityBase>();
		
		static {
			// The cache gets a quarter of the heap, counted in KB. For example, a 64 MB heap gives
			// 65536 KB and a cache of 16384 KB. sizeOf must use the same unit.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 4;
			mLowCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
	                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	            }
			};
			// Separate threads for previews and full images, so a slow full decode never delays
			// the previews queued behind it.
			HandlerThread t = new HandlerThread("Preview images loader");
			t.start();
			mPreviewHandler = new Handler(t.getLooper());
			
			t = new HandlerThread("Full images loader");
			t.start();
			mFullHandler = new Handler(t.getLooper());
		}
		
	    public static void dropResources() {
	    	mLowCache.evictAll();
	    	
	    	synchronized (mBrokenMarks) {
	    		// Clearing the marks lets files that failed before be decoded again.
	    		mBrokenMarks.clear();
	    	}
			
			synchronized (mTasks) {
				mTasks.clear();
			}
		}
		
		public static void dropRunnables() {
			// Removes only queued tasks. A decode already running still finishes and delivers its
			// result.
			mPreviewHandler.removeCallbacksAndMessages(null);
			mFullHandler.removeCallbacksAndMessages(null);
		}
		
		public static Bitmap getLowCache(String image_path) {
			return mLowCache.get(image_path);
		}
		
		public static void saveLowCache(String image_path, Bitmap image) {
			mLowCache.put(image_path, image);
		}
		
		/**
		 * Retrieves grid item bitmap for a media entity from cache
		 * 
		 * @param image_path	Media entity full path
		 * @return Grid preview bitmap or null if it's not cached yet
		 */
		public static Bitmap getLowCacheGridItem(String image_path) {
			return mLowCache.get(constructGridItemKey(image_path));
		}
		
		/**
		 * Saves grid item bitmap to the cache for a media entity full path
		 * 
		 * @param image_path	Media entity full path
		 * @param image	Grid item preview bitmap
		 */
		public static void saveLowCacheGridItem(String image_path, Bitmap image) {
			mLowCache.put(constructGridItemKey(image_path), image);
		}
		
		public static boolean isBroken(String image_path) {
			synchronized (mBrokenMarks) {
				Object mark = mBrokenMarks.get(image_path);
				return mark != null;
			}
		}
		
		public static void setBroken(String image_path) {
			synchronized (mBrokenMarks) {
				mBrokenMarks.put(image_path, new Object());
			}
		}
		
		/**
		 * Checks grid item bitmap for a media entity is broken or not
		 * 
		 * @param image_path	Media entity full path
		 * @return true if grid item bitmap is broken
		 */
		public static boolean isBrokenGridItem(String image_path) {
			synchronized (mBrokenMarks) {
				Object mark = mBrokenMarks.get(constructGridItemKey(image_path));
				return mark != null;
			}
		}
		
		/**
		 * Sets broken grid item bitmap mark for a media entity
		 *
		 * @param image_path	Media entity full path
		 */
		public static void setBrokenGridItem(String image_path) {
			synchronized (mBrokenMarks) {
				mBrokenMarks.put(constructGridItemKey(image_path), new Object());
			}
		}
		
		private static String constructGridItemKey(String image_path) {
			// The "@" prefix keeps a grid preview and a viewer preview of the same path from
			// overwriting each other in the cache and in the broken marks.
			return "@" + image_path;
		}
		
		public static void postLoadPreviewTask(final String image_path, final InChatViewerEntityBase receiver) {
			
			mPreviewHandler.post(
				new MTTask() {
					@Override
					public void execute() {
						try {
							final Bitmap preview = loadPreview(image_path);
							MT.post(new MTTask() {
								@Override
								public void execute() {
									// The receiver is called even with null, so it can show that
									// the preview failed.
									receiver.updateImageToPreviewVersion(preview);
								}
							});
							// The full image is queued only after the preview decoded, so an
							// unreadable file is never given a full-size decode.
							if (preview != null) {
								postLoadTask(image_path, receiver);
							}
						} catch (Throwable t) {
							if (LOG.isLogEnabled()) {
								LOG.DO("InChatViewer", "Error while decoding full image", t);
							}
							MT.post(new MTTask() {
								@Override
								public void execute() {
									receiver.updateImageToPreviewVersion(null);
								}
							});
						}
					}
				}
			);
		}
		
		public static void postLoadTask(final String image_path, final InChatViewerEntityBase receiver) {

	    	mFullHandler.post(
				new MTTask	() {
					@Override
					public void execute() {
						try {
							final Bitmap full_image = loadFullSize(image_path);
							// A null or failed full decode leaves the receiver showing the
							// preview.
							if (full_image != null) {
								MT.post(new MTTask() {
									@Override
									public void execute() {
										receiver.updateImageToFullVersion(full_image);
									}
								});
							}
						} catch (Throwable t) {
							if (LOG.isLogEnabled()) {
								LOG.DO("InChatViewer", "Error while decoding full image", t);
							}
						}
					}
				}
			);
		}
		
		/**
		 * Load grid preview bitmap to fit in and fill gallery grid item
		 * 
		 * @param image_path	Media entity final absolute path
		 * @param columnWidth	Grid column width
		 * @return	loaded preview bitmap
		 */
		private static Bitmap loadGridPreview(String image_path, int columnWidth) {
			Matrix drawMatrix = null;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(image_path, opts);
			
			int src_width = opts.outWidth;
			int src_height = opts.outHeight;
				
			// Determine how much to scale down the image
			int min_side = src_width < src_height? src_width : src_height;
			// The sample brings the shorter side down towards the column width. For example, a
			// 3000x2000 image and a column of 234 give 2000 / 234 = 8.
			int sample_size = min_side > columnWidth ? min_side / columnWidth : 1;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample_size;
				
			Bitmap preview = BitmapFactory.decodeFile(image_path, opts);
	
			if (preview == null) {
				// A null decode marks the grid item broken, so getView stops retrying it.
				setBrokenGridItem(image_path);
				if (LOG.isLogEnabled()) {
					LOG.DO(
						TAG,
						"BitmapFactory.decodeFile returned null."
					);
				}
			} else {
				
				int dwidth = preview.getWidth();
				int dheight = preview.getHeight();
				drawMatrix = new Matrix();
				float curWidth = 0, curHeight = 0;
				float scale;
				// The shorter side is scaled to exactly columnWidth, and the longer side
				// overflows. For example, 375x250 to a column of 234 gives a scale of 0.936, a
				// width of 351, and an offset of (234 - 351) / 2 = -58.5.
				if (dwidth > dheight) {
					scale = (float) columnWidth / (float) dheight;
					curWidth = (columnWidth - dwidth * scale) * 0.5f;
				} else {
					scale = (float) columnWidth / (float) dwidth;
					curHeight = (columnWidth - dheight * scale) * 0.5f;
				}
				drawMatrix.setScale(scale, scale);
				// The EXIF rotation is applied after the scale, so the rotated result keeps the
				// scaled size.
				drawMatrix.postConcat(BitmapUtils.prepareMatrixForEXIFRotation(image_path));
				Bitmap scaledBitmap = Bitmap.createBitmap(preview, 0, 0, dwidth, dheight, drawMatrix, scale < 1 ? true : false);
				// A quarter-turn rotation swaps the axes, so the offsets swap with them.
				if ((scaledBitmap.getWidth() > scaledBitmap.getHeight()) != (dwidth > dheight)) {
					float swap = curWidth;
					curWidth = curHeight;
					curHeight = swap;
				}

				// createBitmap can return its source unchanged, and recycling it in that case
				// would destroy the result.
				if (preview != scaledBitmap) {
					preview.recycle();
				}
				
				drawMatrix.setTranslate((int) (curWidth + 0.5f), (int) (curHeight + 0.5f));
				Bitmap mutableScaledBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
				scaledBitmap.recycle();
				new Canvas(mutableScaledBitmap).drawBitmap(mutableScaledBitmap, drawMatrix, null);
				
				preview = Bitmap.createBitmap(mutableScaledBitmap, 0, 0, columnWidth, columnWidth);
				mutableScaledBitmap.recycle();
					
				saveLowCacheGridItem(image_path, preview);
			}
				
			return preview;
		}
		
		private static Bitmap loadPreview(String image_path) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(image_path, opts);
			
			int src_width = opts.outWidth;
			int src_height = opts.outHeight;
				
			// Determine how much to scale down the image
			int max_side = Math.max(src_width, src_height);
			// Previews aim at about 512 px on the longer side. Any image above 512 is sampled by
			// at least 2, so 700 gives 700 / 512 = 1, which is raised to 2, giving 350.
			int sample_size = max_side > 512 ? max_side / 512 : 1;
			if (max_side > 512) {
				sample_size = max_side / 512;
				if (sample_size < 2) {
					sample_size = 2;
				}
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample_size;
				
			Bitmap preview = BitmapFactory.decodeFile(image_path, opts);
	
			if (preview == null) {
				// Marks the plain path, not the grid key. The two kinds of failure are tracked
				// separately.
				setBroken(image_path);
			} else {
				Matrix orientation = BitmapUtils.prepareMatrixForEXIFRotation(image_path);
				preview = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), orientation, false);
					
				saveLowCache(image_path, preview);
			}
				
			return preview;
		}
		
		private static Bitmap loadFullSize(String image_path) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(image_path, opts);
			
			int max_side = Math.max(opts.outWidth, opts.outHeight);
			// Images up to 2000 px on the longer side are decoded at full size.
			if (max_side > 2000) {
				opts.inJustDecodeBounds = false;
				// With less than 90 MB available, the sampling is stronger. A 5000 px side is
				// sampled by 4 to 1250 px here, but by 2 to 2500 px otherwise.
				if (FastResources.MAX_AVAILABLE_MEMORY < 90 * 1024 * 1024) {
					if (max_side > 8000) {
						opts.inSampleSize = 8;
					} else if (max_side > 6000) {
						opts.inSampleSize = 6;
					} else if (max_side > 4000) {
						opts.inSampleSize = 4;
					} else if (max_side > 2000) {
						opts.inSampleSize = 2;
					}
				} else {
					if (max_side > 8000) {
						opts.inSampleSize = 4;
					} else if (max_side > 4000) {
						opts.inSampleSize = 2;
					} else if (max_side > 2000) {
						opts.inSampleSize = 1;
					}
				}
			} else {
				opts.inJustDecodeBounds = false;
			}
				
			Bitmap full_image = BitmapFactory.decodeFile(image_path, opts);
			if (full_image != null) {
				// Decoding ignores EXIF orientation, so the rotation is applied here.
				Matrix orientation = BitmapUtils.prepareMatrixForEXIFRotation(image_path);
				full_image = Bitmap.createBitmap(full_image, 0, 0, full_image.getWidth(), full_image.getHeight(), orientation, false);
			}
				
			return full_image;
		}
	}
}
