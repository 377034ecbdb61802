/*
 * Shows the share buttons for one sticker gallery and runs a post to Facebook, Twitter, VK or
 * Google+, either to tell friends about the gallery or to earn its stickers. A click builds the
 * post text on the "misc_workline" queue. A posted task then finds the live fragment through the
 * host StickersPreviewActivity and hands the text to SocialManager or to the Google+ share
 * activity; for Twitter and VK it downloads an image first. While a request runs, the ordinal of
 * its network is kept in mSocialNetworkInProgress and saved across recreation, and the buttons are
 * disabled with a spinner. SocialManager callbacks, the Google+ activity result or a 30 s timeout
 * end that state.
 */
package com.brarefen.im.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.activities.StickersPreviewActivity;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.social.SocialManager;
import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Fragment which contains a view for social buttons.
 * It can be used to tell friends about gallery or to get stickers by posting
 * a message about the gallery to a social network.
 */
public class StickersSocialFragment extends TalkFragment implements OkCancelDialog.OnDialogActionListener {
    /**
     * Argument keys. The gallery ID must be non-zero. ARG_GET_STICKERS chooses the "get stickers"
     * texts over the "tell friends" texts and defaults to false.
     */
    public static final String ARG_GALLERY_ID = "gallery_id";
    public static final String ARG_GET_STICKERS = "get_stickers";

    private static final String TAG = "StickersSocialFragment";

    /**
     * Bundle key for mSocialNetworkInProgress, which holds a network ordinal or Integer.MIN_VALUE.
     */
    private static final String STATE_SOCIAL_NETWORK_IN_PROGRESS = "social_network_in_progress";

    /**
     * How long progress may last after onResume before the timer gives up, in milliseconds.
     */
    private static final int PROGRESS_TIMEOUT = 30000; // msec

    /**
     * Request code for the Google+ share activity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_GOOGLE_PLUS = 32774;

    /**
     * Callbacks to the host activity, which onAttach requires to implement this interface.
     */
    public interface Listener {
        /**
         * Called with true when a request starts and with false when it ends, whether by success,
         * failure, cancel or timeout.
         */
        public void onStickersSocialProgressStateChanged(boolean progressInProgress);

        /**
         * Called after a wall post completes, or after the Google+ share returns RESULT_OK, with
         * the network and whether stickers were being earned.
         */
        public void onStickersSocialSuccuss(SocialManager.SocialNetwork socialNetwork, boolean getStickers);
    }

    private Listener mListener;
    private int mGalleryId;
    private boolean mGetStickers;
    private SocialManager mSocialManager;

    private Button mFacebookButton;
    private Button mTwitterButton;
    private Button mVkButton;
    private Button mGoogleButton;

    /*
     * We must preserve currently active social network to be able to restore progress
     * state if app will be restarted by the system.
     */
    private int mSocialNetworkInProgress = Integer.MIN_VALUE;

    /*
     * Timer to check the hang of auth or post process.
     */
    private Handler mProgressTimer = new Handler();
    /**
     * The stored ordinal is checked again because progress may have ended before the delay ran
     * out; if it is still set, the buttons are reset and the failure toast is shown.
     */
    private Runnable mProgressTimerCallback = new Runnable() {
        @Override
        public void run() {
            if (mSocialNetworkInProgress >= 0) {
                finishProgressState();
                complainSocialRequestFailed();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time with a clear message if the host activity does not
        // implement Listener.
        try
        { mListener = (Listener)activity; }
        catch (ClassCastException ex)
        { throw new ClassCastException(activity + " must implement " + Listener.class.getName()); }
        // A new SocialManager is created on each attach, with an inner listener whose callbacks
        // act on this instance's fields.
        mSocialManager = new SocialManager(activity, new SocialManagerListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument reads as 0, so the gallery ID argument is required.
        mGalleryId = getArguments().getInt(ARG_GALLERY_ID);
        if (mGalleryId == 0)
            throw new AssertionError();
        mGetStickers = getArguments().getBoolean(ARG_GET_STICKERS, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ft_stickers_social_fragment, container, false);

        ((TextView)rootView.findViewById(R.id.ft_stickers_social_title)).setText(mGetStickers ? R.string.ft_stickers_social_get_title :
                R.string.ft_stickers_social_tell_friends_title);
        ((TextView)rootView.findViewById(R.id.ft_stickers_social_message)).setText(mGetStickers ? R.string.ft_stickers_social_get_message :
                R.string.ft_stickers_social_tell_friends_message);

        mFacebookButton = (Button)rootView.findViewById(R.id.ft_stickers_social_facebook_btn);
        mTwitterButton = (Button)rootView.findViewById(R.id.ft_stickers_social_twitter_btn);
        mVkButton = (Button)rootView.findViewById(R.id.ft_stickers_social_vk_btn);
        mGoogleButton = (Button)rootView.findViewById(R.id.ft_stickers_social_google_btn);

        // Each label formats the share string with the network enum, so the enum's toString ends
        // up in the button text.
        mFacebookButton.setText(getString(R.string.ft_stickers_social_share, SocialManager.SocialNetwork.FACEBOOK));
        mTwitterButton.setText(getString(R.string.ft_stickers_social_share, SocialManager.SocialNetwork.TWITTER));
        mVkButton.setText(getString(R.string.ft_stickers_social_share, SocialManager.SocialNetwork.VK));
        mGoogleButton.setText(getString(R.string.ft_stickers_social_share, SocialManager.SocialNetwork.GOOGLE));

        mFacebookButton.setOnClickListener(new SocialButtonClickListener(SocialManager.SocialNetwork.FACEBOOK));
        mTwitterButton.setOnClickListener(new SocialButtonClickListener(SocialManager.SocialNetwork.TWITTER));
        mVkButton.setOnClickListener(new SocialButtonClickListener(SocialManager.SocialNetwork.VK));
        mGoogleButton.setOnClickListener(new SocialButtonClickListener(SocialManager.SocialNetwork.GOOGLE));

        // Google+ is offered only for telling friends, not for getting stickers.
        mGoogleButton.setVisibility(mGetStickers ? View.GONE : View.VISIBLE);

        // On recreation, the saved ordinal brings back the spinner and the disabled buttons; for
        // example, a saved 1 maps to values()[1]. Any negative value, including Integer.MIN_VALUE,
        // means nothing was running. Reordering the enum would change which network a saved
        // ordinal restores.
        if (savedInstanceState != null) {
            mSocialNetworkInProgress = savedInstanceState.getInt(STATE_SOCIAL_NETWORK_IN_PROGRESS, Integer.MIN_VALUE);
            if (mSocialNetworkInProgress >= 0)
                startProgressState(SocialManager.SocialNetwork.values()[mSocialNetworkInProgress]);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // SocialManager gets the same Bundle that onSaveInstanceState filled, so it can read back
        // its own entries.
        mSocialManager.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSocialManager.onResume();
        // The timer is armed here rather than in startProgressState. It gets the full 30000 ms
        // again on each resume, and onPause removes it, so time spent paused does not count.
        if (mSocialNetworkInProgress >= 0)
            mProgressTimer.postDelayed(mProgressTimerCallback, PROGRESS_TIMEOUT);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSocialManager.onPause();
        mProgressTimer.removeCallbacks(mProgressTimerCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSocialManager.onSaveInstanceState(outState);
        // The value is the enum ordinal, or Integer.MIN_VALUE when idle.
        outState.putInt(STATE_SOCIAL_NETWORK_IN_PROGRESS, mSocialNetworkInProgress);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSocialManager.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocialManager.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The Google+ share result always ends progress. Only RESULT_OK reports success, and
            // every result is still forwarded to SocialManager.
            case REQUEST_CODE_GOOGLE_PLUS:
                finishProgressState();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mListener.onStickersSocialSuccuss(SocialManager.SocialNetwork.GOOGLE, mGetStickers);
                        mSocialManager.onActivityResult(requestCode, resultCode, data);
                        break;
                    default:
                        mSocialManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                mSocialManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nothing needs to happen when the no-network dialog is closed.
     */
    @Override
    public void onOk(int dialog_id, Bundle params) {
    }

    @Override
    public void onCancel(int dialog_id, Bundle params) {
    }

    /**
     * Gets a button for social network.
     *
     * @param socialNetwork  the social network.
     * @return the button.
     */
    private Button getButton(SocialManager.SocialNetwork socialNetwork) {
        // Maps a network to its button; a network with no case here throws AssertionError.
        Button rv = null;
        switch (socialNetwork) {
            case FACEBOOK: rv = mFacebookButton; break;
            case TWITTER: rv = mTwitterButton; break;
            case VK: rv = mVkButton; break;
            case GOOGLE: rv = mGoogleButton; break;
            default: throw new AssertionError();
        }
        return rv;
    }

    /**
     * Starts progress state - i.e. we are authorizing or posting to wall.
     *
     * @param targetNetwork  the network where authorization is in progress.
     */
    private void startProgressState(SocialManager.SocialNetwork targetNetwork) {
        // The ordinal is the form kept in the field and saved in the Bundle.
        mSocialNetworkInProgress = targetNetwork.ordinal();
        setButtonState(targetNetwork, true);
        // All buttons are disabled, so no second request can start while one runs.
        setEnabled(false);
        mListener.onStickersSocialProgressStateChanged(true);
    }

    /**
     * Finishes progress state.
     */
    private void finishProgressState() {
        // Resets all four buttons, so the caller need not know which network was in progress.
        mSocialNetworkInProgress = Integer.MIN_VALUE;
        setButtonState(SocialManager.SocialNetwork.FACEBOOK, false);
        setButtonState(SocialManager.SocialNetwork.TWITTER, false);
        setButtonState(SocialManager.SocialNetwork.VK, false);
        setButtonState(SocialManager.SocialNetwork.GOOGLE, false);
        setEnabled(true);
        mListener.onStickersSocialProgressStateChanged(false);
    }

    /**
     * Sets enabled state for all buttons.
     *
     * @param enabled  the state.
     */
    private void setEnabled(boolean enabled) {
        mFacebookButton.setEnabled(enabled);
        mTwitterButton.setEnabled(enabled);
        mVkButton.setEnabled(enabled);
        mGoogleButton.setEnabled(enabled);
    }

    /**
     * Sets button state - "in progress" (i.e. show wheel) or "normal" (i.e. show social icon).
     *
     * @param socialNetwork  the button to set the state to.
     * @param inProgress     the state.
     */
    private void setButtonState(SocialManager.SocialNetwork socialNetwork, boolean inProgress) {
        // Without an activity no resources can be loaded, so the buttons are left as they are; the
        // caller has already updated the progress field.
        if (getActivity() != null) {
            Button button = getButton(socialNetwork);
            // Change icon
            int iconResId;
            if (inProgress) {
                iconResId = R.drawable.social_button_progress;
                button.setText(R.string.ft_stickers_social_in_progress);
            } else {
                iconResId = mSocialManager.getIconResource(socialNetwork);
                button.setText(getString(R.string.ft_stickers_social_share, socialNetwork));
            }
            Drawable icon = getResources().getDrawable(iconResId);
            // Icons are set to 27 density-scaled units square, so the spinner and the network
            // icons take the same space.
            icon.setBounds(0, 0, FastResources.intByDensity(27), FastResources.intByDensity(27));
            button.setCompoundDrawables(icon, null, null, null);

            // Configure and start the animation if the drawable supports it
            if (icon instanceof Animatable) {
                // The frame settings are applied by reflection only when the drawable class has
                // those methods. Lookup or call failures are ignored, and the animation starts
                // with its own settings.
                try {
                    icon.getClass().getMethod("setFramesCount", int.class).invoke(icon, 48);
                    icon.getClass().getMethod("setFramesDuration", int.class).invoke(icon, 38);
                } catch (NoSuchMethodException e) {}
                catch (InvocationTargetException e) {}
                catch (IllegalAccessException e) {}
                ((Animatable)icon).start();
            }
        }
    }

    /**
     * Called when social button on the page is clicked. Starts to post a message about
     * the gallery.
     *
     * @param socialNetwork  the socialNetwork.
     */
    private void onSocialButtonClicked(final SocialManager.SocialNetwork socialNetwork) {
        // With no network, only a dialog is shown and no progress state starts.
        if (Network.isNetworkAvailable()) {
            // Captured so the posted tasks can later reach the live fragment through the activity,
            // even if this fragment instance has been replaced.
            final StickersPreviewActivity activity = (StickersPreviewActivity)getActivity();
            MT.post("misc_workline", new MTTask() {
                @Override
                public void execute() {
                    try {
                        // Builds the text synchronously on the background queue; the second
                        // argument is true when telling friends.
                        final String message = InviteHelper.getStickersTextForSOCIAL_sync(mGalleryId, !mGetStickers, socialNetwork);
                        MT.post(new MTTask() {
                            @Override
                            public void execute() {
                                // The fragment is looked up at run time instead of using this, so
                                // the text goes to the fragment the activity holds now; if there
                                // is none, the text is dropped.
                                StickersSocialFragment fragment = getCurrentFragment(activity);
                                if (fragment != null)
                                    fragment.postToWall(socialNetwork, message);
                            }
                        });
                    } catch (Throwable t) {
                        // Any failure is logged when logging is on, then progress is ended and the
                        // toast shown through a posted task.
                        if (LOG.isLogEnabled())
                            LOG.DO(TAG, "Failed to get stickers text for social network " + socialNetwork + ": " + t.getMessage());
                        finishProgressAndComplainAsync(activity);
                    }
                }
            });
            // Progress starts as soon as the task is queued, before the text is ready; postToWall
            // runs only later, from the posted task.
            startProgressState(socialNetwork);
        } else {
            OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
        }
    }

    /**
     * Post to the wall to social network.
     *
     * @param socialNetwork  the socialNetwork.
     * @param message        the message to post.
     */
    private void postToWall(SocialManager.SocialNetwork socialNetwork, String message) {
        // Facebook posts text only. Twitter and VK first download the gallery image. Google+ opens
        // the share activity with the message as its content URL.
        switch (socialNetwork) {
            case FACEBOOK: {
                mSocialManager.postToWall(socialNetwork, message, null);
                break;
            }
            case TWITTER: {
                // Twitter ignores the prepared message and uses its own text: the gallery text
                // when getting stickers, the purchased text otherwise.
                String tweet = mGetStickers ? InviteHelper.getStickersTextForTWITTER(mGalleryId)
                                            : InviteHelper.getStickersTextForTWITTER_PURCHASED(mGalleryId);
                postMessageWithGallerySocialImage((StickersPreviewActivity)getActivity(), socialNetwork, mGalleryId, tweet);
                break;
            }
            case VK: {
                postMessageWithGallerySocialImage((StickersPreviewActivity)getActivity(), socialNetwork, mGalleryId, message);
                break;
            }
            case GOOGLE: {
                Intent shareIntent = new PlusShare.Builder(getActivity())
                    .setType("text/plain")
                    .setContentUrl(Uri.parse(message))
                    .getIntent();
                try {
                    // If no app can handle the share intent, only a toast is shown.
                    getActivity().startActivityForResult(shareIntent, REQUEST_CODE_GOOGLE_PLUS);
                } catch (ActivityNotFoundException e) {
                    ToastHelper.showLong(getString(R.string.ft_error_user_info_google_plus_not_installed));
                }
                break;
            }
            default: throw new AssertionError();
        }
    }

    /**
     * Download social image for gallery and post message with it.
     *
     * @param activity       the host activity.
     * @param socialNetwork  the social network.
     * @param galleryId      the gallery ID to download image for.
     * @param message        the message to post.
     */
    private static void postMessageWithGallerySocialImage(final StickersPreviewActivity activity,
            final SocialManager.SocialNetwork socialNetwork, final int galleryId, final String message) {
        // One fixed cache file name is used, so each download overwrites the previous one.
        final String filePath = new File(activity.getCacheDir(), "social_gallery.jpg").toString();
        MT.post("misc_workline", new MTTask() {
            @Override
            public void execute() {
                try {
                    // The download runs on the background queue; the wall post uses the file path
                    // only after it returns.
                    Galleries.downloadGallerySocialImage(galleryId, filePath);
                    MT.post(new MTTask() {
                        @Override
                        public void execute() {
                            StickersSocialFragment fragment = getCurrentFragment(activity);
                            if (fragment != null)
                                fragment.mSocialManager.postToWall(socialNetwork, message, filePath);
                        }
                    });
                } catch (Throwable t) {
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Failed to download random sticker for gallery " + galleryId + ": " + t.getMessage());
                    finishProgressAndComplainAsync(activity);
                }
            }
        });
    }

    /**
     * Finish progress state and complain (called from a background thread, so the work is posted).
     *
     * @param activity  the host fragment activity.
     */
    private static void finishProgressAndComplainAsync(final StickersPreviewActivity activity) {
        // Posts the reset instead of touching the UI from the background queue; if no fragment is
        // current, nothing happens.
        MT.post(new MTTask() {
            @Override
            public void execute() {
                StickersSocialFragment fragment = getCurrentFragment(activity);
                if (fragment != null) {
                    fragment.finishProgressState();
                    fragment.complainSocialRequestFailed();
                }
            }
        });
    }

    /**
     * Gets the current StickersSocialFragment from StickersPreviewActivity.
     *
     * @param activity  the activity.
     * @return valid reference to StickersSocialFragment or null.
     */
    private static StickersSocialFragment getCurrentFragment(StickersPreviewActivity activity) {
        // The captured activity may be an old instance, so it is asked for its current activity,
        // which then finds the social fragment; either step may give null.
        activity = (StickersPreviewActivity)activity.getCurrentActivity();
        return (activity != null) ? activity.findSocialFragment() : null;
    }

    /**
     * Shows a toast telling that the social network request failed.
     */
    private void complainSocialRequestFailed() {
        // The same toast is used for every kind of failure.
        ToastHelper.showLong(R.string.ft_stickers_social_error1);
    }

    private class SocialButtonClickListener implements View.OnClickListener {
        private SocialManager.SocialNetwork mSocialNetwork;

        private SocialButtonClickListener(SocialManager.SocialNetwork socialNetwork) {
            mSocialNetwork = socialNetwork;
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while the host activity is saving state, so no request can start
            // then.
            if (!isSavingState())
                onSocialButtonClicked(mSocialNetwork);
        }
    }

    /**
     * Turns SocialManager events into changes of the progress state.
     */
    private class SocialManagerListener implements SocialManager.Listener {
        @Override
        public void onSocialAuthCanceled(SocialManager.SocialNetwork socialNetwork) {
            // A canceled authorization ends progress quietly, without the failure toast.
            finishProgressState();
        }

        @Override
        public void onSocialAuthFailed(SocialManager.SocialNetwork socialNetwork, SocialManager.Message message) {
            finishProgressState();
            complainSocialRequestFailed();
        }

        @Override
        public void onSocialRequestCompleted(int requestId, SocialManager.SocialNetwork socialNetwork, SocialManager.RequestMethod requestMethod,
                                             Object requestData) {
            // Only a completed POST_TO_WALL ends progress and reports success; completions of
            // other request methods leave progress running.
            switch (requestMethod) {
                case POST_TO_WALL:
                    finishProgressState();
                    mListener.onStickersSocialSuccuss(socialNetwork, mGetStickers);
                    break;
            }
        }

        @Override
        public void onSocialRequestFailed(int requestId, SocialManager.SocialNetwork socialNetwork, SocialManager.RequestMethod requestMethod,
                                          SocialManager.Message message) {
            // A failed request of any method ends progress and shows the toast.
            finishProgressState();
            complainSocialRequestFailed();
        }
    }
}
