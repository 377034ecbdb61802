/*
 * Represents a locally recorded voice message whose upload is tracked by an Uploader keyed by the
 * message UUID. injectUploader stores the file data and the voice length and writes them into the
 * text as "[temp]" followed by JSON. init parses that text and, if no Uploader exists for the
 * UUID, registers one with the media length set. The bubble colour is computed from direction
 * instead of the cached scheme.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.Uploader;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.history.HistoryManager;

import org.json.JSONObject;

public class OutVoiceMessage extends ContentMessage {

	private String mFilePath;
	private String mFileName;
	private long mFileSize;
	private int mVoiceLength;
	
	public OutVoiceMessage(MessageInfo message_info) {
		super(message_info);
		init();
	}
	
	public OutVoiceMessage(String partner_id, String author, String text) {
        super(partner_id, author, text, 2);
        init();
	}

	public OutVoiceMessage(String partner_id, String author, String text, long timestamp, long sid, String uuid) {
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
		// Only "[temp]" texts are parsed; others leave the fields unset and register nothing.
		if (mText.startsWith("[temp]")) {
			JSONObject o = null;
			try {
				o = new JSONObject(mText.substring(6));
			} catch (Throwable t) {}
			if (o != null) {
				this.mFilePath = o.optString("filepath");
				this.mFileName = o.optString("filename");
				this.mFileSize = o.optLong("filesize");
				// Read as an int, giving 0 when the key is missing.
				this.mVoiceLength = o.optInt("voicelength");
			}
			if (FilesProcessor.retrieveUploader(getUUID()) == null) {
				Uploader uploader = new Uploader(mPartnerId, mFilePath, mFileSize, Uploader.CONTENT_TYPE_VOICE, true, mUUID);
				// Set before registration, so the transfer carries the length from the first
				// moment it is visible.
				uploader.setMediaLength(mVoiceLength);
				FilesProcessor.registerTransfer(uploader);
			}
		}
	}
	
	@Override
	public int getMessageType() {
		return 9;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getItemViewType() {
		return 22;
	}
	
	@Override
	public boolean useCachedBubbleScheme() {
		// Returns false, which goes with the direction-based getBubbleColor below.
		return false;
	}
	
	@Override
	public int getBubbleColor() {
		// Direction 1 and direction 2 each have their own colour, and any other value gets a
		// third.
		return getDirection() == 1 ? -9276298 : (
				getDirection() == 2 ? -11046273 : -2431758);
	}

	public void injectUploader(Uploader upload, int voiceLength) {
		this.mFilePath = upload.getFilePath();
		this.mFileName = upload.getFileName();
		this.mFileSize = upload.getFileSize();
		this.mVoiceLength = voiceLength;
		
		// Builds the same format init parses, voice length included, so rebuilding keeps the
		// duration.
		mText = "[temp]";
		JSONObject o = new JSONObject();
		try {
			o.put("filepath", this.mFilePath);
			o.put("filename", this.mFileName);
			o.put("filesize", this.mFileSize);
			o.put("voicelength", this.mVoiceLength);
		} catch (Throwable t) {
			
		}
		mText += o.toString();
	}
	
	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
		View view = cached_view;
		if (view == null) {
			view = View.inflate(context, R.layout.ft_outgoing_voice_message_layout, null);
		}
        // No thumbnail is involved; the view is tied to the upload only through the UUID.
        FilesProcessor.attachMonitor(mUUID, view, true, false);
        return view;	
	}
	
	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container) {
		return super.fillMessageContainer(container);
	}

}
