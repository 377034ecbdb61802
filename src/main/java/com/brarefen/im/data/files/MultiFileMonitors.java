/*
 * Keeps a process-wide registry that maps a message key to a MultifileMonitor, which shows the
 * combined download progress of a multi-file message in a transfer view. A view is bound to at
 * most one monitor: attachMonitor first unbinds the view from every registered monitor, then binds
 * it to the monitor for the key and redraws. Redraws run directly when on the UI thread and are
 * otherwise posted as an MTTask. All registry access is synchronized on the map.
 */
package com.brarefen.im.data.files;

import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.messages.ManyExtraFileMessage;
import com.brarefen.im.ui.controls.ProgressBar;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.HashMap;
import java.util.Map;

public class MultiFileMonitors
{
	public static void clear()
	{
		synchronized (mMonitors) {
			mMonitors.clear();
		}
	}
	
	public static void registerMonitor(Object ids, MultifileMonitor monitor)
	{
		synchronized (mMonitors) {
			mMonitors.put(ids, monitor);
		}
	}
	
	public static boolean hasMonitor(Object ids)
	{
		synchronized (mMonitors) {
			return mMonitors.containsKey(ids);
		}
	}
	
	/**
	 * Detaching from all monitors first matters when one view is reused for another message, since
	 * otherwise an old monitor would keep writing into it. An unknown key leaves the view unbound.
	 */
	public static void attachMonitor(Object ids, View monitor)
	{
		synchronized (mMonitors)
		{
			for(Map.Entry<Object, MultifileMonitor> v : mMonitors.entrySet()) {
				v.getValue().detachMonitor(monitor);
			}
			
			MultifileMonitor m = mMonitors.get(ids);
			if (m != null) {
				m.attachMonitor(monitor);
			}
		}
	}
	
	/**
	 * Redraws the monitor for a key and ignores unknown keys.
	 */
	protected static void updateMonitor(Object ids)
	{
		synchronized (mMonitors) {
			MultifileMonitor m = mMonitors.get(ids);
			if (m != null) {
				m.updateMonitor();
			}
		}
	}
	
	
	private static Map<Object, MultifileMonitor> mMonitors = new HashMap<Object, MultifileMonitor>();

	public static class MultifileMonitor
	{
		private static final String TAG = "MultifileMonitor";
		
		/**
		 * Caches one downloader per file, in the same order as info.
		 */
		public MultifileMonitor(ManyExtraFileMessage.FileInfo info[], int directionInfo)
		{
			mDirectionInfo = directionInfo;
			
			mInfo = info;
			mDownloaders = new MultifileItemDownloader[mInfo.length];
			
			int i = 0;
			for(ManyExtraFileMessage.FileInfo v : info) {
				mDownloaders[i++] = v.getDownloader();
				if(LOG.isLogEnabled()) LOG.DO(TAG, "File info: " + mDownloaders[i - 1].getFileName()  + "     id: " + mDownloaders[i - 1].mUID);
			}
		}
		
		private void attachMonitor(View monitor)
		{
			mMonitor = monitor;
			
			updateMonitor();
		}
		
		public void detachMonitor(View monitor)
		{
			if(mMonitor == monitor) {
				mMonitor = null;
			}
		}
		
		/**
		 * Off the UI thread the redraw is posted, and the task reads mMonitor when it executes,
		 * which may be after a detach.
		 */
		private void updateMonitor()
		{
			if (ThreadUtils.itIsUI()) {
				updateMonitorImpl();
			} else {
				MT.post(new MTTask() {
					@Override
					public void execute()
					{
						updateMonitorImpl();
					}
				});					
			}
		}
		
		private void updateMonitorImpl()
		{
			if(mMonitor != null)
			{
				ProgressBar progress = (ProgressBar) mMonitor.findViewById(R.id.ft_transfer_progress);
				View action_button = mMonitor.findViewById(R.id.ft_transfer_action_button);
				TextView title = (TextView) mMonitor.findViewById(R.id.ft_transfer_title);
				TextView desc = (TextView) mMonitor.findViewById(R.id.ft_transfer_desc);
				
				action_button.setClickable(false);
				action_button.setFocusable(false);
				
				title.setText(FastResources.getString(R.string.ft_transfering_many_files_details));
				
				
				// calculate according downloaded files
				
				long saved_from_download = 0; 	// made for multiple downloading
				long total_from_download = 0;
				
				boolean processing_present = false;
				
				// Only downloading and finished files count; files in any other state add nothing
				// to either sum. Example: one finished 100-byte file and one at 30 of 200 bytes
				// give 130 of 300.
				for(MultifileItemDownloader m : mDownloaders)
				{
					if(m.getState() == Downloader.State.DOWNLOADING)
					{
						processing_present = true; 
						saved_from_download += m.mSavedSize;
						total_from_download += m.mFileSize;
					}
					else if(m.getState() == Downloader.State.DOWNLOADING_DONE) {
						saved_from_download += m.mFileSize;
						total_from_download += m.mFileSize;
					}
				}
				
				progress.setMax(total_from_download);
				
				// Progress and text show only while at least one file is still downloading; when
				// all files are done, or none has started, the bar is reset to 0 and the text
				// hidden.
				if((total_from_download != 0) && processing_present)
				{
					progress.setProgress(saved_from_download);
										
					desc.setText(FastResources.getString(R.string.ft_transfering_downloading, progress.asPercentage(), StringUtils.getSizeLabel(saved_from_download), StringUtils.getSizeLabel(total_from_download)));
					desc.setVisibility(View.VISIBLE);
					
				} else {
					progress.setProgress(0L);
					desc.setVisibility(View.GONE);
				}
			}
		}
		
		private View mMonitor;
		private int mDirectionInfo;
		
		private ManyExtraFileMessage.FileInfo mInfo[];
		private MultifileItemDownloader[] mDownloaders;
		
	}
}
