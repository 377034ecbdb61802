/*
 * Tracks one incoming file attachment through the states STANDBY, DOWNLOADING, DOWNLOADING_DONE,
 * DOWNLOADING_ABORTED and ERROR, and shows that state on an attached view. The constructor
 * resolves a saving path and checks whether the file is already on disk. checkAutodownload,
 * startDownloading or the click listeners then reach performDownload, which enters DOWNLOADING and
 * runs performDownloadImpl on a new thread; that thread writes to a "_tmp" file and renames it on
 * success. setState is the one place that registers the path in FilesProcessor's in-progress set
 * and starts or stops a 500 ms progress repaint. The download thread, the listeners and
 * handleMainProtoDisconnected share mAbortSwitcher, where a non-null object requests a stop.
 */
package com.brarefen.im.data.files;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.ui.activities.PermissionsDialog;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.ProgressBar;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MediaScanner;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.media.MediaStoreUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Downloader {

    /**
     * Content types compared against mContentType; any other value takes the generic branches,
     * which only ask for a non-empty local file.
     */
    public static String CONTENT_TYPE_FILE = "file";
    public static String CONTENT_TYPE_VOICE = "voice";
    public static String CONTENT_TYPE_VIDEO = "video";

    /**
     * The views show STANDBY and DOWNLOADING_ABORTED alike as a download prompt, and DOWNLOADING
     * and ERROR alike as progress with a cancel control.
     */
    public enum State {STANDBY, DOWNLOADING, DOWNLOADING_DONE, DOWNLOADING_ABORTED, ERROR};

    protected String mUID;
    protected String mPartnerId;
    protected String mDownloadUrl;
    protected String mFileName;
    /**
     * Starts as the size given to the constructor and is overwritten by the progress callback with
     * start offset plus reported length, so it is the target the final size check compares
     * against.
     */
    protected long mFileSize;
    /**
     * Bytes in the temp file so far, including any part resumed from an earlier attempt.
     */
    protected long mSavedSize;
    /**
     * Final destination and the key in FilesProcessor's in-progress set; for voices it can be
     * switched to an .amr or .aac sibling while not downloading.
     */
    protected String mSavingPath;
    protected String mContentType;
    protected State mState;
    protected ObjectHolder<Object> mAbortSwitcher = new ObjectHolder<>();
    protected View mMonitor;
    /**
     * Lets detachMonitor ignore a request from a view that has since been replaced by another
     * monitor.
     */
    protected int mMonitorHash;
    protected View.OnClickListener mDownloadListener;
    protected View.OnClickListener mAbortListener;
    protected View.OnClickListener mOpenListener;
    protected OutputStream mFileStream;
    private String mReceivePath;

    /**
     * Reposts itself every 500 ms only while the state stays DOWNLOADING; setState posts it on
     * entering that state and removes it on leaving.
     */
    private MTTask mProgressUpdater = new MTTask() {

        @Override
        public void execute() {
            updateMonitor();
            if (mState == State.DOWNLOADING)
                MT.post(this, 500);
        }
    };

    @Nullable
    private PermissionsDialog.PermissionsGrantResult permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
        @Override
        public void onPermissionGranted() {
            startDownloading(true);
        }
    };


    public Downloader(String partner_id, String file_name, long file_size, String sid, String download_url, String content_type, boolean allow_auto) {
        mPartnerId = partner_id;
        // The host suffix in the URL is rewritten once here, so every later request uses the
        // rewritten address.
        mDownloadUrl = StringUtils.replace(download_url, ".legacy-host.example", ".media-host.example");
        mFileName = file_name;
        mFileSize = file_size;
        mContentType = content_type;
        mUID = sid;

        // Moving from the initial null state to STANDBY runs the non-DOWNLOADING branch of
        // setState; no monitor is attached yet, so its repaint does nothing.
        setState(State.STANDBY);

        // Must run after the fields above are set, because the paths and the local check depend on
        // the file name, content type and id.
        otherInit();
    }

    private void otherInit(){

        mDownloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an earlier user cancel so checkAutodownload no longer skips this id, then
                // starts a manual download with the permission prompt.
                FilesProcessor.mCanceledDownloaders.remove(mUID);
                if (LOG.isLogEnabled())
                    LOG.DO("Downloader", "Downloader removed from aborted with id " + mUID);
                startDownloading(true);
            }
        };

        mAbortListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the cancel by id so later checkAutodownload calls will not restart this
                // file automatically.
                FilesProcessor.mCanceledDownloaders.add(mUID);
                if (LOG.isLogEnabled())
                    LOG.DO("Downloader", "Downloader added to aborted with id " + mUID);
                cancelReceiving();
            }
        };

        mOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileImpl();
            }
        };

        // The directory depends on name and type; only the base name of mFileName is appended, so
        // a directory part in the name is dropped.
        mReceivePath = MediaDatabase.getIdealDirForFile(mFileName, mContentType);
        mSavingPath = MediaDatabase.getMediaPathForSid(mUID, mReceivePath + new File(mFileName).getName());

        // May set DOWNLOADING_DONE before any view is attached, so checkAutodownload sees the file
        // as present.
        checkIfFileAvailableLocaly();

    }

    /**
     * Guards run in order: not STANDBY, user-cancelled, no storage permission, same path already
     * downloading, already done. Images download when their autodownload setting is on and either
     * Wi-Fi is enabled or the Wi-Fi-only setting is off; for example, no Wi-Fi with Wi-Fi-only on
     * does nothing. Voices always download, and other files never start automatically.
     */
    public void checkAutodownload() {
        if(mState != State.STANDBY
                || FilesProcessor.mCanceledDownloaders.contains(mUID)
                || !PermissionsDialog.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
            return;

        if(FilesProcessor.isFileInDownloading(mSavingPath)){
            if (LOG.isLogEnabled())
                LOG.DO("Downloader", "File " + mSavingPath + " is already downloading");
            return;
        }

        if (isFileDownloaded()){
            return;
        }

        if (FilesProcessor.itIsImage(mFileName)) {
            if(SettingsManager.getBooleanSetting(R.string.ft_autodownload_images_bool)) {
                if (Network.isWiFiEnabled())
                    performDownload();
                else { // no wifi
                    if (!SettingsManager.getBooleanSetting(R.string.ft_autodownload_only_via_wifi_bool))
                        performDownload();
                }
            }
        } else if (FilesProcessor.itIsVoice(mFileName, mContentType))
            performDownload();
    }

    /**
     * With manual true a missing permission opens the dialog and marks the state
     * DOWNLOADING_ABORTED until permissionsHandler retries; with false, performDownload checks the
     * permission itself and goes to ERROR instead.
     */
    public void startDownloading(boolean manual) {

        if (FilesProcessor.isFileInDownloading(mSavingPath)) {
            if (LOG.isLogEnabled())
                LOG.DO("Downloader", "File " + mSavingPath + " is already downloading");
        }
        else if (manual && !PermissionsDialog.checkPermissions(permissionsHandler, true, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            setState(State.DOWNLOADING_ABORTED);
        } else {
            performDownload();
        }
    }

    public void cancelReceiving() {
        if (LOG.isLogEnabled())
            LOG.DO("Downloader", "Cancel receiving at state " + mState.name());
        // Any non-null object in the shared holder asks the running transfer to stop. The download
        // thread then moves the state away from DOWNLOADING; only ERROR is switched to
        // DOWNLOADING_ABORTED here.
        // In ERROR a still-set switcher means handleMainProtoDisconnected's thread is still running
        // and clears it itself.
        boolean no_thread = mAbortSwitcher.mObject == null;
        mAbortSwitcher.mObject = new Object();
        // Resets the shown progress; the next attempt recomputes the size from the temp file's
        // length.
        mSavedSize = 0;
        if (mState == State.ERROR) {
            setState(State.DOWNLOADING_ABORTED);
            if (no_thread)
                turnOffSwitcher();
        }
    }

    public void openFile() {
        openFileImpl();
    }

    /**
     * The MIME type comes only from the file extension and can be null for an unknown one; any
     * Throwable, such as no app to handle the intent, ends in the toast.
     */
    protected void openFileImpl(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String ext = StringUtils.extractFileExt(mFileName);
            String mime =MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (LOG.isLogEnabled()) {
                LOG.DO("Downloader", ext + "     " + mime + "   (at: " + mSavingPath + ")");
            }

            // Wraps the file in a content URI and grants read access on the intent so the
            // receiving app can open it.
            Uri uri = MediaStoreUtils.wrapToContentProvider(new File(mSavingPath), false);
            intent.setDataAndType(uri, mime);
            MediaStoreUtils.grantUriReadPermission(intent, uri);

            if (Build.VERSION.SDK_INT >= 11) {
                intent.addFlags(0x00008000);
            }


            // When privacy protection is on, the result-returning start with DONT_NEED_LOCK_APP is
            // used instead of a plain start.
            if (PrivacyManager.isProtected()) {
                TalkActivity.getTopmostActivity().startActivityForResult(intent, TalkApplication.DONT_NEED_LOCK_APP);
            } else {
                TalkActivity.getTopmostActivity().startActivity(intent);
            }

        } catch (Throwable e) {
            ToastHelper.showLong(R.string.ft_error_there_is_no_app_for_file);
            e.printStackTrace();
        }
    }

    /**
     * ERROR counts as in progress here, matching the views, which keep the progress bar and cancel
     * control for it.
     */
    public boolean isInProgress() {
        return (mState == State.DOWNLOADING || mState == State.ERROR);
    }

    public boolean isFileDownloaded() {

        return (mState == State.DOWNLOADING_DONE);
    }

    /**
     * Skipped while downloading. Generic "file" content must match the expected size exactly, so a
     * 1000-byte local copy of a 1024-byte file stays STANDBY. Voices try the .amr sibling, then
     * .aac, then the original; the first non-empty one wins and both path and name switch to its
     * extension. Other types accept any non-empty file.
     */
    private void checkIfFileAvailableLocaly() {
        if (getState() == State.DOWNLOADING)
            return;

        File local_file = new File(mSavingPath);

        boolean available = false;

        if (mContentType.equals(CONTENT_TYPE_FILE)) {
            //also check file size to verify downloaded file is the same as it was on server

            if ((local_file.exists()) && (local_file.length() == mFileSize)) {
                available = true;
                setState(State.DOWNLOADING_DONE);
            }
        } else if (mContentType.equals(CONTENT_TYPE_VOICE)) {
            //For voices we have special handle cause of differ voice formats (aac & amr)

            File local_amr_file = new File(FileUtils.replaceFileExtension(mSavingPath, "amr"));
            if ((local_amr_file.exists()) && (local_amr_file.length() > 0)) {
                mSavingPath = FileUtils.replaceFileExtension(mSavingPath, "amr");
                mFileName   = FileUtils.replaceFileExtension(mFileName,   "amr");
                setState(State.DOWNLOADING_DONE);
                return;
            }

            File local_aac_file = new File(FileUtils.replaceFileExtension(mSavingPath, "aac"));
            if ((local_aac_file.exists()) && (local_aac_file.length() > 0)) {
                mSavingPath = FileUtils.replaceFileExtension(mSavingPath, "aac");
                mFileName   = FileUtils.replaceFileExtension(mFileName,   "aac");
                setState(State.DOWNLOADING_DONE);
                return;
            }

            if ((local_file.exists()) && (local_file.length() > 0)) {
                available = true;
                setState(State.DOWNLOADING_DONE);
            }
        } else {
            if ((local_file.exists()) && (local_file.length() > 0)){
                available = true;
                setState(State.DOWNLOADING_DONE);
            }
        }

        // Any non-downloading state without a local file, including DONE after the file was
        // removed, falls back to STANDBY.
        if (!available)
            setState(State.STANDBY);
    }

    /**
     * Only acts during DOWNLOADING: ERROR is set before the stop request, so the thread's catch
     * block sees ERROR and keeps the temp file rather than deleting it.
     */
    protected void handleMainProtoDisconnected() {
        if (mState == State.DOWNLOADING) {
            setState(State.ERROR);
            mAbortSwitcher.mObject = new Object();
        }
    }

    private void turnOffSwitcher() {
        mAbortSwitcher.mObject = null;
    }

    /**
     * Does nothing when the state is unchanged, so the updater is never posted twice. Because the
     * path is the in-progress key, it must not change between entering and leaving DOWNLOADING.
     */
    protected void setState(State state) {
        if(mState != state) {
            mState = state;
            if (state == State.DOWNLOADING) {
                FilesProcessor.setFileInDownloading(mSavingPath);
                MT.post(mProgressUpdater, 500);
            }
            else {
                FilesProcessor.removeFileFromDownloading(mSavingPath);
                MT.remove(mProgressUpdater);
            }
            updateMonitor();
        }
    }

    protected State getState() {
        return mState;
    }


    /**
     * Ignored when already downloading or done. A missing permission or no network gives ERROR
     * with no thread and a null switcher, which is why cancelReceiving then goes straight to
     * DOWNLOADING_ABORTED. DOWNLOADING is set before the thread starts so isFileInDownloading
     * already reports the path.
     */
    private void performDownload() {
        if ((getState() != State.DOWNLOADING)
                && (getState() != State.DOWNLOADING_DONE)) {

            if (LOG.isLogEnabled())
                LOG.DO("Downloader", "checkAutodownload " + mSavingPath + "   state " + getState().name());

            if (!PermissionsDialog.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                setState(State.ERROR);
            }
            else if (!Network.isNetworkAvailable()) {
                setState(State.ERROR);
            } else {
                try {
                    {
                        setState(State.DOWNLOADING);

                        if (LOG.isLogEnabled())
                            LOG.DO("Downloader", mSavingPath + "   state changed to " + getState().name());

                        Thread download_thread = new Thread() {

                            public void run() {
                               performDownloadImpl();
                            }
                        };

                        download_thread.start();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    setState(State.ERROR);
                }
            }
        }
    }

    /**
     * Resumes from the temp file: if it already holds 4000 bytes, the stream opens in append mode
     * and 4000 is passed as the start offset along with the expected size.
     */
    private void performDownloadImpl(){
        OutputStream out = null;
        try {
            new File(mReceivePath).mkdirs();
            File receive_place = new File(mSavingPath + "_tmp");
            mSavedSize = receive_place.length();
            final long start_size = mSavedSize;
            out = new FileOutputStream(receive_place, (mSavedSize != 0));

            if (LOG.isLogEnabled())LOG.DO("Downloader", "Downloading: " + receive_place);
            HttpHelper.performDownload(FilesProcessor.encodeFileUrl(mDownloadUrl), mContentType, start_size, mFileSize, out, new ProgressListener() {

                // Each call sets the total to start offset plus length and adds received to the
                // current saved size, clamped to the total. Example: start 4000, length 6000,
                // received 2500 gives 10000 and 6500; a later received of 4000 gives 10500,
                // clamped to 10000.
                @Override
                public void onProgressUpdated(long length, long received) {
                    long total = mFileSize;
                    long progress = mSavedSize;
                    total = start_size + length;
                    progress = progress + received;
                    if (progress > total) {
                        progress = total;
                    }
                    mFileSize = total;
                    mSavedSize = progress;
                }
            }, mAbortSwitcher);

            if (LOG.isLogEnabled())LOG.DO("Downloader", "Downloaded: " + mSavedSize + " bytes   Target size: " + mFileSize + " bytes");
            // A size mismatch is raised as a failure, whether or not cancelReceiving or
            // handleMainProtoDisconnected set the switcher.
            if (mSavedSize != mFileSize) {
                if (LOG.isLogEnabled())LOG.DO("Downloader", "Download Failed");
                throw new RuntimeException("Download failed");
            }

            // A failed rename takes the same failure path as a size mismatch.
            if(!receive_place.renameTo(new File(mSavingPath)))
                throw new RuntimeException("Download failed");

            // Entering DOWNLOADING_DONE unregisters the path and stops the repaint timer.
            setState(State.DOWNLOADING_DONE);

            if (LOG.isLogEnabled())LOG.DO("Downloader", "Download success");

            // Only videos and images are passed to the media scanner.
            if (CONTENT_TYPE_VIDEO.equals(mContentType) ||
                    FilesProcessor.itIsImage(mSavingPath)) {
                MediaScanner.scanFile(mSavingPath);
            }

            // The signal carries -1 when the id is not numeric.
            long sid = -1;
            try {
                sid = Long.parseLong(mUID);
            } catch (Throwable t) {

            }
            Signals.sendSignal(Signals.SIGNAL_FILE_DOWNLOADED, mPartnerId, sid);


        } catch (Throwable e) {
            e.printStackTrace();

            if (out != null)
                try {
                    out.close();
                } catch (Throwable e1) {
                }

            // A null switcher, a plain error, or ERROR from a disconnect leaves the state at ERROR
            // and keeps the temp file, so the next attempt appends to it. A user cancel deletes
            // the temp file and ends in DOWNLOADING_ABORTED.
            if ((mAbortSwitcher.mObject == null) || (mState == State.ERROR)) {
                setState(State.ERROR);
            }
            else {
                FileUtils.delete(mSavingPath + "_tmp");
                setState(State.DOWNLOADING_ABORTED);
            }
            // The switcher is cleared on this failure path, so the next download starts
            // without an abort request.
            turnOffSwitcher();
        }
    }

    /**
     * Re-checks the disk so a view bound later reflects a file completed meanwhile, then repaints
     * it.
     */
    public void attachMonitor(View monitor) {
        mMonitor = monitor;
        mMonitorHash = mMonitor.hashCode();
        checkIfFileAvailableLocaly();
        updateMonitor();
    }

    /**
     * Returns whether the given hash matched the current monitor and it was detached.
     */
    public boolean detachMonitor(int hash) {
        if(mMonitorHash == hash) {
            mMonitor = null;
            mMonitorHash = 0;
            return true;
        }
        else {
            return false;
        }
    }

    public Object getId() {
        return mUID;
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getFilePath() {
        return mSavingPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Calls from the download thread, through setState or the updater, are posted to MT rather
     * than touching views directly.
     */
    private void updateMonitor() {


        if(ThreadUtils.itIsUI()) {
            updateMonitorImpl();
        } else {
            MT.post(new MTTask() {
                @Override
                public void execute() {
                    updateMonitorImpl();
                }
            });
        }
    }

    /**
     * Voices are ignored here. STANDBY and DOWNLOADING_ABORTED start a download, while DOWNLOADING
     * and ERROR cancel, so ERROR ends in DOWNLOADING_ABORTED. DOWNLOADING_DONE opens videos and
     * images in the in-chat viewer and other files externally. The listeners do not use their view
     * argument, so a null monitor is passed harmlessly.
     */
    public void dispatchGenericAction() {
        if (mContentType.equals(CONTENT_TYPE_VOICE))
            return;

        if ((mState == State.STANDBY) || (mState == State.DOWNLOADING_ABORTED)) {
            mDownloadListener.onClick(mMonitor);
        } else if (mState == State.DOWNLOADING) {
            mAbortListener.onClick(mMonitor);
        } else if (mState == State.DOWNLOADING_DONE) {
            if (mContentType.equals(CONTENT_TYPE_VIDEO)
                    || FilesProcessor.itIsImage(mFileName)) {
                if (LOG.isLogEnabled())
                    LOG.DO("InChatViewer", "Launching in chat viewer for " + mUID);
                long sid = -1;
                try {
                    sid = Long.parseLong(mUID);
                } catch (Throwable t) {

                }
                InChatViewer.launch(TalkActivity.getTopmostActivity(),
                                                mPartnerId,
                                                sid,
                                                mUID);
            }
            else
                mOpenListener.onClick(mMonitor);
        } else if (mState == State.ERROR) {
            mAbortListener.onClick(mMonitor);
        }
    }

    /**
     * Does nothing with no attached view; voices and other types use different layouts.
     */
    protected void updateMonitorImpl(){
        if (mMonitor != null) {
            if (mContentType.equals(CONTENT_TYPE_VOICE)) {
                updateMonitorAsVoice();
            } else {
                updateMonitorAsFile();
            }
        }
    }

    /**
     * All four layers are hidden first, then exactly one is shown for the current state, so no
     * layer from an earlier state stays visible.
     */
    private void updateMonitorAsVoice() {
        View layer_not_downloaded = mMonitor.findViewById(R.id.ft_voice_not_downloaded);
        View layer_download_error = mMonitor.findViewById(R.id.ft_voice_transfer_error);
        View layer_downloading =    mMonitor.findViewById(R.id.ft_voice_transfer_progress);
        View layer_player =         mMonitor.findViewById(R.id.ft_voice_player_layer);

        layer_not_downloaded.setVisibility(View.GONE);
        layer_download_error.setVisibility(View.GONE);
        layer_downloading.setVisibility(View.GONE);
        layer_player.setVisibility(View.GONE);

        if ((mState == State.STANDBY)
                || (mState == State.DOWNLOADING_ABORTED)){
            layer_not_downloaded.setVisibility(View.VISIBLE);

            TextView title = (TextView) mMonitor.findViewById(R.id.ft_voice_transfer_download);

            title.setOnClickListener(mDownloadListener);
            // The same listener object is reattached on every repaint, so a reused view always
            // acts on this downloader.
            title.setText(FastResources.getString(R.string.ft_transfering_download, StringUtils.getSizeLabel(mFileSize)));
        } else if (   (mState == State.DOWNLOADING)
                || (mState == State.ERROR)){
            layer_downloading.setVisibility(View.VISIBLE);
            View cancel_button =          mMonitor.findViewById(R.id.ft_voice_transfer_cancel);
            cancel_button.setOnClickListener(mAbortListener);

            View file_desc_layer    = mMonitor.findViewById(R.id.ft_voice_transfer_progress_line);
            ProgressBar progress_bar = (ProgressBar) file_desc_layer;
            progress_bar.setMax(mFileSize);
            progress_bar.setProgress(mSavedSize);

            TextView progress_desc = (TextView) mMonitor.findViewById(R.id.ft_voice_transfer_progress_label);
            progress_desc.setText(FastResources.getString(R.string.ft_transfering_downloading,
                    progress_bar.asPercentage(), StringUtils.getSizeLabel(mSavedSize),  StringUtils.getSizeLabel(mFileSize)));

        } else if (mState == State.DOWNLOADING_DONE){
            layer_player.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call first resets the view to the not-done defaults and clears the action button's
     * listener, then applies the current state, so the result does not depend on what the view
     * showed before. The info, retry and indicator views are optional, but title, desc, progress
     * bar and action button are not null-checked.
     */
    protected void updateMonitorAsFile() {
        if (mMonitor != null) {

            TextView info_layer =   (TextView) mMonitor.findViewById(R.id.ft_transfer_info_layer);
            TextView retry_layer =  (TextView) mMonitor.findViewById(R.id.ft_transfer_retry_layer);

            ProgressBar progress_bar = (ProgressBar) mMonitor.findViewById(R.id.ft_transfer_progress);
            View action_button =       mMonitor.findViewById(R.id.ft_transfer_action_button);
            TextView title =         (TextView)     mMonitor.findViewById(R.id.ft_transfer_title);
            TextView desc  =         (TextView)     mMonitor.findViewById(R.id.ft_transfer_desc);
            View done_indicator = mMonitor.findViewById(R.id.ft_transfer_done_indicator);
            View not_done_indicator = mMonitor.findViewById(R.id.ft_transfer_not_done_indicator);
            if (not_done_indicator != null)
                not_done_indicator.setVisibility(View.VISIBLE);
            if (done_indicator != null)
                done_indicator.setVisibility(View.GONE);

            action_button.setOnClickListener(null);
            action_button.setClickable(false);
            action_button.setFocusable(false);
            // Only DOWNLOADING and ERROR set a real maximum and progress below.
            progress_bar.setMax(0);
            if (info_layer != null)
                info_layer.setText(mFileName);

            if (retry_layer != null)
                retry_layer.setText(FastResources.getString(R.string.ft_transfering_file_in_error, mFileName));

            if ((mState == State.STANDBY) || (mState == State.DOWNLOADING_ABORTED)) {
                title.setText(FastResources.getString(R.string.ft_transfering_download, StringUtils.getSizeLabel(mFileSize)));
                if (info_layer != null)
                    info_layer.setVisibility(View.VISIBLE);
                if (retry_layer != null)
                    retry_layer.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
            } else if ((mState == State.DOWNLOADING) || (mState == State.ERROR)) {
                progress_bar.setMax(mFileSize);
                progress_bar.setProgress(mSavedSize);
                title.setText(R.string.ft_transfering_cancel);
                desc.setText(FastResources.getString(R.string.ft_transfering_downloading,
                        progress_bar.asPercentage(), StringUtils.getSizeLabel(mSavedSize),  StringUtils.getSizeLabel(mFileSize)));
                if (info_layer != null)
                    info_layer.setVisibility(View.VISIBLE);
                if (retry_layer != null)
                    retry_layer.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
            } else if (mState == State.DOWNLOADING_DONE) {
                if (not_done_indicator != null)
                    not_done_indicator.setVisibility(View.GONE);
                if (done_indicator != null)
                    done_indicator.setVisibility(View.VISIBLE);
                // Videos and images get the "view" label and other files the "open" label,
                // matching the branch taken in dispatchGenericAction.
                title.setText((CONTENT_TYPE_VIDEO.equals(mContentType) || FilesProcessor.itIsImage(mFileName)) ? R.string.ft_transfering_view : R.string.ft_transfering_open);
                if (info_layer != null)
                    info_layer.setVisibility(View.VISIBLE);
                if (retry_layer != null)
                    retry_layer.setVisibility(View.GONE);
                desc.setVisibility(View.GONE);
            }
        }
    }

    private interface CoreSyncCallback{
        public void onSuccess(String hash);
        public void onError();
        public void onProgress(long progress, long max);
        public void onStartUploading();
    }

    /**
     * Passed to HttpHelper.performDownload; the first argument is what the callback above treats
     * as the length remaining after the start offset.
     */
    protected interface ProgressListener {
        public void onProgressUpdated(long max, long progress);
    }

}
