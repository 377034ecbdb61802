package com.brarefen.im.data.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.Searchable;
import com.brarefen.im.data.interfaces.SearchableItem;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.ChatDeviceMessage;
import com.brarefen.im.data.messaging.messages.ChatReadedMessage;
import com.brarefen.im.data.messaging.messages.ChatTimedSeparator;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.PinnedWrapper;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.LauncherBadgeManager;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.ForwardingActivity;
import com.brarefen.im.ui.activities.ShareLinkActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.MucAvatarViewer;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.ui.fragments.ChatFragment;
import com.brarefen.im.utils.BBTools.BBMessageFilter;
import com.brarefen.im.utils.Clipboard;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.smileys.SmileysManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one ChatPair per open conversation (one-to-one and group) over the stored history, feeds
 * the message lists and the chat lists, and tracks the unread counts.
 *
 * Database work is never done while mChats or a pair's message list is locked: HistoryManager
 * calls back into this class while it holds its own database lock.
 */
public class ChatManager {
	private static final String TAG = "ChatManager";

	/**
	 * Holder id this class registers with HistoryManager for every chat.
	 */
	private static final String HISTORY_HOLDER = "chat_manager";

	/**
	 * Messages read from the history at once: the first page and every older page.
	 */
	private static final int PAGE_SIZE = 20;

	private static final String MENU_KEY_PARTNER_ID = "partner_id";
	private static final String MENU_KEY_UUID = "uuid";
	private static final String MENU_KEY_SID = "sid";

	private static final Map<String, ChatPair> mChats = new HashMap<String, ChatPair>();

	private static int mUIDCounter;
	private static int mLastTotalUnreaded = -1;

	private static ChatsList mRecentAdapter;
	private static ChatsList mFavoritesAdapter;

	private static Signals.SignalCatcher mSignalCatcher;

	/**
	 * Application start, after HistoryManager, TalkContacts and Rooms are initialised: opens the
	 * chats of the roster contacts that have stored messages (rooms open their own chats) and
	 * starts listening for the roster, read receipts and clock changes.
	 */
	public static void init() {
		synchronized (mChats) {
			if (mSignalCatcher == null) {
				mSignalCatcher = new Signals.SignalCatcher() {
					@Override
					public void onSignal(int code, Object... args) {
						switch (code) {
							case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
								// New roster contacts may already have history.
								MT.post(MT.QUEUE_MESSAGES_WORKLINE, new MTTask() {
									@Override
									public void execute() {
										openChatsWithHistory();
									}
								});
								break;
							case Signals.SIGNAL_REMOTE_READ_SID_UPDATED: {
								// The partner read my messages: the "read" row moves.
								ChatPair pair = getChatFromId((String) args[0]);
								if (pair != null) {
									Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, pair.mUID);
								}
								break;
							}
							case Signals.SIGNAL_TIME_RECONFIGURED:
							case Signals.SIGNAL_DEVICE_LOCALE_CHANGED:
								// Day separators and their labels follow the time zone and
								// locale.
								Signals.sendSignal(Signals.SIGNAL_UPDATE_MESSAGES);
								break;
							case Signals.SIGNAL_PRIVACY_UPDATED:
								updateTotalUnreaded();
								break;
						}
					}
				};
				Signals.addCatcher(mSignalCatcher, Signals.SIGNAL_XMPP_ROSTER_UPDATED, Signals.SIGNAL_REMOTE_READ_SID_UPDATED, Signals.SIGNAL_TIME_RECONFIGURED, Signals.SIGNAL_DEVICE_LOCALE_CHANGED, Signals.SIGNAL_PRIVACY_UPDATED);
			}
		}

		openChatsWithHistory();
		updateTotalUnreaded();
	}

	/**
	 * Opens a chat for every roster contact that has stored messages and no chat yet.
	 */
	private static void openChatsWithHistory() {
		Set<String> jids = new HashSet<String>();
		TalkContacts.grabContactsJids(jids);

		for (String jid : jids) {
			if (getChatFromId(jid) != null) {
				continue;
			}

			String holder = HISTORY_HOLDER + "_init";
			HistoryManager.HistoryProvider provider = HistoryManager.getHistoryProvider(jid, holder);
			boolean present = provider.checkIsAnyMessagePresent();
			HistoryManager.closeHistoryProvider(provider, holder, false);

			if (present) {
				open(jid);
			}
		}
	}

	/**
	 * Creates the chat for jid if there is none. The pair is built outside the lock, so two
	 * callers may build one each; the second is dropped.
	 */
	public static void open(String jid) {
		if (StringUtils.isEmpty(jid)) {
			return;
		}

		synchronized (mChats) {
			if (mChats.containsKey(jid)) {
				return;
			}
		}

		ChatPair pair = new ChatPair(jid);

		boolean added = false;
		synchronized (mChats) {
			if (!mChats.containsKey(jid)) {
				mChats.put(jid, pair);
				added = true;
			}
		}

		if (added) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Chat opened: " + jid + " unread " + pair.mUnreadedCount);
			}
			Signals.sendSignal(Signals.SIGNAL_CHATS_STACK_CHANGED);
			if (pair.mUnreadedCount > 0) {
				Signals.sendSignal(Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, jid);
				updateTotalUnreaded();
			}
		} else {
			pair.release(false);
		}
	}

	/**
	 * Null when there is no chat for jid.
	 */
	public static ChatPair getChatFromId(String jid) {
		if (jid == null) {
			return null;
		}
		synchronized (mChats) {
			return mChats.get(jid);
		}
	}

	/**
	 * Removes the chat and tells its screens (signal 8). With erase_history its stored messages
	 * and sids are dropped too, also when no chat was open.
	 */
	public static void close(String jid, boolean erase_history) {
		if (StringUtils.isEmpty(jid)) {
			return;
		}

		ChatPair pair;
		synchronized (mChats) {
			pair = mChats.remove(jid);
		}

		if (pair != null) {
			pair.release(erase_history);
		} else if (erase_history) {
			String holder = HISTORY_HOLDER + "_erase";
			HistoryManager.HistoryProvider provider = HistoryManager.getHistoryProvider(jid, holder);
			provider.erase(jid, true);
			HistoryManager.closeHistoryProvider(provider, holder, false);
		}

		if (erase_history) {
			SidManager.eraseSids(jid);
		}

		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Chat closed: " + jid + " erase " + erase_history);
		}

		Signals.sendSignal(Signals.SIGNAL_CHAT_CLOSED, jid);
		Signals.sendSignal(Signals.SIGNAL_REMOVE_UNREADED_NOTIFY, jid);
		if (pair != null && pair.mUnreadedCount > 0) {
			Signals.sendSignal(Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, jid);
		}
		Signals.sendSignal(Signals.SIGNAL_CHATS_STACK_CHANGED);
		updateTotalUnreaded();
	}

	/**
	 * Drops every chat together with its stored history.
	 */
	public static void clearChats() {
		ArrayList<String> jids;
		synchronized (mChats) {
			jids = new ArrayList<String>(mChats.keySet());
		}

		for (String jid : jids) {
			close(jid, true);
		}
	}

	public static ArrayList<ChatPair> getAllChats() {
		synchronized (mChats) {
			return new ArrayList<ChatPair>(mChats.values());
		}
	}

	/**
	 * Adds a message to the chat of its partner (opened if the caller did not) and stores it when
	 * the message is kept in history. A new incoming message counts as unread and is announced.
	 */
	public static void postMessage(Message message) {
		String jid = message.getPartnerId();

		ChatPair pair = getChatFromId(jid);
		if (pair == null) {
			open(jid);
			pair = getChatFromId(jid);
			if (pair == null) {
				return;
			}
		}

		boolean stored = false;
		if (message.isNeedToStoreInHistory()) {
			stored = pair.mProvider.putMessage(message);
		}

		boolean duplicate = pair.appendMessage(message);
		boolean fresh = message.isNeedToStoreInHistory() ? stored : !duplicate;

		Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, pair.mUID);

		if (message.isIncoming() && fresh) {
			boolean unread = !message.hasSid() || message.getSid() > SidManager.getReadSid(jid);

			pair.recountUnreaded(!message.mForcePutWithoutNotify);

			if (unread && !message.mForcePutWithoutNotify) {
				boolean muc = JID.itIsConference(jid);
				boolean silent = !muc && (TalkContacts.isIgnored(jid) || TalkContacts.hasFriendReqWithJid(jid));

				if (!silent) {
					if (ChatFragment.checkChatIsOpened(jid)) {
						NotifyManager.doNotify(NotifyManager.SOUND_ID_INCHAT_INCOMING_MESSAGE, false, jid);
					} else {
						NotifyManager.doNotify(muc ? NotifyManager.SOUND_ID_INCOMING_MUC_MESSAGE : NotifyManager.SOUND_ID_INCOMING_MESSAGE, true, jid);
					}
				}
			}
		}
	}

	/**
	 * Appends the chat's rows for the message list: the messages with a date separator before
	 * each new day, a device row where an author's device changes and, in one-to-one chats, the
	 * "read" row after the last of my messages the partner has read.
	 */
	public static void getMessages(ArrayList<Message> out, String jid) {
		ChatPair pair = getChatFromId(jid);
		if (pair == null) {
			return;
		}

		ArrayList<Message> messages = pair.copyMessages();
		boolean muc = JID.itIsConference(jid);

		Message readed_anchor = null;
		long remote_read_time = 0;
		if (!muc) {
			long remote_read_sid = SidManager.getRemoteReadSid(jid);
			remote_read_time = SidManager.getRemoteReadTime(jid);
			if (remote_read_sid > 0 && remote_read_time > 0) {
				for (int i = messages.size() - 1; i >= 0; i--) {
					Message m = messages.get(i);
					if (m.isOutgoing() && m.hasSid() && m.getSid() <= remote_read_sid) {
						readed_anchor = m;
						break;
					}
				}
			}
		}

		Map<String, Integer> devices = new HashMap<String, Integer>();
		Message prev = null;

		for (Message m : messages) {
			if (prev == null || TimeUtils.isDifferentDaysUTC(prev.getUTCTimestamp(), m.getUTCTimestamp())) {
				out.add(new ChatTimedSeparator(jid, m.getUTCTimestamp()));
			}

			if (m.isIncoming() && m instanceof TextMessage) {
				TextMessage text_message = (TextMessage) m;
				String[] device_info = text_message.getDeviceInfo();
				if (text_message.hasDevice() && device_info != null && device_info.length >= 3) {
					String author = muc ? text_message.getAuthor() : jid;
					Integer last_hash = devices.get(author);
					if (last_hash == null || !text_message.sameDevice(last_hash)) {
						out.add(new ChatDeviceMessage(jid, text_message, device_info));
						devices.put(author, text_message.getDeviceHash());
					}
				}
			}

			out.add(m);

			if (m == readed_anchor) {
				out.add(new ChatReadedMessage(jid, remote_read_time));
			}

			prev = m;
		}
	}

	/**
	 * Stores a read sid that is higher than the saved one and recounts the unread messages. fromUi
	 * means the user saw the message here, so the server is told as well.
	 */
	public static void updateUnreadedCoundFromReadSid(String jid, long read_sid, boolean fromUi) {
		ChatPair pair = getChatFromId(jid);
		if (pair != null) {
			pair.updateUnreadedFromReadSid(read_sid, fromUi);
		} else {
			saveReadSid(jid, read_sid, fromUi);
		}
	}

	private static void saveReadSid(String jid, long read_sid, boolean notify_server) {
		if (read_sid > SidManager.getReadSid(jid)) {
			SidManager.saveReadSid(jid, read_sid);
			if (notify_server) {
				TalkProto.sendReadNotify(jid, read_sid);
			}
		}
	}

	/**
	 * The oldest unread incoming message of the one-to-one chats, ignored contacts left out; null
	 * when there is none.
	 */
	public static Message getEldestUnreadedMessage() {
		Set<String> ignored = TalkContacts.getIgnoredJids();
		Message eldest = null;

		for (ChatPair pair : getAllChats()) {
			String jid = pair.getPartnerId();
			if (JID.itIsConference(jid) || ignored.contains(jid) || pair.mUnreadedCount <= 0) {
				continue;
			}

			Message message = pair.getEldestUnreadedMessage();
			if (message != null && (eldest == null || message.getUTCTimestamp() < eldest.getUTCTimestamp())) {
				eldest = message;
			}
		}

		return eldest;
	}

	/**
	 * Sum of the unread counts, ignored contacts left out. A change goes to the chats tab
	 * (signal 64) and to the launcher badge.
	 */
	private static void updateTotalUnreaded() {
		Set<String> ignored = TalkContacts.getIgnoredJids();
		int total = 0;
		for (ChatPair pair : getAllChats()) {
			String jid = pair.getPartnerId();
			if (JID.itIsConference(jid) || !ignored.contains(jid)) {
				total += pair.mUnreadedCount;
			}
		}

		boolean changed;
		synchronized (mChats) {
			changed = (total != mLastTotalUnreaded);
			mLastTotalUnreaded = total;
		}

		if (changed) {
			Signals.sendSignal(Signals.SIGNAL_CHATS_UNREAD_COUNT_CHANGED, total);
			LauncherBadgeManager.updateLauncherBadge(total);
		}
	}

	/**
	 * The shared "recent" list: every chat, newest first.
	 */
	public static ChatsList asAdapter() {
		synchronized (ChatManager.class) {
			if (mRecentAdapter == null) {
				mRecentAdapter = new ChatsList(false);
			}
			return mRecentAdapter;
		}
	}

	/**
	 * The shared "favorites" list: the pinned contacts and rooms.
	 */
	public static ChatsList asFavoritesAdapter() {
		synchronized (ChatManager.class) {
			if (mFavoritesAdapter == null) {
				mFavoritesAdapter = new ChatsList(true);
			}
			return mFavoritesAdapter;
		}
	}

	//==== message menu

	/**
	 * Long-press menu of a message. Item ids: 0 copy, 1 quote, 2 forward, 3 delete, 4 share link,
	 * 5 copy link. The message travels in the payload by partner, uuid and sid; the choice comes
	 * back through the fragment's OnMenuDialogListener to onMenuItemClicked.
	 */
	public static void showMenu(Fragment fragment, Message message) {
		LinkedHashMap<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();

		// Copy and quote work on text, so content messages never get them.
		if (!(message instanceof ContentMessage)) {
			items.put(R.string.ft_message_operation_copy, 0);
			items.put(R.string.ft_message_operation_quote, 1);
		}
		if (message.getDirection() == 2) {
			// Content that still has an uploader is not offered for forwarding in this branch; the
			// other branch offers forward unconditionally.
			if (message instanceof ContentMessage) {
				if (!((ContentMessage) message).hasUploader()) {
					items.put(R.string.ft_message_operation_forward, 2);
				}
			} else {
				items.put(R.string.ft_message_operation_forward, 2);
			}
			// Share and copy-link need a public link, so they appear only for finished video,
			// voice or single-file content.
			if (message instanceof ContentMessage && !((ContentMessage) message).hasUploader()) {
				if (message instanceof ExtraVideoMessage ||
						message instanceof ExtraVoiceMessage ||
						message instanceof OneExtraFileMessage) {
					items.put(R.string.ft_share, 4);
					items.put(R.string.ft_copy_content_link, 5);
				}
			}
			items.put(R.string.ft_message_operation_delete, 3);
		} else {
			items.put(R.string.ft_message_operation_forward, 2);
			if (message instanceof ContentMessage && !((ContentMessage) message).hasUploader()) {
				if (message instanceof ExtraVideoMessage ||
						message instanceof ExtraVoiceMessage ||
						message instanceof OneExtraFileMessage) {
					items.put(R.string.ft_share, 4);
					items.put(R.string.ft_copy_content_link, 5);
				}
			}
		}

		Bundle payload = new Bundle();
		payload.putString(MENU_KEY_PARTNER_ID, message.getPartnerId());
		payload.putString(MENU_KEY_UUID, message.getUUID());
		payload.putLong(MENU_KEY_SID, message.getSid());

		MenuDialog.show(fragment, getMessageType(message), items, payload);
	}

	/**
	 * Runs the action picked in showMenu's dialog on the message named by the payload. input is
	 * the chat's text field, the target of a quote.
	 */
	public static void onMenuItemClicked(final TalkActivity activity, int id, Bundle payload, EditText input) {
		if (payload == null) {
			return;
		}

		final Message message = findMessage(payload.getString(MENU_KEY_PARTNER_ID), payload.getString(MENU_KEY_UUID), payload.getLong(MENU_KEY_SID));
		if (message == null) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Menu item " + id + ": message not found");
			}
			return;
		}

		switch (id) {
			case 0: {
				message.copy();
			}
			break;

			case 1: {
				String source = input.getText().toString();
				// The builder is made from the Editable rather than the String so existing spans
				// in the input survive.
				SpannableStringBuilder buf = new SpannableStringBuilder(input.getText());
				// A separator newline is added only after non-empty text that lacks one. For
				// example, "hi" becomes "hi\n" + quote + "\n", while an empty input becomes
				// quote + "\n".
				if (!source.endsWith("\n") && !StringUtils.isEmpty(source)) {
					buf.append("\n");
				}
				CharSequence quote = message.quote();
				buf.append(quote);
				buf.append("\n");
				input.setText(buf);
				// Puts the cursor after the appended quote.
				input.setSelection(input.length());
			}
			break;

			case 2: {
				ForwardingActivity.launch(activity, message);
			}
			break;

			case 3: {
				ArrayList<Object> id_container = new ArrayList<>();
				id_container.add(message.getSid());
				TalkProto.deleteMessages(message.getPartnerId(), id_container);
			}
			break;

			case 4: {
				// The activity is captured before the async call so the callbacks can hide the
				// progress indicator. Without an activity nothing is requested.
				if (activity != null) {
					activity.showIndProgress();

					ContentForwardingQueue.getPublicLink(message, new ContentForwardingQueue.PublicLinkCallback() {
								@Override
								public void success(String link) {
									activity.hideIndProgress();
									// The link arrives later, so sharing starts from whatever
									// activity is on top at that moment.
									Activity topmost = TalkActivity.getTopmostActivity();
									if (topmost != null) {
										ShareLinkActivity.launchShare(topmost, link);
									}
								}

								@Override
								public void error() {
									activity.hideIndProgress();
									// A network check picks the message: a retry hint when online,
									// the internet error when offline.
									if (Network.isNetworkAvailable()) {
										ToastHelper.showLong(R.string.ft_error_save_data_error_retry);
									} else {
										ToastHelper.showLong(R.string.ft_share_internet_error);
									}
								}
							}
					);
				}
			}
			break;

			case 5: {
				if (activity != null) {
					activity.showIndProgress();

					ContentForwardingQueue.getPublicLink(message, new ContentForwardingQueue.PublicLinkCallback() {
								@Override
								public void success(String link) {
									activity.hideIndProgress();
									// Unlike share, success here only fills the clipboard and
									// shows no UI.
									Clipboard.put(link);
								}

								@Override
								public void error() {
									activity.hideIndProgress();
									if (Network.isNetworkAvailable()) {
										ToastHelper.showLong(R.string.ft_error_save_data_error_retry);
									} else {
										ToastHelper.showLong(R.string.ft_share_internet_error);
									}
								}
							}
					);
				}
			}
			break;

			case 13: {
				// debug dump of the message text as unicode escapes
				final String text = message.getText();
				StringBuilder raw = new StringBuilder();
				for (int i = 0; i < text.length(); ++i) {
					if (text.charAt(i) == '\n') {
						raw.append('\n');
					} else {
						raw.append("\\u").append(Integer.toHexString(text.charAt(i)));
					}
				}
				LOG.DO("SmileysManager", "TEXT:\n" + text);
				LOG.DO("SmileysManager", "RAW:\n" + raw.toString());
			}
			break;
		}
	}

	/**
	 * The loaded message with this uuid (or sid), else the stored one with this sid.
	 */
	private static Message findMessage(String jid, String uuid, long sid) {
		ChatPair pair = getChatFromId(jid);
		if (pair != null) {
			Message message = pair.findMessage(uuid, sid);
			if (message != null) {
				return message;
			}
		}

		if (jid != null && sid > 0) {
			String holder = HISTORY_HOLDER + "_menu";
			HistoryManager.HistoryProvider provider = HistoryManager.getHistoryProvider(jid, holder);
			Message message = provider.getMessageForSid(sid);
			HistoryManager.closeHistoryProvider(provider, holder, false);
			return message;
		}

		return null;
	}

	/**
	 * Builds the menu title from the message text. The order of checks decides ties.
	 */
	private static String getMessageType(Message message) {
		String text = message.getText();
		String result;
		int files_count = FilesProcessor.detectFilesCountInMessage(text);

		// A temporary transfer wins over every other type, and an image wins over the file count.
		if (FilesProcessor.detectTempTransferMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_sending_content);
		} else if (FilesProcessor.detectImageMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_image_hint);
		} else if (files_count == 1) {
			result = FastResources.getString(R.string.ft_transfering_file_hint);
		} else if (files_count > 1) {
			result = FastResources.getString(R.string.ft_transfering_files_hint);
		} else if (FilesProcessor.detectVideoMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_video_hint);
		} else if (FilesProcessor.detectVoiceMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_voice_hint);
		} else if (ContactMessage.detectContactMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_contact_hint);
		} else if (MapMessage.itIsLocationMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_map_hint);
		} else {
			result = FastResources.getString(R.string.ft_message_type_simple_text);
		}

		return result;
	}

	//==== chat

	/**
	 * One conversation: the loaded tail of its history (plus the room events, which are not
	 * stored), its unread count and whether a screen shows it.
	 */
	public static class ChatPair {
		/**
		 * Unique per instance; the payload of signal 5.
		 */
		public String mUID;
		/**
		 * Incoming messages after the read sid.
		 */
		public int mUnreadedCount;

		private final String mPartnerId;
		private final HistoryManager.HistoryProvider mProvider;
		private final ArrayList<Message> mMessages = new ArrayList<Message>();
		private boolean mNeedReload;
		private int mOpenedInUI;
		/**
		 * Counts the changes made to the loaded messages (guarded by mMessages). A reload reads
		 * the history outside the lock and gives up its result when a change came meanwhile.
		 */
		private int mChanges;

		/**
		 * The last message of a chat, for the chat list preview.
		 */
		public static class ChatMetaInfo {
			private String mText;
			private int mDirection;
			private String mPartnerId;
			private String mAuthor;
			private long mTimeUTC;

			private ChatMetaInfo(Message message) {
				mText = message.getText();
				if (mText == null) {
					mText = "";
				}
				mDirection = message.getDirection();
				mPartnerId = message.getPartnerId();
				mAuthor = (message instanceof TextMessage) ? ((TextMessage) message).getAuthor() : null;
				mTimeUTC = message.getUTCTimestamp();
			}

			public String getText() {
				return mText;
			}

			/**
			 * 0 unknown, 1 incoming, 2 outgoing.
			 */
			public int getDirection() {
				return mDirection;
			}

			public String getPartnerId() {
				return mPartnerId;
			}

			public String getAuthor() {
				return mAuthor;
			}
		}

		private ChatPair(String partner_id) {
			synchronized (mChats) {
				mUIDCounter++;
				mUID = partner_id + "#" + mUIDCounter;
			}
			mPartnerId = partner_id;
			mProvider = HistoryManager.getHistoryProvider(partner_id, HISTORY_HOLDER);
			mMessages.addAll(mProvider.getLastMessages(PAGE_SIZE));
			mUnreadedCount = mProvider.getIncomingMessagesCountSince(SidManager.getReadSid(partner_id));
		}

		private void release(boolean erase_history) {
			if (erase_history) {
				mProvider.erase(mPartnerId, true);
			}
			HistoryManager.closeHistoryProvider(mProvider, HISTORY_HOLDER, false);
			synchronized (mMessages) {
				mMessages.clear();
			}
		}

		public String getPartnerId() {
			return mPartnerId;
		}

		/**
		 * A screen shows the chat now; returns the read sid the screen scrolls to.
		 */
		public long handleChatOpenedInUI() {
			synchronized (mMessages) {
				mOpenedInUI++;
			}
			return SidManager.getReadSid(mPartnerId);
		}

		/**
		 * When the last screen leaves, older pages loaded while scrolling back are let go; the
		 * last page stays.
		 */
		public void handleChatClosedInUI() {
			synchronized (mMessages) {
				if (mOpenedInUI > 0) {
					mOpenedInUI--;
				}
				if (mOpenedInUI == 0) {
					int stored = 0;
					int index = mMessages.size();
					while (index > 0 && stored < PAGE_SIZE) {
						index--;
						if (mMessages.get(index).isNeedToStoreInHistory()) {
							stored++;
						}
					}
					if (index > 0) {
						mMessages.subList(0, index).clear();
						mChanges++;
					}
				}
			}
		}

		public boolean checkIsReloadingNeeded() {
			synchronized (mMessages) {
				return mNeedReload;
			}
		}

		public void markAsNeededToReload() {
			synchronized (mMessages) {
				mNeedReload = true;
			}
		}

		/**
		 * Reads the tail of the history again, at least as many messages as are loaded now. Room
		 * events are not stored and are kept in their time order. A message added or given its
		 * server sid while the history is read would be lost with the older copy, so the history
		 * is read again then.
		 */
		public void reloadMessages() {
			while (true) {
				int changes;
				synchronized (mMessages) {
					changes = mChanges;
				}
				int count = Math.max(PAGE_SIZE, getStoredCount());
				ArrayList<Message> fresh = mProvider.getLastMessages(count);

				synchronized (mMessages) {
					if (changes != mChanges) {
						continue;
					}
					ArrayList<Message> merged = new ArrayList<Message>(fresh.size() + 4);
					int j = 0;
					for (Message kept : mMessages) {
						if (kept.isNeedToStoreInHistory()) {
							continue;
						}
						while (j < fresh.size() && fresh.get(j).compareTo(kept) <= 0) {
							merged.add(fresh.get(j++));
						}
						merged.add(kept);
					}
					while (j < fresh.size()) {
						merged.add(fresh.get(j++));
					}

					mMessages.clear();
					mMessages.addAll(merged);
					mChanges++;
					mNeedReload = false;
					break;
				}
			}

			Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, mUID);
		}

		/**
		 * Puts the next older page of the local history in front of the loaded messages.
		 */
		public void loadPreviousMessages() {
			ArrayList<Message> page = new ArrayList<Message>();
			mProvider.loadPreviousMessages(page, getStoredCount(), PAGE_SIZE);

			synchronized (mMessages) {
				ArrayList<Message> older = new ArrayList<Message>(page.size());
				for (Message message : page) {
					if (indexOf(message.getUUID(), message.getSid()) < 0) {
						older.add(message);
					}
				}
				mMessages.addAll(0, older);
				mChanges++;
			}
		}

		/**
		 * More stored messages than loaded.
		 */
		public boolean checkIsMoreMessagesAvailable() {
			return mProvider.checkIsMoreMessagesAvailable(getStoredCount());
		}

		/**
		 * The server has no older history for this chat.
		 */
		public boolean checkIsHistoryTotalyLoaded() {
			return mProvider.checkIsHistoryTotalyLoaded();
		}

		public long getEldestMessageInHistorySid() {
			return mProvider.getEldestMessageSid();
		}

		/**
		 * UTC time of the oldest loaded stored message, 0 when none is loaded.
		 */
		public long getEldestMessageTimestampUTC() {
			synchronized (mMessages) {
				for (Message message : mMessages) {
					if (message.isNeedToStoreInHistory()) {
						return message.getUTCTimestamp();
					}
				}
			}
			return 0;
		}

		public ArrayList<Message> getMessagesWithoutSids() {
			return mProvider.getMessagesWithoutSids();
		}

		public void updateUnreadedFromReadSid(long read_sid, boolean fromUi) {
			saveReadSid(mPartnerId, read_sid, fromUi);
			recountUnreaded(true);
		}

		/**
		 * Swaps the loaded message that has the same uuid for this one.
		 */
		public void replaceMessageByUuid(Message message) {
			boolean replaced = false;
			synchronized (mMessages) {
				int index = indexOf(message.getUUID(), 0);
				if (index >= 0) {
					mMessages.set(index, message);
					mChanges++;
					replaced = true;
				}
			}
			if (replaced) {
				Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, mUID);
			}
		}

		/**
		 * Gives the loaded message the server's sid and the server's time, which the sync has
		 * just stored for that sid.
		 */
		public void replaceMessageSidToServerSid(String uuid, long sid) {
			long time = mProvider.getMessageTime(String.valueOf(sid));
			boolean retimed = false;
			synchronized (mMessages) {
				int index = indexOf(uuid, 0);
				if (index >= 0) {
					Message message = mMessages.get(index);
					message.injectSid(sid);
					mChanges++;
					retimed = (time != 0 && time != message.getUTCTimestamp());
					message.injectTimestampUTC(time);
				}
			}
			if (retimed) {
				Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, mUID);
			}
		}

		/**
		 * Hands the new listeners of a voice message to the loaded message with this sid.
		 */
		public void patchVoiceListeners(String extra, long sid) {
			ExtraVoiceMessage voice = null;
			synchronized (mMessages) {
				int index = indexOf(null, sid);
				if (index >= 0 && mMessages.get(index) instanceof ExtraVoiceMessage) {
					voice = (ExtraVoiceMessage) mMessages.get(index);
				}
			}
			if (voice != null) {
				voice.patchListeners(extra);
				Signals.sendSignal(Signals.SIGNAL_CHAT_STACK_CHANGED, mUID);
			}
		}

		/**
		 * Appends the message, or replaces the loaded one with the same uuid or sid. Returns true
		 * for a replacement.
		 */
		private boolean appendMessage(Message message) {
			synchronized (mMessages) {
				int index = indexOf(message.getUUID(), message.getSid());
				if (index >= 0) {
					mMessages.set(index, message);
					mChanges++;
					return true;
				}
				mMessages.add(message);
				mChanges++;
				return false;
			}
		}

		/**
		 * Caller holds mMessages. An empty uuid and a sid of 0 or less match nothing.
		 */
		private int indexOf(String uuid, long sid) {
			for (int i = 0; i < mMessages.size(); i++) {
				Message message = mMessages.get(i);
				if (!StringUtils.isEmpty(uuid) && uuid.equals(message.getUUID())) {
					return i;
				}
				if (sid > 0 && message.getSid() == sid) {
					return i;
				}
			}
			return -1;
		}

		private Message findMessage(String uuid, long sid) {
			synchronized (mMessages) {
				int index = indexOf(uuid, sid);
				return (index >= 0) ? mMessages.get(index) : null;
			}
		}

		private ArrayList<Message> copyMessages() {
			synchronized (mMessages) {
				return new ArrayList<Message>(mMessages);
			}
		}

		private int getStoredCount() {
			int count = 0;
			synchronized (mMessages) {
				for (Message message : mMessages) {
					if (message.isNeedToStoreInHistory()) {
						count++;
					}
				}
			}
			return count;
		}

		private ChatMetaInfo getMetaInfo() {
			synchronized (mMessages) {
				if (mMessages.size() == 0) {
					return null;
				}
				return new ChatMetaInfo(mMessages.get(mMessages.size() - 1));
			}
		}

		private Message getEldestUnreadedMessage() {
			long read_sid = SidManager.getReadSid(mPartnerId);
			synchronized (mMessages) {
				for (Message message : mMessages) {
					if (message.isIncoming() && message.hasSid() && message.getSid() > read_sid) {
						return message;
					}
				}
			}
			return null;
		}

		private Message getLatestIncomingMessage() {
			synchronized (mMessages) {
				for (int i = mMessages.size() - 1; i >= 0; i--) {
					if (mMessages.get(i).isIncoming()) {
						return mMessages.get(i);
					}
				}
			}
			return null;
		}

		/**
		 * Counts the stored incoming messages after the read sid. A change goes to the lists
		 * (signal 6) and the totals; the notice is updated (when allowed) if the count grows while
		 * no screen shows the chat, and removed when it drops to zero.
		 */
		private void recountUnreaded(boolean allow_notice) {
			int old_count = mUnreadedCount;
			int count = mProvider.getIncomingMessagesCountSince(SidManager.getReadSid(mPartnerId));
			mUnreadedCount = count;

			if (count == old_count) {
				return;
			}

			Signals.sendSignal(Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, mPartnerId);
			updateTotalUnreaded();

			if (count == 0) {
				Signals.sendSignal(Signals.SIGNAL_REMOVE_UNREADED_NOTIFY, mPartnerId);
			} else if (allow_notice && count > old_count && !ChatFragment.checkChatIsOpened(mPartnerId)) {
				Message latest = getLatestIncomingMessage();
				if (latest != null) {
					String author = (latest instanceof TextMessage) ? ((TextMessage) latest).getAuthor() : null;
					CharSequence preview = ChatListPreviewBuilder.buildChatPreviewForFastNotify(latest.getText(), author, JID.itIsConference(mPartnerId));
					Signals.sendSignal(Signals.SIGNAL_UPDATE_UNREADED_NOTIFY, mPartnerId, preview, Integer.valueOf(count), Long.valueOf(latest.getUTCTimestamp()));
				}
			}
		}
	}

	//==== chat list

	/**
	 * A row of the chat lists: a snapshot of one chat taken by the list builder.
	 */
	public static class ChatPairInfo implements AdapterRenderable, SearchableItem {
		private String mPartnerId;
		private String mName;
		private String mSortName;
		private boolean mMuc;
		private boolean mOnline;
		private boolean mKnown;
		private String[] mAvatars;
		private ChatPair.ChatMetaInfo mMeta;
		private long mTimeUTC;
		private int mUnreaded;
		private boolean mHighlight;
		private CharSequence mDisplayName;
		private CharSequence mPreview;

		private ChatPairInfo(String jid, ChatPair pair, Rooms.Room.RoomUIInfo room) {
			mPartnerId = jid;
			mMuc = JID.itIsConference(jid);

			if (pair != null) {
				mMeta = pair.getMetaInfo();
				mUnreaded = pair.mUnreadedCount;
				if (mUnreaded > 0) {
					mHighlight = pair.mProvider.isHighlighPresentSince(SidManager.getReadSid(jid));
				}
			}
			mTimeUTC = (mMeta != null) ? mMeta.mTimeUTC : ChatsList.NO_TIME;

			if (mMuc) {
				mName = (room != null && room.mTopic != null) ? BBMessageFilter.clearText(room.mTopic) : "";
				mOnline = room != null && room.isAutojoin() && !room.isKicked();
				mAvatars = (room != null) ? room.mAvatars : new String[0];
				mKnown = room != null;
			} else {
				mName = NameFormatter.getForDisplayString(jid);
				mOnline = true;
				mKnown = TalkContacts.hasContactWithJid(jid);
			}
			if (StringUtils.isEmpty(mName)) {
				mName = PhoneFormatter.formatPhone(JID.getNameFromFullID(jid));
			}
			mSortName = StringUtils.isEmpty(mName) ? jid : mName;
		}

		public String getPartnerId() {
			return mPartnerId;
		}

		public String getName() {
			return mName;
		}

		@Override
		public boolean matches(String pattern) {
			if (StringUtils.isEmpty(pattern)) {
				return true;
			}
			if (mName.toLowerCase().contains(pattern.toLowerCase())) {
				return true;
			}
			return !mMuc && JID.getNameFromFullID(mPartnerId).contains(pattern);
		}

		@Override
		public int getItemViewType() {
			return mMuc ? ChatsList.VIEW_TYPE_MUC : ChatsList.VIEW_TYPE_CHAT;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return mSortName.charAt(0);
		}

		/**
		 * Avatar (unless switched off in the settings), name, time of the last message, its
		 * preview and the unread badge, red when a highlight is among the unread. Offline rooms
		 * and partners no longer known are washed out.
		 */
		@Override
		public View getView(Context context, int position, View convertView, View parent, Object sourceObject) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, mMuc ? R.layout.ft_muc_item_layout : R.layout.ft_chat_item_layout, null);
			}

			View alpha_controller = view.findViewById(R.id.ft_alpha_controller);
			View avatar = view.findViewById(R.id.ft_avatar);
			TextView name = (TextView) view.findViewById(R.id.ft_name_label);
			TextView time = (TextView) view.findViewById(R.id.ft_last_active_time);
			TextView last_message = (TextView) view.findViewById(R.id.ft_last_message_label);
			TextView unreaded = (TextView) view.findViewById(R.id.ft_unreaded_count_label);

			boolean avatars = SettingsManager.getBooleanSetting(SettingsManager.mKey_ft_avatars_in_chats_bool,
					FastResources.getBoolean(R.bool.ft_avatars_in_chats_bool_def));
			if (avatars) {
				avatar.setVisibility(View.VISIBLE);
				if (mMuc) {
					((MucAvatarViewer) avatar).setPartnerIds(mOnline, mAvatars);
				} else {
					((AvatarViewer) avatar).setPartnerId(mPartnerId, false, false);
				}
			} else {
				avatar.setVisibility(View.GONE);
			}

			if (mDisplayName == null) {
				mDisplayName = mMuc ? SmileysManager.detectSmileys(mName, true, FastResources.intByDensity(17)) : mName;
			}
			name.setText(mDisplayName);

			time.setText(mTimeUTC == ChatsList.NO_TIME ? "" : TimeUtils.getChatTimeUTC(mTimeUTC, TimeUtils.currentUTCNotAutoReset()));

			if (mPreview == null) {
				mPreview = (mMeta != null) ? ChatListPreviewBuilder.buildChatPreview(mMeta) : "";
			}
			last_message.setText(mPreview);

			if (mUnreaded > 0) {
				unreaded.setText(StringUtils.intToString(mUnreaded));
				unreaded.setBackgroundResource(mHighlight ? R.drawable.ft_unreaded_highlight_badge_back : R.drawable.ft_unreaded_badge_back);
				unreaded.setVisibility(View.VISIBLE);
			} else {
				unreaded.setVisibility(View.GONE);
			}

			alpha_controller.setAlpha((mOnline && mKnown) ? 1.0f : 0.5f);

			return view;
		}
	}

	/**
	 * List adapter of chats, built off the UI thread like Contactlist.ContactsAdapter. The recent
	 * list is sorted by the last message, newest first, with a day label before each period;
	 * chats older than two weeks wait behind a "show older" row unless a search runs. The
	 * favorites list holds the pinned contacts and rooms by name.
	 */
	public static class ChatsList extends BaseAdapter implements Searchable, SectionListView.SectionProvider {
		private static final int VIEW_TYPE_CHAT = 0;
		private static final int VIEW_TYPE_MUC = Contactlist.VIEW_TYPE_XMPP_MUC;
		private static final int VIEW_TYPE_TOGGLE = 4;

		/**
		 * Time of a chat without messages: sorts on top and never counts as old.
		 */
		private static final long NO_TIME = Long.MAX_VALUE;

		private final boolean mFavorites;

		private final ArrayList<ChatPairInfo> mUiSafe = new ArrayList<ChatPairInfo>();
		private final ArrayList<AdapterRenderable> mBuffer = new ArrayList<AdapterRenderable>();

		private String mFilter;
		private boolean mSearching;
		private boolean mShowServiceContact = true;
		private boolean mDontShowOfflineMucs;
		private boolean mShowOldChats;

		private boolean mBuildPosted;

		private final OldChatsToggle mOldChatsToggle = new OldChatsToggle();

		private final MTTask mBuildTask = new MTTask() {
			@Override
			public void execute() {
				synchronized (mUiSafe) {
					mBuildPosted = false;
				}
				buildImpl();
			}
		};

		private final MTTask mFinalTask = new MTTask() {
			@Override
			public void execute() {
				buildFinal();
			}
		};

		private ChatsList(boolean favorites) {
			mFavorites = favorites;

			Signals.addCatcher(new Signals.SignalCatcher() {
				@Override
				public void onSignal(int code, Object... args) {
					build();
				}
			}, Signals.SIGNAL_CHATS_STACK_CHANGED, Signals.SIGNAL_CHAT_STACK_CHANGED, Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, Signals.SIGNAL_CHAT_CLOSED, Signals.SIGNAL_XMPP_ROSTER_UPDATED, Signals.SIGNAL_XMPP_CONTACT_UPDATED, Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_TIME_RECONFIGURED, Signals.SIGNAL_SYSTEM_TIME_TICK, Signals.SIGNAL_DEVICE_LOCALE_CHANGED, Signals.SIGNAL_PRIVACY_UPDATED, Signals.SIGNAL_TALK_CONTACT_UPDATED, Signals.SIGNAL_ROOM_MEMBERS_UPDATED, Signals.SIGNAL_ROOMS_UPDATED);

			build();
		}

		/**
		 * Posts one build at a time; signals arriving meanwhile are taken by it.
		 */
		private void build() {
			synchronized (mUiSafe) {
				if (mBuildPosted) {
					return;
				}
				mBuildPosted = true;
			}
			MT.post(MT.QUEUE_CHATSLISTS_BUILDERS, mBuildTask);
		}

		/**
		 * Runs on the builder queue: takes a snapshot of the chats and publishes it in mUiSafe.
		 */
		private void buildImpl() {
			ArrayList<ChatPairInfo> result = new ArrayList<ChatPairInfo>();

			try {
				Set<String> ignored = TalkContacts.getIgnoredJids();
				Set<String> pinned = PinnedWrapper.getPinned();
				Map<String, Rooms.Room.RoomUIInfo> rooms = Rooms.getRoomsUIInfos();
				Set<String> listed = new HashSet<String>();

				for (ChatPair pair : getAllChats()) {
					String jid = pair.getPartnerId();
					boolean muc = JID.itIsConference(jid);

					if (mFavorites && !pinned.contains(jid)) {
						continue;
					}
					if (!muc && ignored.contains(jid)) {
						continue;
					}

					Rooms.Room.RoomUIInfo room = null;
					if (muc) {
						room = rooms.get(jid);
						if (room == null) {
							continue;
						}
					}

					ChatPairInfo info = new ChatPairInfo(jid, pair, room);
					// One-to-one chats show up in the recent list once they have messages.
					if (!muc && !mFavorites && info.mMeta == null) {
						continue;
					}

					result.add(info);
					listed.add(jid);
				}

				if (mFavorites) {
					for (String jid : pinned) {
						if (listed.contains(jid)) {
							continue;
						}
						if (JID.itIsConference(jid)) {
							Rooms.Room.RoomUIInfo room = rooms.get(jid);
							if (room != null) {
								result.add(new ChatPairInfo(jid, null, room));
							}
						} else if (!ignored.contains(jid) && TalkContacts.hasContactWithJid(jid)) {
							result.add(new ChatPairInfo(jid, null, null));
						}
					}

					Collections.sort(result, new Comparator<ChatPairInfo>() {
						@Override
						public int compare(ChatPairInfo a, ChatPairInfo b) {
							return a.mSortName.compareToIgnoreCase(b.mSortName);
						}
					});
				} else {
					Collections.sort(result, new Comparator<ChatPairInfo>() {
						@Override
						public int compare(ChatPairInfo a, ChatPairInfo b) {
							return (a.mTimeUTC > b.mTimeUTC) ? -1 : ((a.mTimeUTC < b.mTimeUTC) ? 1 : 0);
						}
					});
				}

				synchronized (mUiSafe) {
					mUiSafe.clear();
					mUiSafe.addAll(result);
				}
			} catch (Throwable t) {
				// The previous result stays published.
				LOG.DO("ChatsList", "Build error", t);
			}

			MT.post(mFinalTask);
		}

		/**
		 * UI thread: filters the published snapshot into mBuffer, adds the day labels and the
		 * "show older" row, and notifies.
		 */
		private void buildFinal() {
			ArrayList<ChatPairInfo> infos;
			synchronized (mUiSafe) {
				infos = new ArrayList<ChatPairInfo>(mUiSafe);
			}

			mBuffer.clear();

			long now = TimeUtils.currentUTCNotAutoReset();
			int last_label_type = -1;
			boolean old_hidden = false;

			for (ChatPairInfo info : infos) {
				if (!mShowServiceContact && Contactlist.SERVICE_CONTACT.equals(info.mPartnerId)) {
					continue;
				}
				if (mDontShowOfflineMucs && info.mMuc && !info.mOnline) {
					continue;
				}
				if (!StringUtils.isEmpty(mFilter) && !info.matches(mFilter)) {
					continue;
				}

				if (!mFavorites && info.mTimeUTC != NO_TIME) {
					if (!mSearching && !mShowOldChats && TimeUtils.isElderThan2WeeksUTC(info.mTimeUTC, now)) {
						old_hidden = true;
						continue;
					}

					int label_type = TimeUtils.computeDaysOffsetLabelTypeForChatsUTC(info.mTimeUTC, now);
					if (label_type != last_label_type) {
						mBuffer.add(new LabelSeparatorPadd(TimeUtils.getDaysOffsetLabelForChatsUTC(label_type)));
						last_label_type = label_type;
					}
				}

				mBuffer.add(info);
			}

			if (old_hidden) {
				mBuffer.add(mOldChatsToggle);
			}

			notifyDataSetChanged();
		}

		public void setServiceContactVisibility(boolean value) {
			mShowServiceContact = value;
			buildFinal();
		}

		/**
		 * Hides the rooms that are not connected.
		 */
		public void setDontShowOfflineMucs(boolean value) {
			mDontShowOfflineMucs = value;
			buildFinal();
		}

		/**
		 * The filtered list is published on a later turn of the UI thread: ChatsFragment stops the
		 * search before it reads the clicked row, which must still be the row the user saw.
		 */
		@Override
		public void performSearch(String pattern) {
			mFilter = pattern;
			MT.post(mFinalTask);
		}

		/**
		 * While searching, the older chats are searched too.
		 */
		@Override
		public void onSearchStart() {
			mSearching = true;
			MT.post(mFinalTask);
		}

		@Override
		public void onSearchStop() {
			mSearching = false;
			performSearch(null);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isEnabled(position);
		}

		@Override
		public int getViewTypeCount() {
			return Contactlist.VIEW_TYPES_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getItemViewType();
		}

		@Override
		public int getCount() {
			return mBuffer.size();
		}

		@Override
		public AdapterRenderable getItem(int position) {
			return mBuffer.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// SectionListView asks for the floating label row with a null parent.
			return getItem(position).getView(TalkApplication.INSTANCE, position, convertView, parent, this);
		}

		@Override
		public int useCategoriesFromAdapter() {
			return 0;
		}

		@Override
		public int getCategoryTopOffset() {
			return 0;
		}

		@Override
		public boolean hasSections() {
			return !mFavorites;
		}

		@Override
		public String getSectionLabel(int position) {
			return mFavorites ? String.valueOf(Character.toUpperCase(getItem(position).firstCharOfName())) : null;
		}

		@Override
		public boolean itIsSection(int position) {
			return position >= 0 && position < mBuffer.size() && mBuffer.get(position) instanceof LabelSeparatorPadd;
		}

		@Override
		public View getSectionView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		/**
		 * The last row of the recent list while older chats are hidden; a tap shows them.
		 */
		private class OldChatsToggle implements AdapterRenderable {
			@Override
			public View getView(Context context, int position, View convertView, View parent, Object sourceObject) {
				View view = (convertView != null) ? convertView : View.inflate(context, R.layout.ft_chats_toggle_old_btn, null);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mShowOldChats = true;
						buildFinal();
					}
				});
				return view;
			}

			@Override
			public int getItemViewType() {
				return VIEW_TYPE_TOGGLE;
			}

			@Override
			public boolean isEnabled(int i) {
				return false;
			}

			@Override
			public char firstCharOfName() {
				return ' ';
			}
		}
	}
}
