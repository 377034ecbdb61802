/*
 * Builds the profile screen where the user enters a first name, a surname and an avatar, then
 * saves them as the vCard on the server. The avatar can come from the camera, the gallery, a
 * preset result, or a social network profile that also supplies the names. On creation the form is
 * filled from ProfileDataManager, and a baseline string of stored name, surname and avatar hash is
 * recorded. saveProfile compares the form against that baseline before it uploads through
 * VCardsBaseA. The save result comes back on a background callback, is posted to the "ui" work
 * line, and is sent to the current activity. When the back action is locked, a successful save
 * logs an analytics event and launches MainActivity.
 */
package com.brarefen.im.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.BitmapUtils;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.avatars_presets.PresetsAdapter;
import com.brarefen.im.utils.media.MediaStoreUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.social.BaseSocialHelper;
import com.brarefen.im.utils.social.SocialManager;

import java.io.File;
import java.util.LinkedHashMap;

public class ProfileVCardActivity extends TalkActivity
        implements OkCancelDialog.OnDialogActionListener, MenuDialog.OnMenuDialogListener {
    private static final String TAG = "ProfileVCardActivity";

    // Intent extras
    private static final String LOCK_BACK = "lock_back";
    /**
     * Tells onCreate whether the splash screen was showing when launch() ran, so the splash can be
     * brought back to the front.
     */
    private static final String RESTORE_SPLASH = "restore_splash";

    // Saved state
    private static final String KEY_AVATAR_CHANGED = "avatar_changed";
    /**
     * The baseline string is saved so that a recreated activity still compares against the stored
     * profile, not against what the user has typed since.
     */
    private static final String KEY_PRESENT_DATA_HASH = "present_data_hash";
    private static final String KEY_DIALOG_SHOWED = "need_to_show_avatar_dialog";
    /**
     * The selected bitmap goes through BundleIntentTools, not a plain Bundle put, and is read back
     * with getObjectAndRemove in updateInfo.
     */
    private static final String KEY_SELECTED_AVATAR = "selected_avatar";

    // Requests
    private static final int RC_INFO_SCREEN_AVATAR_SELECT_HINT = 0;

    // Static fields
    public static boolean mIsShowing = false;
    /**
     * Static, so the locked state set by one instance is the one that onBackPressed, findViews and
     * checkAppState read afterwards.
     */
    private static boolean mLockBack = false;
    /**
     * Set when a save fails while state is being saved, so that no dialog can be shown then.
     * restoreStaticState shows the error on the next onCreate and clears the flag.
     */
    private static boolean sActionShowVCardErrorMessage = false;

    private AvatarViewer mAvatarPreview = null;
    private Button mSelectAvatarBtn = null;
    private Button mDoneBtn = null;
    private EditText mNameInput = null;
    private EditText mSurnameInput = null;
    private ImageButton mFacebookBtn = null;
    private ImageButton mTwitterBtn = null;
    private ImageButton mGoogleBtn = null;
    private ImageButton mVKBtn = null;
    private boolean mAvatarChanged = false;
    /**
     * The bitmap that will be uploaded and that is shown in mAvatarPreview. It can be the stored
     * avatar, a random preset, or a picked or captured photo.
     */
    private Bitmap mSelectedPhoto = null;

    // For presents avatar
    private String mPresentDataHash = "";
    /**
     * True only when a locked screen started with a random preset avatar. The first valid save
     * then shows the avatar hint instead of uploading, and picking any photo clears it.
     */
    private boolean mNeedToShowAvatarDialog = false;

    // For social networks
    private SocialManager mSocialManager = null;
    /**
     * The analytics network value chosen by the last social button. onSocialInfoSaved uses it to
     * pick the reported button label.
     */
    private SocialNetwork mSocialNetwork;

    public static void launch(Activity parent, boolean lock_back) {
        // Repeated calls are ignored while an instance is showing; onCreate sets mIsShowing and
        // onDestroy clears it.
        if (!mIsShowing) {
            boolean splash_is_displaying = SplashActivity.isDisplaying();
            Intent i = new Intent(parent, ProfileVCardActivity.class);
            i.putExtra(LOCK_BACK, lock_back);
            i.putExtra(RESTORE_SPLASH, splash_is_displaying);
            parent.startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked, back does nothing, so the user cannot leave before a name is
        // saved.
        if (!mLockBack)
            super.onBackPressed();
    }

    private void showAvatarSelectHint() {
        new OkCancelDialog.Builder(this, true)
                .setRequestCode(RC_INFO_SCREEN_AVATAR_SELECT_HINT)
                .setMessage(R.string.ft_profile_info_screen_avatar_select_hint)
                .setPositiveButton(R.string.ft_profile_info_screen_avatar_select_hint_ok)
                .setNegativeButton(R.string.ft_profile_info_screen_avatar_select_hint_cancel)
                .show();
    }

    @Override
    public void onOk(int requestCode, Bundle payload) {
        switch (requestCode) {
            case RC_INFO_SCREEN_AVATAR_SELECT_HINT:
                // A dialog is not opened during state saving; the hint then closes without a menu.
                if (!isSavingState())
                    showAvatarSelectDialog();
                break;
        }
    }

    @Override
    public void onCancel(int requestCode, Bundle payload) {
        // Cancel on any request code saves. mNeedToShowAvatarDialog was cleared when the hint was
        // shown, so this saveProfile call goes past the hint branch and uploads the default
        // avatar.
        saveProfile();
    }

    @Override
    public void onCreate(Bundle state) {
        // Signals: 22 - profile vCard modified, 19 - app state changed
        super.onCreate(state,
                       new int[] {Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_APP_STATE_CHANGED});
        // Everything below runs only when the base set-up did not interrupt loading; otherwise the
        // views and mSocialManager stay null.
        if (!mLoadingInterrupted) {
            mIsShowing = true;
            // The screen is locked if the caller asked for it or if the stored vCard has no name
            // yet. For example, lock_back=false with no saved name still locks it.
            mLockBack = getIntent().getBooleanExtra(LOCK_BACK, false) ||
                        !ProfileDataManager.isVCardNamePresent();

            if (getIntent().getBooleanExtra(RESTORE_SPLASH, false)) {
                SplashActivity.bringToFront(this);
            }
            setContentView(R.layout.ft_profile_info_window_layout);
            setWindowTitle(R.string.ft_profile_info_screen_title);

            // The social manager is created before checkAppState, which may finish the activity,
            // and its lifecycle calls are forwarded from each matching callback below.
            mSocialManager = new SocialManager(this, new SocialManagerListener());
            mSocialManager.onCreate(state);

            checkAppState(TalkApplication.getState());
            // findViews must run before prepareUI and updateInfo, which both use the view fields.
            // restoreStaticState runs last so that any pending error dialog opens over a ready
            // layout.
            findViews();
            prepareUI();
            updateInfo(state, false);

            restoreStaticState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSocialManager.onResume();
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent result) {
        super.onActivityResult(request_code, result_code, result);
        // The result goes to the social manager first so that its sign-in flows can finish. Then
        // any RESULT_OK marks the avatar source as social for the analytics label.
        mSocialManager.onActivityResult(request_code, result_code, result);
        if (result_code == Activity.RESULT_OK) {
            mSelectedAvatar = SelectedAvatar.SOCIAL;
        }
    }

    @Override
    public void onSignal(final int code, final Object... args) {
        switch (code) {
            case Signals.SIGNAL_XMPP_VCARD_UPDATED: // profile vCard modified
                // Only updates for this user's own JID refill the form; vCard updates for other
                // contacts are ignored.
                if (ProfileDataManager.getJID().equals(args[0])) {
                    updateInfo(null, true);
                }
                break;
            case Signals.SIGNAL_APP_STATE_CHANGED: // app state changed
                // The signal passes the new state as its first argument.
                checkAppState((TalkApplication.AppState) args[0]);
                break;
        }
    }

    private void checkAppState(TalkApplication.AppState state) {
        boolean profile_data_present = ProfileDataManager.isVCardNamePresent();

        /* Log */
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "App state: " + state.name() + "   lock_back: " + mLockBack +
                        "   profile_data_present: " + profile_data_present);

        // Closes a locked screen once the user is logged in and the profile already has a name.
        // For example, a screen launched with lock_back=true for a profile that already has a name
        // closes at once.
        if (state == TalkApplication.AppState.LOGGED && mLockBack && profile_data_present)
            finish();

    }

    private void restoreStaticState() {
        // The flag is cleared after showing, so the deferred error appears only once.
        if (sActionShowVCardErrorMessage) {
            showVCardFailedMessage();
            sActionShowVCardErrorMessage = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_AVATAR_CHANGED, mAvatarChanged);
        state.putString(KEY_PRESENT_DATA_HASH, mPresentDataHash);
        state.putBoolean(KEY_DIALOG_SHOWED, mNeedToShowAvatarDialog);
        // mSelectedAvatar is not saved here, so after recreation it falls back to DEFAULT.
        BundleIntentTools.putObject(state, KEY_SELECTED_AVATAR, mSelectedPhoto);
        mSocialManager.onSaveInstanceState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSocialManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSocialManager.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsShowing = false;
        mSocialManager.onDestroy();
    }

    private void findViews() {
        // When unlocked, the title's up area closes the screen. When locked, the up arrow is
        // hidden and no click handler is attached.
        if (!mLockBack)
            findViewById(R.id.ft_window_title_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        else
            findViewById(R.id.ft_window_up_arrow).setVisibility(View.INVISIBLE);
        mAvatarPreview = ((AvatarViewer) findViewById(R.id.ft_profile_info_photo_preview));
        mSelectAvatarBtn = (Button) findViewById(R.id.ft_profile_info_add_photo);
        mDoneBtn = (Button) findViewById(R.id.ft_profile_info_done_btn);
        mNameInput = (EditText) findViewById(R.id.ft_profile_info_name_input);
        mSurnameInput = (EditText) findViewById(R.id.ft_profile_info_surname_input);

        mFacebookBtn = (ImageButton) findViewById(R.id.ft_profile_info_facebook_button);
        mTwitterBtn = (ImageButton) findViewById(R.id.ft_profile_info_twitter_button);
        mGoogleBtn = (ImageButton) findViewById(R.id.ft_profile_info_google_button);
        mVKBtn = (ImageButton) findViewById(R.id.ft_profile_info_vk_button);
    }

    /**
     * Builds the same kind of key as mPresentDataHash from the trimmed inputs and the selected
     * bitmap's hashCode, with 0 when there is no bitmap. For example, "Ann", "Lee" and no photo
     * give "AnnLee0". Any differing text or a different bitmap object makes it return true.
     */
    private boolean checkInfoIsChanged() {
        String name = mNameInput.getText().toString().trim();
        String surname = mSurnameInput.getText().toString().trim();

        String new_hash = name + surname +
                          (mSelectedPhoto == null ? 0 : mSelectedPhoto.hashCode());
        return !new_hash.equals(mPresentDataHash);
    }

    private void updateInfo(Bundle state, boolean from_signal) {
        // A vCard update from the server replaces both the form and the baseline with the stored
        // data. The preview widget is not touched on this path.
        if (from_signal) {
            mSelectedPhoto = ProfileDataManager.getAvatar();
            mNameInput.setText(ProfileDataManager.getName());
            mSurnameInput.setText(ProfileDataManager.getSurname());

            int avatar_hash = 0;
            if (ProfileDataManager.isVCardAvatarPresent())
                avatar_hash = ProfileDataManager.getAvatar().hashCode();
            mPresentDataHash =
                    ProfileDataManager.getName() + ProfileDataManager.getSurname() + avatar_hash;

        } else if (state == null) {
            // A locked first run shows a random preset avatar and leaves the name fields empty.
            // The baseline still comes from the store, so a typed name always counts as a change.
            if (mLockBack) {
                mSelectedPhoto = PresetsAdapter.getRandomAvatar(false);
                mSelectedAvatar = SelectedAvatar.DEFAULT;
                mNeedToShowAvatarDialog = true;
            } else {
                mSelectedPhoto = ProfileDataManager.getAvatar();
                mNameInput.setText(ProfileDataManager.getName());
                mSurnameInput.setText(ProfileDataManager.getSurname());
            }
            mAvatarPreview.setImageBitmap(mSelectedPhoto);

            // The baseline uses the stored avatar's hash only when the vCard has an avatar, and 0
            // otherwise. This matches the 0 that checkInfoIsChanged uses for no bitmap.
            int avatar_hash = 0;
            if (ProfileDataManager.isVCardAvatarPresent())
                avatar_hash = ProfileDataManager.getAvatar().hashCode();
            mPresentDataHash =
                    ProfileDataManager.getName() + ProfileDataManager.getSurname() + avatar_hash;
        } else {
            // On recreation the fields keep whatever text the views restored, and only the flags,
            // the baseline and the bitmap are read back.
            mAvatarChanged = state.getBoolean(KEY_AVATAR_CHANGED);
            mPresentDataHash = state.getString(KEY_PRESENT_DATA_HASH);
            mNeedToShowAvatarDialog = state.getBoolean(KEY_DIALOG_SHOWED);
            mSelectedPhoto = (Bitmap) BundleIntentTools.getObjectAndRemove(state, KEY_SELECTED_AVATAR);
            mAvatarPreview.setImageBitmap(mSelectedPhoto);
        }
    }

    private void prepareUI() {
        mSelectAvatarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarSelectDialog();
            }
        });

        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        mFacebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button records the analytics network value before starting the social
                // request, because the report in onSocialInfoSaved reads it later.
                mSocialNetwork = SocialNetwork.Facebook;
                onSocialButtonClicked(SocialManager.SocialNetwork.FACEBOOK);
            }
        });
        mTwitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSocialNetwork = SocialNetwork.Twitter;
                onSocialButtonClicked(SocialManager.SocialNetwork.TWITTER);
            }
        });
        mGoogleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSocialNetwork = SocialNetwork.GooglePlus;
                onSocialButtonClicked(SocialManager.SocialNetwork.GOOGLE);
            }
        });
        mVKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSocialNetwork = SocialNetwork.Vk;
                onSocialButtonClicked(SocialManager.SocialNetwork.VK);
            }
        });
    }

    /**
     * The checks run in a fixed order, and each failing branch hides the progress indicator
     * because social flows may have shown it. First, names must be non-empty, then they must pass
     * verifyNameFamily, then they must differ from the baseline, then the one-time avatar hint is
     * shown, and then the network must be available. Only then is the vCard uploaded.
     */
    private void saveProfile() {
        String typed_name = mNameInput.getText().toString().trim();
        String typed_surname = mSurnameInput.getText().toString().trim();

        if (StringUtils.isEmpty(typed_name) || StringUtils.isEmpty(typed_surname)) {
            hideIndProgress();
            OkCancelDialog.showOkDialog(this,
                                        R.string.ft_error_user_info_you_must_specify_name_surname);

        } else if (!StringUtils.verifyNameFamily(typed_name) ||
                   !StringUtils.verifyNameFamily(typed_surname))
        {
            hideIndProgress();
            OkCancelDialog.showOkDialog(this, R.string.ft_profile_info_screen_name_invalid_symbols);

        } else if (!checkInfoIsChanged()) {
                // Nothing differs from the stored profile, so the screen closes without a server
                // call.
                hideIndProgress();
                finish();

        } else if (mNeedToShowAvatarDialog) {
            hideIndProgress();
            showAvatarSelectHint();
            // Cleared after showing, so the next save from the hint's cancel or the Done button
            // goes on to upload.
            mNeedToShowAvatarDialog = false;

        } else if (!Network.isNetworkAvailable()) {
            hideIndProgress();
            OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
        } else {
            String old_name = ProfileDataManager.getName();
            String old_surname = ProfileDataManager.getSurname();

            // A null stored name counts as changed. This second check uses mAvatarChanged, so a
            // picked photo forces an upload even when the names match the store.
            boolean name_changed = (old_name == null || !old_name.equals(typed_name));
            boolean surname_changed = (old_surname == null || !old_surname.equals(typed_surname));

            if (!mAvatarChanged && !name_changed && !surname_changed) {
                // With nothing changed and the screen locked, it stays open so the user cannot
                // leave without a profile.
                if (!mLockBack) {
                    hideIndProgress();
                    finish();
                }

            } else {
                showIndProgress();

                // The bitmap is captured now so that the profile data saved on success matches
                // what was uploaded, even if the selection changes while the request runs.
                final Bitmap avatar = mSelectedPhoto;

                VCardsBaseA.OnVCardSaveListener listener = new VCardsBaseA.OnVCardSaveListener() {
                    @Override
                    public void onVCardSaveResult(final boolean success) {
                        // The save callback is not assumed to run on the UI thread, so it posts to
                        // the "ui" work line before touching the profile store and the views.
                        MT.post("ui", new MTTask() {
                            @Override
                            public void execute() {
                                if (success)
                                    ProfileDataManager.setProfileData(typed_name, typed_surname,
                                            avatar, ProfileDataManager.getAvatarId());

                                // The result goes to the current activity, not the captured
                                // instance, and is dropped when getCurrentActivity returns null.
                                ProfileVCardActivity activity =
                                        (ProfileVCardActivity)getCurrentActivity();
                                if (activity != null)
                                    activity.onVCardSaveResult(success, mSelectedAvatar);
                            }
                        });
                    }
                };
                VCardsBaseA.saveCurrentVCardOnServer(listener,
                        typed_name, typed_surname, mSelectedPhoto);
            }
        }
    }

    /**
     * On success the screen closes. A locked screen also sends the "Reg profile update done"
     * event, labelled by avatar source, and opens MainActivity. On failure the error dialog is
     * shown now, or deferred through the static flag when state is being saved.
     */
    private void onVCardSaveResult(boolean success, SelectedAvatar selectedAvatar) {
        hideIndProgress();
        if (success) {
            finish();
            if (mLockBack) {
                // The label maps MANUAL to avatar_Manual and SOCIAL to avatar_Social; DEFAULT or
                // any other value gives avatar_Default.
                String avatar_info = selectedAvatar == SelectedAvatar.MANUAL ?
                                    "avatar_Manual" : (selectedAvatar == SelectedAvatar.SOCIAL ?
                                    "avatar_Social" : "avatar_Default");

                CustomEventParams params = new CustomEventParams();
                params.putString("AvatarInfo", avatar_info);
                DevToDev.customEvent("Reg profile update done", params);

                MainActivity.launch();
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Main activity launched");
            }
        } else {
            if (!isSavingState())
                showVCardFailedMessage();
            else
                sActionShowVCardErrorMessage = true;
        }
    }

    enum SelectedAvatar {
        DEFAULT, MANUAL, SOCIAL
    }
    /**
     * Source of the current avatar, used only for the analytics label. Camera and gallery results
     * set MANUAL, social results set SOCIAL, and a locked first run sets DEFAULT.
     */
    private SelectedAvatar mSelectedAvatar = SelectedAvatar.DEFAULT;

    private void showVCardFailedMessage() {
        // The message depends on the network check at display time: an unknown error when online,
        // a no-internet error otherwise.
        if (Network.isNetworkAvailable())
            OkCancelDialog.showOkDialog(this, R.string.ft_error_unknown_error);
        else
            OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
    }

    private static final int RC_SELECT_PHOTO_FROM_CAMERA = 0;
    private static final int RC_SELECT_PHOTO_FROM_GALLERY = 1;
    private static final int RC_SELECT_PHOTO_FROM_PRESETS = 2;

    @Nullable
    private PermissionsDialog.PermissionsGrantResult permissionsHandler = null;
    private void showAvatarSelectDialog() {
        // A LinkedHashMap keeps the insertion order, so camera is listed before gallery. Each
        // value is the id that onMenuItemClick later receives.
        LinkedHashMap<Integer, Integer> items = new LinkedHashMap<>();
        items.put(R.string.ft_profile_info_screen_avatar_service_1, RC_SELECT_PHOTO_FROM_CAMERA);
        items.put(R.string.ft_profile_info_screen_avatar_service_2, RC_SELECT_PHOTO_FROM_GALLERY);
        MenuDialog.show(this,
                        FastResources.getString(R.string.ft_profile_info_screen_avatar_services_title_1),
                        items, null);
    }

    @Override
    public void onMenuItemClick(long id, final Bundle payload) {
        // After a grant, the handler calls this method again with the same id and payload, so the
        // chosen action goes ahead.
        permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
            @Override
            public void onPermissionGranted() {
                onMenuItemClick(id, payload);
            }
        };
        switch ((int) id) {
            case RC_SELECT_PHOTO_FROM_CAMERA:
                if (PermissionsDialog.checkPermissions(permissionsHandler, true,
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The capture target is a new file in PHOTOS_DATA_PATH, named by the current
                    // UTC time, and is exposed to the camera app through a content provider URI.
                    final File photoFile = new File(FastResources.PHOTOS_DATA_PATH +
                                                    TimeUtils.currentUTC() + ".jpg");
                    final Uri photoUri = MediaStoreUtils.wrapToContentProvider(photoFile, true);
                    // The listener is registered with TalkActivity, and its own request code is
                    // used to start the camera, so the result comes to this listener. It stores
                    // the return time in TalkApplication.mPauseTime before handling the photo.
                    TalkActivity.OnActivityResultListener photo_listener =
                            new TalkActivity.OnActivityResultListener(true) {
                                @Override
                                public void onActivityResult(int result_code, Intent result) {
                                    TalkApplication.mPauseTime = System.currentTimeMillis();
                                    onSelectPhotoCameraResult(result_code, photoFile.getPath());
                                    mSelectedAvatar = SelectedAvatar.MANUAL;
                                }
                            };
                    TalkActivity.addOnActivityResultListener(photo_listener);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The camera app is given read and write access to the URI so that it can
                    // write the photo into the file.
                    MediaStoreUtils.grantUriReadWritePermissions(intent, photoUri);
                    tryStartActivityForResult(intent, photo_listener.getRequestCode(), R.string.ft_error_activity_not_found);
                }
                break;
            case RC_SELECT_PHOTO_FROM_GALLERY:
                if (PermissionsDialog.checkPermissions(permissionsHandler, true,
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    TalkActivity.OnActivityResultListener gallery_listener =
                            new TalkActivity.OnActivityResultListener(true) {
                                @Override
                                public void onActivityResult(int result_code, Intent result) {
                                    TalkApplication.mPauseTime = System.currentTimeMillis();
                                    onSelectPhotoGalleryResult(result_code, result);
                                    mSelectedAvatar = SelectedAvatar.MANUAL;
                                }
                            };
                    TalkActivity.addOnActivityResultListener(gallery_listener);
                    Intent take_picture = new Intent(Intent.ACTION_PICK);
                    // ACTION_PICK with an image MIME type lets the user choose a picture from any
                    // app that handles the pick.
                    take_picture.setType("image/*");
                    tryStartActivityForResult(take_picture, gallery_listener.getRequestCode(), R.string.ft_error_there_is_no_app_for_file);
                }
                break;
            case RC_SELECT_PHOTO_FROM_PRESETS:
                TalkActivity.OnActivityResultListener preset_listener =
                        new TalkActivity.OnActivityResultListener(true) {
                            @Override
                            public void onActivityResult(int result_code, Intent result) {
                                onSelectPhotoPresetsResult(result_code, result);
                            }
                        };
                TalkActivity.addOnActivityResultListener(preset_listener);
                // The presets screen is started with the listener's request code, and its result
                // comes to onSelectPhotoPresetsResult.
                AvatarsPresetsActivity.launch(this, preset_listener.getRequestCode());
                break;
        }

    }

    private void tryStartActivityForResult(Intent take_picture, int requestCode, int failureMessageId) {
        try {
            // If no app can handle the intent, the given message is shown instead of throwing.
            startActivityForResult(take_picture, requestCode);
        } catch (ActivityNotFoundException e) {
            OkCancelDialog.showOkDialog(this, failureMessageId);
        }
    }

    private void onSelectPhotoCameraResult(int result_code, final String file_path) {
        if (result_code == RESULT_OK) {
            // Any successful capture ends the need for the avatar hint, even if decoding fails and
            // a preset is used.
            mNeedToShowAvatarDialog = false;

            try {
                Bitmap photo = BitmapUtils.loadAsAvatar(file_path);
                // A null decode is turned into an exception so that it follows the same fallback
                // path as a decode error.
                if (photo == null)
                    throw new RuntimeException();
                else
                    mSelectedPhoto = photo;
            } catch (Throwable t) {
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Select avatar from camera error", t);
                // On failure a random preset is used, and it still counts as a changed avatar for
                // the save.
                mSelectedPhoto = PresetsAdapter.getRandomAvatar(false);
            }
            mAvatarPreview.setImageBitmap(mSelectedPhoto);
            mAvatarChanged = true;
        }
    }

    private void onSelectPhotoGalleryResult(int result_code, Intent data) {
        if (result_code == RESULT_OK) {
            mNeedToShowAvatarDialog = false;

            try {
                Uri selected = data.getData();
                String[] columns = {MediaStore.Images.Media.DATA};

                // Asks the content resolver for the file path of the picked image. A missing
                // column gives a null path, and the finally block closes the cursor on every path.
                Cursor cursor = getContentResolver().query(selected, columns, null, null, null);
                final String file_path;
                try {
                    cursor.moveToFirst();

                    final int columnIndex = cursor.getColumnIndex(columns[0]);
                    file_path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                } finally {
                    cursor.close();
                }
				Bitmap photo;
				// Without a usable absolute path, the image is read through the content resolver
				// and passed to normalize with 640. Otherwise it is loaded from the file path.
				if (StringUtils.isEmpty(file_path) || !file_path.startsWith("/"))
					photo = BitmapUtils.normalize(MediaStore.Images.Media.getBitmap(TalkApplication.INSTANCE.getContentResolver(), selected), 640);
				else				
					photo = BitmapUtils.loadAsAvatar(file_path);
				

                if (photo == null) {
                    // A null result shows the invalid-file dialog after 1000 ms and returns early,
                    // so the previous avatar and mAvatarChanged stay as they were.
                    MT.post(new MTTask() {
                        @Override
                        public void execute() {
                            OkCancelDialog.showOkDialog(ProfileVCardActivity.this, R.string.ft_add_content_overlay_add_image, R.string.ft_add_content_overlay_invalid_file_error);
                        }
                    }, 1000);
                    return;
                } else
                    mSelectedPhoto = photo;

            } catch (Throwable t) {
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Select avatar from gallery error", t);
                // Any exception during lookup or decoding falls back to a random preset avatar,
                // which still counts as a change.
                mSelectedPhoto = PresetsAdapter.getRandomAvatar(false);
            }
            mAvatarPreview.setImageBitmap(mSelectedPhoto);
            mAvatarChanged = true;
        }
    }

    private void onSelectPhotoPresetsResult(int result_code, Intent data) {
        if (result_code == RESULT_OK) {

            mNeedToShowAvatarDialog = false;

            // The preset screen returns a drawable resource id under this key, with 0 when it is
            // missing. The drawable is cropped before being used as the avatar.
            int res_id = data.getIntExtra("selected_avatar_resourse_id", 0);

            mSelectedPhoto = BitmapUtils.crop(FastResources.fromResource(res_id));
            mAvatarPreview.setImageBitmap(mSelectedPhoto);
            mAvatarChanged = true;
        }
    }

    /*  Social part    */

    private void onSocialButtonClicked(SocialManager.SocialNetwork network) {
        // Progress is shown only after the request starts. The social listener callbacks or the
        // save result hide it again.
        if (Network.isNetworkAvailable()) {
            mSocialManager.requestUserInfo(network);
            showIndProgress();

        } else {
            OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
        }
    }

    private void saveSocialInfoAsync(final BaseSocialHelper.UserInfo userInfo) {
        showIndProgress();

        // Without an http photo URL, only the names are taken from the social profile, and the
        // normal saveProfile path is used. An empty social surname clears the field, and an empty
        // social name leaves both fields unchanged.
        if (StringUtils.isEmpty(userInfo.getBigPhotoUrl()) || !userInfo.getBigPhotoUrl().startsWith("http")) {
            if (!StringUtils.isEmpty(userInfo.getName())) {
                mNameInput.setText(userInfo.getName());
                if (!StringUtils.isEmpty(userInfo.getSurname()))
                    mSurnameInput.setText(userInfo.getSurname());
                else
                    mSurnameInput.setText("");
            }
            saveProfile();
        } else
            MT.post("misc_workline", new MTTask() {
                @Override
                public void execute() {
                    final VCardsBaseA.SocialUploadResult result = VCardsBaseA.uploadSocialData(userInfo.getName(), userInfo.getSurname(), userInfo.getBigPhotoUrl());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSocialInfoSaved(result, userInfo.getName(), userInfo.getSurname());
                        }
                    });
                }
            });
    }

    private void onSocialInfoSaved(VCardsBaseA.SocialUploadResult result, final String name, final String surname) {
      // On success the converted avatar from the upload is stored with the social names, and the
      // chosen network is reported. For example, Facebook gives ButtonInfo "btn_Facebook".
      if (result.mSuccess) {
        ProfileDataManager.setProfileData(name, surname, result.mConvertedAvatar,
                ProfileDataManager.getAvatarId());
          /* Report */
          if (mSocialNetwork != null) {
              CustomEventParams params = null;
              if (mSocialNetwork == SocialNetwork.Facebook) {
                params = new CustomEventParams();
                  params.putString("ButtonInfo", "btn_Facebook");
              } else if (mSocialNetwork == SocialNetwork.GooglePlus) {
                params = new CustomEventParams();
                  params.putString("ButtonInfo", "btn_GooglePlus");
              } else if (mSocialNetwork == SocialNetwork.Twitter) {
                params = new CustomEventParams();
                  params.putString("ButtonInfo", "btn_Twitter");
              } else if (mSocialNetwork == SocialNetwork.Vk) {
                params = new CustomEventParams();
                  params.putString("ButtonInfo", "btn_VKontakte");
              }

              if (params != null) {
                  DevToDev.customEvent("Social profile button pressed", params);
              }

          }

      }
        // Success and failure both go through onVCardSaveResult on the current activity, so a
        // locked screen then closes and opens MainActivity as a normal save would.
        ProfileVCardActivity activity = (ProfileVCardActivity) getCurrentActivity();
        if (activity != null)
            activity.onVCardSaveResult(result.mSuccess, mSelectedAvatar);
    }

    private class SocialManagerListener implements SocialManager.Listener {
        @Override
        public void onSocialRequestCompleted(int requestId, SocialManager.SocialNetwork network, SocialManager.RequestMethod method, Object data) {
            // Only user-info results are handled; completions of other request methods are
            // ignored.
            switch (method) {
                case GET_USER_INFO:
                    saveSocialInfoAsync((BaseSocialHelper.UserInfo) data);
                    break;
            }
        }

        @Override
        public void onSocialRequestFailed(int requestId, SocialManager.SocialNetwork network, SocialManager.RequestMethod method, SocialManager.Message message) {
            hideIndProgress();
            showMessage(message);
        }

        @Override
        public void onSocialAuthFailed(SocialManager.SocialNetwork network, SocialManager.Message message) {
            hideIndProgress();
            showMessage(message);
        }

        @Override
        public void onSocialAuthCanceled(SocialManager.SocialNetwork network) {
            hideIndProgress();
        }

        /**
         * A message with text is shown as a dialog with its title. Otherwise its detail message is
         * shown as a long toast. A null message, or one with neither field, shows nothing.
         */
        private void showMessage(SocialManager.Message message) {
            if (message != null) {
                if (message.text != null) {
                    OkCancelDialog.showOkDialog(ProfileVCardActivity.this, message.title, message.text);
                } else if (message.detailMessage != null) {
                    ToastHelper.showLong(message.detailMessage);
                }
            }
        }
    }
}
