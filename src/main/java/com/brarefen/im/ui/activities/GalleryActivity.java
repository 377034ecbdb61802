/*
 * Image picker screen that lists the device's external-storage images, first as albums and then as
 * the images of one chosen album, and hands the checked images to a listener passed in through the
 * launch intent. onCreate takes the listener back from the intent and builds the grid and adapter
 * over an LRU thumbnail cache kept in a retained fragment, and prepareLoader starts the cursor
 * loader once storage read permission is present. onLoadFinished installs the albums cursor or
 * reopens the album remembered in mCurrentAlbumBucketId. Item clicks then swap between album and
 * image cursors or toggle checks, and the send button, Back and onDestroy report the outcome to
 * the listener.
 */
package com.brarefen.im.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore.Images.Media;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.ui.adapters.GalleryAdapter;
import com.brarefen.im.ui.adapters.GalleryAdapter.AlbumInfo;
import com.brarefen.im.ui.adapters.GalleryAdapter.AlbumsCursorWrapper;
import com.brarefen.im.utils.BundleIntentTools;

import java.util.Map;

public class GalleryActivity extends TalkActivity implements OnItemClickListener, OnClickListener,
        LoaderCallbacks<Cursor>, OnItemLongClickListener {
    public static void launch(TalkActivity parent, OnImagesSelectedListener listener) {
        Intent i = new Intent(parent, GalleryActivity.class);
        // The listener goes in as an object extra under LISTENER_EXTRA, and onCreate reads it back
        // with getObjectExtraAndRemove using the same key.
        BundleIntentTools.putObjectExtra(i, LISTENER_EXTRA, listener);
        parent.startActivity(i);
    }

    /**
     * On the send button, onImagesSelected follows finish(); on the system gallery button,
     * onSystemGalleryClicked follows finish(). onDestroy may also call onImagesSelectionCanceled
     * when nothing is checked, so the system gallery path with no checks can deliver both calls.
     */
    public interface OnImagesSelectedListener {
        void onImagesSelectionCanceled();

        /**
         * The map is the adapter's getCheckedImages result, keyed by image Uri with the file path
         * read from Media.DATA as the value.
         */
        void onImagesSelected(Map<Uri, String/*fileName*/> checkedImages);

        void onSystemGalleryClicked();
    }

    /**
     * Headless fragment found by TAG whose field outlives activity recreation, so thumbnails
     * decoded before a rotation are reused afterwards.
     */
    public static class RetainFragment extends Fragment {
        private static final String TAG = "RetainFragment";
        public LruCache<Long, Bitmap> mRetainedCache;

        /**
         * Returns the fragment already registered under TAG when there is one, and only creates
         * and adds a new one otherwise.
         */
        public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RetainFragment();
                fm.beginTransaction().add(fragment, TAG).commit();
            }
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retaining the instance keeps mRetainedCache through configuration changes, where the
            // activity and its adapter are rebuilt.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // This runs only when the fragment really goes away, not on a rotation while retained,
            // so the bitmaps are dropped just once.
            if (mRetainedCache != null) {
                mRetainedCache.evictAll();
            }
        }
    }

    /**
     * Wraps the media cursor in AlbumsCursorWrapper inside loadInBackground, so onLoadFinished
     * gets either the wrapper or null and can cast without checking.
     */
    private static class GalleryCursorLoader extends CursorLoader {
        public GalleryCursorLoader(Context context, Uri uri, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = super.loadInBackground();
            return c != null ? new AlbumsCursorWrapper(c) : null;
        }
    }

    private class OnSystemGalleryButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The screen is finished before the callback, so the listener acts after this activity
            // has been asked to close.
            finish();

            if (mListener != null) {
                mListener.onSystemGalleryClicked();
            }
        }
    }

    /**
     * Album tiles use fewer, wider columns than image tiles; configureGridView picks between the
     * VERT pair in portrait and the HORIZ pair otherwise.
     */
    private static final int NUM_COLUMNS_HORIZ_ALBUMS = 4;
    private static final int NUM_COLUMNS_VERT_ALBUMS = 2;
    private static final int NUM_COLUMNS_HORIZ_IMAGES = 5;
    private static final int NUM_COLUMNS_VERT_IMAGES = 3;
    /**
     * Vibration length in milliseconds when a check is refused because the limit is reached.
     */
    private static final long VIBRATOR_MILLISECONDS_MAX_IMAGES = 500;

    private static final String LISTENER_EXTRA = "listener_extra";
    private static final String STATE_CURRENT_ALBUM_BUCKET_ID = "current_album_bucket_id";
    private static final String STATE_GRID_VIEW_ALBUMS_POSITION = "grid_view_albums_position";

    private static final int GALLERY_LOADER = 0;

    private GalleryAdapter mAdapter;
    private GridView mGridView;
    private Button mButtonSend;
    private TextView mButtonSendText;
    private Button mButtonSelect;

    private OnImagesSelectedListener mListener;

    /**
     * Integer.MIN_VALUE means the album list is shown; any other value is the bucket id of the
     * open album, saved and restored so onLoadFinished can reopen it.
     */
    private int mCurrentAlbumBucketId = Integer.MIN_VALUE;
    /**
     * First visible position of the album grid, kept when an album opens so Back can scroll the
     * list back to it.
     */
    private int mGridViewAlbumsPosition;

    /**
     * Latest loaded wrapper; both the album list and every per-album image cursor are built from
     * it.
     */
    private AlbumsCursorWrapper mAlbumsCursorWrapper;

    /**
     * Set by prepareLoader when no loader exists yet; its onPermissionGranted reruns prepareLoader
     * with the same flag.
     */
    @Nullable
    private PermissionsDialog.PermissionsGrantResult permissionsHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ft_gallery_window);

        final Intent incomingIntent = getIntent();
        if (incomingIntent.hasExtra(LISTENER_EXTRA)) {
            mListener = (OnImagesSelectedListener)
                    BundleIntentTools.getObjectExtraAndRemove(incomingIntent, LISTENER_EXTRA);
        }

        View systemGalleryButton = findViewById(R.id.ft_system_gallery_btn);
        systemGalleryButton.setOnClickListener(new OnSystemGalleryButtonClickListener());

        mGridView = (GridView) findViewById(R.id.ft_gallery_grid);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        View emptyView = findViewById(android.R.id.empty);
        mGridView.setEmptyView(emptyView);

        // The cache is fetched before the adapter is built so the adapter shares the retained
        // instance.
        LruCache<Long, Bitmap> memoryCache = getMemoryCache();

        // The adapter starts with no cursor and empty column mappings; rows appear only once
        // onLoadFinished supplies a cursor.
        mAdapter = new GalleryAdapter(this, R.layout.ft_gallery_grid_item, null,
                new String[]{}, new int[]{}, 0, memoryCache);
        mGridView.setAdapter(mAdapter);

        // The album id and check state are restored before the loader delivers, so onLoadFinished
        // reopens the same album and the send button shows the restored count.
        if (savedInstanceState != null) {
            mCurrentAlbumBucketId = savedInstanceState.getInt(STATE_CURRENT_ALBUM_BUCKET_ID);
            mGridViewAlbumsPosition = savedInstanceState.getInt(STATE_GRID_VIEW_ALBUMS_POSITION);
            mAdapter.loadState(savedInstanceState);
        }

        mButtonSelect = (Button) findViewById(R.id.ft_gallery_select_button);
        mButtonSend = (Button) findViewById(R.id.ft_gallery_send_button);
        mButtonSendText = (TextView) findViewById(R.id.ft_gallery_send_button_text);

        mButtonSend.setOnClickListener(this);

        updateSendButton();

        prepareLoader(true);
    }

    /**
     * Does nothing when the loader already exists, so repeated calls from onCreate and onResume
     * start it only once. With askPermissions true, PermissionsDialog.checkPermissions gets the
     * handler; with false, only hasPermissions is consulted. onResume passes false.
     */
    private void prepareLoader(final boolean askPermissions) {
        LoaderManager manager = getSupportLoaderManager();
        Loader loader = manager.getLoader(GALLERY_LOADER);

        // start the gallery loader if it doesn't exist yet
        if (loader == null) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
                @Override
                public void onPermissionGranted() {
                    prepareLoader(askPermissions);
                }
            };
            if (askPermissions ? PermissionsDialog.checkPermissions(permissionsHandler, true, permissions) :
                    PermissionsDialog.hasPermissions(permissions)) {
                manager.initLoader(GALLERY_LOADER, null, GalleryActivity.this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The grid has no width before its first layout, so the column setup runs just before the
        // first draw. The listener removes itself to run once, and returning false skips that
        // frame so the next one uses the new columns.
        mGridView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        configureGridView();

                        mGridView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });

        prepareLoader(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancellation is reported only when nothing is checked and state is not being saved.
        // This covers closing the screen through Back or the system gallery button.
        if (mListener != null && !isSavingState() && mAdapter.getCheckedImages().isEmpty()) {
            mListener.onImagesSelectionCanceled();
        }
        mListener = null;

        // The stored listener extra is dropped only when the activity is not being recreated.
        if (!isSavingState()) {
            BundleIntentTools.removeObjectExtra(getIntent(), LISTENER_EXTRA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_CURRENT_ALBUM_BUCKET_ID, mCurrentAlbumBucketId);
        outState.putInt(STATE_GRID_VIEW_ALBUMS_POSITION, mGridViewAlbumsPosition);
        mAdapter.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves an open album, which is any adapter cursor other than the albums
        // wrapper. The screen closes only when the album list is shown or nothing is loaded.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !(cursor instanceof AlbumsCursorWrapper) && mAlbumsCursorWrapper != null) {
            setWindowTitle(R.string.ft_gallery_title);

            mCurrentAlbumBucketId = Integer.MIN_VALUE;
            // swapCursor returns the per-album cursor without closing it, which leaves
            // mAlbumsCursorWrapper open for reuse.
            mAdapter.swapCursor(mAlbumsCursorWrapper);

            // The column count must change before setSelection, or the saved position would be
            // applied to the image layout.
            configureGridView();
            mGridView.setSelection(mGridViewAlbumsPosition);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // Bucket id is read for both cursor types: in album mode it selects the album, in
            // image mode it is stored with the check.
            final int IDX_BUCKET_ID = cursor.getColumnIndexOrThrow(Media.BUCKET_ID);
            int bucketId = cursor.getInt(IDX_BUCKET_ID);

            if (cursor instanceof AlbumsCursorWrapper) {
                mCurrentAlbumBucketId = bucketId;

                final int IDX_BUCKET_DISPLAY_NAME =
                        cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
                String bucketDisplayName = cursor.getString(IDX_BUCKET_DISPLAY_NAME);

                AlbumsCursorWrapper albumsCursor = (AlbumsCursorWrapper) cursor;
                AlbumInfo info = albumsCursor.getAlbumByPosition(position);

                setWindowTitle(bucketDisplayName);

                // The album scroll position is saved before the swap, since onBackPressed restores
                // it.
                mGridViewAlbumsPosition = mGridView.getFirstVisiblePosition();
                // The loader sorts by bucket id, so each album's rows are adjacent; the image
                // cursor is built from the album's cover position and size within the shared
                // wrapper.
                mAdapter.swapCursor(mAlbumsCursorWrapper.new AlbumImagesCursorWrapper(
                        info.getCoverImagePosition(), info.getSize()));

                configureGridView();
            } else {
                // Images the adapter marks as broken cannot be checked.
                if (!mAdapter.isBroken(id)) {
                    boolean mustUpdateList = false;
                    if (mAdapter.isChecked(id)) {
                        mAdapter.setUnchecked(id);
                        mustUpdateList = true;
                    } else {
                        final int IDX_DATA = cursor.getColumnIndexOrThrow(Media.DATA);
                        String fileName = cursor.getString(IDX_DATA);

                        // the image is being checked
                        if (mAdapter.setChecked(id, bucketId, fileName)) {
                            mustUpdateList = true;
                        }
                        // no more images can be checked
                        else {
                            alertMaxCountChecked();
                        }
                    }

                    // The grid and button are refreshed only when a check actually changed.
                    if (mustUpdateList) {
                        mAdapter.notifyDataSetChanged();
                        updateSendButton();
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // Only acts in image mode on an image that is not broken and has a file path; otherwise it
        // returns false.
        if (cursor != null && cursor instanceof AlbumsCursorWrapper.AlbumImagesCursorWrapper &&
                !mAdapter.isBroken(id) && cursor.moveToPosition(position)) {
            final int IDX_DATA = cursor.getColumnIndexOrThrow(Media.DATA);
            String fileName = cursor.getString(IDX_DATA);
            if (fileName != null) {
                final int IDX_ORIENTAION = cursor.getColumnIndexOrThrow(Media.ORIENTATION);

                Intent intent = new Intent(this, GalleryPreviewActivity.class);

                intent.putExtra("id", id);
                intent.putExtra("file_path", fileName);
                intent.putExtra("orientation", cursor.getInt(IDX_ORIENTAION));

                // A cached thumbnail goes along with the preview intent only when one is in the
                // memory cache.
                Bitmap bitmap = getMemoryCache().get(id);
                if (bitmap != null) {
                    BundleIntentTools.putObjectExtra(intent, "bitmap", bitmap);
                }

                startActivity(intent);
                // Returning true consumes the long press, so the same item's click (a check
                // toggle) is not also delivered.
                return true;
            }
        }
        return false;
    }

    /**
     * Only mButtonSend is wired to this handler, and it is visible only with at least one check.
     * The map is therefore non-empty, and onDestroy does not also report a cancel.
     */
    @Override
    public void onClick(View v) {
        finish();

        if (mListener != null) {
            mListener.onImagesSelected(mAdapter.getCheckedImages());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (loaderId) {
            case GALLERY_LOADER:
                // A null projection returns every column. Ordering by bucket id and then
                // DATE_ADDED descending keeps each album together with its newest image first.
                cursorLoader = new GalleryCursorLoader(this,
                        Media.EXTERNAL_CONTENT_URI, null, null, null,
                        Media.BUCKET_ID + "," + Media.DATE_ADDED + " DESC");
                break;
        }
        // Any id other than GALLERY_LOADER yields null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            mAlbumsCursorWrapper = (AlbumsCursorWrapper) cursor;

            // The loader can deliver again after data changes, so the open album is looked up
            // again by bucket id rather than by position.
            if (mCurrentAlbumBucketId == Integer.MIN_VALUE) {
                mAdapter.changeCursor(mAlbumsCursorWrapper);
                configureGridView();
            } else {
                AlbumInfo info = mAlbumsCursorWrapper.getAlbumByBucketId(mCurrentAlbumBucketId);
                if (info != null) {
                    Cursor c = mAlbumsCursorWrapper.getSupportWrappedCursor();
                    // The album title is read from the raw cursor at the album's cover row,
                    // because the image cursor is not built yet.
                    c.moveToPosition(info.getCoverImagePosition());

                    final int IDX_BUCKET_DISPLAY_NAME =
                            c.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
                    String bucketDisplayName = c.getString(IDX_BUCKET_DISPLAY_NAME);
                    setWindowTitle(bucketDisplayName);

                    // changeCursor closes the previous adapter cursor, unlike the swapCursor calls
                    // used when switching between views of the same load.
                    mAdapter.changeCursor(
                            mAlbumsCursorWrapper.new AlbumImagesCursorWrapper(info.getCoverImagePosition(), info.getSize()));

                    configureGridView();
                } else {
                    // The remembered album no longer exists, so the view falls back to the album
                    // list and resets the sentinel.
                    mCurrentAlbumBucketId = Integer.MIN_VALUE;
                    mAdapter.changeCursor(mAlbumsCursorWrapper);
                    configureGridView();
                }
            }
        } else {
            mAdapter.changeCursor(null);
            mAlbumsCursorWrapper = null;
        }

        updateSendButton();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter's cursor so it stops using the loader's cursor after the reset.
        mAdapter.changeCursor(null);
    }

    /**
     * Returns the on-screen rectangle of the visible thumbnail whose adapter item id matches, or
     * null when that item is not visible. Child index is position minus first visible position.
     * For example, first visible 6 and a match at 8 gives child 2; a child at x 120, y 0, sized
     * 100 by 100, in a grid offset by (0, 200) gives (120, 200, 220, 300).
     */
    Rect getThumbnailGlobalBounds(long imageID) {
        int firstVisROW = mGridView.getFirstVisiblePosition();
        int lastVisRow = mGridView.getLastVisiblePosition();

        for (int index = firstVisROW; index <= lastVisRow; index++) {
            if (mAdapter.getItemId(index) == imageID) {
                View view = mGridView.getChildAt(index - firstVisROW);

                if (view != null) {
                    Rect rect = new Rect((int) ViewCompat.getX(view), (int) ViewCompat.getY(view),
                            (int) ViewCompat.getX(view) + view.getWidth(),
                            (int) ViewCompat.getY(view) + view.getHeight());

                    Point offset = new Point();
                    // getGlobalVisibleRect fills offset with the grid's global origin, which turns
                    // grid-local coordinates into screen-global ones.
                    mGridView.getGlobalVisibleRect(new Rect(), offset);
                    rect.offset(offset.x, offset.y);

                    return rect;
                }
            }
        }

        return null;
    }

    private void configureGridView() {
        Resources resources = getResources();
        int orientation = resources.getConfiguration().orientation;

        int numColumns;
        if (mAdapter.getCursor() instanceof AlbumsCursorWrapper) {
            numColumns = orientation == Configuration.ORIENTATION_PORTRAIT ? NUM_COLUMNS_VERT_ALBUMS
                    : NUM_COLUMNS_HORIZ_ALBUMS;
        } else {
            numColumns = orientation == Configuration.ORIENTATION_PORTRAIT ? NUM_COLUMNS_VERT_IMAGES
                    : NUM_COLUMNS_HORIZ_IMAGES;
        }
        mGridView.setNumColumns(numColumns);

        // Width is 0 before layout; the column width is then skipped, and the pre-draw pass in
        // onResume applies it later.
        final int realWidth = mGridView.getWidth();

        if (realWidth != 0) {
            int firstPos = mGridView.getFirstVisiblePosition();

            // Spacing is subtracted once per column and the rest is split evenly. For example,
            // width 720, spacing 8 and 3 columns gives (720 - 24) / 3 = 232.
            mGridView.setColumnWidth((realWidth - Math.round(resources.getDimension(R.dimen.ft_gallery_grid_spacing))
                    * numColumns) / numColumns);

            // Resetting the first visible position stops the grid from jumping when the column
            // count or width changes.
            mGridView.setSelection(firstPos);
        }
    }

    private void updateSendButton() {
        Map<Uri, String> checkedImages = mAdapter.getCheckedImages();

        // With no checks only the select button shows; otherwise the send button and a counter
        // text formatted with the checked count replace it.
        if (checkedImages.isEmpty()) {
            mButtonSelect.setVisibility(View.VISIBLE);
            mButtonSend.setVisibility(View.GONE);
            mButtonSendText.setVisibility(View.GONE);
        } else {
            mButtonSelect.setVisibility(View.GONE);
            mButtonSend.setVisibility(View.VISIBLE);
            mButtonSendText.setVisibility(View.VISIBLE);

            mButtonSendText.setText(getString(R.string.ft_gallery_send_button, checkedImages.size(),
                    20));
        }
    }

    /**
     * hasVibrator exists only from Honeycomb on. Older versions skip that check and vibrate
     * whenever the service is present.
     */
    @SuppressLint("NewApi")
    private void alertMaxCountChecked() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                vibrator.hasVibrator())) {
            vibrator.vibrate(VIBRATOR_MILLISECONDS_MAX_IMAGES);
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.ft_shake);
        mButtonSendText.startAnimation(anim);
    }

    // A memory cache of bitmaps. It is retained via a RetainFragment
    // across configuration changes.
    private LruCache<Long, Bitmap> getMemoryCache() {
        RetainFragment retainFragment =
                RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        LruCache<Long, Bitmap> memoryCache = retainFragment.mRetainedCache;

        if (memoryCache == null) {
            // Sizes are in kilobytes to match sizeOf. With a 64 MB heap maxMemory is 65536 KB, so
            // the cache may hold 32768 KB of thumbnails.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            final int cacheSize = maxMemory / 2;

            memoryCache = new LruCache<Long, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Long key, Bitmap bitmap) {
                    // Bitmap bytes in kilobytes. For example, a 200 by 200 ARGB_8888 bitmap has
                    // 800 row bytes, so it costs 800 * 200 / 1024 = 156.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
            retainFragment.mRetainedCache = memoryCache;
        }
        return memoryCache;
    }
}
