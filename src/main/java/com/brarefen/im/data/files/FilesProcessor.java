/*
 * Turns outgoing files, voice clips, videos and contacts into chat messages, and keeps
 * process-wide registries of active uploaders and downloaders. Each send method builds a message,
 * creates an Uploader for its UUID, registers it in mUploaders, then opens the chat and posts the
 * message. init installs a signal catcher and starts a task that re-posts itself on
 * "misc_workline" every 15 seconds to restart transfers in the ERROR state, so retries only happen
 * after init has run. Both registries are guarded by synchronizing on the map objects themselves,
 * and downloaders are re-keyed from a local id to the server id once that id arrives. The
 * remaining static helpers parse "[extra ...]" message text, build download URLs, classify paths
 * by extension and copy finished downloads into the public download folders.
 */
package com.brarefen.im.data.files;

import android.os.SystemClock;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.OutFileMessage;
import com.brarefen.im.data.messaging.messages.OutVideoMessage;
import com.brarefen.im.data.messaging.messages.OutVoiceMessage;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MediaScanner;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;
import com.brarefen.im.utils.thumbnails.ThumbnailsWrapperDatabase;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilesProcessor {
	
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes; the L suffix makes the product a long.
	 */
	public static long VIDEO_FILE_SIZE_LIMIT = 100L * 1024 * 1024;
	
	public static final String FILE_SIZE_LIMIT_SETTING =	"content_to_upload_limit" ;
	/**
	 * Read once when the class loads, so a later change to the setting is not seen here; without a
	 * stored value the default Long.MAX_VALUE imposes no limit.
	 */
	public static long FILE_SIZE_LIMIT = SettingsManager.getLong(FILE_SIZE_LIMIT_SETTING , Long.MAX_VALUE) ;		
	/**
	 * Whole megabytes by integer division: 52,428,800 bytes gives 50, and the Long.MAX_VALUE
	 * default gives 8,796,093,022,207.
	 */
	public static long FILE_SIZE_LIMIT_UI = FILE_SIZE_LIMIT / 1024 / 1024 ;


	/**
	 * Runs on the caller's thread; sendFile is the variant that queues this on
	 * "messages_workline". An mp4 path is routed entirely to sendVideo.
	 */
	public static void sendFileImpl(String path, String partner_id) {
		if (itIsVideo(path)) {
			sendVideo(path, partner_id);
		} else {
			long start_ms = SystemClock.elapsedRealtime() ;
			// The message is built first because its UUID is what both the thumbnail source and
			// the Uploader are tied to.
			final OutFileMessage m = new OutFileMessage(partner_id, "", "") ;
			Uploader u ;
			// Only image extensions get a thumbnail source stored under the message UUID and an
			// immediate cache request; other files go straight to the uploader.
			if (itIsImage(path)) {
				ThumbnailSource src = new ThumbnailSource(path, ThumbnailSource.TYPE_FILE) ;
				ThumbnailsWrapperDatabase.insertSource(src, m.getUUID()) ;
				ThumbnailsCache.getThumbnail(src) ;
			}
			u = new Uploader(partner_id, path, Uploader.CONTENT_TYPE_FILE, m.getUUID()) ;
			// Registering before the message is posted means the retry task and monitor lookups
			// can already find this uploader once the message appears.
			registerTransfer(u) ;
			m.injectUploader(u);
			ChatManager.open(partner_id);
			ChatManager.postMessage(m);
			
			if(LOG.isLogEnabled()) {
				LOG.DO("FilesProcessor", "File processed in " + (SystemClock.elapsedRealtime() - start_ms)) ;
			}
		}
	}

	/**
	 * Like the file path but with no thumbnail; the same voice_length is given to both the
	 * uploader and the message.
	 */
	public static void sendVoice(String path, int voice_length, String partner_id) {
		final OutVoiceMessage m = new OutVoiceMessage(partner_id, "", "") ;
		Uploader u = new Uploader(partner_id, path, Uploader.CONTENT_TYPE_VOICE, m.getUUID()) ;
		registerTransfer(u) ;
		u.setMediaLength(voice_length);
		m.injectUploader(u, voice_length);
		ChatManager.open(partner_id);
		ChatManager.postMessage(m);
	}

	/**
	 * Unlike sendFileImpl, a thumbnail source is always created here, since every caller path
	 * reaching this method is a video.
	 */
	public static void sendVideo(String path, String partner_id) {
		final OutVideoMessage m = new OutVideoMessage(partner_id, "", "") ;
		Uploader u = new Uploader(partner_id, path, Uploader.CONTENT_TYPE_VIDEO, m.getUUID()) ;
		ThumbnailSource src = new ThumbnailSource(path, ThumbnailSource.TYPE_FILE) ;
		ThumbnailsWrapperDatabase.insertSource(src, m.getUUID()) ;
		ThumbnailsCache.getThumbnail(src) ;
		registerTransfer(u) ;
		m.injectUploader(u);
		ChatManager.open(partner_id);
		ChatManager.postMessage(m);
	}

	/**
	 * No Uploader is involved: the contact JSON is the message body and is handed to
	 * MessagesProcessor.sendMessage before the chat is opened and the message posted.
	 */
	public static void sendContact(String json, String partner_id) {
		ContactMessage m = new ContactMessage(partner_id, "", json, 2) ;
		MessagesProcessor.sendMessage(partner_id, m, false) ;
		ChatManager.open(partner_id);
		ChatManager.postMessage(m);
	}


	/**
	 * Paths of files currently being downloaded; every access locks this set, adding a present
	 * path or removing an absent one changes nothing.
	 */
	private static HashSet<String> mFilesInDownloading = new HashSet<>() ;

	public static boolean isFileInDownloading(String file_path) {
		synchronized(mFilesInDownloading) {
			return mFilesInDownloading.contains(file_path) ;
		}
	}

	public static void setFileInDownloading(String file_path) {
		synchronized(mFilesInDownloading) {
			mFilesInDownloading.add(file_path) ;
		}
	}

	public static void removeFileFromDownloading(String file_path) {
		synchronized(mFilesInDownloading) {
			mFilesInDownloading.remove(file_path) ;
		}
	}

	/**
	 * On upload completion with a non-null args[2], forwards args[0], args[2] and args[3] to
	 * MessagesProcessor.sendTextMessage; on a network change whose args[0] is true, restarts
	 * failed downloaders at once instead of waiting for the timer.
	 */
	public static void init() {
		Signals.addCatcher(new Signals.SignalCatcher() {
			@Override
			public void onSignal(int code, Object... args) {
				switch(code) {
				case Signals.SIGNAL_TRANSFER_STATE_UPLOADING_DONE:
					if(args[2] != null) {
						MessagesProcessor.sendTextMessage((String) args[0], (String) args[2], false, (String) args[3]) ;
					}
					break;
				case Signals.SIGNAL_NETWORK_STATE_CHANGED:
					boolean completely_logged = (Boolean) args[0] ;
					if(completely_logged) {
						restartErrorDownloaders() ;
					}
					break;
				default:
					break;
				}
			}
		}, Signals.SIGNAL_TRANSFER_STATE_UPLOADING_DONE, Signals.SIGNAL_NETWORK_STATE_CHANGED, Signals.SIGNAL_PROFILE_CONNECTED) ;
		
		// The first retry pass runs TRANSFERS_RETRY_TIMEOUT after init; after that the task
		// re-posts itself.
		MT.post("misc_workline", mTransfersRetryTask, TRANSFERS_RETRY_TIMEOUT) ;
	}

	/**
	 * 15 * 1000 = 15,000 ms between retry passes.
	 */
	private static final long TRANSFERS_RETRY_TIMEOUT = 15 * 1000L ;
	private static final MTTask mTransfersRetryTask = new MTTask() {	
		@Override
		public void execute() {
			// Downloaders are restarted whenever the network is up, uploaders only once the
			// protocol is fully logged in; the re-post below runs even without network so checking
			// never stops.
			if(Network.isNetworkAvailable()) {	//handle retries
				if(TalkProto.mProtoLoggedInCompletely) {							
					restartErrorUploaders() ;
				}
				restartErrorDownloaders() ;
			}
			MT.post("misc_workline", this, TRANSFERS_RETRY_TIMEOUT) ;
		}
	} ;
	
	/**
	 * Holds the uploader lock for the whole pass; an uploader whose content HistoryManager already
	 * records as sent is not restarted even in the ERROR state.
	 */
	public static void restartErrorUploaders() {
		synchronized (mUploaders) {
			for(Map.Entry<Object, Uploader> entry : mUploaders.entrySet()) {
				final Uploader u = entry.getValue() ;
				if(! HistoryManager.checkIsContentAlreadySent(u.getId())) {
					if(u.getState() == Uploader.State.ERROR) {
						u.performUpload();
						if(LOG.isLogEnabled()) {
							LOG.DO("FilesProcessor", "Uploader restarted: " + u.getFileName()) ;
						}
					}
				}
			}
		}
	}

	/**
	 * Only downloaders in the ERROR state are restarted, each through startDownloading(false),
	 * while the downloader lock is held.
	 */
	public static void restartErrorDownloaders() {
		synchronized (mDownloaders) {
			for(Map.Entry<Object, Downloader> entry : mDownloaders.entrySet()) {
				final Downloader d = entry.getValue() ;
				if(d.getState() == Downloader.State.ERROR) {
					d.startDownloading(false) ;
					if(LOG.isLogEnabled()) {
						LOG.DO("FilesProcessor", "Downloader restarted: " + d.getFileName()) ;
					}
				}
			}
		}
	}
	
	/**
	 * Aborts every uploader and cancels every downloader before emptying the maps; unlike
	 * unregisterTransfers, recorded voice files stay on disk. The two locks are taken one after
	 * the other, never nested.
	 */
	public static void clear() {
		synchronized (mUploaders) {	
			for(Map.Entry<Object, Uploader> entry : mUploaders.entrySet()) {
				Uploader u = entry.getValue() ;
				u.abort(false);
			}
			mUploaders.clear();
		}
		synchronized (mDownloaders) {
			for(Map.Entry<Object, Downloader> entry : mDownloaders.entrySet()) {
				Downloader d = entry.getValue() ;
				d.cancelReceiving();
			}
			mDownloaders.clear();
		}
	}
	
	/**
	 * Notifies every registered transfer of the disconnect but leaves all of them registered.
	 */
	public static void dispatchMainProtoDisconnected() {
		synchronized (mUploaders) {	
			for(Map.Entry<Object, Uploader> entry : mUploaders.entrySet()) {
				Uploader u = entry.getValue() ;
				u.handleMainProtoDisconnected() ;
			}
		}
		synchronized (mDownloaders) {
			for(Map.Entry<Object, Downloader> entry : mDownloaders.entrySet()) {
				Downloader d = entry.getValue() ;
				d.handleMainProtoDisconnected() ;
			}
		}
	}
	
	/**
	 * Moves downloaders from the local id to the server id. A single-file entry sits under lid;
	 * multi-file entries sit under lid plus index. Example: lid "L7", sid 42 moves "L70" to "420",
	 * "L71" to "421", and stops at the first missing index. If lid itself exists, the indexed keys
	 * are not examined.
	 */
	public static void onDownloaderMessageSidReceived(String lid, long sid_) {		
		String sid = String.valueOf(sid_) ;
		synchronized (mDownloaders) {
			Downloader d = mDownloaders.remove(lid);
			if(d == null) {
				// multi-file messages keep one downloader per file under lid + index
				break_: {
					// Upper bound on files per message; in practice the first missing index ends
					// the scan.
					for(int i = 0; i < 9999; ++i) {
						String lid_ = lid + i ;
						d = mDownloaders.remove(lid_) ;
						if(d == null) {
							break break_;
						}
						// Each moved downloader is cancelled and its saved media path copied to
						// the new sid-based key before it is stored again.
						d.cancelReceiving();
						String media_path = MediaDatabase.getMediaPathForSidIfSaved(lid_) ;
						MediaDatabase.saveMediaPathForSid(sid + i, media_path) ;
						mDownloaders.put(sid + i, d) ;	
						if(LOG.isLogEnabled()) {
							LOG.DO("FilesProcessor", "onDownloaderMessageSidReceived: replaced media for " + lid_) ;
						}
					}
				}
			} else {
				d.cancelReceiving();
				String media_path = MediaDatabase.getMediaPathForSidIfSaved(lid) ;
				MediaDatabase.saveMediaPathForSid(sid, media_path) ;
				mDownloaders.put(sid, d) ;	
				if(LOG.isLogEnabled()) {
					LOG.DO("FilesProcessor", "onDownloaderMessageSidReceived: replaced media for " + lid) ;
				}
			}
		}
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	//
	//					Uploaders / Downloaders
	//
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	private static Map<Object, Uploader> mUploaders = new HashMap<>() ;
	/**
	 * Keyed by getId() of each Downloader, or by the sid-based key after
	 * onDownloaderMessageSidReceived; locked on the map itself.
	 */
	private static Map<Object, Downloader> mDownloaders = new HashMap<>() ;
	protected static Set<Object> mCanceledDownloaders = new HashSet<>() ;
	
	/**
	 * Anything that is neither an Uploader nor a Downloader is ignored; a transfer with an
	 * existing id replaces the old entry without aborting it.
	 */
	public static void registerTransfer(Object t) {
		if(t instanceof Uploader) {
			synchronized (mUploaders) {
				Uploader u = (Uploader) t ;
				mUploaders.put(u.getId(), u) ;
			}
		}
		if(t instanceof Downloader) {
			synchronized (mDownloaders) {
				Downloader d = (Downloader) t ;
				mDownloaders.put(d.getId(), d) ;
			}
		}
	}
	/**
	 * Each id is looked up in both maps; removed uploaders are aborted and, for voice content,
	 * their recorded file is deleted from disk.
	 */
	public static void unregisterTransfers(Object... ids) {
		synchronized (mUploaders) {	
			for(Object id : ids) {
				Uploader u = mUploaders.remove(id) ;
				if (u != null) {
					u.abort(false);
					if(u.getContentType().equals(Uploader.CONTENT_TYPE_VOICE)) {
						FileUtils.delete(u.getFilePath()) ;
					}
				}
			}
		}
		
		synchronized (mDownloaders) {
			for(Object id : ids) {
				Downloader d = mDownloaders.remove(id) ;
				if (d != null) {
					d.cancelReceiving();
				}
			}
		}
	}

	/**
	 * Downloaders are checked only when no uploader had this id, so an id present in both maps
	 * leaves its downloader registered.
	 */
	public static void unegisterTransfer(Object id) {
		boolean already_deleted ;
		synchronized (mUploaders) {
			Uploader u = mUploaders.remove(id) ;
			already_deleted = u != null ;
			if (u != null) {
				u.abort(false);
				if(u.getContentType().equals(Uploader.CONTENT_TYPE_VOICE)) {
					FileUtils.delete(u.getFilePath()) ;
				}
			}
		}
		if (! already_deleted) {
			synchronized (mDownloaders) {
				Downloader d = mDownloaders.remove(id) ;
				if (d != null) {
					d.cancelReceiving();
				}
			}
		}
	}
	
	public static boolean hasTransfer(Object id) {
		return retrieveTransfer(id) != null ;
	}

	/**
	 * Uploaders win over downloaders with the same id; the two lookups use separate locks, so the
	 * maps may change in between.
	 */
	public static Object retrieveTransfer(Object id) {
		Object t ;
		synchronized (mUploaders) {
			t = mUploaders.get(id) ;
		}
		if(t != null) {
			return t ;
		}
		synchronized (mDownloaders) {
			t = mDownloaders.get(id) ;
		}
		return t ;
	}
	
	/**
	 * Uploaders are keyed by local id, so lid is the key expected here.
	 */
	public static Uploader retrieveUploader(String lid) {
		synchronized (mUploaders) {
			return mUploaders.get(lid);
		}
	}
	
	/**
	 * Downloaders are keyed by sid once it is known; see onDownloaderMessageSidReceived.
	 */
	public static Downloader retrieveDownloader(String sid) {
		synchronized (mDownloaders) {
			return mDownloaders.get(sid);
		}
	}
	
	/**
	 * The view, matched by hashCode, is first detached from every transfer of the same direction,
	 * so it monitors at most one of them; attaching and the autodownload check happen outside the
	 * lock and only when a transfer exists for id.
	 */
	public static void attachMonitor(Object id, View monitor, boolean true_if_upload,
			boolean check_for_autodownload) {
		int view_hash_code = monitor.hashCode() ;
		if(true_if_upload) {
			Uploader u ;
			synchronized (mUploaders) {
				for(Uploader u_ : mUploaders.values()) {
					u_.detachMonitor(view_hash_code) ;
				}
				u = mUploaders.get(id) ;
			}
			if(u != null) {
				u.attachMonitor(monitor);
			}
		} else {
			Downloader d ;
			synchronized (mDownloaders) {
				for(Downloader d_ : mDownloaders.values()) {
					d_.detachMonitor(view_hash_code) ;
				}
				d = mDownloaders.get(id) ;
			}
			if(d != null) {
				d.attachMonitor(monitor);
				if(check_for_autodownload) {
					d.checkAutodownload() ;
				}
			}
		}
	}
		
	/**
	 * Returns at once; thumbnail work and posting happen later on "messages_workline".
	 */
	public static void sendFile(final String path, final String partner_id) {
		MT.post("messages_workline", new MTTask() {
			@Override
			public void execute() {
				sendFileImpl(path, partner_id) ;
			}
		});
	}

	/**
	 * True only when the text starts with "[temp]" and everything after the first ']' parses as a
	 * JSON object, e.g. "[temp]{\"a\":1}"; a null text or bad JSON is caught and gives false.
	 */
	public static boolean detectTempTransferMessage(String message_text) {
		try {
			if(!message_text.startsWith("[temp]")) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(message_text.indexOf("]") + 1) ;
			new JSONObject(json_extra_content) ;
			return true ;
		} catch(Throwable t) {
		}
		return false ;
	}

	/**
	 * Needs the file extra header and "[/extra]" footer, valid JSON between the first ']' and the
	 * footer, and both "gallery_id" and "sticker_id" appearing past index 0 anywhere in the text.
	 * A parse failure is logged only when both keys are present.
	 */
	public static boolean detectStickerInMessage(String message_text) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"file\" len=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			new JSONObject(json_extra_content) ;
			if(message_text.indexOf("gallery_id") > 0 && message_text.indexOf("sticker_id") > 0) {
				return true ;
			}
		} catch(Throwable t) {
			if(message_text.indexOf("gallery_id") > 0 && message_text.indexOf("sticker_id") > 0) {
				if(LOG.isLogEnabled()) {
					LOG.DO("FilesProcessor", "Sticker not detected in '" + message_text + "'", t) ;
				}
			}
		}
		return false ;
	}

	/**
	 * Number of entries in the "data" array; a wrong header, bad JSON or missing "data" all yield
	 * 0.
	 */
	public static int detectFilesCountInMessage(String message_text) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"file\" len=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			return files_array.length() ;
		} catch(Throwable t) {
		}
		return 0 ;
	}

	/**
	 * Accepts any extra type, not just "file"; an index past the end of "data" or any parse
	 * failure returns null.
	 */
	public static String getExtraFileDownloadUrl(String message_text, int file_index) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			if(file_index < files_array.length()) {
				JSONObject file_entry = files_array.getJSONObject(file_index) ;
				return constructFileDownloadUrl(file_entry) ;
			}
		} catch (Throwable t) {
		}

		return null ;
	}

	public static String constructFileDownloadUrl(JSONObject file_entry) throws Throwable {
		String mRawDownloadUrl = file_entry.optString("link");
		String domain = file_entry.optString("domain");
		String download_url ;

		if (mRawDownloadUrl.startsWith("/")) mRawDownloadUrl = mRawDownloadUrl.substring(1);

		if (StringUtils.isEmpty(domain)) {
			if (mRawDownloadUrl.contains(".alpha.example") || mRawDownloadUrl.contains(".beta.example") || mRawDownloadUrl.contains(".gamma.example")) {
				download_url = mRawDownloadUrl;
			} else {
				download_url = "https://" + Addresses.getFilesDevHost() + "/" + encodeFileUrl(mRawDownloadUrl);
			}
		} else {
			if (mRawDownloadUrl.contains(".alpha.example") || mRawDownloadUrl.contains(".beta.example") || mRawDownloadUrl.contains(".gamma.example")) {
				download_url = mRawDownloadUrl;
			} else {
				download_url = "https://" + domain + "/" + encodeFileUrl(mRawDownloadUrl);
			}
		}

		return download_url;
	}

	/**
	 * Returns -1 when the text is not an extra, the index is past the end, or the entry lacks a
	 * numeric "filesize".
	 */
	public static long getExtraFileSize(String message_text, int file_index) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			if(file_index < files_array.length()) {
				JSONObject file_entry = files_array.getJSONObject(file_index) ;
				return file_entry.getLong("filesize") ;
			}
		} catch(Throwable t) {
		}
		return -1 ;
	}
	
	/**
	 * An image message is a file extra with exactly one entry whose "name" has an image extension.
	 */
	public static boolean detectImageMessage(String message_text) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"file\" len=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			return (files_array.length() == 1
					&& itIsImage(files_array.getJSONObject(0).optString("name"))) ;
		} catch(Throwable t) {
		}
		return false ;
	}
	
	/**
	 * Only the voice header and an entry count of exactly one are checked.
	 */
	public static boolean detectVoiceMessage(String message_text) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"voice\" len=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			return (files_array.length() == 1) ;
		} catch(Throwable t) {
		}
		return false ;
	}
	
	/**
	 * Only the video header and an entry count of exactly one are checked.
	 */
	public static boolean detectVideoMessage(String message_text) {
		try {
			boolean bextra = message_text.startsWith("[extra ver=\"1\" type=\"video\" len=\"")
					&& message_text.endsWith("[/extra]");
			if(! bextra) {
				throw new RuntimeException("Incorrect tag (" + message_text + ")");
			}
			String json_extra_content = message_text.substring(
					message_text.indexOf("]") + 1,
					message_text.indexOf("[/extra]")) ;
			JSONArray files_array = new JSONObject(json_extra_content).getJSONArray("data") ;
			return (files_array.length() == 1) ;
		} catch(Throwable t) {
		}
		return false ;
	}
	
	//
	//
	//

	public static String encodeFileUrl(String partial_url_UTF8) {
		// The first segment is kept raw and everything after the first slash is form-encoded, so
		// later slashes become %2F and spaces '+': "abc/d/e f" gives "abc/d%2Fe+f". With no slash,
		// indexOf returns -1 and substring throws.
		int slash_idx = partial_url_UTF8.indexOf('/') ;
		String first_part = partial_url_UTF8.substring(0, slash_idx) ;
		String second_part = partial_url_UTF8.substring(slash_idx + 1) ;
		first_part += "/" ;
		second_part = URLEncoder.encode(second_part);
		return first_part + second_part ;
	}
	
	//
	//
	//
	
	public static boolean itIsJpegImage(String content) {
		// Extension comparison is case-insensitive; null gives false.
		if(content != null) {
			String ext = StringUtils.extractFileExt(content) ;
			ext = ext.toLowerCase() ;
			if (ext.equals("jpg") || ext.equals("jpeg")) {
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Case-insensitive match against five extensions: jpg, jpeg, bmp, gif, png.
	 */
	public static boolean itIsImage(String content) {
		if(content != null) {
			String ext = StringUtils.extractFileExt(content) ;
			ext = ext.toLowerCase() ;
			if (ext.equals("jpg") 
			|| ext.equals("jpeg")
			|| ext.equals("bmp")
			|| ext.equals("gif")
			|| ext.equals("png")
					) {
				
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Only the mp4 extension counts as video, which decides whether sendFileImpl delegates to
	 * sendVideo.
	 */
	public static boolean itIsVideo(String content) {
		if(content != null) {
			String ext = StringUtils.extractFileExt(content) ;
			ext = ext.toLowerCase() ;
			if (ext.equals("mp4")
			) {
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Both conditions must hold: type equals Downloader.CONTENT_TYPE_VOICE and the extension is
	 * ogg, amr or aac.
	 */
	public static boolean itIsVoice(String content, String type) {
		if(content != null) {
			String ext = StringUtils.extractFileExt(content) ;
			ext = ext.toLowerCase() ;
			if (Downloader.CONTENT_TYPE_VOICE.equals(type)
			&& (ext.equals("ogg") || ext.equals("amr") || ext.equals("aac"))
					) {
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Prefix from resources, a space, the current UTC time as formatted by StringUtils, then '.'
	 * and ext.
	 */
	public static String generateVoiceFileName(String ext) {
		StringBuilder buf = new StringBuilder();
		buf.append(FastResources.getString(R.string.ft_voice_name_generator_prefix)).append(' ')
			.append(StringUtils.getHMSDWYTimeFormattedString(TimeUtils.currentUTC(), false))
			.append('.').append(ext);
		return buf.toString() ;
	}
	
	//
	//
	//

	public static void backupFileAsDownloaded(String path, long type_extra, long sid) {
		// The long type is narrowed to int for the switch; any type other than the three listed
		// does nothing.
		switch((int) type_extra) {
		case MessageInfo.TYPE_EXTRA_VIDEO :
			backupFileAsDownloaded(path, Downloader.CONTENT_TYPE_VIDEO, sid) ;
			break ;
		case MessageInfo.TYPE_ONE_EXTRA_FILE :
			backupFileAsDownloaded(path, Downloader.CONTENT_TYPE_FILE, sid) ;
			break ;
		case MessageInfo.TYPE_EXTRA_VOICE :
			backupFileAsDownloaded(path, Downloader.CONTENT_TYPE_VOICE, sid) ;
			break ;
		}
	}
	
	/**
	 * The target folder follows the extension, with voice chosen only when content_type is voice;
	 * the media scan runs for the three media folders and not for other files.
	 */
	private static void backupFileAsDownloaded(String path, String content_type, long sid) {
		String downloads_dir ;
		boolean need_media_scan = false ;
		
		if(itIsImage(path)) {
			downloads_dir = FastResources.SD_IMAGES_DOWNLOADS_PATH ;
			need_media_scan = true ;
		} else
		if(itIsVideo(path)) {
			downloads_dir = FastResources.SD_VIDEO_DOWNLOADS_PATH ;
			need_media_scan = true ;
		} else
		if(itIsVoice(path, content_type)) {
			downloads_dir = FastResources.SD_VOICE_DOWNLOADS_PATH ;
			need_media_scan = true ;
		} else {
			downloads_dir = FastResources.SD_OTHER_DOWNLOADS_PATH ;
		}
		
		// The ideal name is the source file name inside the chosen folder; MediaDatabase may
		// return a different path for this sid, and only its file-name part is used.
		String ideal_path = downloads_dir + FileUtils.getFileName(path) ;
		String new_file_name = FileUtils.getFileName(MediaDatabase.getMediaPathForSid(sid, ideal_path)) ;
		
		if(LOG.isLogEnabled()) {
			LOG.DO("FilesProcessor", "backupFileAsDownloaded: source=" + path + "   dest=" + new_file_name) ;
		}
		
		boolean copied = FileUtils.copyFile(path, downloads_dir, new_file_name) ;
		
		if(need_media_scan) {
			MediaScanner.scanFile(downloads_dir + new_file_name) ;
		}
		
		// Must list the same roots as itIsTemporaryContent. The source is deleted only when it
		// sits under one of them and was copied whole.
		if(copied && (path.contains(FastResources.VIDEOS_DATA_PATH)
		|| path.contains(FastResources.PHOTOS_DATA_PATH)
		|| path.contains(FastResources.AUDIO_RECS_PATH)
		|| path.contains(FastResources.SD_ROOT_DOWNLOADS_PATH))) {
			FileUtils.delete(path) ;
		}
	}

	/**
	 * Plain substring checks, not prefix checks; a null path throws.
	 */
	public static boolean itIsTemporaryContent(String path) {
		return path.contains(FastResources.VIDEOS_DATA_PATH)
		|| path.contains(FastResources.PHOTOS_DATA_PATH)
		|| path.contains(FastResources.AUDIO_RECS_PATH)
		|| path.contains(FastResources.SD_ROOT_DOWNLOADS_PATH) ;
	}

}
