// Stands in for the vendor's servers: messages, history, receipts and the long-poll event stream.
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.Accounts.User;
import localserver.LocalServer.Call;
import localserver.LocalServer.Reply;

/**
 * A message gets one sid from the server-wide counter; each participant's mailbox holds an entry
 * for it under that sid, and the same sid names its 401 event in their event logs.
 */
final class Messages {
	/** A poll without nowait waits up to this many seconds for events (the client reads for 60 s). */
	private static final int POLL_HOLD_S = 45;

	static final class Message {
		final long mSid;
		final String mLocalId;
		final String mFrom;
		final String mTo;
		String mBody;
		final long mTime;
		final String mDeviceType;

		Message(long sid, String local_id, String from, String to, String body, long time, String device_type) {
			mSid = sid;
			mLocalId = local_id;
			mFrom = from;
			mTo = to;
			mBody = body;
			mTime = time;
			mDeviceType = device_type;
		}
	}

	/**
	 * One history line of a user: a message, or a deleted / deleted-range / joined line. Only the
	 * sender's own lines carry the message's local id: the client takes a line without one for a
	 * message from someone else and reloads an open chat for it (MessagesProcessor.checkForSync).
	 */
	static final class Entry {
		final long mSid;
		final String mType;
		final String mTalker;
		final Message mMessage;
		final String mBody;
		final long mTime;
		final boolean mIncoming;

		Entry(long sid, String type, String talker, Message message, String body, long time, boolean incoming) {
			mSid = sid;
			mType = type;
			mTalker = talker;
			mMessage = message;
			mBody = body;
			mTime = time;
			mIncoming = incoming;
		}

		Map<String, Object> toJson() {
			Map<String, Object> json = Json.obj("type", mType, "sid", String.valueOf(mSid), "local-id", mMessage == null || mIncoming ? "" : mMessage.mLocalId,
					"stime", mTime, "talker", mTalker, "body", mMessage == null ? mBody : mMessage.mBody,
					"device-type", mMessage == null ? "" : mMessage.mDeviceType, "direction", mIncoming ? "from" : "to");
			if ("muc-message".equals(mType))
				json.put("muc-user", mMessage.mFrom);
			return json;
		}
	}

	private final LocalServer mServer;
	private final Map<Long, Message> mBySid = new HashMap<>();
	private final Map<String, Message> mByLocalId = new HashMap<>();

	Messages(LocalServer server) {
		mServer = server;
	}

	// ---- sending

	Reply send(Call c) {
		List<Object> messages = Json.list(c.json().get("messages"));
		if (messages == null || messages.isEmpty())
			return LocalServer.error(400, "No messages");
		List<Object> result = new ArrayList<>();
		for (Object item : messages) {
			Map<String, Object> m = Json.map(item);
			String local_id = Json.str(m, "localId");
			String to = Json.str(m, "to");
			if (local_id == null || to == null)
				return LocalServer.error(400, "localId and to are required");
			String body = Json.str(m, "body");
			if (m.containsKey("sticker_id")) {
				body = mServer.mFiles.stickerBody(Json.num(m, "sticker_id", -1));
				if (body == null)
					return LocalServer.error(404, "No such sticker");
			}
			if (body == null)
				return LocalServer.error(400, "body is required");
			Object sent = post(c.mUser, c.mDevice, to, local_id, body, c.arg("deviceType"));
			if (sent instanceof Reply)
				return (Reply) sent;
			Message message = (Message) sent;
			result.add(Json.obj("sid", String.valueOf(message.mSid), "utc", String.valueOf(message.mTime), "localId", message.mLocalId));
		}
		return LocalServer.ok(result);
	}

	/**
	 * Sends once per sender and local id: a repeat returns the first message. Gives the Message or
	 * an error Reply.
	 */
	Object post(User sender, Accounts.Device device, String to, String local_id, String body, String device_type) {
		Message known = mByLocalId.get(sender.mJid + "|" + local_id);
		if (known != null)
			return known;
		boolean room = LocalServer.isRoom(to);
		User partner = room ? null : mServer.mAccounts.byJid(to);
		if (room && !mServer.mChats.canPost(to, sender))
			return LocalServer.error(403, "Not a member of " + to);
		if (!room && partner == null)
			return LocalServer.error(404, "No such user " + to);
		long now = System.currentTimeMillis();
		Message message = new Message(mServer.nextSid(), local_id, sender.mJid, room ? to : partner.mJid, body, now, device_type);
		mBySid.put(message.mSid, message);
		mByLocalId.put(sender.mJid + "|" + local_id, message);
		Map<String, Object> event = Json.obj("type", "401", "sid", String.valueOf(message.mSid), "ts", String.valueOf(now), "body", body,
				"localId", local_id, "deviceType", device_type);
		if (room) {
			event.put("with", to);
			event.put("from", sender.mJid);
			for (User member : mServer.mChats.members(to)) {
				member.mMailbox.add(new Entry(message.mSid, "muc-message", to, message, null, now, member != sender));
				if (member == sender) {
					Map<String, Object> copy = new LinkedHashMap<>(event);
					copy.put("from_global_id", device.mUid);
					mServer.emit(member, message.mSid, copy);
				} else if (mServer.mChats.isOnline(to, member)) {
					mServer.emit(member, message.mSid, event);
				}
			}
		} else {
			sender.mMailbox.add(new Entry(message.mSid, "message", partner.mJid, message, null, now, false));
			Map<String, Object> copy = new LinkedHashMap<>(event);
			copy.put("with", partner.mJid);
			copy.put("from_global_id", device.mUid);
			mServer.emit(sender, message.mSid, copy);
			if (partner != sender && !mServer.mContacts.ignores(partner, sender)) {
				partner.mMailbox.add(new Entry(message.mSid, "message", sender.mJid, message, null, now, true));
				event.put("with", sender.mJid);
				mServer.emit(partner, message.mSid, event);
			}
		}
		return message;
	}

	// ---- history

	Reply history(Call c) {
		User user = c.mUser;
		Map<String, Object> args = c.json();
		Object talker = args.get("talker");
		long limit = Math.max(1, Json.num(args, "limit", 20));
		long since = Json.num(args, "since-id", -1);
		long to_id = Json.num(args, "to-id", -1);
		long unread_limit = "1".equals(Json.str(args, "includeUnread")) ? Json.num(args, "unreadLimit", 0) : 0;

		// talker -> "since" sid (-1: the latest page)
		Map<String, Long> talkers = new LinkedHashMap<>();
		if ("contacts".equals(talker) || "chats".equals(talker)) {
			boolean rooms = "chats".equals(talker);
			for (Entry entry : user.mMailbox)
				if (LocalServer.isRoom(entry.mTalker) == rooms)
					talkers.put(entry.mTalker, since);
		} else if (talker instanceof String) {
			talkers.put((String) talker, since);
		} else if (talker instanceof List) {
			for (Object item : (List<?>) talker) {
				String id = String.valueOf(item);
				int semicolon = id.lastIndexOf(';');
				if (semicolon < 0) {
					talkers.put(id, since);
				} else {
					long sid = Long.parseLong(id.substring(semicolon + 1));
					talkers.put(id.substring(0, semicolon), sid < 0 ? -1 : sid);
				}
			}
		} else {
			return LocalServer.error(400, "talker is required");
		}

		List<Entry> result = new ArrayList<>();
		for (Map.Entry<String, Long> t : talkers.entrySet()) {
			List<Entry> lines = new ArrayList<>();
			for (Entry entry : user.mMailbox)
				if (entry.mTalker.equals(t.getKey()) && (to_id < 0 || entry.mSid < to_id))
					lines.add(entry);
			if (t.getValue() >= 0) {
				int taken = 0;
				for (Entry entry : lines)
					if (entry.mSid > t.getValue() && taken++ < limit)
						result.add(entry);
			} else {
				long read = user.mReadMarks.getOrDefault(t.getKey(), 0L);
				long unread = 0;
				for (Entry entry : lines)
					if (entry.mIncoming && entry.mSid > read)
						unread++;
				long count = Math.max(limit, Math.min(unread, unread_limit));
				result.addAll(lines.subList((int) Math.max(0, lines.size() - count), lines.size()));
			}
		}
		result.sort((a, b) -> Long.compare(a.mSid, b.mSid));
		List<Object> history = new ArrayList<>();
		for (Entry entry : result)
			history.add(entry.toJson());
		return LocalServer.ok(Json.obj("history", history));
	}

	// ---- receipts, typing, voice

	Reply notifyDelivered(Call c) {
		Map<String, Object> messages = Json.map(c.json().get("messages"));
		if (messages == null)
			return LocalServer.error(400, "No messages");
		for (String jid : messages.keySet()) {
			User partner = mServer.mAccounts.byJid(jid);
			if (partner != null && partner != c.mUser)
				mServer.emit(partner, Json.obj("type", "405", "with", c.mUser.mJid, "sid", Json.str(messages, jid)));
		}
		return LocalServer.ok(Json.obj());
	}

	Reply notifyRead(Call c) {
		String jid = c.arg("jid");
		long sid = Json.num(c.json(), "sid", -1);
		if (jid.isEmpty() || sid < 0)
			return LocalServer.error(400, "jid and sid are required");
		User user = c.mUser;
		user.mReadMarks.merge(jid, sid, Math::max);
		if (LocalServer.isRoom(jid)) {
			mServer.mChats.markRead(jid, user, sid);
		} else {
			User partner = mServer.mAccounts.byJid(jid);
			if (partner != null && partner != user)
				mServer.emit(partner, Json.obj("type", "406", "with", user.mJid, "sid", String.valueOf(sid), "ts", String.valueOf(System.currentTimeMillis())));
		}
		mServer.emit(user, Json.obj("type", "406", "with", jid, "sid", String.valueOf(sid), "from_global_id", c.mDevice.mUid));
		return LocalServer.ok(Json.obj());
	}

	Reply notifyTyping(Call c) {
		String to = c.arg("to");
		String type = "1".equals(c.arg("finished")) ? "408" : "407";
		if (LocalServer.isRoom(to)) {
			if (!mServer.mChats.canPost(to, c.mUser))
				return LocalServer.error(403, "Not a member of " + to);
			for (User member : mServer.mChats.members(to))
				if (member != c.mUser && mServer.mChats.isOnline(to, member))
					mServer.emit(member, Json.obj("type", type, "from", c.mUser.mJid, "chatJid", to));
		} else {
			User partner = mServer.mAccounts.byJid(to);
			if (partner == null)
				return LocalServer.error(404, "No such user " + to);
			if (!mServer.mContacts.ignores(partner, c.mUser))
				mServer.emit(partner, Json.obj("type", type, "from", c.mUser.mJid));
		}
		return LocalServer.ok(Json.obj());
	}

	/** Adds the listener to a voice message's "listener" list and tells its participants (409). */
	Reply listened(Call c) {
		Message message = mBySid.get(Json.num(c.json(), "sid", -1));
		User user = c.mUser;
		if (message == null || !message.mBody.contains("type=\"voice\"") || !participants(message).contains(user))
			return LocalServer.error(1007, "No such voice message");
		Map<String, Object> extra = extraJson(message.mBody);
		List<Object> files = extra == null ? null : Json.list(extra.get("data"));
		Map<String, Object> file = files == null || files.isEmpty() ? null : Json.map(files.get(0));
		if (file == null)
			return LocalServer.error(1007, "Not a voice message");
		List<Object> listeners = Json.list(file.get("listener"));
		if (listeners == null) {
			listeners = new ArrayList<>();
			file.put("listener", listeners);
		}
		if (!listeners.contains(user.mJid)) {
			listeners.add(user.mJid);
			message.mBody = extraText("voice", extra);
		}
		long now = System.currentTimeMillis();
		for (User member : participants(message)) {
			String with = LocalServer.isRoom(message.mTo) ? message.mTo : member.mJid.equals(message.mFrom) ? message.mTo : message.mFrom;
			mServer.emit(member, Json.obj("type", "409", "with", with, "body", message.mBody, "sid", String.valueOf(message.mSid), "ts", now));
			mServer.offline(member, Json.obj("type", "message-listened", "talker", with, "body", message.mBody, "messageSid", String.valueOf(message.mSid), "stime", now));
		}
		return LocalServer.ok(Json.obj());
	}

	private Set<User> participants(Message message) {
		Set<User> users = new LinkedHashSet<>();
		if (LocalServer.isRoom(message.mTo)) {
			users.addAll(mServer.mChats.members(message.mTo));
		} else {
			User from = mServer.mAccounts.byJid(message.mFrom);
			User to = mServer.mAccounts.byJid(message.mTo);
			if (from != null)
				users.add(from);
			if (to != null)
				users.add(to);
		}
		return users;
	}

	/** The JSON inside "[extra ...]{json}[/extra]", or null. */
	static Map<String, Object> extraJson(String body) {
		int start = body.indexOf(']');
		int end = body.lastIndexOf("[/extra]");
		return start < 0 || end < start ? null : Json.map(Json.parseObject(body.substring(start + 1, end)));
	}

	/** The content body the client parses: [extra ver="1" type="T" len="N"]{json}[/extra]. */
	static String extraText(String type, Map<String, Object> json) {
		String text = Json.write(json);
		return "[extra ver=\"1\" type=\"" + type + "\" len=\"" + text.length() + "\"]" + text + "[/extra]";
	}

	// ---- removal (the user's own history; other devices get 403 / 404; a sent one-to-one message leaves the partner's too)

	Reply removeGroup(Call c) {
		List<Object> items = Json.list(c.json().get("messages"));
		if (items == null)
			return LocalServer.error(400, "No messages");
		User user = c.mUser;
		long now = System.currentTimeMillis();
		for (Object item : items) {
			Map<String, Object> m = Json.map(item);
			String jid = Json.str(m, "jid");
			String local_id = Json.str(m, "localId");
			long sid = Json.num(m, "sid", -1);
			for (Iterator<Entry> it = user.mMailbox.iterator(); it.hasNext();) {
				Entry entry = it.next();
				if (!entry.mTalker.equals(jid) || entry.mMessage == null)
					continue;
				if (sid >= 0 ? entry.mSid == sid : entry.mMessage.mLocalId.equals(local_id)) {
					it.remove();
					long deleted = mServer.nextSid();
					user.mMailbox.add(new Entry(deleted, "deleted", jid, null, String.valueOf(entry.mSid), now, false));
					mServer.emit(user, deleted, Json.obj("type", "403", "with", jid, "sid", String.valueOf(deleted), "ts", String.valueOf(now),
							"deleted", String.valueOf(entry.mSid), "from_global_id", c.mDevice.mUid));
					if (!entry.mIncoming && !LocalServer.isRoom(jid))
						unsend(user, mServer.mAccounts.byJid(jid), entry.mSid, now);
					break;
				}
			}
		}
		return LocalServer.ok(Json.obj());
	}

	/** A one-to-one message its sender deletes leaves the partner's history too (403 without from_global_id). */
	private void unsend(User sender, User partner, long sid, long now) {
		if (partner == null || partner == sender)
			return;
		for (Iterator<Entry> it = partner.mMailbox.iterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry.mSid == sid && entry.mMessage != null && entry.mTalker.equals(sender.mJid)) {
				it.remove();
				long deleted = mServer.nextSid();
				partner.mMailbox.add(new Entry(deleted, "deleted", sender.mJid, null, String.valueOf(sid), now, true));
				mServer.emit(partner, deleted, Json.obj("type", "403", "with", sender.mJid, "sid", String.valueOf(deleted), "ts", String.valueOf(now),
						"deleted", String.valueOf(sid)));
				return;
			}
		}
	}

	/** Removes one chat's history ("jid") or all of it; all of it also leaves every room. */
	Reply remove(Call c) {
		User user = c.mUser;
		String jid = c.arg("jid");
		long now = System.currentTimeMillis();
		if (jid.isEmpty()) {
			user.mMailbox.clear();
			mServer.mChats.leaveAll(user);
			long sid = mServer.nextSid();
			mServer.emit(user, sid, Json.obj("type", "404", "chatsRemoved", "1", "sid", String.valueOf(sid), "ts", String.valueOf(now),
					"from_global_id", c.mDevice.mUid));
			return LocalServer.ok(Json.obj());
		}
		long first = -1, last = -1;
		for (Iterator<Entry> it = user.mMailbox.iterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry.mTalker.equals(jid)) {
				first = first < 0 ? entry.mSid : Math.min(first, entry.mSid);
				last = Math.max(last, entry.mSid);
				it.remove();
			}
		}
		if (first >= 0) {
			long sid = mServer.nextSid();
			user.mMailbox.add(new Entry(sid, "deleted-range", jid, null, first + "," + last, now, false));
			mServer.emit(user, sid, Json.obj("type", "404", "with", jid, "sid", String.valueOf(sid), "ts", String.valueOf(now),
					"deleted", first + ";" + last, "from_global_id", c.mDevice.mUid));
		}
		return LocalServer.ok(Json.obj());
	}

	// ---- the event stream

	/**
	 * Replays the user's events after lastSid; with none it waits up to POLL_HOLD_S (not with
	 * nowait), in one-second waits rather than by the clock, which a test host may hold still. A lastSid newer than the head (4009) or older than the kept log (4008) makes the
	 * client log in again.
	 */
	Reply pollEvents(Call c) throws InterruptedException {
		synchronized (mServer.mLock) {
			mServer.mAccounts.authenticate(c);
			if (c.mUser == null)
				return LocalServer.error(3001, "Invalid login key");
			Accounts.Device device = c.mDevice;
			long last = Json.num(c.json(), "lastSid", -1);
			if (last < 0 || last > mServer.headSid())
				return LocalServer.error(4009, "Unknown lastSid");
			if (last < c.mUser.mTrimmedSid)
				return LocalServer.error(4008, "Events after lastSid are no longer kept");
			int waits = "1".equals(c.arg("nowait")) ? 0 : POLL_HOLD_S;
			device.mPolls++;
			try {
				while (true) {
					List<Object> history = new ArrayList<>();
					for (LocalServer.Event event : c.mUser.mEvents)
						if (event.mSid > last)
							history.add(event.mBody);
					if (!history.isEmpty() || waits-- <= 0 || !device.mConfirmed)
						return LocalServer.ok(Json.obj("history", history, "lastSid", String.valueOf(mServer.headSid())));
					mServer.mLock.wait(1000);
				}
			} finally {
				device.mPolls--;
				device.mIdleTicks = 0;
			}
		}
	}

	Reply offlineEvents(Call c) {
		long since = Json.num(c.json(), "sid", 0);
		List<Object> history = new ArrayList<>();
		for (LocalServer.Event event : c.mUser.mOffline)
			if (event.mSid > since)
				history.add(event.mBody);
		return LocalServer.ok(Json.obj("history", history));
	}
}
