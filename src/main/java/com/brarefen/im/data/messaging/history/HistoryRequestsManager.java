/*
 * Sends history and message-removal requests to the messaging server and feeds the returned
 * history into local chat state. Each request method fills a Method with a "talker" argument and
 * limits, runs it asynchronously, and on reply passes the "history" array to one of two parsers.
 * The parsers group entries by talker, drop locally removed messages, clear matching offline and
 * forwarding tasks, open chats, call MessagesProcessor.checkForSync and may send a delivered
 * receipt. Two static, lock-guarded collections record pending history requests by contact id and
 * ids tied to eldest-history requests. Callers get results through RequestCallback as a success
 * flag plus a tag.
 */
package com.brarefen.im.data.messaging.history;

import android.os.SystemClock;

import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesOfflineQueue;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkPacket;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryRequestsManager {

	private static final String TAG = "HistoryRequestsManager";

	public static final String MESSAGE_SRV_TYPE_MESSAGE = "message";
	public static final String MESSAGE_SRV_TYPE_MUC_MESSAGE = "muc-message";
	public static final String MESSAGE_SRV_TYPE_EDITED = "edited";
	public static final String MESSAGE_SRV_TYPE_JOINED = "joined";
	public static final String MESSAGE_SRV_TYPE_DELETED = "deleted";
	public static final String MESSAGE_SRV_TYPE_DELETED_RANGE = "deleted-range";
	public static final String MESSAGE_SRV_TYPE_SMS = "sms";

	/**
	 * Used as a set of contact ids with pending history requests; values are always null, and
	 * every access locks on the map itself.
	 */
	private static final Map<String, Object> mRequestedIDs = new HashMap<String, Object>();
	/**
	 * Ids added through addEldestHistoryRequest; every access locks on this set.
	 */
	private static final Set<String> mEldestHistoryRequests = new HashSet<String>();

	/**
	 * A null id is ignored; re-requesting an id already present leaves it present once.
	 */
	public static final void requestHistory(String contact_id) {
		if (contact_id != null) {
			synchronized (mRequestedIDs) {
				mRequestedIDs.put(contact_id, null);
			}
		}
	}

	public static final void removeRequest(String contact_id) {
		synchronized (mRequestedIDs) {
			mRequestedIDs.remove(contact_id);
		}
	}

	public static final boolean checkID(String contact_id) {
		synchronized (mRequestedIDs) {
			return mRequestedIDs.containsKey(contact_id);
		}
	}

	/**
	 * Sends the callback signal only while the id is still pending, and holds the lock during the
	 * send; it does not remove the id, so callers such as requestHistoryToSid follow it with
	 * removeRequest.
	 */
	public static final void notifyListener(String contact_id) {
		synchronized (mRequestedIDs) {
			if (mRequestedIDs.containsKey(contact_id)) {
				Signals.sendSignal(Signals.SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK, contact_id);
			}
		}
	}

	public static void addEldestHistoryRequest(String id) {
		synchronized (mEldestHistoryRequests) {
			mEldestHistoryRequests.add(id);
		}
	}

	public static boolean checkIsFromEldestHistoryRequest(String id) {
		synchronized (mEldestHistoryRequests) {
			return mEldestHistoryRequests.contains(id);
		}
	}

	public static void removeEldestHistoryRequest(String id) {
		synchronized (mEldestHistoryRequests) {
			mEldestHistoryRequests.remove(id);
		}
	}

	/**
	 * Returns days elapsed since the calendar's first day of week, 0 to 6. Any day not listed in a
	 * switch falls through to 0, which is Sunday for a Sunday-first calendar and Monday otherwise;
	 * for example Wednesday gives 3 if weeks start on Sunday and 2 if they start on Monday.
	 */
	private static int convertDayOfWeek(int day_of_week, Calendar used_calendar) {
		int result = 0;
		if (used_calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
			switch (day_of_week) {
				case Calendar.MONDAY:
					result = 1;
					break;
				case Calendar.TUESDAY:
					result = 2;
					break;
				case Calendar.WEDNESDAY:
					result = 3;
					break;
				case Calendar.THURSDAY:
					result = 4;
					break;
				case Calendar.FRIDAY:
					result = 5;
					break;
				case Calendar.SATURDAY:
					result = 6;
					break;
			}
		} else {
			switch (day_of_week) {
				case Calendar.SUNDAY:
					result = 6;
					break;
				case Calendar.TUESDAY:
					result = 1;
					break;
				case Calendar.WEDNESDAY:
					result = 2;
					break;
				case Calendar.THURSDAY:
					result = 3;
					break;
				case Calendar.FRIDAY:
					result = 4;
					break;
				case Calendar.SATURDAY:
					result = 5;
					break;
			}
		}
		return result;
	}

	/**
	 * Steps back from now to the day start, then to the week start, then one more week. For
	 * example on Wednesday 10:30:00.000 with a Sunday-first calendar it subtracts 37,800,000 ms of
	 * the day, 3 × 86,400,000 = 259,200,000 ms of the week and 604,800,000 ms, after first
	 * removing TimeUtils.getTimeZoneOffset().
	 */
	private static long computePrevWeekStartTimeUTCMillis() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		calendar.setTimeInMillis(TimeUtils.current());
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "First day of week (" + calendar.getFirstDayOfWeek()
					+ "): " + ((calendar.getFirstDayOfWeek() == Calendar.SUNDAY) ? "Sunday" : "Monday"));
		}

		long result_time = calendar.getTimeInMillis() - TimeUtils.getTimeZoneOffset();
		/*
		  * time_of_day_timestamp : time passed since the start of the day
		  */
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		int millis = calendar.get(Calendar.MILLISECOND);
		// The sum is widened to long by the multiply by 1000L; for 10:30:00 this gives 37,800 ×
		// 1000 = 37,800,000 ms.
		long time_of_day_timestamp = ((hours * 3600) + (minutes * 60) + seconds)
				* 1000L;
		time_of_day_timestamp += millis;

		// Current day of week as offset from the calendar's first day of week
		int day_of_week = Calendar.DAY_OF_WEEK;
		day_of_week = convertDayOfWeek(calendar.get(day_of_week), calendar);

		result_time -= time_of_day_timestamp;
		// compute start of current week
		long current_week_passed = day_of_week * 24 * 3600 * 1000;
		result_time -= current_week_passed;

		// And shift on one week back.
		long ONE_WEEK_MILLS = 7 * 24 * 3600 * 1000;
		result_time -= ONE_WEEK_MILLS;
		return result_time;
	}

	/**
	 * Receives the outcome of a history or removal request: success is false on any thrown error
	 * or failed reply, and tag echoes the category, jid or caller tag so one callback can serve
	 * several requests.
	 */
	public static interface RequestCallback {

		public void onResult(boolean success, String tag);
	}

	/**
	 * Requests the latest 10 entries for the "contacts" or "chats" category, with up to 100 unread
	 * entries. The reply is parsed with latest and send_received both true and no without_history
	 * set. Any Throwable, including one from parsing, reports false with the category as tag.
	 */
	public static void requestInitialHistory(final RequestCallback callback, final boolean contacts /*
	 * Or
	 * chats
	 */) {
		Method method = new Method(Addresses.getMethodGetHistory());
		final String category = contacts ? "contacts" : "chats";
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "requestInitialHistory: category=" + category);
		}
		method.putArgument("talker", category);
		method.putArgument("latest", "1");
		method.putArgument("includeUnread", "1");
		method.putArgument("unreadLimit", "100");
		long limit = 10L;
		method.putArgumentAsString("limit", limit);

		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket result) {
				try {
					JSONArray response_list = result.getData().getJSONArray(
							"history");
					// No without_history set is passed, so an empty reply leads to no checkForSync
					// calls.
					parseHistoryResponse(response_list, null, true, true);
					if (callback != null) {
						callback.onResult(true, category);
					}
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Initial request success");
					}
				} catch (Throwable thr) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Error happened while reading initial server history", thr);
					}
					if (callback != null) {
						callback.onResult(false, category);
					}
				}
			}
		});
	}

	/**
	 * Same request as the category overload, but the talker is the given jid and that jid is the
	 * callback tag.
	 */
	public static void requestInitialHistory(final RequestCallback callback, final String jid) {
		Method method = new Method(Addresses.getMethodGetHistory());
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "requestInitialHistory: jid=" + jid);
		}
		method.putArgument("talker", jid);
		method.putArgument("latest", "1");
		method.putArgument("includeUnread", "1");
		method.putArgument("unreadLimit", "100");
		long limit = 10L;
		method.putArgumentAsString("limit", limit);

		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket result) {
				try {
					JSONArray response_list = result.getData().getJSONArray(
							"history");
					parseHistoryResponse(response_list, null, true, true);
					if (callback != null) {
						callback.onResult(true, jid);
					}
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Initial request success");
					}
				} catch (Throwable thr) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Error happened while reading initial server history", thr);
					}
					if (callback != null) {
						callback.onResult(false, jid);
					}
				}
			}
		});
	}

	/**
	 * With an empty reply and a non-null without_history, each non-empty id gets checkForSync with
	 * a null list, the "no history" path. Otherwise entries are grouped by talker and processed
	 * per talker; ids left in without_history then get no call. Errors propagate to the caller,
	 * which reports failure.
	 */
	private static void parseHistoryResponse(final JSONArray data, final Set<String> without_history, final boolean latest, final boolean send_received) throws Throwable {
		if ((data.length() == 0) && (without_history != null)) {
			for (String id : without_history) {
				if (!StringUtils.isEmpty(id)) {
					MessagesProcessor.checkForSync(id, null, true, latest);
				}
			}
		} else {
			HashMap<String, ArrayList<MessageInfo>> sorted = new HashMap<String, ArrayList<MessageInfo>>();
			for (int i = 0; i < data.length(); ++i) {
				JSONObject message = data.getJSONObject(i);
				String type = message.getString("type");
				// SMS entries are skipped entirely and never grouped.
				if (!MESSAGE_SRV_TYPE_SMS.equals(type)) {
					MessageInfo info = MessageInfo.parseHistoryEntry(message);
					// An entry from one of these three fixed talker addresses is not stored; it
					// clears all chats instead.
					if (!"4talk.im".equals(info.mTalker) && !"ommg.org".equals(info.mTalker)
							&& !"4talk.com".equals(info.mTalker)) {
						// A message marked removed locally is deleted on the server and its local
						// mark is dropped, so it is neither grouped nor marked again.
						if (RemovedMessagesDatabase.isThisMessageRemoved(info.mTalker, info.mUUID)) {
							ArrayList<Object> sid = new ArrayList<Object>();
							sid.add(info.mUUID);
							TalkProto.deleteMessages(info.mTalker, sid);
							RemovedMessagesDatabase.removeFromDatabase(info.mTalker, info.mUUID);
						} else {
							ArrayList<MessageInfo> list = sorted.get(info.mTalker);
							if (list == null) {
								list = new ArrayList<MessageInfo>();
								// The first entry seen for a talker takes it out of
								// without_history, so only talkers with no entries would stay in
								// the set.
								if (without_history != null) {
									without_history.remove(info.mTalker);
								}
								sorted.put(info.mTalker, list);
							}
							list.add(info);
							MessagesProcessor.reloadContactAvatarIfContactMessage(info);
						}
					} else {
						ChatManager.clearChats();
					}
				}
			}
			ArrayList<String> sids_helper = new ArrayList<String>();
			ArrayList<Object> sids_for_removing = new ArrayList<Object>();
			// The two helper lists are reused across talkers and cleared at the start of each
			// pass.
			for (Map.Entry<String, ArrayList<MessageInfo>> info_entry : sorted.entrySet()) {
				sids_helper.clear();
				sids_for_removing.clear();
				String jid = info_entry.getKey();
				ArrayList<MessageInfo> infos = info_entry.getValue();
				for (MessageInfo info : infos) {
					String local_id = info.mUUID;
					sids_helper.add(local_id);
					if (RemovedMessagesDatabase.isThisMessageRemoved(jid, local_id)) {
						sids_for_removing.add(local_id);
					}
				}
				if (sids_helper.size() > 0) {
					// Every received UUID is taken out of the offline send queue and the
					// forwarding queue, since the server already holds these messages.
					MessagesOfflineQueue.removeMessagesForPartner(jid, sids_helper.toArray(new String[0]));
					for (String uuid : sids_helper) {
						ContentForwardingQueue.removeTask(jid, uuid);
					}
				}
				if (sids_for_removing.size() > 0) {
					TalkProto.deleteMessages(jid, sids_for_removing);
				}
				// A talker without a local contact counts as a new conversation: its chat is
				// opened only if it is a conference, and no delivered receipt is sent for it.
				if (infos.size() > 0) {
					boolean new_conversation = false;
					if (!TalkContacts.hasContactWithJid(jid)) {
						new_conversation = true;
					}
					// Sorting uses MessageInfo's natural order before the entries go to
					// checkForSync.
					Collections.sort(infos);
					if (!new_conversation || JID.itIsConference(jid)) {
						ChatManager.open(jid);
					}
					HistoryManager.HistoryProvider.SyncResult sync_result = MessagesProcessor.checkForSync(jid, infos, false, latest);
					// If syncing left the conversation empty and the batch has a deleted-range
					// entry, the chat is closed; one such entry is enough.
					if (sync_result.changedAndNowEmpty()) {
						for (MessageInfo info : infos) {
							if (info.mItIsDeletedRange) {
								ChatManager.close(jid, true);
								break;
							}
						}
					}
					if (!new_conversation && send_received) {
						extractLastSidAndSendReceived(infos, jid);
					}
				}
			}
		}
	}

	/**
	 * Variant of parseHistoryResponse for multi-talker requests with a per-talker latest flag.
	 * latest_marks is read by position while iterating without_history, so the set must keep
	 * insertion order matching the list. Unlike the other parser, it opens every talker's chat and
	 * skips the new-conversation check.
	 */
	private static void parseGybridHistoryResponse(final JSONArray data, final Set<String> without_history, final ArrayList<Boolean> latest_marks, final boolean send_received) throws Throwable {
		if ((data.length() == 0) && (without_history != null)) {
			int i = 0;
			for (String id : without_history) {
				if (!StringUtils.isEmpty(id)) {
					MessagesProcessor.checkForSync(id, null, true, latest_marks.get(i));
				}
				++i;
			}
		} else {
			HashMap<String, ArrayList<MessageInfo>> sorted = new HashMap<String, ArrayList<MessageInfo>>();
			// Built before any id is removed from without_history, so every requested talker keeps
			// its latest flag for the lookup below.
			HashMap<String, Boolean> latest_map = new HashMap<String, Boolean>();
			int j = 0;
			// This branch iterates without_history with no null check, so callers must always pass
			// a set.
			for (String id : without_history) {
				latest_map.put(id, latest_marks.get(j));
				++j;
			}
			for (int i = 0; i < data.length(); ++i) {
				JSONObject message = data.getJSONObject(i);
				String type = message.getString("type");
				if (!type.equals(MESSAGE_SRV_TYPE_SMS)) {
					MessageInfo info = MessageInfo.parseHistoryEntry(message);
					if (!"4talk.im".equals(info.mTalker) && !"ommg.org".equals(info.mTalker)
							&& !"4talk.com".equals(info.mTalker)) {
						if (RemovedMessagesDatabase.isThisMessageRemoved(info.mTalker, info.mUUID)) {
							ArrayList<Object> sid = new ArrayList<Object>();
							sid.add(info.mUUID);
							TalkProto.deleteMessages(info.mTalker, sid);
							RemovedMessagesDatabase.removeFromDatabase(info.mTalker, info.mUUID);
						} else {
							ArrayList<MessageInfo> list = sorted.get(info.mTalker);
							if (list == null) {
								list = new ArrayList<MessageInfo>();
								if (without_history != null) {
									without_history.remove(info.mTalker);
								}
								sorted.put(info.mTalker, list);
							}
							list.add(info);
							MessagesProcessor.reloadContactAvatarIfContactMessage(info);
						}
					} else {
						ChatManager.clearChats();
					}
				}
			}
			ArrayList<String> sids_helper = new ArrayList<String>();
			ArrayList<Object> sids_for_removing = new ArrayList<Object>();
			for (Map.Entry<String, ArrayList<MessageInfo>> info_entry : sorted.entrySet()) {
				sids_helper.clear();
				sids_for_removing.clear();
				String jid = info_entry.getKey();
				ArrayList<MessageInfo> infos = info_entry.getValue();
				for (MessageInfo info : infos) {
					String local_id = info.mUUID;
					sids_helper.add(local_id);
					if (RemovedMessagesDatabase.isThisMessageRemoved(jid, local_id)) {
						sids_for_removing.add(local_id);
					}
				}
				if (sids_helper.size() > 0) {
					MessagesOfflineQueue.removeMessagesForPartner(jid, sids_helper.toArray(new String[0]));
					for (String uuid : sids_helper) {
						ContentForwardingQueue.removeTask(jid, uuid);
					}
				}
				if (sids_for_removing.size() > 0) {
					TalkProto.deleteMessages(jid, sids_for_removing);
				}
				if (infos.size() > 0) {
					String partner_id = info_entry.getKey();
					Collections.sort(infos);
					ChatManager.open(partner_id);
					HistoryManager.HistoryProvider.SyncResult sync_result = MessagesProcessor.checkForSync(partner_id, infos, false, latest_map.get(partner_id));
					if (sync_result.changedAndNowEmpty()) {
						for (MessageInfo info : infos) {
							if (info.mItIsDeletedRange) {
								ChatManager.close(jid, true);
								break;
							}
						}
					}
					if (send_received) {
						extractLastSidAndSendReceived(infos, partner_id);
					}
				}
			}
		}
	}

	/**
	 * A sid of 0 sends nothing and never calls the callback. An id containing '@' is sent as a
	 * one-element JSON array, any other id as a plain string. Entries after the sid are requested
	 * with a limit of 1,000,000, parsed with latest false and delivered receipts enabled.
	 */
	public static void requestHistoryFromSid(final String id, final long sid, final RequestCallback callback) {
		if (sid != 0) {
			Method method = new Method(Addresses.getMethodGetHistory());
			JSONArray jids = new JSONArray();
			if ((id != null) && (id.indexOf('@') >= 0)) {
				jids.put(id);
				method.putArgument("talker", jids);
			} else {
				method.putArgument("talker", id);
			}
			method.putArgumentAsString("limit", 1000000L);
			method.putArgumentAsString("since-id", sid);
			final long start_ms = SystemClock.elapsedRealtime();
			method.execute(new Method.Callback() {
				@Override
				public void onResult(TalkPacket result) {
					try {
						JSONArray data = result.getData().getJSONArray("history");
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, id + ("/History request success at " + (SystemClock.elapsedRealtime() - start_ms)));
						}
						// Passing the id as without_history means an empty reply still runs
						// checkForSync for this id.
						parseHistoryResponse(data, idToSet(id), false, true);
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, id + "/And parsed at " + (SystemClock.elapsedRealtime() - start_ms));
						}
						if (callback != null) {
							callback.onResult(true, id);
						}
					} catch (Throwable thr) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Error happened while reading server history", thr);
						}
						if (callback != null) {
							callback.onResult(false, id);
						}
					}
				}
			});
		}
	}

	/**
	 * Sends one request for several talkers, each encoded as "jid;sid". sids must have at least as
	 * many entries as target_jids and be index-aligned with them. The callback gets the caller's
	 * tag so concurrent requests can be told apart.
	 */
	public static void requestHistoryFromSidMultiply(final RequestCallback callback, final Long[] sids, final String target_jids[],
													 final String tag /*
										  * Gives ability to distinct markers for
										  * each
										  * history request
										  */) {
		Method method = new Method(Addresses.getMethodGetHistory());
		JSONArray jids = new JSONArray();
		int i = 0;
		for (String id : target_jids) {
			// For example jid "a@x" with sid 42 becomes "a@x;42".
			jids.put(id + ";" + sids[i]);
			++i;
		}
		method.putArgument("talker", jids);
		method.putArgumentAsString("limit", 1000000L);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket result) {
				try {
					JSONArray data = result.getData().getJSONArray("history");
					// Insertion order must match latest_sids
					Set<String> without_history = new LinkedHashSet<String>();
					final ArrayList<Boolean> latest_sids = new ArrayList<Boolean>();
					int i = 0;
					for (String id : target_jids) {
						without_history.add(id);
						// A negative sid marks that talker's sync as latest; for example sids {5,
						// -1} give flags {false, true}.
						latest_sids.add(sids[i] < 0);
						++i;
					}
					// Delivered receipts are not sent for multi-talker results.
					parseGybridHistoryResponse(data, without_history, latest_sids, false);
					if (callback != null) {
						callback.onResult(true, tag);
					}
				} catch (Throwable thr) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Error happened while reading server history", thr);
					}
					if (callback != null) {
						callback.onResult(false, tag);
					}
				}
			}
		});
	}

	/**
	 * An empty id only prints a stack trace and sends nothing. Otherwise it requests the latest
	 * messages_count entries, adding a to-id bound only when to_sid is positive. There is no
	 * callback: outcomes surface through the parser and the signals below.
	 */
	public static final void requestHistoryToSid(final String id, final long to_sid, final int messages_count) {
		if (StringUtils.isEmpty(id)) {
			ThreadUtils.printStack();
		} else {
			Method method = new Method(Addresses.getMethodGetHistory());
			JSONArray jids = new JSONArray();
			jids.put(id);
			method.putArgument("talker", jids);
			method.putArgumentAsString("limit", messages_count);
			method.putArgument("latest", "1");
			if (to_sid > 0) {
				method.putArgumentAsString("to-id", to_sid);
			}
			final long request_start_time = SystemClock.elapsedRealtime();
			method.execute(new Method.Callback() {
				@Override
				public void onResult(TalkPacket result) {
					try {
						JSONArray data = result.getData().getJSONArray("history");
						parseHistoryResponse(data, idToSet(id), true, true);
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "History request success at " + (SystemClock.elapsedRealtime() - request_start_time) + " millis");
						}
					} catch (Throwable thr) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Error happened while reading server history", thr);
						}
						// On a failed request the id is still run through the parser with an empty
						// array, so it is handled as having no history.
						try {
							parseHistoryResponse(new JSONArray(), idToSet(id), true, true);
						} catch (Throwable thr2) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Error happened while sending empty data to parser", thr);
							}
							// If even the empty parse throws, the pending request is signalled and
							// cleared, and a synchronized signal with two false flags is sent for
							// the id.
							HistoryRequestsManager.notifyListener(id);
							HistoryRequestsManager.removeRequest(id);
							Signals.sendSignal(Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED, id, false, false);
						}
					}
				}
			});
		}
	}

	/**
	 * Sends a delivered receipt for the highest SID among regular messages, only for
	 * non-conference partners and only when the user status is not 5. For example SIDs 12 and 15
	 * on regular messages plus 20 on a non-regular one give 15, which is sent if the partner's
	 * read SID is below 15. Any error is swallowed.
	 */
	private static void extractLastSidAndSendReceived(ArrayList<MessageInfo> infos, String partner_id) {
		if (!JID.itIsConference(partner_id)) {
			if (StatusManager.getUserStatus() != 5) {
				try {
					long sid = 0;
					for (int i = 0; i < infos.size(); ++i) {
						MessageInfo info = infos.get(i);
						if (info.itIsRegularMessage()) {
							long sid_ = info.mSID;
							if (sid_ > sid) {
								sid = sid_;
							}
						}
					}
					if ((sid > 0) && (sid > SidManager.getReadSid(partner_id))) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Sending received to " + partner_id);
						}
						TalkProto.sendDeliveredNotify(partner_id, sid);
					}
				} catch (Throwable thr) {
					// Do nothing
				}
			}
		}
	}

	/**
	 * Returns a mutable HashSet, since the parser removes ids from it.
	 */
	private static Set<String> idToSet(final String id) {
		Set<String> result = new HashSet<String>();
		result.add(id);
		return result;
	}

	/**
	 * Passes a null jid, so the removal request is sent without a jid argument.
	 */
	public static void performChatAllMessagesRemovalRequest(final RequestCallback callback) {
		HistoryRequestsManager.performChatAllMessagesRemovalRequest(null, callback);
	}

	/**
	 * callback is dereferenced on every path, so it must not be null. When not connected no
	 * request is sent and false is posted through MT. Otherwise success is packet.itIsOk(), and
	 * the callback also runs through MT.post.
	 */
	public static void performChatAllMessagesRemovalRequest(final String jid, final RequestCallback callback) {
		if (!LongPollConnection.isConnected()) {
			MT.post(new MTTask() {
				@Override
				public void execute() {
					callback.onResult(false, jid);
				}
			});
			return;
		}
		Method method = new Method(Addresses.getMethodMessageRemove());
		if (!StringUtils.isEmpty(jid)) {
			method.putArgument("jid", jid);
		}
		method.putArgument("removeAll", "1");
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				final boolean all_fine = packet.itIsOk();
				MT.post(new MTTask() {
					@Override
					public void execute() {
						callback.onResult(all_fine, jid);
					}
				});
			}
		});
	}
}
