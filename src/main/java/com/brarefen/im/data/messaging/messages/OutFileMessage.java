/*
 * Represents a locally sent file whose upload is tracked by an Uploader keyed by the message UUID.
 * injectUploader copies the file path, name and size from an Uploader and writes them into the
 * text as "[temp]" followed by JSON. init reads that same format back when the message is rebuilt
 * from text and registers an Uploader if none exists for the UUID. Clicks and views find the
 * transfer through that UUID.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.Uploader;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.ui.controls.ImageViewEx;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;

import org.json.JSONObject;

public class OutFileMessage extends ContentMessage {

	private String mFilePath;
	private String mFileName;
	private long mFileSize;
	private boolean mItIsImage;
	
	public OutFileMessage(String partner_id, String author, String text) {
        // Direction 2 is passed to the superclass for every instance.
        super(partner_id, author, text, 2);
        init();
	}
	
	public OutFileMessage(String partner_id, String author, String text, long timestamp, long sid, String uuid) {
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
		// Only "[temp]" texts carry upload data; the JSON starts after those 6 characters.
		if (mText.startsWith("[temp]")) {
			JSONObject o = null;
			try {
				// On malformed JSON o stays null and the fields stay null or zero, yet an Uploader
				// is still registered below with those values.
				o = new JSONObject(mText.substring(6));
			} catch (Throwable t) {}
			if (o != null) {
				this.mFilePath = o.optString("filepath");
				this.mFileName = o.optString("filename");
				this.mFileSize = o.optLong("filesize");

				this.mItIsImage = FilesProcessor.itIsImage(mFileName);
				if (mItIsImage) {
					setThumbnailSource(new ThumbnailSource(mFilePath, ThumbnailSource.TYPE_FILE));
				}
			}
			// Skips registration when an Uploader already exists for this UUID, so rebuilding the
			// message does not start a second upload.
			if (FilesProcessor.retrieveUploader(getUUID()) == null) {
				Uploader uploader = new Uploader(mPartnerId, mFilePath, mFileSize, Uploader.CONTENT_TYPE_FILE, true, mUUID);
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
		
		this.mItIsImage = FilesProcessor.itIsImage(mFileName);
		if (mItIsImage) {
			setThumbnailSource(new ThumbnailSource(mFilePath, ThumbnailSource.TYPE_FILE));
		}
		// Writes the format init expects, so a message saved with this text rebuilds with the same
		// path, name and size.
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
		return 5;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getItemViewType() {
		// Fixed values that do not add direction, since the layouts below are always outgoing.
		return mItIsImage ? 16 : 6;
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
		View view = cached_view;
		
		if (mItIsImage) {
			if (view == null) {
				view = View.inflate(context, R.layout.ft_outgoing_image_layout, null);
			}
			ImageViewEx preview = (ImageViewEx) view.findViewById(R.id.ft_image_preview);
			preview.setThumbnailSource(getThumbnailSource(), isIncoming() ? DummyImagesCache.DUMMY_IMAGE_IN : DummyImagesCache.DUMMY_IMAGE_OUT, true);
		} else {
			if (view == null) {
				view = View.inflate(context, R.layout.ft_outgoing_file_message_layout, null);
			}
		}
        // The second flag is true here, while the download message passes false.
        FilesProcessor.attachMonitor(mUUID, view, true, false);
        return view;	
	}
	
	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container) {
		return super.fillMessageContainer(container);
	}

}
