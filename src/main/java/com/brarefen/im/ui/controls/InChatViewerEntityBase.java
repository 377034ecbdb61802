/*
 * Shows one chat-history media entity as a full-size page. A video gets a fitted thumbnail with a
 * centred play button that opens the file in an external app. An image gets a zoomable
 * ImageViewTouch; small images are decoded at once, and otherwise a low-resolution cached copy or
 * a spinner is shown while an ImagesCache task is posted with this view.
 * updateImageToPreviewVersion and updateImageToFullVersion later swap in a bitmap, reusing the
 * click listener stored by rebuildLayout. They read mCurrentMediaEntity, so updateFromMediaEntity
 * must run first.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.adapters.InChatViewerAdapters;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.media.MediaStoreUtils;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;

public class InChatViewerEntityBase extends RelativeLayout {	
	
	/**
	 * Marks the zoomable view so updateImageToFullVersion can find it with findViewWithTag and
	 * carry over its display matrix.
	 */
	static private final String IMAGE_VIEW_TAG = "image_view_touch";
	
	public InChatViewerEntityBase(Context context) {
		super(context);		
	}
	
	/**
	 * Returns true for every entity type.
	 */
	public boolean isCanBeScrolled() { 
		return true; 
	}
		
	/**
	 * Rebuilds only when the entity differs by equals; a repeat call with an equal entity keeps
	 * the current views and ignores the new listener.
	 */
	public void updateFromMediaEntity(final HistoryManager.HistoryProvider.MediaEntity mediaEntity, OnClickListener listener) {
		if (mCurrentMediaEntity == null || !mCurrentMediaEntity.equals(mediaEntity) ) {
			mCurrentMediaEntity = mediaEntity;
			rebuildLayout(listener);
		}
	}
	
	/**
	 * Removes every child, then adds one full-size content view and at most one centred overlay. A
	 * video gets a thumbnail and play button, a decoded image a zoom view, a pending image a
	 * spinner over an empty clickable view, and a failed image the broken-content placeholder.
	 */
	private void rebuildLayout(final OnClickListener listener) {
		if (LOG.isLogEnabled())
			LOG.DO("InChatViewer", "rebuildLayout");		
		
		removeAllViews();
		
		View content_holder = null;
		View overlay = null;
		
		if (mCurrentMediaEntity.mType == HistoryManager.HistoryProvider.MediaEntity.TYPE_VIDEO) {
			ImageViewExS holder = new ImageViewExS(getContext());
			holder.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// If the thumbnail cannot be shown, the broken-content bitmap is used instead.
			holder.setThumbnailSource(mCurrentMediaEntity.mThumbnailSource, DummyImagesCache.INCHAT_VIEWER_BROKEN_CONTENT);
			holder.setSoundEffectsEnabled(false);
			holder.setOnClickListener(listener);
								
			content_holder = holder;
			ImageView play_btn_overlay = new ImageView(getContext());
			play_btn_overlay.setScaleType(ImageView.ScaleType.CENTER);			
			play_btn_overlay.setImageResource(R.drawable.ft_ic_video_overlay);
			
			// Tapping the play button opens the video file in whichever external app handles its
			// MIME type.
			play_btn_overlay.setOnClickListener(new OnClickListener() {              
                @Override		
                public void onClick(View view) {
                    try {
                    	final Intent intent = new Intent(Intent.ACTION_VIEW);
    					final String ext = StringUtils.extractFileExt(mCurrentMediaEntity.mMediaPath);
    					// An unknown extension gives a null MIME type, so the intent then carries
    					// the URI with no type.
    					final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    					if (LOG.isLogEnabled())
    						LOG.DO("InChatViewerEntityBase", ext + "     " + mime + "   (at: " + mCurrentMediaEntity.mMediaPath + ")");
    					// The file is wrapped in a content URI and read access is granted so the
    					// receiving app can open it.
    					final Uri uri = MediaStoreUtils.wrapToContentProvider(new File(mCurrentMediaEntity.mMediaPath), false);
    					intent.setDataAndType(uri, mime);
    					MediaStoreUtils.grantUriReadPermission(intent, uri);
    					// FLAG_ACTIVITY_CLEAR_TASK is only added on API 11 and later.
    					if (Build.VERSION.SDK_INT >= 11)
    			    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    					// With privacy protection on, the viewer is started for result from the
    					// topmost TalkActivity using the DONT_NEED_LOCK_APP request code instead
    					// of a plain startActivity.
    					if (PrivacyManager.isProtected()) {
    						TalkActivity.getTopmostActivity().startActivityForResult(intent, TalkApplication.DONT_NEED_LOCK_APP);
    					} else {
    						view.getContext().startActivity(intent);
    					}
                    } catch (Throwable t) {
                    	ToastHelper.showLong(R.string.ft_error_there_is_no_app_for_file);
                    	t.printStackTrace();
                    }

                }
            });
			overlay = play_btn_overlay;
		} else {
			// Kept so the views built later by the update methods forward clicks to the same
			// listener.
			mUsedListener = listener;
			
			final ImageViewTouch ivt = new ImageViewTouch(getContext());
			ivt.setTag(IMAGE_VIEW_TAG);
			ivt.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
				@Override
				public void onSingleTapConfirmed() {
					listener.onClick(ivt);
				}
			});
			
			Bitmap img = null;		
			boolean as_indeterminate = false;
			try {
				// A path already marked broken throws straight into the catch, leaving img null
				// and as_indeterminate false, so the broken placeholder is shown.
				if (InChatViewerAdapters.ImagesCache.isBroken(mCurrentMediaEntity.mMediaPath)) {
					if (LOG.isLogEnabled())
						LOG.DO("InChatViewer", "Image is broken");
					throw new IOException("Image already marked as broken");				
				}
				// inJustDecodeBounds reads only the dimensions without allocating pixels.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mCurrentMediaEntity.mMediaPath, options);
				int srcWidth = options.outWidth;
				int srcHeight = options.outHeight;
				// Images under 262144 pixels are decoded in full here. For example, 500x500
				// (250000) qualifies but 512x512 (262144) does not. If the bounds cannot be read,
				// both sizes are -1, giving 1, so a full decode is tried and, on a null result,
				// the cache fallback runs.
				if (srcWidth * srcHeight < 262144) 
				{
					try {
						img = BitmapFactory.decodeFile(mCurrentMediaEntity.mMediaPath);
					} catch (OutOfMemoryError e) {}
					if (img == null) {
						// If decoding failed then display the small cached image
						img = InChatViewerAdapters.ImagesCache.getLowCache(mCurrentMediaEntity.mMediaPath);
						// The low-resolution copy is shown now while a load task is posted for
						// this view.
						if (img != null) {
							InChatViewerAdapters.ImagesCache.postLoadTask(mCurrentMediaEntity.mMediaPath, this);
						} else {
							// With no cached copy there is nothing to show yet, so a spinner is
							// used and a preview task is posted.
							as_indeterminate = true;
							InChatViewerAdapters.ImagesCache.postLoadPreviewTask(mCurrentMediaEntity.mMediaPath, this);
						}
					}
				} else {
					img = InChatViewerAdapters.ImagesCache.getLowCache(mCurrentMediaEntity.mMediaPath);
					if (img != null) {
						InChatViewerAdapters.ImagesCache.postLoadTask(mCurrentMediaEntity.mMediaPath, this);
					} else {
						as_indeterminate = true;
						InChatViewerAdapters.ImagesCache.postLoadPreviewTask(mCurrentMediaEntity.mMediaPath, this);
					}
				}
			} catch (Throwable t) {
				if (LOG.isLogEnabled())
					LOG.DO("InChatViewerEntityBase", "Error while decoding TYPE_IMAGE bitmap", t);
			}
			
			if (img != null) {
				// The image starts fitted to the screen, with zoom limits of 1x to 10x.
				ivt.setImageBitmap(img, null, 1.0F, 10F);
				ivt.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
				content_holder = ivt;
			} else {
				// In the spinner case content_holder stays null, so an empty clickable view is
				// placed under the spinner.
				if (as_indeterminate){
					ProgressBar progress = new ProgressBar(getContext());
					progress.setIndeterminate(true);
					overlay = progress;
				} else {
					ImageViewExS holder = new ImageViewExS(getContext());
					holder.setScaleType(ImageView.ScaleType.FIT_CENTER);
					holder.setImageBitmap(DummyImagesCache.INCHAT_VIEWER_BROKEN_CONTENT);
					content_holder = holder;
				}
			}				
		}
		if (content_holder != null) {
			addView(content_holder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);				
		} else {		
			// This view still takes taps for the listener when there is no content view.
			View view = new View(getContext());
			view.setOnClickListener(listener);				
			addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		if (overlay != null) {
			// The overlay keeps its own size and is centred over the content.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(overlay, lp);
		}
	}
	
	/**
	 * Set only on the image path of rebuildLayout, then reused by both update methods.
	 */
	private OnClickListener mUsedListener;
	
	/**
	 * For image entities, replaces all children with a tagged zoom view of the given bitmap, or
	 * with the broken placeholder if it is null; video entities are left untouched.
	 */
	public void updateImageToPreviewVersion(Bitmap preview_image) {		
		if (mCurrentMediaEntity.mType == HistoryManager.HistoryProvider.MediaEntity.TYPE_IMAGE) {
			removeAllViews();
			if (preview_image != null) {
				final ImageViewTouch ivt = new ImageViewTouch(getContext());
				ivt.setTag(IMAGE_VIEW_TAG);
				ivt.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
					@Override
					public void onSingleTapConfirmed() {
						mUsedListener.onClick(ivt);
					}
				});
		
				ivt.setImageBitmap(preview_image, null, 1.0F, 10F);
				ivt.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
				addView(ivt, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				ImageViewExS holder = new ImageViewExS(getContext());
				holder.setOnClickListener(mUsedListener);
				holder.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.setImageBitmap(DummyImagesCache.INCHAT_VIEWER_BROKEN_CONTENT);
				addView(holder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}			
		}
	}
	
	/**
	 * For image entities, replaces the content with the full bitmap. When a tagged zoom view
	 * exists, its display matrix and -1 zoom limits are passed instead of the 1x to 10x defaults.
	 * The new view is not tagged, so a second call finds no tagged view and uses the defaults. A
	 * null bitmap shows the entity thumbnail instead.
	 */
	@SuppressWarnings("unused")
	public void updateImageToFullVersion(Bitmap full_image) {
		if (mCurrentMediaEntity.mType == HistoryManager.HistoryProvider.MediaEntity.TYPE_IMAGE) {
			// The lookup must come before removeAllViews, which detaches the old view.
			ImageViewTouch old_ivt = (ImageViewTouch) findViewWithTag(IMAGE_VIEW_TAG); // Грохнем вьюху, но сохраним матрицу уже приведённого изображения
			removeAllViews();
			if (full_image != null) {
				final ImageViewTouch ivt = new ImageViewTouch(getContext());
				ivt.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
					@Override
					public void onSingleTapConfirmed() {
						mUsedListener.onClick(ivt);
					}
				});
				float minZoom = 1.0F;
				float maxZoom = 10F;
				Matrix displayMatrix = null;
				if (old_ivt != null) {
					minZoom = -1;
					maxZoom = -1;
					displayMatrix = old_ivt.getDisplayMatrix();
				}			
				ivt.setImageBitmap(full_image, displayMatrix, minZoom, maxZoom);
				ivt.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);				
				addView(ivt, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			} else {
				ImageViewExS holder = new ImageViewExS(getContext());
				holder.setOnClickListener(mUsedListener);
				holder.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.setThumbnailSource(mCurrentMediaEntity.mThumbnailSource, DummyImagesCache.INCHAT_VIEWER_BROKEN_CONTENT);
				addView(holder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}		
		}
	}
			
	/**
	 * Null until the first updateFromMediaEntity call.
	 */
	private HistoryManager.HistoryProvider.MediaEntity mCurrentMediaEntity;
}
