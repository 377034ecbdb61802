/*
 * Gives the chat screen its attach and smiley panel: it inflates the layout, wires the attach
 * buttons and smiley tabs, and turns each attach choice into a picker, camera or recorder launch.
 * Most results come back through TalkActivity.OnActivityResultListener objects. Each one is
 * registered before its launch and then checks size, copies or converts the content, and passes a
 * file path, contact or map message to FilesProcessor or MessagesProcessor. Every send targets the
 * chat id set by init, so init must run before any result arrives. The toolbar listener gets an
 * action-started call on each attach tap and an action-completed call only after something was
 * sent. The file-select listener is registered at construction and must be removed with cleanUp.
 */
package com.brarefen.im.ui.controls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.ui.activities.ChooseContactActivity;
import com.brarefen.im.ui.activities.FileSelectActivity;
import com.brarefen.im.ui.activities.GalleryActivity;
import com.brarefen.im.ui.activities.PermissionsDialog;
import com.brarefen.im.ui.activities.PositionSelectActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.dialogs.AudioRecorder;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.media.MediaStoreUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatContentPanel extends FrameLayout
{
    private static final String TAG = "ChatAddContentPanel";

    /**
     * Fixed request code with two uses: FileSelectActivity is launched with it, and
     * mOnActivityResultListener is built with it, so the file-pick result reaches that listener.
     */
    private static final int REQUEST_SELECT_FILE = 0x0000363;

    /**
     * Bundle key for the smiley pager state; saveInstanceState writes it and restoreInstanceState
     * reads it.
     */
    public static final String STATE_SMILEYS_TAB_HOLDER = "state_smileys_tab_holder";
    
    /**
     * The owning screen, taken from the constructor's Context; launches, permission flows and
     * dialogs all go through it.
     */
    private TalkActivity mActivity;
    
    private SmileysTabsHolder mSmileysTabsHolder;
    
    /**
     * Chat id that every send and notify call in this panel targets; it stays null until init is
     * called.
     */
    private String mChatAbilityId;
    
    private OnToolbarClickedListener mOnToolbarClickedListener;
    /**
     * Action ids match the attach ids: 0 gallery, 1 photo, 2 video, 3 location, 4 audio, 5
     * contact, 6 file. Started fires on every attach tap, while completed fires only after a send
     * succeeds. Id 4 never gets a completed call from this panel.
     */
    public interface OnToolbarClickedListener
    {
    	public void onToolbarActionStarted(int action);
    	public void onToolbarActionCompleted(int action);
    }

    /**
     * Each constructor casts the Context to TalkActivity, so inflating the panel under any other
     * Context throws ClassCastException.
     */
    public ChatContentPanel(Context context)
    {
        super(context);
        inflateAndInitPanel((TalkActivity)context);
    }

    public ChatContentPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateAndInitPanel((TalkActivity)context);
    }

    public ChatContentPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflateAndInitPanel((TalkActivity)context);
    }
    
    /**
     * Must be called before any picker result comes back, or the sends below go out with a null
     * chat id.
     */
    public void init(String chatAbilityId)
    {
    	mChatAbilityId = chatAbilityId;
    }
    
    /**
     * Hands the input field to the backspace button so it can delete from that field.
     */
    public void setTargetInput(EditText input)
    {
    	((BackspaceButton)findViewById(R.id.ft_btn_backspace)).setTargetInput(input);
    }
    
    public void setOnToolbarClickedListener(OnToolbarClickedListener listener)
    {
    	mOnToolbarClickedListener = listener;
    }
    
    /**
     * Safe to call any time after construction, because the constructor has already looked up the
     * smileys holder.
     */
    public void setSmileysSelectionListener(SmileysSelector.SelectionListener listener)
    {
    	mSmileysTabsHolder.setSelectionListener(listener);
    }

    @SuppressLint("NewApi")
    private void inflateAndInitPanel(final TalkActivity activity)
    {
    	mActivity = activity;
    	
        // Inflates the layout directly into this FrameLayout, so every findViewById below searches
        // the panel's own children.
        View.inflate(mActivity, R.layout.ft_add_content_panel, this);
        
        // setLayerType exists only from API 11, so the lower bound keeps the call off older
        // devices; the @SuppressLint on the method covers this guarded call. From API 17 on the
        // panel keeps its default layer type.
        if (Build.VERSION.SDK_INT < 17 && Build.VERSION.SDK_INT >= 11)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //1.图片
        AttachPanel attachPanel = ((AttachPanel)findViewById(R.id.ft_attach_panel));
        // Maps the attach id from AttachPanel to a handler; each handler starts an activity or
        // dialog, and the outcome arrives later through a result listener or callback.
        attachPanel.setAttachListener(new AttachPanel.AttachSelectedListener()
        {
            @Override
            public void onAttachSelected(int attachId)
            {
                switch (attachId)
                {
                case 0:
                    handleGalleryChoosed();
                    break;

                case 1:
                    handlePhotoChoosed();
                    break;

                case 2:
                    handleVideoChoosed();
                    break;

                case 3:
                    handleLocationSelected();
                    break;

                case 4:
                    // The audio recorder opens only when its singleton exists; this branch never
                    // reports completion.
                    if (null != AudioRecorder.INSTANCE)
                    {
                        AudioRecorder.INSTANCE.show(mActivity, false);
                    }
                    break;

                case 5:
                    handleContactSelected();
                    break;

                case 6:
                    handleFileSelected();
                    break;
                }
                
                // Runs after the handler has started its launch, and for any id, because the
                // switch has no default. An unknown id still reports "started".
                if (mOnToolbarClickedListener != null)
                {
                	mOnToolbarClickedListener.onToolbarActionStarted(attachId);
                }
            }
        });

        //2.表情
        mSmileysTabsHolder = (SmileysTabsHolder)findViewById(R.id.ft_smileys_tabs);

        final ContentPanelTabButton smileys_tab_0 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_recent));
        final ContentPanelTabButton smileys_tab_1 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_smile));
        final ContentPanelTabButton smileys_tab_2 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_bell));
        final ContentPanelTabButton smileys_tab_3 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_flower));
        final ContentPanelTabButton smileys_tab_4 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_car));
        final ContentPanelTabButton smileys_tab_5 = ((ContentPanelTabButton)findViewById(R.id.ft_smileys_tab_wtf));

        // Only tabs 0–4 drop the divider; the last tab keeps its default drawing.
        smileys_tab_0.setDrawDivider(false);
        smileys_tab_1.setDrawDivider(false);
        smileys_tab_2.setDrawDivider(false);
        smileys_tab_3.setDrawDivider(false);
        smileys_tab_4.setDrawDivider(false);

        // Each tab's tag is its page index; the shared click listener reads it back to choose the
        // page to scroll to.
        smileys_tab_0.setTag(0);
        smileys_tab_1.setTag(1);
        smileys_tab_2.setTag(2);
        smileys_tab_3.setTag(3);
        smileys_tab_4.setTag(4);
        smileys_tab_5.setTag(5);

        View.OnClickListener smileys_tab_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSmileysTabsHolder.scrollToPageSmooth((Integer)v.getTag());
            }
        };

        smileys_tab_0.setOnClickListener(smileys_tab_listener);
        smileys_tab_1.setOnClickListener(smileys_tab_listener);
        smileys_tab_2.setOnClickListener(smileys_tab_listener);
        smileys_tab_3.setOnClickListener(smileys_tab_listener);
        smileys_tab_4.setOnClickListener(smileys_tab_listener);
        smileys_tab_5.setOnClickListener(smileys_tab_listener);

        // Clears every tab and then marks only the one for the new page; a page outside 0–5 leaves
        // no tab active.
        mSmileysTabsHolder.setPageListener(new SmileysTabsHolder.PageListener()
        {
            @Override
            public void onPageSwitched(int newPage)
            {
                smileys_tab_0.setTabAsActive(false);
                smileys_tab_1.setTabAsActive(false);
                smileys_tab_2.setTabAsActive(false);
                smileys_tab_3.setTabAsActive(false);
                smileys_tab_4.setTabAsActive(false);
                smileys_tab_5.setTabAsActive(false);

                switch (newPage)
                {
                case 0:
                    smileys_tab_0.setTabAsActive(true);
                    break;

                case 1:
                    smileys_tab_1.setTabAsActive(true);
                    break;

                case 2:
                    smileys_tab_2.setTabAsActive(true);
                    break;

                case 3:
                    smileys_tab_3.setTabAsActive(true);
                    break;

                case 4:
                    smileys_tab_4.setTabAsActive(true);
                    break;

                case 5:
                    smileys_tab_5.setTabAsActive(true);
                    break;
                }
            }
        });

        // The file-select result listener lives as long as the panel and is removed only in
        // cleanUp.
        TalkActivity.addOnActivityResultListener(mOnActivityResultListener);
    }
    
    public void saveInstanceState(Bundle outState)
    {
        // Stores the pager state under STATE_SMILEYS_TAB_HOLDER so restoreInstanceState can hand
        // it back to the same holder.
        outState.putParcelable(STATE_SMILEYS_TAB_HOLDER, mSmileysTabsHolder.onSaveInstanceState());

    }

    public void restoreInstanceState(Bundle inState)
    {
        // Expects a bundle written by saveInstanceState; the parcelable under the key goes to the
        // holder unchanged.
        mSmileysTabsHolder.onRestoreInstanceState(inState.getParcelable(STATE_SMILEYS_TAB_HOLDER));
    }
    
    /**
     * Call when the panel is discarded: it releases the smiley categories and undoes the listener
     * registration made during construction.
     */
    public void cleanUp()
    {
        mSmileysTabsHolder.dropCategories();

        TalkActivity.removeOnActivityResultListener(mOnActivityResultListener);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Systems Gallery related
    ////////////////////////////////////////////////////////////////////////////
    private void handleSystemGalleryChoosed()
    {
        // Result listener for the platform image picker; it is registered before the launch below,
        // and its request code is the one passed to startActivityForResult.
        TalkActivity.OnActivityResultListener result_listener = new TalkActivity.OnActivityResultListener(true)
        {
            @Override
            public void onActivityResult(int result_code, Intent result)
            {
                // Stamps the application-wide pause time with the moment the picker returned.
                TalkApplication.mPauseTime = System.currentTimeMillis();

                if (null != result && null != result.getData())
                {
                    final Uri uri = result.getData();

                    // Asks the provider for the image's file-system path through the DATA column.
                    Cursor cursor = mActivity.getContentResolver().query(uri, new String[]
                            {android.provider.MediaStore.Images.Media.DATA}, null, null, null);

                    if (null != cursor)
                    {
                        final int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // The path is null when the cursor has no row or no DATA column;
                        // sendGalleryImage then falls back to decoding the Uri itself.
                        final String image_file_path = cursor.moveToFirst() && column_index >= 0
                                ? cursor.getString(column_index) : null;

                        cursor.close();

                        // Sends non-silently so that size or corruption problems reach the user;
                        // the completed call for action 0 happens only when the image was actually
                        // sent.
                        final boolean sent = sendGalleryImage(uri, image_file_path, false);
                        
                        if (mOnToolbarClickedListener != null && sent)
                        {
                        	mOnToolbarClickedListener.onToolbarActionCompleted(0);
                        }
                    }
                    else
                    {
                        // A null cursor ends the flow with nothing sent and only a log line, with
                        // no message to the user.
                        if (LOG.isLogEnabled())
                        {
                            LOG.DO(TAG, "Failed to query image from system gallery (cursor is null): " + uri);
                        }
                    }
                }
            }
        };

        TalkActivity.addOnActivityResultListener(result_listener);

        // ACTION_PICK on the external image collection opens the platform's image picker; an
        // ActivityNotFoundException is turned into a toast below.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");

        try
        {
            mActivity.startActivityForResult(intent, result_listener.getRequestCode());
        }
        catch (ActivityNotFoundException e)
        {
            ToastHelper.showLong(R.string.ft_error_activity_not_found);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Custom Gallery related
    ////////////////////////////////////////////////////////////////////////////

    private void handleGalleryChoosed()
    {
        // Opens the in-app gallery. Its callbacks deliver the chosen images as Uri→path pairs, a
        // cancel, or a request to switch to the platform picker.
        GalleryActivity.launch(mActivity, new GalleryActivity.OnImagesSelectedListener()
        {
            @Override
            public void onImagesSelected(Map<Uri, String> images)
            {
                // With more than one image, each send is silent: per-image toasts, dialogs and
                // notifies are suppressed, and one summary is given after the loop.
                final boolean send_multiple = (images.size() > 1);
                int invalid_files = 0;

                for (Map.Entry<Uri, String> entry : images.entrySet())
                {
                    if (!sendGalleryImage(entry.getKey(), entry.getValue(), send_multiple))
                    {
                        ++invalid_files;
                    }
                }

                // Example: 3 images with 1 failing shows the toast with counts 1 and 3. A single
                // failing image gets no toast here, because it was already sent non-silently.
                if (send_multiple && (invalid_files > 0))
                {
                    ToastHelper.showLong(
                            FastResources
                                    .getString(R.string.ft_add_content_overlay_invalid_multiple_files_error, invalid_files, images.size()));
                }
                
                // One notify covers the whole batch, since each silent sendGalleryImage skipped
                // its own.
                if (send_multiple)
                {
                    NotifyManager.doNotify(1, false, mChatAbilityId);
                }
                
                // Completion is reported if at least one image was sent. With 3 selected and 3
                // invalid, 3 < 3 is false, so no completed call is made.
                if (mOnToolbarClickedListener != null && invalid_files < images.size())
                {
                	mOnToolbarClickedListener.onToolbarActionCompleted(0);
                }
            }

            @Override
            public void onImagesSelectionCanceled()
            {
            }

            @Override
            public void onSystemGalleryClicked()
            {
                // Leaves the in-app gallery for the platform picker; that flow reports its own
                // completion.
                handleSystemGalleryChoosed();
            }
        });
    }

    /**
     * Returns true only when a non-empty file within FilesProcessor.FILE_SIZE_LIMIT was passed to
     * FilesProcessor.sendFile. When silent is true it shows no toast, no notify and no
     * corrupted-file dialog.
     */
    private boolean sendGalleryImage(final Uri uri, String image_file_path, final boolean silent)
    {
        boolean success = false;

        if (LOG.isLogEnabled())
        {
            LOG.DO(TAG, "Gallery file path: " + image_file_path);
        }
        if (LOG.isLogEnabled())
        {
            LOG.DO(TAG, "Gallery uri: " + uri.toString());
        }

        // A path that is missing or not absolute, for example one that does not start with "/",
        // cannot be read as a local file, so the image is decoded from the Uri and written to a
        // new JPEG instead.
        if (StringUtils.isEmpty(image_file_path) || (!image_file_path.startsWith("/")))
        {
            String tmp = spawnFileForPicasa(uri);

            if (null != tmp)
            {
                image_file_path = tmp;
            }
            else
            {
                // An empty path makes the size 0 below, which leads to the corrupted-file branch.
                image_file_path = "";
            }

            if (LOG.isLogEnabled())
            {
                LOG.DO(TAG, "Gallery file from uri: " + image_file_path);
            }
        }

        final File image_file = new File(image_file_path);
        // An empty path is given size 0 directly instead of asking File.length on it.
        final long file_size = StringUtils.isEmpty(image_file_path) ? 0 : image_file.length();

        if (file_size > 0)
        {
            // An over-limit image is not sent, and only a non-silent call tells the user the
            // limit.
            if (file_size > FilesProcessor.FILE_SIZE_LIMIT)
            {
                if (!silent)
                {
                    ToastHelper.showLong(FastResources.getString(R.string.ft_transfering_limit_notice,
                            StringUtils.intToString((int)FilesProcessor.FILE_SIZE_LIMIT_UI)));
                }
            }
            else
            {
                if (LOG.isLogEnabled())
                {
                    LOG.DO(TAG, "Gallery content selected (size in bytes): " + file_size);
                }

                // Only non-silent sends notify here; a batch notifies once from the gallery
                // callback instead.
                if (!silent)
                {
                    NotifyManager.doNotify(1, false, mChatAbilityId);
                }
                // success is set only after the file has been handed to FilesProcessor.
                FilesProcessor.sendFile(image_file_path, mChatAbilityId);
                success = true;
            }
        }
        else
        {
            if (!silent)
            {
                showCorruptedFileDialog();
            }
        }

        return success;
    }

    private void showCorruptedFileDialog()
    {
        // The corrupted-file dialog is handed to MT.post together with the value 1000 rather than
        // shown inline.
        MT.post(new MTTask()
        {
            @Override
            public void execute()
            {
                OkCancelDialog.showOkDialog(mActivity, R.string.ft_add_content_overlay_add_image,
                        R.string.ft_add_content_overlay_invalid_file_error);
            }
        }, 1000);
    }

    /**
     * Makes a local JPEG copy of an image known only by Uri and returns its path, or null on any
     * failure. A missing cursor, missing column, undecodable bitmap or write error all end in
     * null.
     */
    private String spawnFileForPicasa(final Uri uri)
    {
        FileOutputStream out = null;
        String filename = null;
        try
        {
            Cursor cursor = TalkApplication.INSTANCE.getContentResolver().query(uri, new String[]
                    {OpenableColumns.DISPLAY_NAME}, null, null, null);
            final String display_name;
            try
            {
                // Reads the provider's display name from the first row, and the cursor is closed
                // even if that read throws.
                cursor.moveToFirst();

                display_name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            finally
            {
                cursor.close();
            }

            // Example: display name "IMG_1.png" gives "IMG_1_" + TimeUtils.currentUTC() + ".jpg".
            // The time stamp keeps repeated picks of the same image from sharing a name.
            filename = FileUtils.getFileNameWithoutExt(null != display_name ? new File(display_name).getName() : null) + "_" + TimeUtils.currentUTC() + ".jpg";

            // Decodes the whole image into memory and re-encodes it as JPEG at quality 80, so the
            // copy can differ in size and format from the source.
            final Bitmap bmp = MediaStore.Images.Media.getBitmap(TalkApplication.INSTANCE.getContentResolver(), uri);

            if (null != bmp)
            {
                if (LOG.isLogEnabled())
                {
                    LOG.DO(TAG, "Bitmap size: " + bmp.getWidth() + "x" + bmp.getHeight());
                }

                // The copy is written into FastResources.SD_IMAGES_DOWNLOADS_PATH, and this full
                // path is what the method returns.
                filename = FastResources.SD_IMAGES_DOWNLOADS_PATH + filename;

                out = new FileOutputStream(filename);

                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            else
            {
                filename = null;
            }
        }
        catch (Throwable e)
        {
            LOG.DO(TAG, "spawnFileForPicasa error", e);
            // Any Throwable, not only an IOException, makes the method return null, which the
            // caller turns into an empty path.
            filename = null;
        }
        finally
        {
            // The close runs in its own try so that nothing thrown while closing, including when
            // no stream was ever opened, escapes.
            try
            {
                out.close();
            }
            catch (Throwable e)
            {
            }
        }
        return filename;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Camera related
    ////////////////////////////////////////////////////////////////////////////

    @Nullable
    private PermissionsDialog.PermissionsGrantResult permissionsHandler = null;

    /**
     * Takes a photo with the camera app into a new file and sends it.
     */
    private void handlePhotoChoosed()
    {
        // The grant callback is kept in a field so it stays reachable while the permission dialog
        // is open; once storage access is granted, it calls this method again from the start.
        permissionsHandler = new PermissionsDialog.PermissionsGrantResult()
        {
            @Override
            public void onPermissionGranted()
            {
                handlePhotoChoosed();
            }
        };

        // Without the permission the method stops here; the flow resumes only through the callback
        // above.
        if (!PermissionsDialog.checkPermissions(permissionsHandler, true, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            return;
        }

        // Each capture gets its own file named by the current UTC time under
        // FastResources.PHOTOS_DATA_PATH.
        final File photoFile = new File(FastResources.PHOTOS_DATA_PATH + TimeUtils.currentUTC() + ".jpg");
        // The camera app receives a content Uri for the file rather than the raw path.
        final Uri photoUri = MediaStoreUtils.wrapToContentProvider(photoFile, true);

        TalkActivity.OnActivityResultListener photo_listener = new TalkActivity.OnActivityResultListener(true)
        {
            @Override
            public void onActivityResult(int result_code, Intent result)
            {
                TalkApplication.mPauseTime = System.currentTimeMillis();

                // Cancelled captures are ignored. After RESULT_OK, an empty file shows the
                // corrupted-file dialog and an over-limit file is deleted after a toast.
                if (result_code == Activity.RESULT_OK)
                {
                    if (photoFile.length() > 0)
                    {
                        if (photoFile.length() > FilesProcessor.FILE_SIZE_LIMIT)
                        {
                            ToastHelper
                                    .showLong(FastResources.getString(R.string.ft_transfering_limit_notice,
                                            StringUtils.intToString((int)FilesProcessor.FILE_SIZE_LIMIT_UI)));
                            FileUtils.delete(photoFile);
                        }
                        else
                        {
                            NotifyManager.doNotify(1, false, mChatAbilityId);
                            FilesProcessor.sendFile(photoFile.getPath(), mChatAbilityId);
                            
                            if (mOnToolbarClickedListener != null)
                            {
                            	mOnToolbarClickedListener.onToolbarActionCompleted(1);
                            }		
                        }
                    }
                    else
                    {
                        showCorruptedFileDialog();
                    }
                }
            }
        };

        TalkActivity.addOnActivityResultListener(photo_listener);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Grants the camera app read and write access to the output Uri so it can write the photo.
        MediaStoreUtils.grantUriReadWritePermissions(intent, photoUri);

        // Launches through TalkApplication.safeLaunchForResult with this listener's request code,
        // so the result returns to photo_listener.
        TalkApplication.safeLaunchForResult(intent, mActivity, photo_listener.getRequestCode());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Video related
    ////////////////////////////////////////////////////////////////////////////

    private void handleVideoChoosed()
    {
        // Same permission round-trip as the photo flow: the handler calls this method again once
        // storage access is granted.
        permissionsHandler = new PermissionsDialog.PermissionsGrantResult()
        {
            @Override
            public void onPermissionGranted()
            {
                handleVideoChoosed();
            }
        };

        if (!PermissionsDialog.checkPermissions(permissionsHandler, true, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            return;
        }

        // Target file for the recording, named by the current UTC time under
        // FastResources.VIDEOS_DATA_PATH.
        final File videoFile = new File(FastResources.VIDEOS_DATA_PATH + TimeUtils.currentUTC() + ".mp4");
        final Uri videoUri = MediaStoreUtils.wrapToContentProvider(videoFile, true);

        TalkActivity.OnActivityResultListener video_listener = new TalkActivity.OnActivityResultListener(true)
        {
            @Override
            public void onActivityResult(int result_code, Intent result)
            {
                TalkApplication.mPauseTime = System.currentTimeMillis();

                if (result_code == Activity.RESULT_OK)
                {
                    if (null != result && LOG.isLogEnabled())
                    {
                        LOG.DO("AddContent", "Video file uri: " + result.getData());
                    }

                    // A video that arrives only as a result Uri, while the target file is still
                    // empty, is copied into the target file. This covers gallery picks and cameras
                    // that ignored the output extra.
                    if (null != result && null != result.getData() && (videoFile.length() == 0))
                    {
                        int spawn_file_code = spawnFileForVideoContent(result.getData(), videoFile.getPath());

                        if (LOG.isLogEnabled())
                        {
                            LOG.DO("AddContent", "Spawning video file from uri: " + spawn_file_code);
                        }

                        // Result codes -1, 1 and 3 mean the copy failed or was empty, and 2 means
                        // it went over the limit. Each deletes the partial file and stops; 0 falls
                        // through to the checks below.
                        switch (spawn_file_code)
                        {
                        case -1:
                        case 1:
                        case 3:
                            FileUtils.delete(videoFile);
                            showCorruptedFileDialog();
                            return;

                        case 2:
                            ToastHelper.showLong(FastResources.getString(R.string.ft_transfering_limit_notice,
                                    StringUtils.intToString((int)FilesProcessor.FILE_SIZE_LIMIT_UI)));
                            FileUtils.delete(videoFile);
                            return;
                        }
                    }

                    // Checks the size again even after a successful copy, because a camera that
                    // wrote straight to the file was never limited by the copy loop.
                    if (videoFile.length() > FilesProcessor.FILE_SIZE_LIMIT)
                    {
                        ToastHelper
                                .showLong(FastResources.getString(R.string.ft_transfering_limit_notice,
                                        StringUtils.intToString((int)FilesProcessor.FILE_SIZE_LIMIT_UI)));
                        FileUtils.delete(videoFile);
                    }
                    else
                    {
                        // A non-empty file within the limit is sent and reported as action 2; an
                        // empty one is deleted and shown as corrupted.
                        if (0 < videoFile.length())
                        {
                            NotifyManager.doNotify(1, false, mChatAbilityId);
                            FilesProcessor.sendFile(videoFile.getPath(), mChatAbilityId);
                            
                            if (mOnToolbarClickedListener != null)
                            {
                            	mOnToolbarClickedListener.onToolbarActionCompleted(2);
                            }
                        }
                        else
                        {
                            FileUtils.delete(videoFile);
                            showCorruptedFileDialog();
                        }

                        if (LOG.isLogEnabled())
                        {
                            LOG.DO("AddContent", "Video file size: " + StringUtils.getSizeLabel(videoFile.length()));
                        }
                    }
                }
            }
        };

        // Builds one explicit capture intent for each camera app found, so they can be offered
        // next to the video picker in a single chooser.
        List<Intent> camera_intents = new ArrayList<>();

        Intent capture_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        List<ResolveInfo> listCam = TalkApplication.INSTANCE.getPackageManager().queryIntentActivities(capture_intent, 0);

        for (ResolveInfo res : listCam)
        {
            String packageName = res.activityInfo.packageName;

            Intent intent = new Intent(capture_intent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            // Asks the camera to stop at whichever of the two limits is smaller.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, Math.min(FilesProcessor.FILE_SIZE_LIMIT, FilesProcessor.VIDEO_FILE_SIZE_LIMIT));

            // Each camera package is granted read and write access to the output Uri.
            MediaStoreUtils.grantUriReadWritePermissions(intent, videoUri);

            // The output location is only passed above API 16
            if (Build.VERSION.SDK_INT > 16)
            {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            }

            camera_intents.add(intent);
        }

        // The video picker is the chooser's main intent, and the camera intents are added as
        // initial intents, so one dialog offers both.
        Intent gallery_intent = new Intent();
        gallery_intent.setType("video/*");
        gallery_intent.setAction(Intent.ACTION_PICK);

        Intent chooser_intent = Intent.createChooser(gallery_intent, null);

        chooser_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, camera_intents.toArray(new Parcelable[camera_intents.size()]));

        // Registered before the launch so the result can be routed to video_listener by its
        // request code.
        TalkActivity.addOnActivityResultListener(video_listener);

        TalkApplication.safeLaunchForResult(chooser_intent, mActivity, video_listener.getRequestCode());
    }

    // Returns 0 on success, 2 when over the size limit, 3 for empty content, 1 on copy error, -1 otherwise
    private int spawnFileForVideoContent(final Uri uri, final String path)
    {
        // A null Uri returns -1 before any stream or file is opened.
        if (null == uri)
        {
            return -1;
        }
        InputStream input = null;
        FileOutputStream output = null;
        try
        {
            // A failure while opening the input or creating the output file is caught by the outer
            // Throwable handler and returns -1.
            input = TalkApplication.INSTANCE.getContentResolver().openInputStream(uri);
            output = new FileOutputStream(path);
            try
            {
                // Copies in 32 KB chunks. Example: a 100,000-byte stream read as 32768, 32768,
                // 32768, 1696 and then -1 ends with a total of 100,000 and returns 0, if that is
                // under the limit.
                byte[] buf = new byte[32768];
                int readed = 0;
                int total_readed = 0;
                do
                {
                    readed = input.read(buf);
                    // The end-of-stream value -1 is clamped to 0 so it does not reduce the running
                    // total.
                    total_readed += Math.max(readed, 0);
                    // The limit is checked before each chunk is written, so returning 2 leaves at
                    // most the earlier chunks in the file; the caller deletes it.
                    if (total_readed > FilesProcessor.FILE_SIZE_LIMIT)
                    {
                        return 2;
                    }
                    // End of stream with nothing read returns 3, meaning empty content; end of
                    // stream after data breaks out to return 0.
                    if (readed < 0)
                    {
                        if (total_readed == 0)
                        {
                            return 3;
                        }
                        else if (total_readed > 0)
                        {
                            break;
                        }
                    }
                    output.write(buf, 0, readed);
                }
                while (true);
            }
            catch (Exception ex)
            {
                if (LOG.isLogEnabled())
                {
                    LOG.DO("AddContent", "Spawning video file from uri error", ex);
                }
                // A read or write error during the copy returns 1.
                return 1;
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return -1;
        }
        finally
        {
            // Both streams are closed on every return path, including the early returns inside the
            // loop, and close failures are ignored.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Throwable e)
                {
                }
            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Location related
    ////////////////////////////////////////////////////////////////////////////

    private void handleLocationSelected()
    {
        // Launches the place picker with request code 37411. This panel registers no result
        // listener for it; a chosen place comes in through onLocationSelected.
        PositionSelectActivity.launch(mActivity, 37411);
    }
    
    /**
     * Sends the chosen place as a map message to the current chat, then reports action 3 as
     * completed.
     */
    public void onLocationSelected(double latitude, double longitude, String name, String address)
    {
    	String jid = mChatAbilityId;
        NotifyManager.doNotify(1, false, mChatAbilityId);
        MessagesProcessor.sendMapMessage(jid, latitude, longitude, name, address);
        
        if (mOnToolbarClickedListener != null)
    	{
    		mOnToolbarClickedListener.onToolbarActionCompleted(3);
    	}
    }

    ////////////////////////////////////////////////////////////////////////////
    // File related
    ////////////////////////////////////////////////////////////////////////////

    private void handleFileSelected()
    {
        // The result arrives in mOnActivityResultListener, which is built with the same
        // REQUEST_SELECT_FILE code.
        FileSelectActivity.launch(mActivity, REQUEST_SELECT_FILE);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Contact related
    ////////////////////////////////////////////////////////////////////////////

    private void handleContactSelected()
    {
        // Registered before ChooseContactActivity is launched, and launched with this listener's
        // request code, so the picked contact comes back here.
        TalkActivity.OnActivityResultListener contact_listener = new TalkActivity.OnActivityResultListener(true)
        {
            @Override
            public void onActivityResult(int result_code, Intent result)
            {
                if (result_code == Activity.RESULT_OK)
                {
                    NotifyManager.doNotify(1, false, mChatAbilityId);
                    // The picked contact is read from the "selected_contact_extra" string extra
                    // and sent through FilesProcessor.sendContact; only RESULT_OK reaches this
                    // point.
                    FilesProcessor.sendContact(result.getStringExtra("selected_contact_extra"), mChatAbilityId);
                    
                	if (mOnToolbarClickedListener != null)
                	{
                		mOnToolbarClickedListener.onToolbarActionCompleted(5);
                	}
                }
            }
        };

        TalkActivity.addOnActivityResultListener(contact_listener);

        ChooseContactActivity.launch(mActivity, contact_listener.getRequestCode());
    }
    
    /**
     * Long-lived listener for FileSelectActivity results: it is added in inflateAndInitPanel and
     * removed in cleanUp, unlike the per-launch listeners above.
     */
    TalkActivity.OnActivityResultListener mOnActivityResultListener = new TalkActivity.OnActivityResultListener(REQUEST_SELECT_FILE)
    {
		@Override
		public void onActivityResult(int resultCode, Intent data)
		{
			if (Activity.RESULT_OK == resultCode)
			{
				// The picked Uri's path component is used directly as the local file path.
				final String full_path = data.getData().getPath();

				// Over-limit files only get a toast; otherwise the file is sent and action 6 is
				// reported as completed.
				if (new File(full_path).length() > FilesProcessor.FILE_SIZE_LIMIT)
				{
					ToastHelper
							.showLong(FastResources.getString(R.string.ft_transfering_limit_notice,
									StringUtils.intToString((int)FilesProcessor.FILE_SIZE_LIMIT_UI)));
				}
				else
				{
                    NotifyManager.doNotify(1, false, mChatAbilityId);
					FilesProcessor.sendFile(full_path, mChatAbilityId);
					if (mOnToolbarClickedListener != null)
					{
						mOnToolbarClickedListener.onToolbarActionCompleted(6);
					}
				}
			}
		}
    	
    };
}
