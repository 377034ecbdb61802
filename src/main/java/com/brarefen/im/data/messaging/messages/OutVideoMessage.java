/*
 * Represents a locally sent video whose upload is tracked by an Uploader keyed by the message
 * UUID. injectUploader stores the file path, name and size and serialises them into the text as
 * "[temp]" followed by JSON. init parses that text back and registers a video-typed Uploader if
 * none exists for the UUID. The local file always serves as the thumbnail source, and getView
 * shows it in a video preview.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.Uploader;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.ui.controls.ImageViewExS;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;

import org.json.JSONObject;

public class OutVideoMessage extends ContentMessage {
	
	private String mFilePath;
	private String mFileName;
	private long mFileSize;
	
	private String mDownloadLink;
	
	public OutVideoMessage(MessageInfo message_info) {
		super(message_info);
		init();
	}
	
	public OutVideoMessage(String partner_id, String author, String text) {
        super(partner_id, author, text, 2);
        init();
	}

	public OutVideoMessage(String partner_id, String author, String text, long timestamp, long sid, String uuid) {
		super(partner_id, author, text, timestamp, 2);
		injectSid(sid);
		injectUUID(uuid);
		init();
	}
	
	@Override
	public boolean needAliases() {
		return false;
	}
	
	@Override
	public boolean isNotTemp() {
		return false;
	}
	
	private void init() {
		// Texts without the "[temp]" prefix leave every field unset and register no upload.
		if (mText.startsWith("[temp]")) {
			JSONObject o = null;
			try {
				// Skips the 6 characters of "[temp]"; a parse failure is ignored and leaves o
				// null.
				o = new JSONObject(mText.substring(6));
			} catch (Throwable t) {}
			if (o != null) {
				this.mFilePath = o.optString("filepath");
				this.mFileName = o.optString("filename");
				this.mFileSize = o.optLong("filesize");
				// Unlike the file message, the local path is always used as the thumbnail, with no
				// image check.
				setThumbnailSource(new ThumbnailSource(mFilePath, ThumbnailSource.TYPE_FILE));
			}
			// An existing Uploader under this UUID is kept, so restoring the message does not
			// start another upload.
			if (FilesProcessor.retrieveUploader(getUUID()) == null) {
				// Registered with the parsed values, which are null or zero when the JSON was
				// unreadable.
				Uploader uploader = new Uploader(mPartnerId, mFilePath, mFileSize, Uploader.CONTENT_TYPE_VIDEO, true, mUUID);
				FilesProcessor.registerTransfer(uploader);
			}
		}
	}
	
	@Override
	public void onMessageClicked() {
		Uploader uploader = (Uploader) FilesProcessor.retrieveTransfer(mUUID);
		if (uploader != null) {
			uploader.dispatchGenericAction();
		}
	}

	public void injectUploader(Uploader upload) {
		this.mFilePath = upload.getFilePath();
		this.mFileName = upload.getFileName();
		this.mFileSize = upload.getFileSize();
		setThumbnailSource(new ThumbnailSource(mFilePath, ThumbnailSource.TYPE_FILE));
		// Rewrites the text in the format init reads, keeping path, name and size across a
		// rebuild.
		mText = "[temp]";
		JSONObject o = new JSONObject();
		try {
			o.put("filepath", this.mFilePath);
			o.put("filename", this.mFileName);
			o.put("filesize", this.mFileSize);
		} catch (Throwable t) {
			
		}
		mText += o.toString();
	}
	
	@Override
	public int getMessageType() {
		return 11;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getItemViewType() {
		// One constant type, since only the outgoing video layout is used.
		return 26;
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
		View view = cached_view;
		if (view == null) {
			view = View.inflate(context, R.layout.ft_outgoing_sent_video_layout, null);
		}
		ImageViewExS preview = (ImageViewExS) view.findViewById(R.id.ft_video_preview);
		// The placeholder follows the direction, as in the other content messages.
		preview.setThumbnailSource(getThumbnailSource(), isIncoming() ? DummyImagesCache.DUMMY_VIDEO_IN : DummyImagesCache.DUMMY_VIDEO_OUT);
        FilesProcessor.attachMonitor(mUUID, view, true, false);
        return view;	
	}
	
	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container) {
		return super.fillMessageContainer(container);
	}

}
