// Stands in for the vendor's servers: users, devices, registration, login, presence and phone books.
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.LocalServer.Call;
import localserver.LocalServer.Reply;

/** Users by phone with their devices; logins are Basic "phone@domain:md5(password + device uid)". */
final class Accounts {
	/** Upload limit given at login, bytes. */
	static final long DISK_SPACE_LIMIT = 100L * 1024 * 1024;
	/** The desktop phone book's fixed device id (the client skips it in device lists). */
	private static final String DESKTOP_BOOK = "b2c79ad7dcf03ba266dc0885e1266675";
	/** A device that has not called for this many presence ticks (10 s each) and holds no poll goes offline. */
	private static final int IDLE_TICKS = 8;
	private static final int SMS_TRIES = 5;

	static final class Device {
		final String mUid;
		final int mNumber;
		String mName = "";
		String mPlatform = "android";
		boolean mConfirmed;
		int mStatus = 1;
		long mLastLogin;
		int mIdleTicks;
		/** Set when the device went offline by idling: its status, restored at its next call. */
		int mIdleStatus;
		int mPolls;
		String mToken = "";
		String mFlags = "0";

		Device(String uid, int number) {
			mUid = uid;
			mNumber = number;
		}
	}

	static final class User {
		final String mPhone;
		final String mJid;
		final String mAvatarId;
		String mPassword;
		String mSmsCode;
		int mSmsTries;
		boolean mDeleted;
		final List<Device> mDevices = new ArrayList<>();
		String mFirstName = "";
		String mLastName = "";
		byte[] mAvatar;
		String mTextStatus = "";
		long mLogoutTime;
		long mJoined;
		// the event log read by pollEvents, and the entries of offlineEvents
		final List<LocalServer.Event> mEvents = new ArrayList<>();
		final List<LocalServer.Event> mOffline = new ArrayList<>();
		long mTrimmedSid;
		// history as this user sees it, and the read marks it sent
		final List<Messages.Entry> mMailbox = new ArrayList<>();
		final Map<String, Long> mReadMarks = new HashMap<>();
		// phone book entries by id
		final Map<Integer, Map<String, Object>> mPhoneBook = new LinkedHashMap<>();
		int mPhoneBookIds;
		// sticker galleries: the user's order ("my") and purchase times (ms) by gallery id
		final List<Long> mGalleries = new ArrayList<>();
		final Map<Long, Long> mPurchases = new HashMap<>();

		User(String phone) {
			mPhone = phone;
			mJid = phone + "@" + LocalServer.DOMAIN;
			mAvatarId = LocalServer.md5("avatar:" + mJid);
		}

		Device device(String uid) {
			for (Device device : mDevices)
				if (device.mUid.equalsIgnoreCase(uid))
					return device;
			return null;
		}

		boolean registered() {
			return mPassword != null && !mDeleted;
		}
	}

	private final LocalServer mServer;
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, String> mDeviceLabels = new HashMap<>();

	Accounts(LocalServer server) {
		mServer = server;
	}

	User byJid(String jid) {
		if (jid == null)
			return null;
		int at = jid.indexOf('@');
		if (at >= 0 && !jid.substring(at + 1).equals(LocalServer.DOMAIN))
			return null;
		User user = mUsers.get(at < 0 ? jid : jid.substring(0, at));
		return user != null && user.registered() ? user : null;
	}

	User byAvatar(String avatar_id) {
		for (User user : mUsers.values())
			if (user.mAvatarId.equals(avatar_id) && !user.mDeleted)
				return user;
		return null;
	}

	void authenticate(Call c) {
		String pair = LocalServer.basicAuthUser(c.header("Authorization"));
		int colon = pair == null ? -1 : pair.indexOf(':');
		if (colon < 0)
			return;
		User user = byJid(pair.substring(0, colon));
		if (user == null || pair.indexOf('@') < 0)
			return;
		String pass = pair.substring(colon + 1);
		for (Device device : user.mDevices) {
			if (device.mConfirmed && LocalServer.md5(user.mPassword + device.mUid.toLowerCase()).equals(pass)) {
				c.mUser = user;
				c.mDevice = device;
				device.mIdleTicks = 0;
				if (device.mIdleStatus != 0) {
					setStatus(user, device, device.mIdleStatus);
					device.mIdleStatus = 0;
				}
				return;
			}
		}
	}

	// ---- registration by phone

	Reply regPhone(Call c) {
		String phone = c.q("login").replaceAll("[^0-9]", "");
		String uid = c.q("globalId");
		if (phone.length() < 5 || uid.isEmpty())
			return LocalServer.json(400, Json.obj("status", "error", "desc", "Invalid phone or device"));
		User user = mUsers.get(phone);
		if (user != null && user.mDeleted) {
			mUsers.remove(phone);
			user = null;
		}
		if (!c.mQuery.containsKey("code")) {
			if (user == null) {
				user = new User(phone);
				mUsers.put(phone, user);
			}
			Device device = user.device(uid);
			if (device == null) {
				device = new Device(uid, user.mDevices.size() + 1);
				user.mDevices.add(device);
			}
			device.mName = c.q("name");
			device.mPlatform = c.q("platform");
			// a code already sent and not yet used: the SMS may not have arrived, so a call is offered
			boolean pending = user.mSmsCode != null;
			boolean call = "1".equals(c.q("ring"));
			user.mSmsCode = String.format("%05d", LocalServer.RANDOM.nextInt(100000));
			user.mSmsTries = 0;
			LocalServer.recordSms(phone, user.mSmsCode, call);
			Map<String, Object> reply = Json.obj("status", "ok", "desc", (call ? "A call with the confirmation code goes to +"
					: "The confirmation code is sent to +") + phone);
			if (pending)
				reply.put("has_ring", "1");
			return LocalServer.json(200, reply);
		}
		String code = c.q("code");
		if (code.isEmpty())
			return LocalServer.json(403, Json.obj("status", "error", "code", "601"));
		if (user == null || user.mSmsCode == null || user.device(uid) == null)
			return LocalServer.json(403, Json.obj("status", "error", "code", "605"));
		if (!code.equals(user.mSmsCode)) {
			if (++user.mSmsTries >= SMS_TRIES) {
				user.mSmsCode = null;
				return LocalServer.json(403, Json.obj("status", "error", "code", "605"));
			}
			return LocalServer.json(403, Json.obj("status", "error", "code", "603"));
		}
		user.mSmsCode = null;
		boolean joined = user.mPassword == null;
		if (joined) {
			user.mPassword = LocalServer.randomHex(12);
			user.mJoined = System.currentTimeMillis();
		}
		Device device = user.device(uid);
		device.mLastLogin = System.currentTimeMillis() / 1000;
		if (!device.mConfirmed) {
			device.mConfirmed = true;
			mServer.emit(user, Json.obj("type", "308", "from_global_id", device.mUid, "action", "added", "deviceid", device.mUid, "deviceName", device.mName));
		}
		if (joined)
			friendJoined(user);
		return LocalServer.json(200, Json.obj("status", "ok", "desc", "", "password", user.mPassword, "avatar", user.mAvatarId));
	}

	/**
	 * A new user: everyone with the number in a phone book gets the new user as a contact (302,
	 * first, as the client keeps a "joined" line only from a contact) and a "joined" line (307).
	 */
	private void friendJoined(User joined) {
		for (User user : mUsers.values()) {
			if (user == joined || !user.registered())
				continue;
			boolean has = false;
			for (Map<String, Object> contact : user.mPhoneBook.values())
				has |= phones(contact).contains(joined.mPhone);
			if (has) {
				mServer.mContacts.joined(user, joined);
				long sid = mServer.nextSid();
				long now = System.currentTimeMillis();
				user.mMailbox.add(new Messages.Entry(sid, "joined", joined.mJid, null, "", now, true));
				mServer.emit(user, sid, Json.obj("type", "307", "from", joined.mJid, "sid", String.valueOf(sid), "ts", String.valueOf(now)));
			}
		}
	}

	// ---- login, presence, profile

	Reply logIn(Call c) {
		c.mDevice.mLastLogin = System.currentTimeMillis() / 1000;
		c.mUser.mTextStatus = c.arg("textStatus");
		setStatus(c.mUser, c.mDevice, (int) Json.num(c.json(), "status", 3));
		Map<String, Object> user = Json.obj("diskSpaceLimit", String.valueOf(DISK_SPACE_LIMIT), "firstName", c.mUser.mFirstName,
				"lastName", c.mUser.mLastName, "avatar", c.mUser.mAvatarId);
		return LocalServer.ok(Json.obj("lastSid", String.valueOf(mServer.headSid()), "user", user));
	}

	Reply logOut(Call c) {
		setStatus(c.mUser, c.mDevice, 1);
		return LocalServer.ok(Json.obj());
	}

	Reply changeStatus(Call c) {
		c.mUser.mTextStatus = c.arg("textStatus");
		setStatus(c.mUser, c.mDevice, (int) Json.num(c.json(), "status", c.mDevice.mStatus));
		return LocalServer.ok(Json.obj());
	}

	Reply setToken(Call c) {
		c.mDevice.mToken = c.arg("token");
		c.mDevice.mFlags = c.arg("flags");
		return LocalServer.ok(Json.obj());
	}

	Reply devicesInfo(Call c) {
		List<Object> devices = new ArrayList<>();
		for (Device device : c.mUser.mDevices)
			if (device.mConfirmed)
				devices.add(Json.obj("global_id", device.mUid, "status", String.valueOf(device.mStatus)));
		return LocalServer.ok(devices);
	}

	/** Status weights as the client ranks them: visible, away, occupied, invisible, offline. */
	private static int weight(int status) {
		switch (status) {
		case 3: return 5;
		case 7: return 4;
		case 8: return 3;
		case 5: return 2;
		default: return 1;
		}
	}

	/** The best status over the user's devices. */
	static int best(User user) {
		int best = 1;
		for (Device device : user.mDevices)
			if (device.mConfirmed && weight(device.mStatus) > weight(best))
				best = device.mStatus;
		return best;
	}

	/** The status the viewer sees: invisible shows offline (online for a "visible" rule), ignored sees offline. */
	int shownTo(User user, User viewer) {
		String rule = viewer == null ? null : mServer.mContacts.rule(user, viewer);
		int best = best(user);
		if ("ignored".equals(rule))
			return 1;
		if (best == 5)
			return "visible".equals(rule) ? 3 : 1;
		return best;
	}

	/** Sets a device status; own devices get 101 with "device", contacts and room mates plain 101. */
	void setStatus(User user, Device changed, int status) {
		int before = best(user);
		changed.mStatus = status;
		changed.mIdleStatus = 0;
		int after = best(user);
		boolean hidden = after == 1 || after == 5;
		if (hidden && !(before == 1 || before == 5))
			user.mLogoutTime = System.currentTimeMillis();
		Map<String, Object> own = statusEvent(user, after == 5 ? 1 : after);
		own.put("from_global_id", changed.mUid);
		own.put("device", Json.obj("status", String.valueOf(status)));
		mServer.emit(user, own);
		if (before != after || !hidden)
			for (User watcher : watchers(user))
				if (!"ignored".equals(mServer.mContacts.rule(user, watcher)))
					mServer.emit(watcher, statusEvent(user, shownTo(user, watcher)));
	}

	Map<String, Object> statusEvent(User user, int shown) {
		Map<String, Object> event = Json.obj("type", "101", "from", user.mJid, "status", String.valueOf(shown),
				"textStatus", shown == 1 ? "" : user.mTextStatus, "platform", platform(user));
		if (shown == 1)
			event.put("ts", String.valueOf(user.mLogoutTime));
		return event;
	}

	/** 2 for a phone (the client counts 1, 2 and 4 as mobile), 3 for anything else. */
	static String platform(User user) {
		for (Device device : user.mDevices)
			if (device.mConfirmed && device.mStatus != 1)
				return "android".equals(device.mPlatform) ? "2" : "3";
		return "2";
	}

	/**
	 * A presence tick (every 10 s): devices that stopped calling go offline. Counted in ticks, not
	 * by the clock, which a test host may hold still.
	 */
	void dropIdleDevices() {
		for (User user : mUsers.values())
			for (Device device : user.mDevices)
				if (device.mConfirmed && device.mStatus != 1 && device.mPolls == 0 && ++device.mIdleTicks >= IDLE_TICKS) {
					int status = device.mStatus;
					setStatus(user, device, 1);
					device.mIdleStatus = status;
				}
	}

	/** Users who see this user's presence and name: contacts and room mates. */
	Set<User> watchers(User user) {
		Set<User> result = new LinkedHashSet<>(mServer.mContacts.watchers(user));
		result.addAll(mServer.mChats.mates(user));
		result.remove(user);
		return result;
	}

	/** Users whose vcards this user gets with the initial data. */
	Set<User> known(User user) {
		Set<User> result = new LinkedHashSet<>(mServer.mContacts.related(user));
		result.addAll(mServer.mChats.mates(user));
		result.remove(user);
		return result;
	}

	Map<String, Object> vcard(User user) {
		return Json.obj("jid", user.mJid, "firstName", user.mFirstName, "lastName", user.mLastName, "avatar", user.mAvatarId);
	}

	Reply getVcards(Call c) {
		List<Object> cards = new ArrayList<>();
		List<Object> jids = Json.list(c.json().get("userJids"));
		if (jids != null)
			for (Object jid : jids) {
				User user = byJid(String.valueOf(jid));
				if (user != null)
					cards.add(vcard(user));
			}
		return LocalServer.ok(cards);
	}

	Reply changeName(Call c) {
		setName(c.mUser, c.mDevice, c.arg("firstName"), c.arg("lastName"));
		return LocalServer.ok(Json.obj());
	}

	/** Stores the name; own devices get 102, contacts and room mates the offline nick-update. */
	void setName(User user, Device from, String first, String last) {
		user.mFirstName = first;
		user.mLastName = last;
		mServer.emit(user, Json.obj("type", "102", "jid", user.mJid, "firstName", first, "lastName", last, "from_global_id", from.mUid));
		for (User watcher : watchers(user))
			mServer.offline(watcher, Json.obj("type", "nick-update", "talker", user.mJid, "firstName", first, "lastName", last, "avatar", user.mAvatarId));
		mServer.mContacts.nameChanged(user);
	}

	/** Stores the avatar; own devices and those who see the user get 103. */
	void setAvatar(User user, Device from, byte[] image) {
		user.mAvatar = image;
		mServer.emit(user, Json.obj("type", "103", "from", user.mJid, "avatar", user.mAvatarId, "from_global_id", from.mUid));
		for (User watcher : watchers(user)) {
			mServer.emit(watcher, Json.obj("type", "103", "from", user.mJid, "avatar", user.mAvatarId));
			mServer.offline(watcher, Json.obj("type", "avatar-update", "talker", user.mJid));
		}
	}

	// ---- devices and phone book

	Reply deviceInfo(Call c) {
		String id = c.q("hardid").toLowerCase().replaceAll("[^a-z0-9_-]", "");
		String brand = c.q("obrand").isEmpty() ? c.q("brand") : c.q("obrand");
		if (id.isEmpty())
			return LocalServer.json(200, Json.obj("result", "unknown"));
		String name = (brand.isEmpty() ? "" : Character.toUpperCase(brand.charAt(0)) + brand.substring(1) + " ") + c.q("hardid");
		mDeviceLabels.put(id, name);
		return LocalServer.json(200, Json.obj("result", "ok", "id", id, "name", name));
	}

	Reply goStore(Call c) {
		String name = mDeviceLabels.get(c.q("device_id"));
		String page = "<html><body><p>" + (name == null ? "Unknown device" : name.replace("<", "&lt;")) + "</p></body></html>";
		return new Reply(name == null ? 404 : 200, "text/html; charset=UTF-8", page.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	Reply readPhonebook(Call c) {
		Map<String, Object> reply = new LinkedHashMap<>();
		List<Object> devices = new ArrayList<>();
		for (Device device : c.mUser.mDevices)
			if (device.mConfirmed)
				devices.add(Json.obj("name", device.mName, "globalId", device.mUid, "lastLogin", device.mLastLogin,
					"active", device.mConfirmed ? 1 : 0, "deviceId", device.mNumber));
		reply.put("devices", devices);
		if (!"1".equals(c.q("deviceOnly"))) {
			List<Object> data = new ArrayList<>();
			if (!DESKTOP_BOOK.equals(c.q("globalId")))
				for (Map<String, Object> contact : c.mUser.mPhoneBook.values()) {
					Map<String, Object> copy = new LinkedHashMap<>(contact);
					copy.put("jid", jids(contact));
					data.add(copy);
				}
			reply.put("data", data);
		}
		return LocalServer.json(200, reply);
	}

	Reply savePhonebook(Call c) {
		User user = c.mUser;
		if ("pbkill".equals(c.q("request"))) {
			Device device = user.device(c.q("globalId"));
			if (device == null || !device.mConfirmed)
				return LocalServer.text(404, "No such device");
			mServer.emit(user, Json.obj("type", "308", "from_global_id", c.mDevice.mUid, "action", "removed", "deviceid", device.mUid, "deviceName", device.mName));
			setStatus(user, device, 1);
			device.mConfirmed = false;
			return LocalServer.text(200, "");
		}
		if ("YatCkDZsTMC".equals(c.q("action"))) {
			deleteAccount(user);
			return LocalServer.text(200, "");
		}
		Map<String, Object> body = c.json();
		Map<String, Object> from = Json.map(body.get("device"));
		Device device = from == null ? null : user.device(Json.str(from, "globalId"));
		if (device == null)
			device = c.mDevice;
		List<Object> results = new ArrayList<>();
		List<Object> items = Json.list(body.get("data"));
		if (items != null)
			for (Object item : items) {
				Map<String, Object> contact = Json.map(item);
				if (contact == null)
					continue;
				int id = (int) Json.num(contact, "id", 0);
				if (Json.num(contact, "delete", 0) == 1) {
					user.mPhoneBook.remove(id);
					results.add(Json.obj("id", -1));
					continue;
				}
				if (!user.mPhoneBook.containsKey(id))
					id = ++user.mPhoneBookIds;
				Map<String, Object> stored = new LinkedHashMap<>(contact);
				stored.remove("delete_jid");
				stored.put("id", id);
				stored.put("deviceId", device.mNumber);
				user.mPhoneBook.put(id, stored);
				List<Object> jids = jids(stored);
				results.add(Json.obj("id", id, "jid", jids));
				for (Object jid : jids)
					mServer.mContacts.suggest(user, byJid((String) jid));
			}
		mServer.emit(user, Json.obj("type", "308", "from_global_id", c.mDevice.mUid, "action", "updated"));
		return LocalServer.json(200, Json.obj("data", results));
	}

	private static Set<String> phones(Map<String, Object> contact) {
		Set<String> phones = new LinkedHashSet<>();
		for (String kind : new String[] { "mobile", "home", "work", "other" }) {
			List<Object> list = Json.list(contact.get(kind));
			if (list != null)
				for (Object phone : list)
					phones.add(String.valueOf(phone).replaceAll("[^0-9]", ""));
		}
		return phones;
	}

	/** The jids of the registered users among the contact's numbers (contact discovery). */
	private List<Object> jids(Map<String, Object> contact) {
		List<Object> jids = new ArrayList<>();
		for (String phone : phones(contact)) {
			User user = mUsers.get(phone);
			if (user != null && user.registered())
				jids.add(user.mJid);
		}
		return jids;
	}

	/** Removes the account: rooms and contacts forget it, its logins stop working. */
	private void deleteAccount(User user) {
		mServer.mChats.leaveAll(user);
		mServer.mContacts.forget(user);
		for (Device device : user.mDevices) {
			if (device.mConfirmed)
				setStatus(user, device, 1);
			device.mConfirmed = false;
		}
		user.mDeleted = true;
		LocalServer.log("Account +" + user.mPhone + " deleted");
	}

	// ---- invites

	Reply inviteText(Call c) {
		String link = "https://www.messenger.example/";
		return LocalServer.json(200, Json.obj("text", Json.obj("sms", "Let's talk in the messenger: " + link,
				"mail", "Let's talk in the messenger: install it from " + link + " and sign in with your phone number.",
				"social", "I talk in the messenger, join me: " + link, "twitter", "New stickers in the messenger: %s",
				"twitter_purchased", "I've got new stickers in the messenger: %s")));
	}

	/** Sends each e-mail invite (to the log, as the e-mail it would send). */
	Reply invite(Call c) {
		List<Object> mails = Json.list(c.json().get("mail"));
		if (mails == null)
			return LocalServer.text(400, "No mail list");
		for (Object item : mails) {
			Map<String, Object> mail = Json.map(item);
			if (mail != null)
				LocalServer.recordMail(Json.str(mail, "email"), "Dear " + Json.str(mail, "name") + ", +" + c.mUser.mPhone
						+ " invites you to the messenger.");
		}
		return LocalServer.json(200, Json.obj("status", "ok"));
	}
}
