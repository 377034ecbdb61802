/*
 * Shows one gallery image full screen, zooming it out of its thumbnail's position in the topmost
 * GalleryActivity on entry and back into it on close. onCreate shows any bitmap passed in the
 * intent at once and starts a loader that decodes the image file in the background. onLoadFinished
 * puts the decoded bitmap on the view, or stores it for the entry animation's end listener while a
 * zoom runs. getBounds and getAnimationClipBounds fill the shared start rectangle, start scale and
 * clip rectangles used by both zoom directions. A tap or back press closes the screen, falling
 * back to a plain fade when no thumbnail or GalleryActivity can be found.
 */
package com.brarefen.im.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import android.animation.RectEvaluator;
import com.brarefen.im.R;
import com.brarefen.im.ui.controls.ImageViewTouchClippable;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.media.MediaStoreUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class GalleryPreviewActivity extends TalkActivity implements LoaderManager.LoaderCallbacks<Bitmap> {
    /**
     * Intent extra keys; onCreate requires the id and file path extras and throws
     * IllegalArgumentException if either is missing, while the bitmap and orientation are
     * optional.
     */
    public static final String EXTRA_IMAGE_BITMAP = "bitmap";
    public static final String EXTRA_IMAGE_ORIENTATION = "orientation";
    public static final String EXTRA_IMAGE_FILE_PATH = "file_path";
    public static final String EXTRA_IMAGE_ID = "id";

    private static final String TAG = "GalleryPreviewActivity";

    /**
     * The only loader id handled by onCreateLoader; any other id yields a null loader.
     */
    private static final int BITMAP_LOADER = 0;

    private static final String LOADER_ARG_ID = "id";
    private static final String LOADER_ARG_ORIENTATION = "orientation";
    private static final String LOADER_ARG_FILE_PATH = "file_path";

    /**
     * Saved so that after recreation getBounds still has the bitmap's aspect ratio before the
     * loader delivers again.
     */
    private static final String STATE_BITMAP_WIDTH = "bitmap_width";
    private static final String STATE_BITMAP_HEIGHT = "bitmap_height";

    // Allows to catch the first run of the activity.
    // After the activity recreation (e.g. on the screen rotation) the
    // zoom animation is skipped.
    private boolean mFirstRun = true;

    private FrameLayout mLayout;
    private View mBackground;
    private ImageViewTouchClippable mImageView;
    /**
     * Non-null only while a zoom AnimatorSet runs; taps are ignored and loaded bitmaps are only
     * stored while it is set, and the listeners reset it to null.
     */
    private Animator mCurrentAnimator;
    private int mAnimationDuration;

    // Original rectangles
    private final Rect mStartBounds = new Rect();
    /**
     * After getBounds, the preview container's visible rectangle in its own coordinates, so its
     * left/top is the image view's resting x/y.
     */
    private final Rect mFinalBounds = new Rect();
    /**
     * Global offset of the container, subtracted from both rectangles to move them out of screen
     * coordinates.
     */
    private final Point mGlobalOffset = new Point();

    // Scaling ratio of mStartBounds to mFinalBounds
    private float mStartScale;

    // Bitmap related stuff
    private float mBitmapWidth;
    /**
     * Kept as floats so the aspect-ratio divisions in getBounds use float arithmetic.
     */
    private float mBitmapHeight;
    /**
     * Latest bitmap delivered by the loader; owned by the loader, which may recycle it, so
     * onLoaderReset drops this reference.
     */
    private Bitmap mBitmap;

    /**
     * Property names for ObjectAnimator, which drives each through the target's matching setter,
     * e.g. "clipBounds" calls setClipBounds(Rect) on the image view.
     */
    private static final String CLIP_BOUNDS = "clipBounds";
    private static final String ALPHA = "alpha";
    private static final String SCALE_X = "scaleX";
    private static final String SCALE_Y = "scaleY";
    private static final String X = "x";
    private static final String Y = "y";

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_gallery_preview_window);

        // Length in milliseconds of both the entry and the exit zoom.
        mAnimationDuration = 200;
        mLayout = (FrameLayout) findViewById(R.id.ft_gallery_preview_frame);
        mBackground = findViewById(R.id.ft_gallery_preview_background);
        mImageView = (ImageViewTouchClippable) findViewById(R.id.ft_gallery_preview_image);
        mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mImageView.setDoubleTapEnabled(false);

        // Pivoting at the top-left corner makes scaling grow from the view's x/y, so the animated
        // x/y can be the top-left of the scaled start rectangle computed in getBounds.
        ViewCompat.setPivotX(mImageView, 0.0f);
        ViewCompat.setPivotY(mImageView, 0.0f);
        mImageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // A tap during a running zoom is ignored, so an exit cannot start in the middle of
                // the entry animation.
                if (mCurrentAnimator == null) {
                    finishWithAnimation();
                }
            }
        });

        Intent intent = getIntent();

        // Long.MIN_VALUE marks a missing id, which is rejected just below.
        long id = intent.getLongExtra(EXTRA_IMAGE_ID, Long.MIN_VALUE);
        String filePath = intent.getStringExtra(EXTRA_IMAGE_FILE_PATH);
        int orientation = intent.getIntExtra(EXTRA_IMAGE_ORIENTATION, 0);
        Bitmap bitmap = (Bitmap) BundleIntentTools.getObjectExtraAndRemove(intent, EXTRA_IMAGE_BITMAP);

        if ((id == Long.MIN_VALUE) || (filePath == null)) {
            throw new IllegalArgumentException();
        }

        // A passed-in preview bitmap gives the view a drawable and its size right away, which the
        // entry zoom in onResume needs before the full decode arrives.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
        }

        // Get bitmap in the background
        Bundle args = new Bundle();
        args.putLong(LOADER_ARG_ID, id);
        args.putString(LOADER_ARG_FILE_PATH, filePath);
        args.putInt(LOADER_ARG_ORIENTATION, orientation);

        // initLoader reuses an existing loader after recreation, and its onStartLoading hands back
        // the cached bitmap instead of decoding again.
        getSupportLoaderManager().initLoader(BITMAP_LOADER, args, this);

        // After recreation the entry zoom is skipped and the saved sizes replace those taken from
        // the intent bitmap.
        if (savedInstanceState != null) {
            mFirstRun = false;
            mBitmapWidth = savedInstanceState.getFloat(STATE_BITMAP_WIDTH);
            mBitmapHeight = savedInstanceState.getFloat(STATE_BITMAP_HEIGHT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putFloat(STATE_BITMAP_WIDTH, mBitmapWidth);
        outState.putFloat(STATE_BITMAP_HEIGHT, mBitmapHeight);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Create event listener because the layout rect is unknown until after the layout
        // phase of the current frame.

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (mFirstRun)) {
            // Cleared before registering so later onResume calls never add another listener; the
            // listener below removes itself, so it runs for one frame only.
            mFirstRun = false;
            mLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Runs after layout, so getGlobalVisibleRect and the view's bitmap rectangle
                    // have real values; returning false cancels this frame's draw so the image is
                    // not shown once at full size before the animation sets its start values.
                    if (mImageView.getDrawable() != null) {
                        try {
                            startWithZoomAnimation();
                        } catch (GalleryActivityNotFoundException e) {
                            // Without a GalleryActivity there is no thumbnail to zoom from, so the
                            // screen closes.
                            finish();
                        }
                    }

                    mLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                    return false;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        Loader<Bitmap> loader = null;

        switch (id) {
            case BITMAP_LOADER:
                loader = new BitmapLoader(
                        this,
                        args.getLong(LOADER_ARG_ID),
                        args.getString(LOADER_ARG_FILE_PATH),
                        args.getInt(LOADER_ARG_ORIENTATION));
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            mBitmapWidth = mBitmap.getWidth();
            mBitmapHeight = mBitmap.getHeight();
            // While a zoom runs the bitmap is only stored; the entry animation's end listener puts
            // mBitmap on the view.
            if (mCurrentAnimator == null) {
                try {
                    mImageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    if (LOG.isLogEnabled()) LOG.DO(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        // The loader recycles its bitmap on reset, so the reference must not be used afterwards.
        mBitmap = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startWithZoomAnimation() throws GalleryActivityNotFoundException {
        // Cancelling runs the old set's cancel listener, which clears mCurrentAnimator before the
        // new set replaces it.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        getBounds();

        // Empty start bounds mean no thumbnail rectangle was found; the image is then shown in
        // place without any animation.
        if (!mStartBounds.isEmpty()) {
            Rect underScaleClipRect = new Rect();
            Rect overScaleClipRect = new Rect();

            getAnimationClipBounds(underScaleClipRect, overScaleClipRect);

            AnimatorSet set = new AnimatorSet();
            // x/y move from the scaled start corner to the container origin and scale goes from
            // mStartScale to 1, while the clip widens from the centred square of the displayed
            // bitmap to the whole bitmap rectangle and the background fades in from 0 to 1.
            set.play(ObjectAnimator.ofFloat(mImageView, X, mStartBounds.left, mFinalBounds.left))
                    .with(ObjectAnimator.ofFloat(mImageView, Y, mStartBounds.top, mFinalBounds.top))
                    .with(ObjectAnimator.ofFloat(mImageView, SCALE_X, mStartScale, 1f))
                    .with(ObjectAnimator.ofFloat(mImageView, SCALE_Y, mStartScale, 1f))
                    .with(ObjectAnimator.ofObject(mImageView, CLIP_BOUNDS, new RectEvaluator(), overScaleClipRect, underScaleClipRect))
                    .with(ObjectAnimator.ofFloat(mBackground, ALPHA, 0f, 1f));
            set.setDuration(mAnimationDuration);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @SuppressLint("NewApi")
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Now that nothing is animating, the fully decoded bitmap replaces the
                    // preview, and the clip is removed so the whole view can be seen.
                    if (mBitmap != null) {
                        try {
                            mImageView.setImageBitmap(mBitmap);
                        } catch (Exception e) {
                            LOG.DO(TAG, e.getMessage(), e);
                        }
                    }

                    mImageView.setClipBounds(null);

                    mCurrentAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentAnimator = null;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
            mCurrentAnimator = set;
        }
    }

    /**
     * Zoom exit on Honeycomb and later when the view has a drawable; otherwise, or when the
     * GalleryActivity is gone, a fade-out.
     */
    private void finishWithAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mImageView.getDrawable() != null) {
                try {
                    finishWithZoomAnimation();
                } catch (GalleryActivityNotFoundException e) {
                    finishWithFadeOutAnimation();
                }
            } else {
                finishWithFadeOutAnimation();
            }
        } else {
            finishWithFadeOutAnimation();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void finishWithZoomAnimation() throws GalleryActivityNotFoundException {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        getBounds();

        if (!mStartBounds.isEmpty()) {
            // Drops any pinch zoom or pan the user applied, so the view starts from the
            // fit-to-screen mapping that getBounds and getAnimationClipBounds assume.
            mImageView.resetMatrix();

            Rect underScaleClipRect = new Rect();
            Rect overScaleClipRect = new Rect();

            getAnimationClipBounds(underScaleClipRect, overScaleClipRect);

            // TODO: think about nonlinear x, y animation!
            AnimatorSet set = new AnimatorSet();
            // Single-value animators run from each property's current value, reversing the entry:
            // back to the thumbnail corner and scale, clip shrinking to the centred square,
            // background fading to 0.
            set.play(ObjectAnimator.ofFloat(mImageView, X, mStartBounds.left))
                    .with(ObjectAnimator.ofFloat(mImageView, Y, mStartBounds.top))
                    .with(ObjectAnimator.ofFloat(mImageView, SCALE_X, mStartScale))
                    .with(ObjectAnimator.ofFloat(mImageView, SCALE_Y, mStartScale))
                    .with(ObjectAnimator.ofObject(mImageView, CLIP_BOUNDS, new RectEvaluator(), underScaleClipRect, overScaleClipRect))
                    .with(ObjectAnimator.ofFloat(mBackground, ALPHA, 1f, 0f));
            set.setDuration(mAnimationDuration);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The activity finishes whether the exit ends or is cancelled, so a back press
                    // during the exit still closes it.
                    finish();

                    mCurrentAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    finish();

                    mCurrentAnimator = null;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
            mCurrentAnimator = set;
        } else {
            finishWithFadeOutAnimation();
        }
    }

    /**
     * Fills mStartBounds, mFinalBounds and mStartScale; mStartBounds is emptied first and stays
     * empty when the thumbnail has no visible rectangle, which the callers treat as "no zoom".
     */
    private void getBounds() throws GalleryActivityNotFoundException {
        mStartBounds.setEmpty();

        Intent intent = getIntent();
        long id = intent.getLongExtra(EXTRA_IMAGE_ID, Long.MIN_VALUE);

        // Get the relative visibility rectangle
        GalleryActivity activity = getGalleryActivity();
        // Null is handled below as "thumbnail not visible".
        Rect visibleRect = activity.getThumbnailGlobalBounds(id);

        if (visibleRect != null) {
            mStartBounds.set(visibleRect);

            // Get the container global bounds and calculate a relative mRectangle
            mLayout.getGlobalVisibleRect(mFinalBounds, mGlobalOffset);
            mStartBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);
            mFinalBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

            float finalImageWidth;
            float finalImageHeight;

            // Fits the bitmap inside the container; e.g. a 2000x1000 bitmap (ratio 2) in a
            // 1080x1920 container (ratio 0.5625) is wider, so it displays 1080x540.
            if ((mBitmapWidth / mBitmapHeight) > ((float) mFinalBounds.width() / (float) mFinalBounds.height())) {
                // Extend image width to fit the mRectangle
                finalImageWidth = mFinalBounds.width();
                finalImageHeight = mFinalBounds.width() * mBitmapHeight / mBitmapWidth;
            } else {
                // Extend image height to fit the mRectangle
                finalImageHeight = mFinalBounds.height();
                finalImageWidth = mFinalBounds.height() * mBitmapWidth / mBitmapHeight;
            }

            // Animate from the original mStartBounds to the extended image mFinalBounds.
            // Keeping the mapping of X axis in the middle.
            // What will be happening on Y axis depends on the ratio of widths.

            float zoomedExtendedXOffset;
            float zoomedExtendedYOffset;

            // Landscape case, continuing the example with a 200x200 thumbnail at (100,300):
            // mStartScale = 200/540 ≈ 0.370, scaled image width 400 and scaled container height ≈
            // 711; the start rectangle widens by 100 per side to left 0, the X offset is
            // (400-400)/2 = 0 and the Y offset is round((711-200)/2) = 256, so top becomes 44 and
            // the centred image lands at y≈300.
            if ((mBitmapWidth / mBitmapHeight) > 1.0f) {
                // Image is wider then it's height
                mStartScale = (float) mStartBounds.height() / finalImageHeight;
                float zoomedExtendedWidth = mStartScale * finalImageWidth;
                float zoomedExtendedHeight = mStartScale * mFinalBounds.height();

                // Determine what will happen on Y axis by distortion the mRectangle width
                float zoomedExtendedDeltaWidth = (zoomedExtendedWidth - mStartBounds.width()) / 2.0f;
                mStartBounds.left -= Math.round(zoomedExtendedDeltaWidth);
                mStartBounds.right += Math.round(zoomedExtendedDeltaWidth);

                // Calculate how we should move the initial mapping to keep the original proportions
                zoomedExtendedXOffset = (((mFinalBounds.width() * mStartScale) - mStartBounds.width()) / 2.0f);
                zoomedExtendedYOffset = ((zoomedExtendedHeight - mStartBounds.height()) / 2.0f);
            } else {
                // Image height is larger then it's width
                mStartScale = (float) mStartBounds.width() / finalImageWidth;
                float zoomedExtendedHeight = mStartScale * finalImageHeight;
                float zoomedExtendedWidth = mStartScale * mFinalBounds.width();

                // Determine what will happen on X axis by distortion the mRectangle height
                float zoomedExtendedDeltaHeight = (zoomedExtendedHeight - mStartBounds.height()) / 2.0f;
                mStartBounds.top -= Math.round(zoomedExtendedDeltaHeight);
                mStartBounds.bottom += Math.round(zoomedExtendedDeltaHeight);

                // Calculate how we should move the initial mapping to keep the original proportions
                zoomedExtendedXOffset = ((zoomedExtendedWidth - mStartBounds.width()) / 2.0f);
                zoomedExtendedYOffset = (((mFinalBounds.height() * mStartScale) - mStartBounds.height()) / 2.0f);
            }

            // Moves the rectangle to where the view's top-left corner must sit at mStartScale so
            // that the fitted image covers the thumbnail; only left and top are animated.
            mStartBounds.left -= Math.round(zoomedExtendedXOffset);
            mStartBounds.right -= Math.round(zoomedExtendedXOffset);
            mStartBounds.top -= Math.round(zoomedExtendedYOffset);
            mStartBounds.bottom -= Math.round(zoomedExtendedYOffset);
        }
    }

    /**
     * underScaleClipBounds receives the displayed bitmap rectangle in view coordinates;
     * overScaleClipRect receives that rectangle cut on its longer side to a centred square, e.g.
     * 1080x540 at top 690 gives 270 to 810 horizontally, which at scale 0.370 spans the 200-pixel
     * thumbnail width.
     */
    private void getAnimationClipBounds(Rect underScaleClipBounds, Rect overScaleClipRect) {
        // We need to clip our bitmap to simulate the fit to screen
        RectF initialBitmapDisplayMapping = mImageView.getBitmapRect();

        underScaleClipBounds.left = Math.round(initialBitmapDisplayMapping.left);
        underScaleClipBounds.top = Math.round(initialBitmapDisplayMapping.top);
        underScaleClipBounds.right = Math.round(initialBitmapDisplayMapping.right);
        underScaleClipBounds.bottom = Math.round(initialBitmapDisplayMapping.bottom);

        int horizontalOffset = 0;
        int verticalOffset = 0;

        // Only the longer axis gets an offset; for a square rectangle both offsets are 0, so the
        // two clips are equal.
        if (initialBitmapDisplayMapping.width() > initialBitmapDisplayMapping.height()) {
            horizontalOffset = Math.round((initialBitmapDisplayMapping.width() - initialBitmapDisplayMapping.height()) / 2.0f);
        }
        if (initialBitmapDisplayMapping.width() > initialBitmapDisplayMapping.height()) {
            verticalOffset = 0;
        } else {
            verticalOffset = Math.round((initialBitmapDisplayMapping.height() - initialBitmapDisplayMapping.width()) / 2.0f);
        }

        overScaleClipRect.left = underScaleClipBounds.left + horizontalOffset;
        overScaleClipRect.top = underScaleClipBounds.top + verticalOffset;
        overScaleClipRect.right = underScaleClipBounds.right - horizontalOffset;
        overScaleClipRect.bottom = underScaleClipBounds.bottom - verticalOffset;
    }

    /**
     * Turns a missing or mismatched activity into a checked exception, which callers answer with
     * finish() or a fade-out.
     */
    private GalleryActivity getGalleryActivity() throws GalleryActivityNotFoundException {
        Activity activity = TalkActivity.getTopmostActivity(GalleryActivity.class);

        if ((activity == null) || !(activity instanceof GalleryActivity)) {
            LOG.DO(TAG, "Cannot get reference to GalleryActivity.");
            throw new GalleryActivityNotFoundException();
        }

        return (GalleryActivity) activity;
    }

    private void finishWithFadeOutAnimation() {
        // No enter animation for the activity below and the platform fade-out for this one.
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Decodes the image file in the background, caching its last result and recycling any bitmap
     * it replaces or discards.
     */
    private static class BitmapLoader extends AsyncTaskLoader<Bitmap> {
        private static final String TAG = "GalleryPreviewActivity.BitmapLoader";

        private long mId;
        private String mFilePath;
        private int mOrientation;
        private Bitmap mBitmap;

        public BitmapLoader(Context context, long id, String filePath, int orientation) {
            super(context);
            mId = id;
            mFilePath = filePath;
            mOrientation = orientation;
        }

        @Override
        protected void onStartLoading() {
            // A cached bitmap is handed back without decoding again, e.g. after the activity is
            // recreated.
            if (mBitmap != null) {
                deliverResult(mBitmap);
            } else {
                forceLoad();
            }
        }

        @Override
        public Bitmap loadInBackground() {
            Bitmap bitmap = null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // On OutOfMemoryError the sample size doubles, 1, 2, 4 up to 1024, eleven tries in
            // all; a null result without an error ends the loop at once.
            int factor = 1;

            // Retry decoding with a doubled sample size while running out of memory
            while (factor <= 1024) {
                try {
                    opts.inSampleSize = factor;
                    bitmap = BitmapFactory.decodeFile(mFilePath, opts);
                    break;
                } catch (OutOfMemoryError e) {
                    LOG.DO(TAG, e.getMessage(), e);
                    factor <<= 1;
                }
            }

            if (bitmap != null) {
                // The orientation from the intent is applied to the decoded image.
                bitmap = BitmapUtils.rotateImage(bitmap, mOrientation);
            } else {
                // When decoding the file fails, the media store thumbnail for the id is used
                // instead, and any error here just leaves the result null.
                try {
                    bitmap = MediaStoreUtils.getThumbnail(getContext().getContentResolver(), mId, null);
                } catch (OutOfMemoryError|RuntimeException e) {
                    LOG.DO(TAG, e.toString(), e);
                }
                if (bitmap != null) {
                    bitmap = BitmapUtils.rotateImage(bitmap, mOrientation);
                }
            }

            return bitmap;
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(Bitmap bitmap) {
            super.onCanceled(bitmap);

            if (bitmap != null) {
                onReleaseResources(bitmap);
            }
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Stops any running load, then frees and forgets the cached bitmap.
            onStopLoading();

            if (mBitmap != null) {
                onReleaseResources(mBitmap);
                mBitmap = null;
            }
        }

        @Override
        public void deliverResult(Bitmap bitmap) {
            if (isReset()) {
                if (bitmap != null) {
                    onReleaseResources(bitmap);
                }
            }

            // The new result becomes the cache and reaches the callbacks only while the loader is
            // started; the previous bitmap, if different, is recycled after delivery.
            Bitmap oldBitmap = mBitmap;
            mBitmap = bitmap;

            if (isStarted()) {
                super.deliverResult(bitmap);
            }

            if ((oldBitmap != bitmap) && (oldBitmap != null)) {
                onReleaseResources(oldBitmap);
            }
        }

        private void onReleaseResources(Bitmap bitmap) {
            // Frees the bitmap's pixel memory; it cannot be drawn afterwards.
            bitmap.recycle();
        }
    }

    /**
     * Checked exception raised by getGalleryActivity when no GalleryActivity is on top.
     */
    @SuppressWarnings("serial")
    private class GalleryActivityNotFoundException extends Exception {
    }
}
