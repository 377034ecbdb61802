package com.brarefen.im.data.messaging.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.data.files.Downloader;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.MultiFileMonitors;
import com.brarefen.im.data.files.MultifileItemDownloader;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

/** A message containing several file links.
 * <p/>
 * Message format:
 * <pre>
 * [extra ver="1" type="file" len="??"]
 * {"data":[{"link":"%file_url%","name":"%name%.%ext%","filesize":%size%,"domain":"%domain%"}, ...]}
 * [/extra]
 * </pre>
 * Each file gets its own MultifileItemDownloader under the transfer key "<sid or uuid><index>",
 * and one MultifileMonitor under the message key sums them up in the bubble. Tapping the message
 * opens the list of files, each with its own download button, plus "download all".
 */
public class ManyExtraFileMessage extends ContentMessage {

	private final static String TAG = "ManyExtraFileMessage";

	private FileInfo[] mFileInfos = new FileInfo[0];
	private String mMessageKey;

	public ManyExtraFileMessage(MessageInfo message_info) {
		super(message_info);
		init();
	}

	public ManyExtraFileMessage(String partner_id, String author, String text, long timestamp, int direction, long sid) {
		super(partner_id, author, text, timestamp, direction);
		injectSid(sid);
		init();
	}

	/**
	 * Does not call init() itself; parsing happens in fwd_init, which also marks the message as
	 * forwarding first.
	 */
	public ManyExtraFileMessage(String partner_id, ManyExtraFileMessage forward_source, String uuid) {
		super(partner_id, forward_source, uuid);
	}

	@Override
	protected void fwd_init() {
		try {
			mInForwarding = true;
			init();
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "fwd_init failed", t);
			}
			throw new RuntimeException("fwd_init failed");
		}
	}

	/**
	 * The key of the whole message: the sid once it is correct, otherwise the UUID. File i is
	 * transferred under this key with i appended.
	 */
	private String getMessageKey() {
		return hasCorrectSid() ? String.valueOf(getSid()) : getUUID();
	}

	private void init() {
		try {
			String json_body = mText.substring(mText.indexOf("]") + 1, mText.indexOf("[/extra]"));
			JSONArray files = new JSONObject(json_body).getJSONArray("data");

			String message_key = getMessageKey();
			FileInfo[] infos = new FileInfo[files.length()];
			for (int i = 0; i < infos.length; i++) {
				JSONObject jo = files.getJSONObject(i);
				String raw_link = jo.optString("link");
				// Strips one leading slash, as FilesProcessor.constructFileDownloadUrl does.
				if (raw_link.startsWith("/")) {
					raw_link = raw_link.substring(1);
				}
				infos[i] = new FileInfo(message_key + i,
						jo.optString("name"),
						jo.optLong("filesize"),
						raw_link,
						FilesProcessor.constructFileDownloadUrl(jo));
			}
			mFileInfos = infos;

			spawnDownloaders(message_key);
		} catch (Throwable t) {
			LOG.DO(TAG, "Error during parsing [extra]: " + mText, t);
		}
	}

	/**
	 * Registers at most one downloader per file key and one monitor per message key, so building
	 * the same message again reuses the existing transfers.
	 */
	private void spawnDownloaders(String message_key) {
		mMessageKey = message_key;
		for (FileInfo info : mFileInfos) {
			Downloader existing = FilesProcessor.retrieveDownloader(info.mDownloaderId);
			MultifileItemDownloader downloader;
			if (existing instanceof MultifileItemDownloader) {
				downloader = (MultifileItemDownloader) existing;
			} else {
				downloader = new MultifileItemDownloader(mPartnerId,
						info.mFileName,
						info.mFileSize,
						info.mDownloaderId,
						info.mRawDownloadUrl,
						Downloader.CONTENT_TYPE_FILE);
				FilesProcessor.registerTransfer(downloader);
			}
			downloader.setMonitorId(message_key);
			info.mDownloader = downloader;
		}

		if (!MultiFileMonitors.hasMonitor(message_key)) {
			MultiFileMonitors.registerMonitor(message_key, new MultiFileMonitors.MultifileMonitor(mFileInfos, getDirection()));
		}
	}

	public FileInfo[] getFileInfos() {
		return mFileInfos;
	}

	@Override
	public boolean needAliases() {
		return true;
	}

	@Override
	public boolean isNotTemp() {
		return false;
	}

	@Override
	public void getAliases() {
		// When the network is unavailable, nothing is queued and aliases stay unrequested.
		if (Network.isNetworkAvailable()) {
			if (LOG.isLogEnabled())
				LOG.DO(TAG, "getAliases executed");
			ContentForwardingQueue.postTask(this);
		}
	}

	@Override
	public int getMessageType() {
		return 7;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getItemViewType() {
		return Message.TYPE_MANY_EXTRA_FILES + getDirection();
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
		View view = cached_view;

		if (view == null) {
			if (isIncoming()) {
				view = View.inflate(context, R.layout.ft_incoming_sent_many_files_layout, null);
			} else if (isOutgoing()) {
				view = View.inflate(context, R.layout.ft_outgoing_sent_many_files_layout, null);
			} else {
				throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");
			}
			if (LOG.isLogEnabled()) {
				LOG.DO("MessagesAdapter", "View " + getClass().getName() + " inflated");
			}
		}
		// An outgoing message gets its sid after sending, and FilesProcessor then moves the
		// downloaders from "<uuid><index>" to "<sid><index>"; the files follow to the new key.
		String message_key = getMessageKey();
		if (!message_key.equals(mMessageKey)) {
			for (int i = 0; i < mFileInfos.length; i++) {
				mFileInfos[i].mDownloaderId = message_key + i;
			}
			spawnDownloaders(message_key);
		}
		// The monitor is reattached on every bind so a recycled view tracks this message's files.
		MultiFileMonitors.attachMonitor(message_key, view);
		return view;
	}

	@Override
	public void onMessageClicked() {
		Activity activity = TalkActivity.getTopmostActivity();
		if (activity != null && mFileInfos.length > 0) {
			showFilesWindow(activity);
		}
	}

	/**
	 * The list of files. Each row is the monitor of its file's downloader, which fills in name,
	 * size, progress and the download/cancel button. Rows stay attached after the window closes,
	 * so the bubble's sum keeps following running downloads.
	 */
	private void showFilesWindow(Context context) {
		final Dialog window = new Dialog(context, R.style.ft_DialogStyle);
		window.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View content = View.inflate(context, R.layout.ft_many_files_window_layout, null);
		window.setContentView(content);
		window.setCancelable(true);
		window.setCanceledOnTouchOutside(true);

		final FileInfo[] infos = mFileInfos;

		ListView list = (ListView) content.findViewById(R.id.ft_many_files_list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return infos.length;
			}

			@Override
			public Object getItem(int position) {
				return infos[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = convertView;
				if (item == null) {
					item = View.inflate(parent.getContext(), R.layout.ft_many_files_item, null);
				}
				FilesProcessor.attachMonitor(infos[position].getDownloaderId(), item, false, false);
				return item;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A downloaded file opens in another app; otherwise the tap starts or cancels it.
				MultifileItemDownloader downloader = infos[position].getDownloader();
				if (downloader.isFileDownloaded()) {
					downloader.openFile();
				} else {
					downloader.dispatchGenericAction();
				}
			}
		});

		content.findViewById(R.id.ft_transfer_get_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (FileInfo info : infos) {
					MultifileItemDownloader downloader = info.getDownloader();
					if (downloader.canDownload()) {
						downloader.startDownloading(true);
					}
				}
			}
		});

		window.show();
	}

	/**
	 * One file of the message.
	 */
	public static class FileInfo {
		private String mDownloaderId;
		private final String mFileName;
		private final long mFileSize;
		private final String mRawDownloadUrl;
		private final String mDownloadUrl;
		private MultifileItemDownloader mDownloader;

		private FileInfo(String downloader_id, String file_name, long file_size, String raw_download_url, String download_url) {
			mDownloaderId = downloader_id;
			mFileName = file_name;
			mFileSize = file_size;
			mRawDownloadUrl = raw_download_url;
			mDownloadUrl = download_url;
		}

		/**
		 * The transfer key of this file: message sid or uuid followed by the file's index.
		 */
		public String getDownloaderId() {
			return mDownloaderId;
		}

		public MultifileItemDownloader getDownloader() {
			return mDownloader;
		}

		public long getFileSize() {
			return mFileSize;
		}

		/**
		 * The full URL, built as FilesProcessor.constructFileDownloadUrl does.
		 */
		public String getDownloadUrl() {
			return mDownloadUrl;
		}
	}
}
