/*
 * Forwards already-uploaded content to a partner by first asking the files host for a
 * per-recipient link to each source file, then sending a text message that carries an [extra]
 * block describing those links. postTask turns a content message into a QueuedForwarding,
 * registers it in a static per-partner list (dropping any entry with the same UUID) and starts it.
 * Its AliasTasks run HTTP requests on the "messages_workline" thread and fill one alias slot each;
 * once every slot is filled and the entry is still registered, compileMessage builds and sends the
 * message. getPublicLink separately fetches a public share link on its own thread and reports back
 * through MT.post.
 */
package com.brarefen.im.data.messaging;

import android.net.Uri;

import com.brarefen.im.data.files.Uploader;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.ManyExtraFileMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.utils.ArrayUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1. When request to forward file is received this queue starts resolving link.
 * 2. When link is resolved file message is true for forwarding on target contact.
 */
public class ContentForwardingQueue {
	/** Logcat tag */
	private static final String TAG = "ContentForwardingQueue";
	
	/**
	 * Pending forwardings keyed by partner id; every access locks the map itself. Entries leave a
	 * list only through removeTask, and proceedAliasAsFinished sends a forwarding only while it is
	 * still listed here.
	 */
	private static Map<String, List<QueuedForwarding>> mQueues = new HashMap<String, List<QueuedForwarding>>();

	/** Single file post */
	public static final int CONTENT_TYPE_FILE = 0;
	/** Multi-files post */
	public static final int CONTENT_TYPE_FILES = 1;
	/** Chat message with video inside */
	public static final int CONTENT_TYPE_VIDEO = 2;
	/** Chat message with voice file inside */
	public static final int CONTENT_TYPE_VOICE = 3;
	
	/**
	 * Runs under the map lock and creates an empty list for an unknown partner via getList. A
	 * forwarding removed here still finishes its requests, but the membership check in
	 * proceedAliasAsFinished keeps it from being sent.
	 */
	public static void removeTask(String partner_id, String uuid) {
		synchronized (mQueues) {
			List<QueuedForwarding> list = getList(partner_id);
			
			for (int i = 0; i < list.size(); i++) {
				QueuedForwarding f = list.get(i);
				
				if (uuid.equals(f.mUUID)) {
					list.remove(i);
				}
			}
		}
	}
	
	/**
	 * A null message is ignored and an unsupported subclass throws RuntimeException. Building,
	 * registering and starting all happen under the map lock, but execute only posts work, so the
	 * HTTP requests run later on the worker thread outside that lock.
	 */
	public static void postTask(ContentMessage message) {
		if (message != null) {
			final String partner_id = message.getPartnerId();

			synchronized (mQueues) {
				List<QueuedForwarding> list = getList(message.getPartnerId());
				
				long[] files_sizes;
				// Stays -1 for every type except voice, where it becomes the voice length written
				// as "duration".
				long media_length = -1;
				int type;
				String[] source_urls;
				
				if (message instanceof OneExtraFileMessage) {
					OneExtraFileMessage _message = (OneExtraFileMessage)message;
					
					type = CONTENT_TYPE_FILE;
					files_sizes = new long[] { _message.getFileSize() };
					source_urls = new String[] { _message.getDownloadUrl() };
					
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Forwarding FileMessage '" + _message.getText() + "' " +
										"with link '" + source_urls[0]);
					}
				} else if (message instanceof ExtraVideoMessage) {
					ExtraVideoMessage _message = (ExtraVideoMessage)message;
					
					type = CONTENT_TYPE_VIDEO;
					files_sizes = new long[] { _message.getFileSize() };
					source_urls = new String[] { _message.getDownloadUrl() };
					
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Forwarding VideoMessage '" + _message.getText() + "' " +
										"with link '" + source_urls[0]);
					}
				} else if (message instanceof ExtraVoiceMessage) {
					ExtraVoiceMessage _message = (ExtraVoiceMessage)message;

					type = CONTENT_TYPE_VOICE;
					files_sizes = new long[] { _message.getFileSize() };
					source_urls = new String[] { _message.getDownloadUrl() };
					media_length = _message.getVoiceLength();

					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Forwarding VoiceMessage '" + _message.getText() + "' " +
										"with link '" + source_urls[0]);
					}
				} else if (message instanceof ManyExtraFileMessage) {
					// One slot per FileInfo, keeping sizes and URLs at the same index; with no
					// FileInfo entries the forwarding has no tasks and never reaches
					// compileMessage.
					ManyExtraFileMessage _message = (ManyExtraFileMessage)message;
					
					type = CONTENT_TYPE_FILES;
					final ManyExtraFileMessage.FileInfo[] infos = _message.getFileInfos();
					files_sizes = new long[infos.length];
					source_urls = new String[infos.length];
					
					for (int i = 0; i < infos.length; i++) {
						final ManyExtraFileMessage.FileInfo info = infos[i]; 
						
						files_sizes[i] = info.getFileSize();
						source_urls[i] = info.getDownloadUrl();
					}
				} else {
					throw new RuntimeException("Class '" + message.getClass().getName() + "' " +
							"is not supported");
				}
				
				// Posting the same message again replaces the earlier forwarding, so only the
				// newest instance can pass the membership check and send.
				removeTask(list, message.getUUID());

				final QueuedForwarding forward_info =
						new QueuedForwarding(type,
												 media_length,
												 files_sizes,
												 source_urls,
												 partner_id,
												 message.getUUID());
				list.add(forward_info);
				forward_info.execute();
			}

			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Task executed for class " + message.getClass().getName());
			}
		}
	}
	
	/**
	 * Caller must hold the mQueues lock; the list is created and stored on first lookup, so even a
	 * lookup adds an entry for that partner.
	 */
	private static List<QueuedForwarding> getList(String partner_id) {
		List<QueuedForwarding> list = mQueues.get(partner_id);
		
		if (list == null) {
			list = new ArrayList<QueuedForwarding>();
			mQueues.put(partner_id, list);
		}
		
		return list;
	}
	
	/**
	 * Stops after the first UUID match and takes no lock itself; postTask calls it while holding
	 * the map lock.
	 */
	private static void removeTask(List<QueuedForwarding> list,
									String uuid) {
		for (int i = 0; i < list.size(); i++) {
			final QueuedForwarding entry = list.get(i);

			if (entry.mUUID.equals(uuid)) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Reached from handleAliasingFinished on the thread whose request filled the last slot. Each
	 * entry's name is the URL-decoded last path segment of its alias, e.g. an alias ending in
	 * "/a%20b.txt" gives "a b.txt". The message is wrapped as [extra ver="1" type="..."
	 * len="N"]json[/extra] and sent with the forwarding's UUID.
	 */
	private static void compileMessage(QueuedForwarding forward_info)
												throws Throwable {
		String extra = null;
		
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Compiling message type: " + forward_info.mType);
		}

		// Links are sent without the fixed 23-character prefix of the alias
		switch (forward_info.mType) {
			case CONTENT_TYPE_VIDEO:
				// No break here: video sets its type and falls through into the file block, where
				// the isEmpty check keeps that type instead of overwriting it with the file type.
				extra = Uploader.CONTENT_TYPE_VIDEO;
			case CONTENT_TYPE_FILE:
				{
					if (StringUtils.isEmpty(extra)) {
						extra = Uploader.CONTENT_TYPE_FILE;
					}
					
					final JSONObject file_entry = new JSONObject();
					final String[] splitted = StringUtils.split(forward_info.mAliasedUrls[0], "/");
					final String link = forward_info.mAliasedUrls[0].substring(23);
					file_entry.put("link", link);
					file_entry.put("name",
							URLDecoder.decode(splitted[splitted.length - 1]));
					file_entry.put("filesize", forward_info.mFilesSizes[0]);
					
					final String extra_json = "{\"data\":[" + file_entry.toString() + "]}";
					// len is the character length of the JSON body; for example {"data":[]} would
					// give len="11".
					extra = "[extra ver=\"1\" type=\"" + extra + "\" len=\"" + extra_json.length() + "\"]" +
								extra_json +
								"[/extra]";
					
					MessagesProcessor.sendTextMessage(
							forward_info.mPartnerId,
							extra,
							false,
							forward_info.mUUID);
				}
				break;
				
			case CONTENT_TYPE_FILES:
				{
					// One JSON entry per alias, paired with the size at the same index; the whole
					// post is sent with the file type.
					final JSONArray files = new JSONArray();
					
					final String[] aliases = forward_info.mAliasedUrls;
					for (int i = 0; i < aliases.length; i++) {
						final JSONObject file_entry = new JSONObject();
						final String[] splitted = StringUtils.split(aliases[i], "/");
						file_entry.put("link", forward_info.mAliasedUrls[i].substring(23));
						file_entry.put("name",
								URLDecoder.decode(splitted[splitted.length - 1]));
						file_entry.put("filesize", forward_info.mFilesSizes[i]);
						files.put(file_entry);
					}
					
					final String extra_json = "{\"data\":" + files.toString() + "}";
					extra = "[extra ver=\"1\" type=\"" + Uploader.CONTENT_TYPE_FILE + "\"" +
										" len=\"" + extra_json.length() + "\"]" +
								extra_json +
								"[/extra]";
					
					MessagesProcessor.sendTextMessage(
							forward_info.mPartnerId,
							extra,
							false,
							forward_info.mUUID);
				}
				break;
				
			case CONTENT_TYPE_VOICE:
				{
					final JSONObject file_entry = new JSONObject();
					final String[] splitted = StringUtils.split(forward_info.mAliasedUrls[0], "/");
					file_entry.put("link", forward_info.mAliasedUrls[0].substring(23));
					file_entry.put("name",
							URLDecoder.decode(splitted[splitted.length - 1]));
					file_entry.put("filesize", forward_info.mFilesSizes[0]);
					// Only voice entries carry duration, taken from mMediaLength set in postTask.
					file_entry.put("duration", forward_info.mMediaLength);
					
					final String extra_json = "{\"data\":[" + file_entry.toString() + "]}";
					extra = "[extra ver=\"1\" type=\"" + Uploader.CONTENT_TYPE_VOICE + "\"" +
										" len=\"" + extra_json.length() + "\"]" +
								extra_json +
								"[/extra]";

					MessagesProcessor.sendTextMessage(
							forward_info.mPartnerId,
							extra,
							false,
							forward_info.mUUID);
				}
				break;
		}
	}
	
	/**
	 * Only video, voice and single-file messages yield a link; anything else, or an empty download
	 * URL, reports error at once on the calling thread. Otherwise the request runs on a new
	 * thread, and the outcome is handed to the callback through MT.post. This path does not touch
	 * mQueues.
	 */
	public static void getPublicLink(Message source, final PublicLinkCallback callback) {
		source.getPartnerId();
		final String link_;
		
		if (source instanceof ExtraVideoMessage) {
			link_ = ((ExtraVideoMessage)source).getDownloadUrl();
		} else if (source instanceof ExtraVoiceMessage) {
			link_ = ((ExtraVoiceMessage)source).getDownloadUrl();
		} else if (source instanceof OneExtraFileMessage) {
			link_ = ((OneExtraFileMessage)source).getDownloadUrl();
		} else {
			link_ = null;
		}
		
		if (StringUtils.isEmpty(link_)) {
			callback.error();
		} else {
			Thread t = new Thread("Get alias thread") {
				public void run() {
					NetTools.CloseableResponse response = null;
					try {
						response = NetTools.buildSecuredGETConnection(
								"https://" +
									Addresses.getFilesDevHost() +
									"/make_link.php?filename=" + link_ + "&public=1", false);
						final int response_code = response.mResponse.getStatusLine().getStatusCode();
						if (response_code != HttpURLConnection.HTTP_OK) {
							throw new IOException("Bad response code: " + response_code);
						}

						String content = NetTools.readContentCompletely(response.mResponse.getEntity().getContent());
						JSONObject json = new JSONObject(content);
						String alias = json.getString("public_link");

						if (StringUtils.isEmpty(alias)) {
							throw new IOException("Alias is empty");
						}
						
						// For a path such as "/abc/file.txt", split gives ["", "abc", "file.txt"],
						// so index 1 is the code and index 2 the file name.
						final Uri uri = Uri.parse(alias);
						
						// Alias path is "/<code>/<filename>"
						String[] params = uri.getPath().split("/");

						final String public_link = "https://www." + Addresses.getPublicRoot() +
											"/shared.php?filename=" + Uri.encode(params[2]) +
											"&code=" + Uri.encode(params[1]);
						
						MT.post(new MTTask() {
							@Override
							public void execute() {
								callback.success(public_link);
							}
						});
					} catch (Throwable t) {
						LOG.DO(TAG + "_menu", "Get alias for '" + link_ + "' failed", t);
						
						MT.post(new MTTask() {
							@Override
							public void execute() {
								callback.error();
							}
						});
					} finally {
						// Runs on success and failure alike, so the connection is released
						// whichever callback was posted.
						if (response != null) response.close();
					}
				}
			};
			t.start();
		}
	}
	
	/**
	 * Each getPublicLink call ends in exactly one of these, either directly or posted through MT.
	 */
	public interface PublicLinkCallback {
		public void success(String link);
		public void error();
	}
	
	/**
	 * State of one forwarding. The mTasks array doubles as the lock guarding mAliasedUrls, so
	 * alias updates, the request loop and serialize_save exclude each other. The class can be
	 * saved to and rebuilt from JSON via JSONSerializable.
	 */
	public static class QueuedForwarding implements ArrayUtils.JSONSerializable {
		private int mType;
		private String mPartnerId;

		private String[] mSourceUrls;
		/**
		 * An empty string marks a slot whose alias has not arrived yet; the constructor fills
		 * every slot with "".
		 */
		private String[] mAliasedUrls;
		private long[] mFilesSizes;
		private String mUUID;
		private long mMediaLength;

		/**
		 * One task per source URL; the array is also the lock object, so it is allocated in both
		 * constructors before any locking.
		 */
		private AliasTask[] mTasks;
		
		private QueuedForwarding(int type,
				long media_length,
				long[] files_sizes,
				String[] source_urls,
				String partner_id,
				String uuid) {
			mType = type;
			mPartnerId = partner_id;
			mUUID = uuid;
			mMediaLength = media_length;
			mFilesSizes = files_sizes;
			// Source URLs are copied into an array owned by this instance.
			mSourceUrls = new String[source_urls.length];
			mAliasedUrls = new String[source_urls.length];
			mTasks = new AliasTask[source_urls.length];
			Arrays.fill(mAliasedUrls, "");
			
			int i = 0;
			for (String url : source_urls) {
				mSourceUrls[i++] = url;
			}
		}
		
		/**
		 * Tasks must exist before executeImpl runs, since it calls performRequest on each; they
		 * are created under the lock and the request loop is then queued on "messages_workline".
		 */
		private void execute() {
			synchronized (mTasks) {
				final AliasTask[] tasks = mTasks;
				for (int i = 0; i < tasks.length; i++) {
					tasks[i] = new AliasTask(mSourceUrls[i], i);
				}
			}

			MT.post(
					"messages_workline",
					new MTTask() {
						@Override
						public void execute() {
							executeImpl();
						}
				    });
		}
		
		/**
		 * Skips slots that already hold an alias. Requests run one after another while the mTasks
		 * lock is held, so serialize_save waits until the whole batch finishes; the nested lock in
		 * performRequest is reentrant on the same thread.
		 */
		private void executeImpl() {
			synchronized (mTasks) {
				final AliasTask[] tasks = mTasks;
				for (int i = 0; i < tasks.length; i++) {
					if (StringUtils.isEmpty(mAliasedUrls[i])) {
						tasks[i].performRequest();
					}
				}
			}
		}
		
		/**
		 * Called with the mTasks lock held. Sends only when every slot is non-empty and this exact
		 * instance is still in its partner's list.
		 */
		private void proceedAliasAsFinished(int index, String alias) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Alias received [" + index + "]: " + alias);
			}

			mAliasedUrls[index] = alias;
			
			boolean all_done = true;
			for (String value : mAliasedUrls) {
				if (StringUtils.isEmpty(value)) {
					all_done = false;
					break;
				}
			}
			
			if (all_done) {
				final boolean registered;
				// The map lock is released before sending, so compileMessage does not block
				// postTask or removeTask.
				synchronized (mQueues) {
					registered = ContentForwardingQueue.getList(mPartnerId).contains(this);
				}
				if (registered) {
					handleAliasingFinished();
				}
			}
		}
		
		/**
		 * Failures are only logged; the forwarding stays registered.
		 */
		private void handleAliasingFinished() {
			try {
				compileMessage(this);
			} catch (Throwable t) {
				LOG.DO(TAG, "Compile message error", t);
			}
		}
		
		private class AliasTask {
			private String mSourceUrl;
			private int mIndex;

			private AliasTask(String source_url, int index) {
				mSourceUrl = source_url;
				mIndex = index;
			}
			
			private void performRequest() {
				NetTools.CloseableResponse response = null;
				String link;
				try {
					// Conference partners get a link request without to_jid; direct partners pass
					// their id as to_jid.
					if (JID.itIsConference(mPartnerId)) {
						link = "https://" + Addresses.getFilesDevHost() +
								"/make_link.php?filename=" + mSourceUrl;
					} else {
						link = "https://" + Addresses.getFilesDevHost() +
								"/make_link.php?filename=" + mSourceUrl + "&to_jid=" + mPartnerId;
					}
					response = NetTools.buildSecuredGETConnection(link, false);
					
					final int response_code =
								response.mResponse.getStatusLine().getStatusCode();
					if (response_code == HttpURLConnection.HTTP_OK) {
						String content = NetTools.readContentCompletely(
								response.mResponse.getEntity().getContent());
						JSONObject json = new JSONObject(content);
						String alias = json.getString("public_link");

						if (StringUtils.isEmpty(alias)) {
							throw new IOException("Alias is empty");
						}
						
						synchronized (mTasks) {
							proceedAliasAsFinished(mIndex, alias);
						}
					} else {
						throw new IOException("Bad response code: " + response_code);
					}
				} catch (Throwable t) {
					LOG.DO(TAG, "Get alias for '" + mSourceUrl + "' failed", t);
				} finally {
					if (response != null) response.close();
				}
			}
		}

		@Override
		public boolean serialize_save(JSONObject container) {
			boolean result = false;
			
			try {
				container.put("type", mType);
				container.put("partner_id", mPartnerId);
				
				final JSONArray source_urls_json = new JSONArray();
				final JSONArray aliased_urls_json = new JSONArray();
				
				synchronized (mTasks) {
					final String[] source_urls = mSourceUrls;
					final String[] aliased_urls = mAliasedUrls;
					
					for (String url : source_urls) {
						source_urls_json.put(url);
					}

					for (String url : aliased_urls) {
						aliased_urls_json.put(url);
					}
				}
				
				container.put("source_urls", source_urls_json);
				container.put("aliased_urls", aliased_urls_json);
				result = true;
			} catch (Throwable t) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "QueuedForwarding serialize error", t);
				}
			}
			
			return result;
		}

		/**
		 * Returns null when the JSON cannot be read back.
		 */
		public static Object serialize_restore(JSONObject container) {
			QueuedForwarding forwarding = null;
			try {
				forwarding = new QueuedForwarding(container);
			} catch (Throwable t) {
				LOG.DO(TAG, "QueuedForwarding deserialize error", t);
			}
			
			return forwarding;
		}
		
		/**
		 * Aliases are read by the source array's indices, so an aliased_urls array shorter than
		 * source_urls throws. The tasks array holds only nulls until execute fills it.
		 */
		private QueuedForwarding(JSONObject container) throws Throwable {
			mType = container.getInt("type");
			mPartnerId = container.getString("partner_id");
			
			final JSONArray source_urls_json = container.getJSONArray("source_urls");
			final JSONArray aliased_urls_json = container.getJSONArray("aliased_urls");
			
			final String[] source_urls = new String[source_urls_json.length()];
			final String[] aliased_urls = new String[source_urls.length];
			
			for (int i = 0; i < source_urls.length; i++) {
				source_urls[i] = source_urls_json.getString(i);
				aliased_urls[i] = aliased_urls_json.getString(i);
			}
			
			mTasks = new AliasTask[source_urls.length];
			synchronized (mTasks) {
				mSourceUrls = source_urls;
				mAliasedUrls = aliased_urls;
			}
		}
	}
}
