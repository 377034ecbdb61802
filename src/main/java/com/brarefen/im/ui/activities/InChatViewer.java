/*
 * A full-screen viewer for the media in a chat with one partner, switching between a swipeable
 * pager of single items and a thumbnail grid. launch passes the partner ID and, optionally, the
 * message to open first; with no message (sid 0) the viewer starts in grid mode.
 * updateEntitiesFromHistory loads the visible media entities from a HistoryProvider, fills the
 * pager in list order and the grid in reverse. handleCurrentEntityUpdated then resolves the
 * current sid and UUID to an entity and a page. Swipes, grid taps, the header and the share and
 * forward buttons all use mCurrentMessageSid, mCurrentMessageUuid and mCurrentEntity.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.history.HistoryManager.HistoryProvider;
import com.brarefen.im.data.messaging.history.HistoryManager.HistoryProvider.MediaEntity;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.ui.adapters.InChatViewerAdapters;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.media.MediaStoreUtils;

import java.io.File;
import java.util.ArrayList;

public class InChatViewer extends TalkActivity {
    private static final String TAG = "InChatViewer";
    /**
     * Grid column counts for landscape and portrait orientation.
     */
    private static final int NUM_COLUMNS_HORIZ_IMAGES = 6;
    private static final int NUM_COLUMNS_VERT_IMAGES = 4;

    /**
     * Bundle keys for the grid flags. The message and action bar keys are written as string
     * literals in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GRID_VISIBLE = "grid_visible";
    private static final String STATE_GRID_VISIBLE_ON_CREATE = "grid_visible_on_create";

    public static void launch(Activity parent, String partner_id) {
        launch(parent, partner_id, 0, null);
    }

    /**
     * A message_sid of 0 means there is no message to focus. The UUID may be null, and then only
     * the sid is used for matching.
     */
    public static void launch(Activity parent, String partner_id, long message_sid, String message_uuid) {
        Intent i = new Intent(parent, InChatViewer.class);
        i.putExtra("partner_id", partner_id);
        i.putExtra("message_sid", message_sid);
        i.putExtra("message_uuid", message_uuid);

        parent.startActivity(i);
    }

    private String mPartnerId;
    private ViewPager mPager;

    private InChatViewerAdapters.Pages mPages;
    private boolean mActionBarVisible;
    /**
     * Media entities in the order the history provider returns them, replaced as a whole on each
     * reload. Stays null until the first non-empty load.
     */
    private ArrayList<HistoryProvider.MediaEntity> mEntities;
    private View mActionBarLayout;
    private View mBackgroundDimmer;

    private View mShareButton;
    private View mForwardButton;
    private ImageView mGridButton;
    private GridView mGrid;

    private long mCurrentMessageSid;
    private String mCurrentMessageUuid;
    private HistoryProvider.MediaEntity mCurrentEntity;

    private InChatViewerAdapters.GridCells mGridAdapter;
    /**
     * Sum of the entities' file sizes in bytes, shown in the grid subtitle.
     */
    private long mEntitiesSize;
    private boolean mGridVisible;
    /**
     * True when the viewer opened in grid mode, so Back from the pager returns to the grid instead
     * of closing.
     */
    private boolean mGridVisibleOnCreate;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state, new int[]{Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED, Signals.SIGNAL_FILE_DOWNLOADED});

        setContentView(R.layout.ft_inchat_media_viewer);

        mPartnerId = getIntent().getStringExtra("partner_id");

        // On a fresh launch the intent sets the starting message, and the grid opens only when no
        // sid was given. On re-creation the saved values are used instead, so a rotation keeps the
        // current item and the mode.
        if (state == null) {
            mCurrentMessageSid = getIntent().getLongExtra("message_sid", 0);
            mCurrentMessageUuid = getIntent().getStringExtra("message_uuid");

            mActionBarVisible = true;
            mGridVisible = mCurrentMessageSid == 0;
            mGridVisibleOnCreate = mGridVisible;
        } else {
            mCurrentMessageSid = state.getLong("current_message_sid");
            mCurrentMessageUuid = state.getString("current_message_uuid");

            mActionBarVisible = state.getBoolean("action_bar_visible");
            mGridVisible = state.getBoolean(STATE_GRID_VISIBLE);
            mGridVisibleOnCreate = state.getBoolean(STATE_GRID_VISIBLE_ON_CREATE);
        }

        mShareButton = findViewById(R.id.ft_share_btn);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The media file is exposed as a content URI, and read permission is granted on
                // the intent so the receiving app can open it. The MIME type comes from the
                // entity.
                Uri uri = MediaStoreUtils.wrapToContentProvider(new File(mCurrentEntity.mMediaPath), false);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                MediaStoreUtils.grantUriReadPermission(intent, uri);
                intent.setType(mCurrentEntity.getMimeType());
                startActivity(Intent.createChooser(intent, null));
            }
        });

        mForwardButton = findViewById(R.id.ft_forward_btn);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses a tag separate from the one used for loading, and the provider is closed
                // right after the single lookup. Only the sid is looked up, and nothing opens when
                // no message is found for it.
                HistoryProvider provider = HistoryManager.getHistoryProvider(mPartnerId, "inchat_viewer_forwarding_" + mPartnerId);
                Message message_object = provider.getMessageForSid(mCurrentMessageSid);
                HistoryManager.closeHistoryProvider(provider, "inchat_viewer_forwarding_" + mPartnerId, false);

                if (message_object != null) {
                    ForwardingActivity.launch(InChatViewer.this, message_object);
                }
            }
        });

        mGridButton = (ImageView) findViewById(R.id.ft_layout_btn);
        mGridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGridVisible = !mGridVisible;
                updateGridVisibility();
                updateHeader();

                // Example: with 10 entities and the current one at index 7, the grid row is 10 - 1
                // - 7 = 2.
                if (mGridVisible) {
                    // the grid lists entities in reverse order
                    int position = mEntities.size() - 1 - mEntities.indexOf(mCurrentEntity);
                    mGrid.setSelection(position);
                }
            }
        });

        mActionBarLayout = findViewById(R.id.ft_action_bar);
        mBackgroundDimmer = findViewById(R.id.ft_background_dimmer);

        // The dimmer shows exactly when the action bar is hidden; the tap listener below
        // cross-fades the two.
        mActionBarLayout.setVisibility(mActionBarVisible ? View.VISIBLE : View.INVISIBLE);
        mBackgroundDimmer.setVisibility(!mActionBarVisible ? View.VISIBLE : View.INVISIBLE);

        mPager = (ViewPager) findViewById(R.id.ft_media_entities);
        mPager.setOffscreenPageLimit(0);
        mPager.setPageMargin(FastResources.intByDensity(16));
        // A swipe sets the current sid and UUID from the selected page's entity, then resolves
        // them again without smooth scrolling.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int mLastActivePage = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mLastActivePage = position;

                mCurrentMessageSid = mEntities.get(position).mSid;
                mCurrentMessageUuid = mEntities.get(position).mUUID;
                handleCurrentEntityUpdated(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Portrait gets 4 columns and any other orientation gets 6; the grid adapter receives both
        // counts.
        int num_columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? NUM_COLUMNS_VERT_IMAGES : NUM_COLUMNS_HORIZ_IMAGES);
        mGridAdapter = new InChatViewerAdapters.GridCells(this, NUM_COLUMNS_VERT_IMAGES, NUM_COLUMNS_HORIZ_IMAGES);
        // Automatic notifications are off, so the clear and add calls during a reload cause one
        // refresh, through the explicit notifyDataSetChanged.
        mGridAdapter.setNotifyOnChange(false);

        mGrid = (GridView) findViewById(R.id.ft_media_entities_grid);
        mGrid.setNumColumns(num_columns);
        mGrid.setAdapter(mGridAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a thumbnail makes that entity current and switches back to the pager.
                MediaEntity mediaEntity = mGridAdapter.getItem(position);
                mCurrentMessageSid = mediaEntity.mSid;
                mCurrentMessageUuid = mediaEntity.mUUID;
                handleCurrentEntityUpdated(false);
                mGridVisible = false;
                updateHeader();
                updateGridVisibility();
            }
        });

        updateGridVisibility();

        updateEntitiesFromHistory();
    }

    /**
     * Grid and pager are never shown together. Share, forward and the grid button act on a single
     * item, so they are hidden in grid mode.
     */
    private void updateGridVisibility() {
        mPager.setVisibility(mGridVisible ? View.GONE : View.VISIBLE);
        mGrid.setVisibility(mGridVisible ? View.VISIBLE : View.GONE);

        mShareButton.setVisibility(mGridVisible ? View.GONE : View.VISIBLE);
        mForwardButton.setVisibility(mGridVisible ? View.GONE : View.VISIBLE);

        if (mGridVisible) {
            mGridButton.setVisibility(View.GONE);
        } else {
            mGridButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending image work is always dropped. Cached image resources are dropped only when
        // isSavingState() reports false.
        InChatViewerAdapters.ImagesCache.dropRunnables();

        if (!isSavingState()) {
            InChatViewerAdapters.ImagesCache.dropResources();
        }
    }

    /**
     * Opens the partner's history under its own tag, reads the visible media entities and closes
     * the provider before using the list.
     */
    private void updateEntitiesFromHistory() {
        HistoryProvider provider = HistoryManager.getHistoryProvider(mPartnerId, "inchat_viewer_" + mPartnerId);
        ArrayList<MediaEntity> entities = provider.getVisibleMediaEntities(mPartnerId);
        HistoryManager.closeHistoryProvider(provider, "inchat_viewer_" + mPartnerId, false);

        if (LOG.isLogEnabled()) {
            LOG.DO(TAG, "Visible valid content entities count is " + entities.size() + ". Current message sid is " + mCurrentMessageSid + "@" + mCurrentMessageUuid);
        }

        // With nothing to show the viewer closes. mEntities keeps its previous value, which is
        // null on the first load.
        if (entities.size() == 0) {
            finish();
        } else {
            mEntities = entities;

            // A new pager adapter is built on every reload, carrying the tap listener that toggles
            // the action bar.
            mPages = new InChatViewerAdapters.Pages(mImagesClickListener);
            mPages.refill(mEntities);

            mPager.setAdapter(mPages);

            mGridAdapter.clear();
            mEntitiesSize = 0;

            // Filled from the last entity to the first, so grid row 0 holds the last element of
            // mEntities. The same pass adds up the file sizes; File.length() gives 0 for a missing
            // file.
            for (int i = mEntities.size() - 1; i >= 0; i--) {
                MediaEntity mediaEntity = mEntities.get(i);
                mGridAdapter.add(mediaEntity);
                mEntitiesSize += new File(mediaEntity.mMediaPath).length();
            }

            mGridAdapter.notifyDataSetChanged();

            // The true flag is passed to ViewPager as smoothScroll, so after a reload the pager
            // scrolls smoothly to the resolved page.
            handleCurrentEntityUpdated(true);
        }
    }

    @Override
    public void onSignal(int signal_id, Object... args) {
        switch (signal_id) {
            case Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED:
                // args[0] carries the partner ID, and only a sync whose args[2] is true triggers a
                // reload.
                if (mPartnerId.equals(args[0])) {
                    Boolean is_outgoing = (Boolean) args[2];
                    if (is_outgoing) {
                        updateEntitiesFromHistory();
                    }
                }
                break;

            case Signals.SIGNAL_FILE_DOWNLOADED:
                // Any file downloaded for this partner reloads the list.
                if (mPartnerId.equals(args[0])) {
                    updateEntitiesFromHistory();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // These keys must match the ones read in the restore branch of onCreate.
        state.putLong("current_message_sid", mCurrentMessageSid);
        state.putString("current_message_uuid", mCurrentMessageUuid);

        state.putBoolean("action_bar_visible", mActionBarVisible);
        state.putBoolean(STATE_GRID_VISIBLE, mGridVisible);
        state.putBoolean(STATE_GRID_VISIBLE_ON_CREATE, mGridVisibleOnCreate);
    }

    /**
     * Tapping a page toggles the action bar. The bar and the background dimmer cross-fade over 200
     * ms in opposite directions. The view that fades out is set INVISIBLE only when its animation
     * ends, so it stays drawn during the fade. mActionBarVisible flips at once, so a second tap
     * during a fade reverses the direction.
     */
    private View.OnClickListener mImagesClickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActionBarLayout != null) {
                if (mActionBarVisible) {
                    mActionBarVisible = false;

                    AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);

                    aa.setDuration(200);
                    aa.setInterpolator(new LinearInterpolator());

                    aa.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mActionBarLayout != null) {
                                mActionBarLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    mActionBarLayout.startAnimation(aa);

                    aa = new AlphaAnimation(0.0f, 1.0f);

                    aa.setDuration(200);
                    aa.setInterpolator(new LinearInterpolator());
                    // setFillBefore applies the starting alpha of 0 before the animation runs, so
                    // the dimmer does not appear fully opaque for a frame before it fades in.
                    aa.setFillBefore(true);

                    mBackgroundDimmer.setVisibility(View.VISIBLE);
                    mBackgroundDimmer.startAnimation(aa);
                } else {
                    mActionBarVisible = true;

                    AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);

                    aa.setDuration(200);
                    aa.setInterpolator(new LinearInterpolator());
                    aa.setFillBefore(true);

                    mActionBarLayout.setVisibility(View.VISIBLE);
                    mActionBarLayout.startAnimation(aa);

                    aa = new AlphaAnimation(1.0f, 0.0f);

                    aa.setDuration(200);
                    aa.setInterpolator(new LinearInterpolator());
                    aa.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mBackgroundDimmer != null) {
                                mBackgroundDimmer.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    mBackgroundDimmer.startAnimation(aa);
                }
            }
        }
    });

    @Override
    public void onBackPressed() {
        // Back returns to the grid only when the viewer started in grid mode and the pager is
        // showing. Otherwise the activity closes as usual.
        if (!mGridVisible && mGridVisibleOnCreate) {
            mGridVisible = true;
            updateHeader();
            updateGridVisibility();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finds the entity whose sid matches, or whose UUID matches when the current UUID is not
     * empty, along with its index i. With no match, mCurrentEntity falls back to the last entity
     * and i ends equal to the list size. ViewPager clamps that index to the last page, so the page
     * and the entity agree. Example: sid 0 with a null UUID matches only an entity whose own sid
     * is 0.
     */
    private void handleCurrentEntityUpdated(boolean force_scroll) {
        mCurrentEntity = null;

        int i = 0;

        for (MediaEntity mediaEntity : mEntities) {
            if (mediaEntity.mSid == mCurrentMessageSid || (!StringUtils.isEmpty(mCurrentMessageUuid) && mCurrentMessageUuid.equals(mediaEntity.mUUID))) {
                mCurrentEntity = mediaEntity;
                break;
            }
            i++;
        }

        if (mCurrentEntity == null) {
            mCurrentEntity = mEntities.get(mEntities.size() - 1);
        }

        updateHeader();

        mPager.setCurrentItem(i, force_scroll);
    }

    /**
     * Grid mode shows the entity count and the total file size. Pager mode shows a 1-based
     * position counter, so page 0 shows as 1, plus the current entity's timestamp.
     */
    private void updateHeader() {
        if (mGridVisible) {
            setWindowTitle(R.string.ft_inchat_viewer_grid_title);
            setWindowSubtitle(String.valueOf(mEntities.size()) + " (" + StringUtils.getSizeLabel(mEntitiesSize) + ")");
        } else {
            setWindowTitle(FastResources.getString(R.string.ft_inchat_viewer_counter, StringUtils.intToString(mPager.getCurrentItem() + 1), mPages.getCount()));
            setWindowSubtitle(StringUtils.getDWYTimeFormattedString(mCurrentEntity.mTimeMillisUTC));
        }
    }
}
