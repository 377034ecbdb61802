/*
 * Turns an incoming or forwarded message whose text holds an [extra] JSON block into a single-file
 * item. On construction init parses the link, name, size and domain, builds the full download URL,
 * prepares a cropped thumbnail for images and registers a Downloader. The transfer key is the
 * server sid when hasCorrectSid() is true and the UUID otherwise. onMessageClicked and getView
 * look the transfer up with that same key, so the three places must keep using one rule or the
 * view loses its transfer.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.files.Downloader;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.ImageViewEx;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;
import com.brarefen.im.utils.thumbnails.ThumbnailsWrapperDatabase;

import org.json.JSONObject;

/** A message containing a single file link.
 * <p/>
 * Message format:
 * <pre>
 * [extra ver="1" type="file" len="??"]
 * {"data":[{"link":"%file_url%","name":"%name%.%ext%","filesize":%size%,"domain":"%domain%"}]}
 * [/extra]
 * </pre>
 */

public class OneExtraFileMessage extends ContentMessage {
	
	private final static String TAG = "OneExtraFileMessage";

	/**
	 * Set only by init; stays null or zero when parsing fails.
	 */
	private String mFileName;
	private long mFileSize;
	private String mDownloadUrl;
	/**
	 * Link as sent, minus one leading slash; this, not mDownloadUrl, is handed to the Downloader.
	 */
	private String mRawDownloadUrl;
	/**
	 * Decided from the file name alone; it selects the layout, the view type and whether a
	 * thumbnail exists.
	 */
	private boolean mItIsImage;
	
	public OneExtraFileMessage(MessageInfo message_info) {
		super(message_info);
		init();
	}

	public OneExtraFileMessage(String partner_id, String author, String text,
			int direction) {
		super(partner_id, author, text, direction);
		init();
	}

	public OneExtraFileMessage(String partner_id, String author, String text, long timestamp, long sid,
			int direction, boolean forwarding) {
		// Unlike the other constructors, this one injects a known sid and forwarding flag before
		// init, so the transfer is keyed by the sid.
		super(partner_id, author, text, timestamp, direction);
		injectSid(sid);
		mInForwarding = forwarding;
		init();
	}


	/**
	 * Does not call init itself; parsing is done by the fwd_init override, which marks the message
	 * as forwarding first.
	 */
	public OneExtraFileMessage(String partner_id, OneExtraFileMessage forward_source, String uuid) {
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
	
	private void init() {
		try {
			// Takes the text between the first "]" and "[/extra]". For a format-matching message
			// this is the {"data":[...]} object; if "[/extra]" is missing, substring throws and
			// the catch below logs it with all fields left unset.
			String json_body = mText.substring(mText.indexOf("]")+1, mText.indexOf("[/extra]"));
			JSONObject json = new JSONObject(json_body);
			JSONObject jo = json.getJSONArray("data").getJSONObject(0);
			this.mRawDownloadUrl = jo.optString("link");
			String file_name = jo.optString("name");
			long file_size = jo.optLong("filesize");
			String domain = jo.optString("domain");
			// A link of "/abc" becomes "abc", so the slash added when the URL is built is not
			// doubled.
			if (mRawDownloadUrl.startsWith("/")) {
				mRawDownloadUrl = mRawDownloadUrl.substring(1);
			}
			if (StringUtils.isEmpty(domain)) {
				if (mRawDownloadUrl.contains(".chat-one.example") || mRawDownloadUrl.contains(".chat-two.example") || mRawDownloadUrl.contains(".mirror-three.example")) {
					mDownloadUrl = mRawDownloadUrl;
				} else {
					mDownloadUrl = "https://" + Addresses.getFilesDevHost() + '/' + FilesProcessor.encodeFileUrl(mRawDownloadUrl);
				}
			}
			else {
				if (mRawDownloadUrl.contains(".chat-one.example") || mRawDownloadUrl.contains(".chat-two.example") || mRawDownloadUrl.contains(".mirror-three.example")) {
					mDownloadUrl = mRawDownloadUrl;
				} else {
					mDownloadUrl = "https://" + domain + '/' + FilesProcessor.encodeFileUrl(mRawDownloadUrl);
				}
			}
			this.mFileName = file_name;
			this.mFileSize = file_size;
			
			this.mItIsImage = FilesProcessor.itIsImage(file_name);
			if (this.mItIsImage) {
				// A wrapper thumbnail source may already be stored for this sid; its cached
				// content is copied to the new "/crop/320" source so the preview need not be
				// fetched again.
				ThumbnailSource wrapped_src = ThumbnailsWrapperDatabase.getSource(mSid);
				ThumbnailSource this_src = new ThumbnailSource(mDownloadUrl + "/crop/320", ThumbnailSource.TYPE_URL);
				if (LOG.isLogEnabled()) {
					LOG.DO("ThumbnailsCache", "Message thumbnail initialized " + mSid + ". Wrapper instance: "  + wrapped_src);
				}
				if (wrapped_src != null) {
					ThumbnailsCache.duplicateSource(wrapped_src, this_src, false);
				}
				setThumbnailSource(this_src);
			}
			// Inside the try, so a failure to create the Downloader is caught and logged like a
			// parse error.
			spawnDownloader();
		} catch (Throwable t) {
			LOG.DO(TAG, "Error during parsing [extra]: " + mText, t);
		}
	}
	
	@Override
	public void onMessageClicked() {
		// Same sid-or-UUID key that spawnDownloader registered under; when nothing is registered
		// the click does nothing.
		Downloader dwld = (Downloader) FilesProcessor.retrieveTransfer(hasCorrectSid() ? String.valueOf(getSid()) : getUUID());
		if (dwld != null)
			dwld.dispatchGenericAction();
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
		// Without network nothing is posted.
		if (Network.isNetworkAvailable()) {
			if (LOG.isLogEnabled()) 
				LOG.DO("OneExtraFileMessage", "getAliases executed");
			ContentForwardingQueue.postTask(this);
		}
	}
	
	private void spawnDownloader() throws Throwable {
		String transfer_id = hasCorrectSid() ? String.valueOf(getSid()) : getUUID();
		// Registers only once per key, so re-creating the message for the same sid or UUID reuses
		// the existing transfer and its progress.
		if (FilesProcessor.retrieveDownloader(transfer_id) == null) {
			Downloader downloader = new Downloader(mPartnerId, 
					mFileName, 
					mFileSize, 
					transfer_id,
					mRawDownloadUrl,
                    Downloader.CONTENT_TYPE_FILE, true);
			FilesProcessor.registerTransfer(downloader);
		}
	}
	
	@Override
	public int getMessageType() {
		return 6;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getItemViewType() {
		// Image and file items get separate ranges offset by direction; an image with direction 2
		// gives 9 and a file with direction 1 gives 20.
		return (mItIsImage ? 7 : 19) + getDirection();
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
		View view = cached_view;
		
		if (mItIsImage) {
			// A recycled view is reused as is; only a fresh one is inflated by direction, and a
			// direction that is neither incoming nor outgoing throws.
			if (view == null) {
				if (isIncoming()) {
					view = View.inflate(context, R.layout.ft_incoming_image_layout, null);
				} else if (isOutgoing()) {
					view = View.inflate(context, R.layout.ft_outgoing_image_layout, null);
				} else {
					throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");	
				}
				if (LOG.isLogEnabled()) { 
					LOG.DO("MessagesAdapter", "View " + getClass().getName() + " inflated");
				}
			}
			ImageViewEx preview = (ImageViewEx) view.findViewById(R.id.ft_image_preview);
			preview.setThumbnailSource(getThumbnailSource(), isIncoming() ? DummyImagesCache.DUMMY_IMAGE_IN : DummyImagesCache.DUMMY_IMAGE_OUT, true);
		} else {
			if (view == null) {
				if (isIncoming()) {
					view = View.inflate(context, R.layout.ft_incoming_sent_file_layout, null);
				} else if (isOutgoing()) {
					view = View.inflate(context, R.layout.ft_outgoing_sent_file_layout, null);
				} else {
					throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() + ")");	
				}
				if (LOG.isLogEnabled()) { 
					LOG.DO("MessagesAdapter", "View " + getClass().getName() + " inflated");
				}
			}
		}
		// Runs on every bind, recycled views included, so the view is tied to this message's
		// transfer rather than the one it last showed.
		FilesProcessor.attachMonitor(hasCorrectSid() ? String.valueOf(getSid()) : getUUID(), view, false, mItIsImage);
		return view;
	}

	public long getFileSize() {
		return mFileSize;
	}
	
	public String getDownloadUrl() {
		return mDownloadUrl;
	}
	
	public String extractPreviewUrl() {
		return mDownloadUrl + "/preview";
	}
}
