/*
 * Downloads one item of a multi-file transfer and keeps its on-screen row in step with the
 * download state. Each real state change sends a signal that carries this item's id, its monitor
 * id and the new state. updateMonitorAsFile first refreshes the group monitor for the monitor id,
 * then redraws the item's own row, if one is attached, for the current state. The monitor id is
 * null until setMonitorId is called, so that call should come before any state change.
 */
package com.brarefen.im.data.files;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.ui.controls.ThinProgress;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

public class MultifileItemDownloader extends Downloader {
    
    /**
     * Key of the group monitor this item belongs to, passed with each state signal and monitor
     * refresh.
     */
    private String mMonitorId;
    
    public MultifileItemDownloader(String partner_id, String file_name, long file_size, String sid, String download_url, String content_type) {
        
        super(partner_id, file_name, file_size, sid, download_url, content_type, false);
        
        if (LOG.isLogEnabled()) LOG.DO("MultifileItemDownloader", "ID: " + sid + "   Path: " + mSavingPath + "   Present: " + isFileDownloaded());
    }
    
    /**
     * True in STANDBY, DOWNLOADING_ABORTED, ERROR and any other state except an active or finished
     * download.
     */
    public boolean canDownload() {
        return mState != State.DOWNLOADING && mState != State.DOWNLOADING_DONE;
    }
    
    protected void setState(State state) {
        
        // Computed before super.setState, because mState already equals state afterwards, so
        // re-setting the same state sends no signal.
        boolean changed = mState != state;
        
        super.setState(state);
        
        if (changed) {
            Signals.sendSignal(Signals.SIGNAL_MULTIFILE_DOWNLOADER_STATE_CHANGED, getId(), mMonitorId, mState);
        }
    }
    
    public void setMonitorId(String id) {
        mMonitorId = id;
    }
    
    protected void updateMonitorAsFile() {
        
        MultiFileMonitors.updateMonitor(mMonitorId);
        
        // Without an attached row view, only the group monitor is refreshed.
        if (mMonitor != null) {
            
            TextView      file_name_field = (TextView)      mMonitor.findViewById(R.id.ft_transfer_file_name);
            TextView      progress_field  = (TextView)      mMonitor.findViewById(R.id.ft_transfer_info);
            ThinProgress  progress_bar    = (ThinProgress)  mMonitor.findViewById(R.id.ft_transfer_progress);
            ImageButton   action_button   = (ImageButton)   mMonitor.findViewById(R.id.ft_transfer_action_button);
            
            file_name_field.setText(mFileName);
            
            // Reset listener, button and bar first so nothing from the previous state survives;
            // states not matched below keep this reset look with no click action.
            action_button.setOnClickListener(null);
            action_button.setVisibility(View.VISIBLE);
            
            progress_bar.setMax(0);
            progress_bar.setVisibility(View.INVISIBLE);
            
            if (mState == State.STANDBY || mState == State.DOWNLOADING_ABORTED) {
                
                action_button.setOnClickListener(mDownloadListener);
                action_button.setImageResource(R.drawable.ft_ic_download);
                
                progress_field.setText(StringUtils.getSizeLabel(mFileSize));
                
            } else if (mState == State.DOWNLOADING) {
                
                action_button.setOnClickListener(mAbortListener);
                action_button.setImageResource(R.drawable.ft_ic_cancel);
                
                progress_bar.setVisibility(View.VISIBLE);
                // The maximum is set before the progress, so for example 5 MB saved of 20 MB fills
                // a quarter of the bar.
                progress_bar.setMax(mFileSize);
                progress_bar.setProgress(mSavedSize);
                
                progress_field.setText(FastResources.getString(
                        R.string.ft_transfering_downloading, 
                        progress_bar.asPercentage(), 
                        StringUtils.getSizeLabel(mSavedSize), 
                        StringUtils.getSizeLabel(mFileSize)));
            
            } else if (mState == State.DOWNLOADING_DONE) {
                
                // GONE also removes the button's space from the row layout.
                action_button.setVisibility(View.GONE);
                
                progress_field.setText(StringUtils.getSizeLabel(mFileSize));
            
            } else if (mState == State.ERROR) {
                
                // An errored item gets the download listener again, so tapping retries it.
                action_button.setOnClickListener(mDownloadListener);
                action_button.setImageResource(R.drawable.ft_ic_download);
                
                progress_field.setText(FastResources.getString(R.string.ft_transfering_many_files_in_error, StringUtils.getSizeLabel(mFileSize)));
                
            }
            
        }
    }
    
}
