/*
 * Shows one sticker gallery's details, preview grid and buy controls, and runs a social-share flow
 * that can unlock the gallery. onCreate reads the gallery id and launch source from the intent and
 * loads the GalleryInfo. It then sets up the billing fragment and the social buttons, and from
 * then on relies on the subscribed signals to refresh titles, previews, prices and the bought
 * state as downloads and price lists arrive. Social actions run inside a StickersSocialFragment
 * placed in a container. Its progress and success callbacks are applied at once, or parked in
 * static fields when no current activity can take them or state is being saved; restoreStaticState
 * replays them in the next onCreate.
 */
package com.brarefen.im.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.StickersGridView;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.ui.fragments.IabFragment;
import com.brarefen.im.ui.fragments.StickersSocialFragment;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.social.SocialManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Receives the social fragment's progress and success callbacks and the OK/Cancel dialog results;
 * dialogs are told apart by request code.
 */
public class StickersPreviewActivity extends TalkActivity implements
        StickersSocialFragment.Listener, OkCancelDialog.OnDialogActionListener
{
    /**
     * Launch sources travel as the "launch_source" extra and are turned into an analytics tag by
     * getSourceInfo; any other value is treated like the store.
     */
    public static final int LAUNCH_SOURCE_STORE = 0;
    public static final int LAUNCH_SOURCE_MESSAGE = 1;
    public static final int LAUNCH_SOURCE_LINK = 2;
    public static final int LAUNCH_SOURCE_PROMO = 3;

    /**
     * Used both to launch the purchase flow and to register mOnActivityResultListener, so results
     * carrying this code reach the billing fragment.
     */
    private static final int REQUEST_CODE = 32769;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate only when a saved state
     * exists.
     */
    private static final String STATE_SOCIAL_BUTTON_GET_STICKERS_VISIBLE = "social_button_get_stickers_visible";
    private static final String STATE_SOCIAL_BUTTON_TELL_FRIENDS_VISIBLE = "social_button_tell_friends_visible";
    private static final String STATE_SOCIAL_PROGRESS = "in_progress";

    /**
     * Milliseconds, shared by every layout transition built here and by the runnable's retry delay
     * while a transition is still running.
     */
    private static final int TRANSITION_DURATION = 300;

    /**
     * Request code matched in onOk. The settings key is set once the user accepts the rate prompt,
     * and the prompt is not offered again after that.
     */
    private static final int RC_RATE_MESSAGE = 0;
    private static final String SETTINGS_KEY_RATE_REQUESTED = "rate_requested";

    private static final String TAG = "StickersPreviewActivity";

    /**
     * Static, so they outlive an activity instance: a social success or progress change that
     * arrives while no current activity can handle it is kept here until restoreStaticState
     * consumes and clears it.
     */
    private static Bundle sActionShowSocialSuccess;
    private static Boolean sActionSocialProgressChanged;

    private FragmentManager mFragmentManager;
    private IabFragment mIabFragment;

    private StickersGridView mStickersPreview;
    private ImageView mGalleryLogo;
    private TextView mGalleryTitle;
    private TextView mGalleryAuthor;
    private TextView mGalleryDesc;

    private Button mBuyButton;
    private View mBuyButtonContainer;
    private View mBuyButtonProgress;
    private View mBoughtIcon;

    private View mStickersLoading;
    private View mPreviewLoading;
    private Button mSocialGetStickersButton;
    private Button mSocialTellFriendsButton;

    private int mLaunchSource;

    /**
     * True while the social fragment reports work in progress. It disables the buy button, makes
     * back presses do nothing, and is saved and restored across recreation.
     */
    public boolean mSocialInProgress;

    /**
     * Created only on Jelly Bean and up and null otherwise, which is why every use sits behind the
     * same SDK check.
     */
    private LayoutTransition mButtonsTransition;

    private Handler mTransitionHandler = new Handler();
    /**
     * Picks which social button to show. A social, non-free, unpurchased gallery gets the
     * get-stickers button; every other case gets the tell-friends button, and only if the gallery
     * is purchased. If the other button is still visible it is hidden first, and on Jelly Bean and
     * up the new one appears only when that hide transition ends, so the two never show together.
     */
    private Runnable mTransitionRunnable = new Runnable()
    {
        @SuppressLint("NewApi")
        @Override
        public void run()
        {
            // While a transition is still animating, the runnable reposts itself after
            // TRANSITION_DURATION, so a visibility change never starts in the middle of another
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && mButtonsTransition.isRunning())
            {
                mTransitionHandler.postDelayed(this, TRANSITION_DURATION);
            }
            else
            {
                if (Galleries.isGallerySocial(mGalleryId) && !mGalleryInfo.isFree()
                        && !mGalleryInfo.mPurchased)
                {
                    if (mSocialTellFriendsButton.getVisibility() == View.GONE)
                    {
                        mSocialGetStickersButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mSocialTellFriendsButton.setVisibility(View.GONE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            // The listener removes itself in endTransition, so it reveals the
                            // button once and later transitions in the same layout do not show it
                            // again.
                            mButtonsTransition.addTransitionListener(new LayoutTransition.TransitionListener()
                            {
                                @Override
                                public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType)
                                {
                                }

                                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                @Override
                                public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType)
                                {
                                    transition.removeTransitionListener(this);
                                    mSocialGetStickersButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else
                        {
                            mSocialGetStickersButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    if (mSocialGetStickersButton.getVisibility() == View.GONE)
                    {
                        // Nothing needs hiding, so tell-friends is set directly: visible when
                        // purchased, gone otherwise.
                        mSocialTellFriendsButton.setVisibility(mGalleryInfo.mPurchased ? View.VISIBLE : View.GONE);
                    }
                    else
                    {
                        mSocialGetStickersButton.setVisibility(View.GONE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            mButtonsTransition.addTransitionListener(new LayoutTransition.TransitionListener()
                            {
                                @Override
                                public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType)
                                {
                                }

                                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                @Override
                                public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                                        int transitionType)
                                {
                                    transition.removeTransitionListener(this);
                                    // Same purchased rule as the direct case, applied only once
                                    // the get-stickers button has finished disappearing.
                                    mSocialTellFriendsButton.setVisibility(mGalleryInfo.mPurchased
                                            ? View.VISIBLE : View.GONE);
                                }
                            });
                        }
                        else
                        {
                            mSocialTellFriendsButton.setVisibility(mGalleryInfo.mPurchased
                                    ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Stays -1 when the extra is missing, in which case onCreate finishes without populating
     * anything.
     */
    private int mGalleryId;
    private GalleryInfo mGalleryInfo;

    /**
     * Starts the preview with the two extras that onCreate reads back; gallery_id must be zero or
     * more, or the activity closes at once.
     */
    public static void launch(Activity parent, int gallery_id, int launch_source)
    {
        Intent intent = new Intent(parent, StickersPreviewActivity.class);
        intent.putExtra("gallery_id", gallery_id);
        intent.putExtra("launch_source", launch_source);
        parent.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Passes the signal codes this activity subscribes to; they are delivered to onSignal.
        super.onCreate(savedInstanceState, new int[] {
                Signals.SIGNAL_STICKERS_GALLERIES_UPDATED,
                Signals.SIGNAL_STICKERS_GALLERY_DOWNLOADED,
                Signals.SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED,
                Signals.SIGNAL_STICKERS_DEMO_STICKER_DOWNLOADED,
                Signals.SIGNAL_STICKERS_PRICELIST_UPDATED,
                Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED
        }
                );

        setContentView(R.layout.ft_stickers_preview_window);

        mFragmentManager = getSupportFragmentManager();

        mGalleryLogo = (ImageView)findViewById(R.id.ft_gallery_logo);
        mGalleryTitle = (TextView)findViewById(R.id.ft_title);
        mGalleryAuthor = (TextView)findViewById(R.id.ft_author);
        mGalleryDesc = (TextView)findViewById(R.id.ft_desc);

        mBuyButton = (Button)findViewById(R.id.ft_btn_buy);
        mBuyButtonContainer = findViewById(R.id.ft_btn_buy_container);
        mBuyButtonProgress = findViewById(R.id.ft_btn_buy_progress);
        mBoughtIcon = findViewById(R.id.ft_bought_icon);

        mStickersPreview = (StickersGridView)findViewById(R.id.ft_gallery_preview);
        mStickersLoading = findViewById(R.id.ft_stickers_loading);
        mPreviewLoading = findViewById(R.id.ft_preview_progress);
        mSocialGetStickersButton = (Button)findViewById(R.id.ft_stickers_social_get_btn);
        mSocialTellFriendsButton = (Button)findViewById(R.id.ft_stickers_social_tell_friends_btn);

        // Puts the grid into preview mode, separate from the demo mode that updateGalleryInfo
        // toggles.
        mStickersPreview.setPreviewMode(true);

        mBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performBuyOperation();
            }
        });

        Intent intent = getIntent();
        mGalleryId = intent.getIntExtra("gallery_id", -1);
        mLaunchSource = intent.getIntExtra("launch_source", LAUNCH_SOURCE_STORE);

        // A negative id means no gallery was given: finish and skip all setup.
        if (mGalleryId < 0)
        {
            finish();
        }
        else
        {
            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "Launch source: " + mLaunchSource);
            }

            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "Is social (" + mGalleryId + "): " + Galleries.isGallerySocial(mGalleryId));
            }

            // checkGallery loads mGalleryInfo and finishes the activity when the gallery is
            // unknown; everything in this block needs a non-null mGalleryInfo.
            if (checkGallery())
            {
                // The billing fragment must exist before updateGalleryInfo, because
                // updateBuyButton calls mIabFragment.requestSkuPrice when no price is cached.
                setupIabFragment();

                updateGalleryInfo();
                // Builds mButtonsTransition before the visibility runnable is posted below, since
                // the runnable reads it.
                setupSocialLayout();

                // On a first launch, demo stickers are requested only when neither the full
                // gallery nor its demos are already downloaded. On recreation, the saved button
                // visibility and progress flag are restored instead.
                if (savedInstanceState == null)
                {
                    if (!Galleries.isGalleryDownloaded(mGalleryInfo.mId) &&
                            !Galleries.isGalleryDemosDownloaded(mGalleryId, mGalleryInfo.mStickers.size()))
                    {
                        Galleries.requestDemoStickersDownloading(mGalleryInfo);
                    }
                }
                else
                {
                    mSocialInProgress = savedInstanceState.getBoolean(STATE_SOCIAL_PROGRESS);
                    mSocialGetStickersButton.setVisibility(savedInstanceState.getBoolean(STATE_SOCIAL_BUTTON_GET_STICKERS_VISIBLE)
                            ? View.VISIBLE : View.GONE);
                    mSocialTellFriendsButton.setVisibility(savedInstanceState.getBoolean(STATE_SOCIAL_BUTTON_TELL_FRIENDS_VISIBLE)
                            ? View.VISIBLE : View.GONE);
                    // The buy button stays disabled while a social action is still in progress.
                    setBuyButtonEnabled(!mSocialInProgress);
                }

                // Runs after the saved state is restored, so a parked progress change overrides
                // the saved progress flag.
                restoreStaticState();

                addOnActivityResultListener(mOnActivityResultListener);

                // The first visibility decision is posted 500 ms later on Jelly Bean and up and
                // immediately otherwise; the runnable still waits for any running transition.
                updateSocialButtonsVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        ? 500 : 0);

                Galleries.performGalleryBuyVerificationAsync(
                        29,
                            "onocbcechnkkcjlljhfjfmnc.AO-J1OweJPi6glncL7qhyM9z1PO5g1Cvn21eiiOrSD1JPMCJMhwJpeBddHSrSra_TteAxSlKr6tH4AOg1CiYCStl6lssk7A6e8Rge-maMIbRfelg24TNPsMP3Gh6yreu9LhjtMsWqO4d",
                            false, new Galleries.BuyVerificationListener() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(int code) {
                                }
                            });
            }
        }
    }

    /**
     * findOrCreateFragment returns the fragment already in the manager when one exists, so the
     * listener is set again on each creation. A successful setup refreshes the buy button, which
     * may request the price; onDestroy clears the listener.
     */
    private void setupIabFragment()
    {
        mIabFragment = IabFragment.findOrCreateFragment(mFragmentManager);
        mIabFragment.setIabSetupListener(new IabFragment.IabSetupListener() {
            @Override
            public void onIabSetupSuccess() {
                updateBuyButton(null);
            }

            @Override
            public void onIabSetupError(String message) {
                if (!mGalleryInfo.isFree() && !Galleries.isGalleryConsumed(mGalleryId))
                {
                }
            }
        });

        mIabFragment.setSourceInfo(getSourceInfo());
    }

    /**
     * Maps the launch source to the tag sent to billing and to the free-add event; for example
     * LAUNCH_SOURCE_LINK (2) gives "from_Link", and an unlisted value such as 7 falls to
     * "from_Store".
     */
    private String getSourceInfo()
    {
        String result;

        switch (mLaunchSource)
        {
            case LAUNCH_SOURCE_MESSAGE:
                result = "from_Message";
                break;

            case LAUNCH_SOURCE_PROMO:
                result = "from_Promo";
                break;

            case LAUNCH_SOURCE_LINK:
                result = "from_Link";
                break;

            case LAUNCH_SOURCE_STORE:
            default:
                result = "from_Store";
                break;
        }

        return result;
    }

    /**
     * Replays what callbacks parked while no activity could take them, each slot cleared after use
     * so it plays once. The network is stored as an ordinal; a missing key reads as
     * Integer.MIN_VALUE, which is negative and so becomes a null network.
     */
    private void restoreStaticState()
    {
        if (sActionSocialProgressChanged != null)
        {
            changeProgressState(sActionSocialProgressChanged);
            sActionSocialProgressChanged = null;
        }

        if (sActionShowSocialSuccess != null)
        {
            int network = sActionShowSocialSuccess.getInt("network", Integer.MIN_VALUE);
            showStickersSocialSuccessImpl(network >= 0 ? SocialManager.SocialNetwork.values()[network] : null,
                    sActionShowSocialSuccess.getBoolean("get_stickers", false));
            sActionShowSocialSuccess = null;
        }
    }

    /**
     * On Jelly Bean and up, the social button container animates buttons appearing and
     * disappearing, and the two enclosing layouts animate their bounds changes. A click opens the
     * social fragment only when state is not being saved and no fragment already sits in the
     * container, which avoids duplicates and commits after saving.
     */
    @SuppressLint("NewApi")
    private void setupSocialLayout()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // enable changing bounds and appearing/disappearing buttons

            ViewGroup socialButtonsLayout = (ViewGroup)findViewById(R.id.ft_stickers_social_buttons_layout);
            ViewGroup parentLayout = (ViewGroup)findViewById(R.id.ft_gallery_preview_parent_layout);
            ViewGroup view = (ViewGroup)findViewById(R.id.ft_gallery_preview_layout);

            mButtonsTransition = new LayoutTransition();
            mButtonsTransition.setDuration(TRANSITION_DURATION);
            mButtonsTransition.setAnimator(LayoutTransition.APPEARING, buildSocialButtonsAnimator(true));
            mButtonsTransition.setAnimator(LayoutTransition.DISAPPEARING, buildSocialButtonsAnimator(false));
            mButtonsTransition.setStartDelay(LayoutTransition.APPEARING, 0);

            socialButtonsLayout.setLayoutTransition(mButtonsTransition);
            parentLayout.setLayoutTransition(buildChangingTransition());
            view.setLayoutTransition(buildChangingTransition());
        }

        mSocialGetStickersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isSavingState() && findSocialFragment() == null)
                {
                    // true opens the fragment in get-stickers mode; the tell-friends button below
                    // passes false.
                    addSocialFragment(true);
                }
            }
        });

        mSocialTellFriendsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isSavingState() && findSocialFragment() == null)
                {
                    addSocialFragment(false);
                }
            }
        });
    }

    /**
     * CHANGING is not enabled by default in LayoutTransition, so it is turned on here to animate
     * bounds changes that follow child layout changes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private LayoutTransition buildChangingTransition()
    {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setDuration(TRANSITION_DURATION);

        return layoutTransition;
    }

    /**
     * The target is null because LayoutTransition sets the animated view for each use. Appearing
     * scales Y from 0 to 1 while the text fades from transparent white 0x00ffffff to opaque
     * 0xffffffff; disappearing runs both in reverse. Each frame's text colour is applied to both
     * social buttons, not only to the view being animated.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Animator buildSocialButtonsAnimator(boolean isApearing)
    {
        float startY = isApearing ? 0.0f : 1.0f;
        float endY = isApearing ? 1.0f : 0.0f;

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(null, "scaleY", startY, endY);
        animatorY.setInterpolator(new DecelerateInterpolator());

        ValueAnimator animatorTextColor = ObjectAnimator.ofObject(new ArgbEvaluator(),
                Integer.valueOf(isApearing ? 0x00ffffff : 0xffffffff),
                Integer.valueOf(isApearing ? 0xffffffff : 0x00ffffff));

        animatorTextColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSocialGetStickersButton.setTextColor(((Integer)animation.getAnimatedValue()).intValue());
                mSocialTellFriendsButton.setTextColor(((Integer)animation.getAnimatedValue()).intValue());
            }
        });
        animatorTextColor.setInterpolator(new AccelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorTextColor, animatorY);

        return set;
    }

    private void updateSocialButtonsVisibility(long delay)
    {
        // Each call posts the runnable again, so several quick calls each make a separate decision
        // with whatever state exists at the time.
        mTransitionHandler.postDelayed(mTransitionRunnable, delay);
    }

    /**
     * The flag goes to the fragment as "get_stickers". The fragment is added into the social
     * container, which is where findSocialFragment looks it up.
     */
    private void addSocialFragment(boolean isPurchased)
    {
        StickersSocialFragment fragment = new StickersSocialFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("gallery_id", mGalleryId);
        arguments.putBoolean("get_stickers", isPurchased);
        fragment.setArguments(arguments);

        mFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
                .add(R.id.ft_stickers_social_container, fragment)
                .commit();
    }

    /**
     * Does nothing when no fragment is in the container, so it is safe to call from both the back
     * and buy paths.
     */
    private void removeSocialFragment()
    {
        StickersSocialFragment fragment = findSocialFragment();

        if (fragment != null)
        {
            mFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
                    .remove(fragment)
                    .commit();
        }
    }

    public StickersSocialFragment findSocialFragment()
    {
        return (StickersSocialFragment)mFragmentManager.findFragmentById(R.id.ft_stickers_social_container);
    }

    /**
     * When there is no current activity or state is being saved, only the latest value is kept in
     * the static slot and applied by restoreStaticState.
     */
    @Override
    public void onStickersSocialProgressStateChanged(boolean inProgress)
    {
        TalkActivity current_activity = getCurrentActivity();

        if (current_activity == null || isSavingState())
        {
            sActionSocialProgressChanged = Boolean.valueOf(inProgress);
        }
        else
        {
            changeProgressState(inProgress);
        }
    }

    /**
     * Besides the flag, it disables buying and back navigation for the whole duration of the
     * social action.
     */
    private void changeProgressState(boolean inProgress)
    {
        mSocialInProgress = inProgress;
        setBuyButtonEnabled(!inProgress);
        setBackActionEnabled(!inProgress);
    }

    /**
     * The background is swapped along with the enabled state, so the disabled look comes from the
     * drawable and not only from the widget state.
     */
    private void setBuyButtonEnabled(boolean enabled)
    {
        mBuyButton.setEnabled(enabled);

        if (enabled)
        {
            mBuyButton.setBackgroundResource(R.drawable.btn_light);
        }
        else
        {
            mBuyButton.setBackgroundResource(com.brarefen.im.R.drawable.ft_state_blue_button_normal);
        }
    }

    /**
     * For a get-stickers success, the SKU is first marked not consumed and then purchase
     * verification runs. On success the purchase is recorded with the current UTC time in seconds
     * (milliseconds / 1000, so 1500000000000 becomes 1500000000) and the success is shown. On
     * error the SKU is marked consumed again and an error toast is shown.
     */
    @Override
    public void onStickersSocialSuccuss(final SocialManager.SocialNetwork network, boolean isPurchased)
    {
        if (isPurchased)
        {
            Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(mGalleryId), false);
            Galleries.performGalleryBuyVerificationAsync(mGalleryId, null, true,
                    new Galleries.BuyVerificationListener() {
                        @Override
                        public void onSuccess()
                        {
                            Galleries.onGalleryPurchased(mGalleryId, TimeUtils.currentUTCNotAutoReset() / 1000L);

                            showStickersSocialSuccess(network, true);
                        }

                        @Override
                        public void onError(int code)
                        {
                            Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(mGalleryId), true);
                            ToastHelper.showShort(R.string.ft_stickers_social_error);
                        }
                    }
            );
        }
        else
        {
            showStickersSocialSuccess(network, false);
        }
    }

    /**
     * Sends the success to whatever activity is current, which can be a newer instance than this
     * one, and casts it to this class. With none, or while saving, it parks the flag and network
     * ordinal for restoreStaticState.
     */
    private void showStickersSocialSuccess(final SocialManager.SocialNetwork network, boolean isPurchased)
    {
        StickersPreviewActivity activity = (StickersPreviewActivity)getCurrentActivity();

        if (activity == null || activity.isSavingState())
        {
            sActionShowSocialSuccess = new Bundle();
            sActionShowSocialSuccess.putBoolean("get_stickers", isPurchased);
            sActionShowSocialSuccess.putInt("network", network.ordinal());
        }
        else
        {
            activity.showStickersSocialSuccessImpl(network, isPurchased);
        }
    }

    /**
     * Closes the social fragment before any dialog opens. A get-stickers success offers the rate
     * dialog only when Play services report SUCCESS and the rate key is still unset; otherwise it
     * shows a plain OK dialog. Statistics are sent in every case.
     */
    private void showStickersSocialSuccessImpl(final SocialManager.SocialNetwork network, boolean isPurchased)
    {
        removeSocialFragment();

        if (isPurchased)
        {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
                    == ConnectionResult.SUCCESS
                    && !SettingsManager.getBooleanSetting(SETTINGS_KEY_RATE_REQUESTED))
            {
                new OkCancelDialog.Builder(this, true)
                    .setRequestCode(RC_RATE_MESSAGE)
                    .setTitle(R.string.ft_stickers_social_get_result_title)
                    .setMessage(R.string.ft_stickers_social_rate_message)
                    .setPositiveButton(R.string.ft_stickers_social_rate_ok)
                    .setNegativeButton(R.string.ft_stickers_social_rate_cancel)
                    .show();
            }
            else
            {
                OkCancelDialog.showOkDialog(this,
                        getString(R.string.ft_stickers_social_get_result_title),
                        getString(R.string.ft_stickers_social_get_result_message));
            }
        }
        else
        {
            OkCancelDialog.showOkDialog(this,
                    getString(R.string.ft_stickers_social_tell_friends_result_title),
                    getString(R.string.ft_stickers_social_tell_friends_result_message));
        }

        sendStatistics(network, isPurchased);
    }

    /**
     * A null network means the fragment was closed without sharing and is logged as "btn_Close". A
     * network not listed in the switch leaves ButtonInfo unset. The event name depends on which
     * mode the fragment was in.
     */
    private void sendStatistics(final SocialManager.SocialNetwork network, boolean get_stickers)
    {
        CustomEventParams params = new CustomEventParams();

        if (network == null)
        {
            params.putString("ButtonInfo", "btn_Close");
        }
        else
        {
            switch (network) {
                case FACEBOOK:
                    params.putString("ButtonInfo", "btn_Facebook");
                    break;

                case TWITTER:
                    params.putString("ButtonInfo", "btn_Twitter");
                    break;

                case VK:
                    params.putString("ButtonInfo", "btn_VKontakte");
                    break;

                case GOOGLE:
                    params.putString("ButtonInfo", "btn_GooglePlus");
                    break;
            }
        }

        params.putString("SetName", Galleries.getGalleryNameEn(mGalleryId));

        if (get_stickers)
        {
            DevToDev.customEvent("Social stickers button pressed", params);
        }
        else
        {
            DevToDev.customEvent("Social stickers tell pressed", params);
        }
    }

    @Override
    public void onOk(int requestCode, Bundle payload)
    {
        // Only the rate dialog is handled; other request codes are ignored.
        switch (requestCode)
        {
            case RC_RATE_MESSAGE:
                viewGooglePlayAppScreen();
                break;
        }
    }

    @Override
    public void onCancel(int requestCode, Bundle payload)
    {
    }

    private void viewGooglePlayAppScreen()
    {
        // The key is stored before the store launch, so the prompt is not offered again even when
        // no activity can open the link.
        SettingsManager.putBoolean(SETTINGS_KEY_RATE_REQUESTED, true);

        final Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        // The market: scheme opens this app's page in the Play Store app; without a handler the
        // exception's message is shown as a toast.
        final Intent marketReviewIntent = new Intent(Intent.ACTION_VIEW, marketUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(marketReviewIntent);
        }
        catch (ActivityNotFoundException e)
        {
            ToastHelper.showShort(e.getLocalizedMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Called after super, so these keys are added to the bundle the base class fills; onCreate
        // reads them back.
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SOCIAL_BUTTON_GET_STICKERS_VISIBLE, mSocialGetStickersButton.getVisibility() == View.VISIBLE);
        outState.putBoolean(STATE_SOCIAL_BUTTON_TELL_FRIENDS_VISIBLE, mSocialTellFriendsButton.getVisibility() == View.VISIBLE);
        outState.putBoolean(STATE_SOCIAL_PROGRESS, mSocialInProgress);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mIabFragment != null)
        {
            // Detaches the listener, so billing setup callbacks stop reaching this destroyed
            // instance.
            mIabFragment.setIabSetupListener(null);
        }

        removeOnActivityResultListener(mOnActivityResultListener);
    }

    /**
     * A free gallery goes through the same consumed-flag toggle and verification as the social
     * path: on success it logs "Stickers set added" with the set name and source tag and records
     * the purchase time in seconds, and on error it restores the consumed flag and toasts the
     * code. A paid gallery closes the social fragment unless state is being saved, then starts the
     * purchase flow, whose result comes back through mOnActivityResultListener.
     */
    private void performBuyOperation()
    {
        if (mGalleryInfo.isFree())
        {
            Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(mGalleryId), false);
            Galleries.performGalleryBuyVerificationAsync(mGalleryId, null, false,
                    new Galleries.BuyVerificationListener() {
                        @Override
                        public void onSuccess()
                        {
                            CustomEventParams params = new CustomEventParams();
                            params.putString("SetName", Galleries.getGalleryNameEn(mGalleryId));
                            params.putString("SourceInfo", getSourceInfo());
                            DevToDev.customEvent("Stickers set added", params);

                            Galleries.onGalleryPurchased(mGalleryId, TimeUtils.currentUTCNotAutoReset() / 1000L);
                        }

                        @Override
                        public void onError(int code)
                        {
                            Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(mGalleryId), true);
                            ToastHelper.showShort("Error occured. Code is " + code);
                        }
                    }
            );
        }
        else
        {
            if (!isSavingState())
            {
                removeSocialFragment();
            }

            mIabFragment.launchPurchaseFlow(mGalleryId, REQUEST_CODE);
        }
    }

    //-----------------------------------------------------------------------
    // activity part
    //-----------------------------------------------------------------------

    @Override
    public void onActivityResult(int request_code, int result_code, Intent result)
    {
        // After the base class handles the result, it is passed unchanged to the social fragment
        // when one is present.
        super.onActivityResult(request_code, result_code, result);

        StickersSocialFragment socialFragment = findSocialFragment();

        if (socialFragment != null)
        {
            socialFragment.onActivityResult(request_code, result_code, result);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back presses do nothing while a social action is running. Otherwise the first press
        // closes an open social fragment and logs a close event, with the get-stickers button's
        // visibility standing in for the mode; only then does back leave the activity.
        if (!mSocialInProgress)
        {
            if (findSocialFragment() != null)
            {
                removeSocialFragment();
                sendStatistics(null, mSocialGetStickersButton.getVisibility() == View.VISIBLE);
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSignal(int signal_code, Object... data)
    {
        // For the per-gallery signals, data[0] is the gallery id, and signals for other galleries
        // are ignored. GALLERIES_UPDATED refreshes unconditionally.
        switch (signal_code)
        {
            case Signals.SIGNAL_STICKERS_GALLERIES_UPDATED:
                updateGalleryInfo();
                updateSocialButtonsVisibility(0);
                break;

            case Signals.SIGNAL_STICKERS_GALLERY_DOWNLOADED:
                if (mGalleryId == ((Integer)data[0]).intValue())
                {
                    updateGalleryInfo();
                    updateSocialButtonsVisibility(0);
                }

                break;

            case Signals.SIGNAL_STICKERS_DEMO_STICKER_DOWNLOADED:
                if (mGalleryId == ((Integer)data[0]).intValue())
                {
                    // Demo stickers only matter while the full gallery is not yet downloaded. Any
                    // exception from invalidateViews is swallowed, and the loading state is
                    // updated afterwards.
                    if (!mGalleryInfo.mDownloaded)
                    {
                        mStickersPreview.reloadSticker((Integer)data[0],
                                (Integer)data[1], null);

                        try
                        {
                            mStickersPreview.invalidateViews();
                        }
                        catch (Throwable e)
                        {
                        }

                        updateStickersLoading();
                    }
                }

                break;

            case Signals.SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED:
                if (mGalleryId == ((Integer)data[0]).intValue())
                {
                    Bitmap logo_icon = (Bitmap)data[1];
                    // A null bitmap keeps the logo progress visible; a real bitmap hides it.
                    mPreviewLoading.setVisibility(logo_icon == null ? View.VISIBLE : View.GONE);
                    mGalleryLogo.setImageBitmap(logo_icon);
                }

                break;

            case Signals.SIGNAL_STICKERS_PRICELIST_UPDATED:
                if (mGalleryId == ((Integer)data[0]).intValue())
                {
                    // data[1] is the price text just fetched, passed in so updateBuyButton need
                    // not read the cache.
                    updateBuyButton((String)data[1]);
                }

                break;

            case Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED:
                if (mGalleryId == ((Integer)data[0]).intValue())
                {
                    updateBuyButton(null);
                }

                break;
        }
    }

    /**
     * Reloads mGalleryInfo on every call, so later updates see fresh data. When the gallery is no
     * longer known, it finishes the activity and returns false.
     */
    private boolean checkGallery()
    {
        mGalleryInfo = Galleries.getGalleryInfo(mGalleryId);

        boolean goodGallery = true;

        if (mGalleryInfo == null)
        {
            finish();
            goodGallery = false;
        }

        return goodGallery;
    }

    /**
     * When the gallery is not fully downloaded, the grid shows demo stickers; the loading views
     * are then synced with the download state.
     */
    private void updateGalleryInfo()
    {
        if (checkGallery())
        {
            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "Gallery name en: " + Galleries.getGalleryNameEn(mGalleryId));
            }

            updateTitlesFromInfo();
            mStickersPreview.setDemoMode(!mGalleryInfo.mDownloaded);
            mStickersPreview.setGallery(mGalleryInfo);
            updateStickersLoading();
        }
    }

    private void updateTitlesFromInfo()
    {
        Bitmap logo_icon = Galleries.getGalleryLogoIcon(mGalleryId);
        mPreviewLoading.setVisibility(logo_icon == null ? View.VISIBLE : View.GONE);
        mGalleryLogo.setImageBitmap(logo_icon);

        mGalleryTitle.setText(mGalleryInfo.mName);
        mGalleryAuthor.setText(mGalleryInfo.mAuthor);
        mGalleryDesc.setText(mGalleryInfo.mDesc);

        updateBuyButton(null);
    }

    /**
     * The grid becomes INVISIBLE, not GONE, while demos load, so it keeps its space. For example,
     * a gallery that is not downloaded and whose demos are missing shows the spinner and hides the
     * grid; once all its demos are in, the spinner goes and the grid appears.
     */
    private void updateStickersLoading()
    {
        if (mGalleryInfo.mDownloaded)
        {
            mStickersLoading.setVisibility(View.GONE);
            mStickersPreview.setVisibility(View.VISIBLE);
        }
        else
        {
            boolean demo_loaded = Galleries.isGalleryDemosDownloaded(mGalleryId,
                    mGalleryInfo.mStickers.size());

            mStickersLoading.setVisibility(!demo_loaded ? View.VISIBLE : View.GONE);
            mStickersPreview.setVisibility(!demo_loaded ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The price comes from the argument, otherwise from the cache, and when the cache is empty too
     * it is requested from billing. The button shows only when a price is known and the gallery is
     * marked consumed; for example a price of "$0.99" with consumed false still shows progress.
     * Free galleries follow the same consumed rule with a fixed label, and purchased ones hide the
     * whole buy area and show the bought icon.
     */
    private void updateBuyButton(String opt_price)
    {
        if (mGalleryInfo.isFree())
        {
            boolean price_present = Galleries.isGalleryConsumed(mGalleryId);

            mBuyButton.setText(FastResources.getString(R.string.ft_stickers_free_item));
            mBuyButton.setVisibility(price_present ? View.VISIBLE : View.GONE);
            mBuyButtonProgress.setVisibility(price_present ? View.GONE : View.VISIBLE);
        }
        else
        {
            String price;

            if (!StringUtils.isEmpty(opt_price)) {
                price = opt_price;
            } else {
                String sku_id = Galleries.constructGallerySKU(mGalleryId);

                price = Galleries.getSkuPrice(sku_id);

                if (StringUtils.isEmpty(price)) {
                    mIabFragment.requestSkuPrice(sku_id);
                }
            }

            boolean price_present = !StringUtils.isEmpty(price);

            price_present = price_present && Galleries.isGalleryConsumed(mGalleryId);

            mBuyButton.setText(price);
            mBuyButton.setVisibility(price_present ? View.VISIBLE : View.GONE);
            mBuyButtonProgress.setVisibility(price_present ? View.GONE : View.VISIBLE);
        }

        mBuyButtonContainer.setVisibility(mGalleryInfo.mPurchased ? View.GONE : View.VISIBLE);
        mBoughtIcon.setVisibility(mGalleryInfo.mPurchased ? View.VISIBLE : View.GONE);
    }

    /**
     * Registered for REQUEST_CODE in onCreate and removed in onDestroy; it forwards purchase
     * results to the billing fragment with that same code.
     */
    OnActivityResultListener mOnActivityResultListener = new OnActivityResultListener(REQUEST_CODE)
    {
        @Override
        public void onActivityResult(int result_code, Intent result)
        {
            mIabFragment.onActivityResult(getRequestCode(), result_code, result);
        }
    };
}
