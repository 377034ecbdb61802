// Stands in for the vendor's servers: roster, friend requests and privacy rules (events 104, 301-306).
package localserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.Accounts.User;
import localserver.LocalServer.Call;
import localserver.LocalServer.Reply;

/**
 * The formats of /work/tools/contacts-protocol.md: contacts are mutual (both rosters), a request
 * waits until accepted, rejected or cancelled; request type "3" suggests registered users found in
 * the phone book. A privacy rule per jid: "visible" (sees me online while I am invisible) or
 * "ignored" (their messages, typing and requests do not reach me, and they see me offline).
 */
final class Contacts {
	private static final class Request {
		final User mFrom, mTo;
		final long mCreated = System.currentTimeMillis();

		Request(User from, User to) {
			mFrom = from;
			mTo = to;
		}
	}

	private static final class Rule {
		final String mRule, mFirstName, mLastName;

		Rule(String rule, String first, String last) {
			mRule = rule;
			mFirstName = first;
			mLastName = last;
		}
	}

	private final LocalServer mServer;
	/** user -> contacts, each with its pin flag. */
	private final Map<User, Map<User, Boolean>> mRosters = new LinkedHashMap<>();
	private final List<Request> mRequests = new ArrayList<>();
	/** user -> jid -> rule. */
	private final Map<User, Map<String, Rule>> mRules = new LinkedHashMap<>();
	/** Suggestions the user rejected, and those already announced. */
	private final Map<User, Set<User>> mDismissed = new LinkedHashMap<>();
	private final Map<User, Set<User>> mSuggested = new LinkedHashMap<>();

	Contacts(LocalServer server) {
		mServer = server;
	}

	private Map<User, Boolean> roster(User user) {
		return mRosters.computeIfAbsent(user, u -> new LinkedHashMap<>());
	}

	private Request request(User from, User to) {
		for (Request request : mRequests)
			if (request.mFrom == from && request.mTo == to)
				return request;
		return null;
	}

	String rule(User owner, User other) {
		Map<String, Rule> rules = mRules.get(owner);
		Rule rule = rules == null ? null : rules.get(other.mJid);
		return rule == null ? null : rule.mRule;
	}

	/** True when the owner ignores the other user: nothing of theirs reaches the owner. */
	boolean ignores(User owner, User other) {
		return "ignored".equals(rule(owner, other));
	}

	/** Who sees the user's presence: its contacts. */
	Set<User> watchers(User user) {
		return new LinkedHashSet<>(roster(user).keySet());
	}

	/** Users the user knows through contacts and requests (for the initial vcards). */
	Set<User> related(User user) {
		Set<User> users = new LinkedHashSet<>(roster(user).keySet());
		for (Request request : mRequests) {
			if (request.mFrom == user)
				users.add(request.mTo);
			if (request.mTo == user)
				users.add(request.mFrom);
		}
		users.addAll(phoneBookUsers(user));
		return users;
	}

	private Set<User> phoneBookUsers(User user) {
		Set<User> users = new LinkedHashSet<>();
		for (Map<String, Object> contact : user.mPhoneBook.values()) {
			for (String kind : new String[] { "mobile", "home", "work", "other" }) {
				List<Object> phones = Json.list(contact.get(kind));
				if (phones != null)
					for (Object phone : phones) {
						User found = mServer.mAccounts.byJid(String.valueOf(phone).replaceAll("[^0-9]", ""));
						if (found != null && found != user)
							users.add(found);
					}
			}
		}
		return users;
	}

	// ---- items

	private Map<String, Object> rosterItem(User owner, User contact) {
		int status = mServer.mAccounts.shownTo(contact, owner);
		return Json.obj("jid", contact.mJid, "status", String.valueOf(status), "logoutTime", String.valueOf(contact.mLogoutTime),
				"firstName", contact.mFirstName, "lastName", contact.mLastName, "avatar", contact.mAvatarId,
				"textStatus", status == 1 ? "" : contact.mTextStatus, "platform", Accounts.platform(contact),
				"pinned", Boolean.TRUE.equals(roster(owner).get(contact)) ? "1" : "0",
				"markRead", String.valueOf(owner.mReadMarks.getOrDefault(contact.mJid, 0L)));
	}

	private static Map<String, Object> requestItem(User other, String type, long created) {
		return Json.obj("jid", other.mJid, "requestType", type, "created", String.valueOf(created), "firstName", other.mFirstName,
				"lastName", other.mLastName, "avatar", other.mAvatarId);
	}

	List<Object> roster(User user, boolean avatars) {
		List<Object> items = new ArrayList<>();
		for (User contact : roster(user).keySet())
			if (!contact.mDeleted)
				items.add(rosterItem(user, contact));
		return items;
	}

	List<Object> requests(User user) {
		List<Object> items = new ArrayList<>();
		Set<User> seen = new HashSet<>(roster(user).keySet());
		for (Request request : mRequests) {
			if (request.mTo == user && !ignores(user, request.mFrom))
				items.add(requestItem(request.mFrom, "1", request.mCreated));
			else if (request.mFrom == user)
				items.add(requestItem(request.mTo, "2", request.mCreated));
			seen.add(request.mFrom == user ? request.mTo : request.mFrom);
		}
		for (User found : phoneBookUsers(user))
			if (!seen.contains(found) && !mDismissed.getOrDefault(user, Set.of()).contains(found))
				items.add(requestItem(found, "3", found.mJoined));
		return items;
	}

	List<Object> privacyList(User user) {
		List<Object> items = new ArrayList<>();
		Map<String, Rule> rules = mRules.get(user);
		if (rules != null)
			for (Map.Entry<String, Rule> rule : rules.entrySet())
				items.add(Json.obj("jid", rule.getKey(), "rule", rule.getValue().mRule, "firstName", rule.getValue().mFirstName,
						"lastName", rule.getValue().mLastName));
		return items;
	}

	/** A registered user found in the owner's phone book: 301 with request type "3", once. */
	void suggest(User owner, User found) {
		if (owner == found || roster(owner).containsKey(found) || request(owner, found) != null || request(found, owner) != null
				|| mDismissed.getOrDefault(owner, Set.of()).contains(found))
			return;
		if (mSuggested.computeIfAbsent(owner, u -> new HashSet<>()).add(found))
			mServer.emit(owner, requestItem(found, "3", found.mJoined), "301");
	}

	/** A user from the owner's phone book joined: both become contacts (302 each), as the "joined" push adds one. */
	void joined(User owner, User joined) {
		if (roster(owner).containsKey(joined))
			return;
		roster(owner).putIfAbsent(joined, false);
		roster(joined).putIfAbsent(owner, false);
		mServer.emit(owner, rosterItem(owner, joined), "302");
		mServer.emit(joined, rosterItem(joined, owner), "302");
	}

	/** Contacts see a new name through 306. */
	void nameChanged(User user) {
		for (User contact : roster(user).keySet())
			mServer.emit(contact, Json.obj("type", "306", "jid", user.mJid, "firstName", user.mFirstName, "lastName", user.mLastName));
	}

	/** A deleted account: its contacts drop it (304), its requests end (303 / 305). */
	void forget(User user) {
		for (User contact : roster(user).keySet()) {
			roster(contact).remove(user);
			mServer.emit(contact, Json.obj("type", "304", "jid", user.mJid));
		}
		mRosters.remove(user);
		for (Request request : new ArrayList<>(mRequests)) {
			if (request.mFrom == user)
				mServer.emit(request.mTo, Json.obj("type", "305", "jid", user.mJid));
			else if (request.mTo == user)
				mServer.emit(request.mFrom, Json.obj("type", "303", "jid", user.mJid));
			else
				continue;
			mRequests.remove(request);
		}
	}

	// ---- methods

	private User target(Call c) {
		User user = mServer.mAccounts.byJid(c.arg("jid"));
		return user == c.mUser ? null : user;
	}

	private Map<String, Object> sync(Call c, Map<String, Object> event) {
		event.put("from_global_id", c.mDevice.mUid);
		return event;
	}

	Reply invite(Call c) {
		User me = c.mUser, other = target(c);
		if (other == null)
			return LocalServer.error(404, "No such user " + c.arg("jid"));
		if (roster(me).containsKey(other))
			return LocalServer.ok(Json.obj());
		if (request(other, me) != null)
			return accept(c, me, other);
		if (request(me, other) == null) {
			Request request = new Request(me, other);
			mRequests.add(request);
			if (!ignores(other, me))
				mServer.emit(other, requestItem(me, "1", request.mCreated), "301");
			mServer.emit(me, sync(c, requestItem(other, "2", request.mCreated)), "301");
		}
		return LocalServer.ok(Json.obj());
	}

	Reply inviteAffirmative(Call c) {
		User me = c.mUser, other = target(c);
		if (other == null || request(other, me) == null)
			return LocalServer.error(404, "No request from " + c.arg("jid"));
		return accept(c, me, other);
	}

	private Reply accept(Call c, User me, User other) {
		mRequests.remove(request(other, me));
		mRequests.remove(request(me, other));
		roster(me).putIfAbsent(other, false);
		roster(other).putIfAbsent(me, false);
		mServer.emit(other, rosterItem(other, me), "302");
		mServer.emit(me, sync(c, rosterItem(me, other)), "302");
		return LocalServer.ok(Json.obj());
	}

	Reply inviteNegative(Call c) {
		User me = c.mUser, other = target(c);
		if (other == null)
			return LocalServer.error(404, "No such user " + c.arg("jid"));
		Request request = request(other, me);
		if (request != null) {
			mRequests.remove(request);
			mServer.emit(other, Json.obj("type", "303", "jid", me.mJid));
		} else {
			mDismissed.computeIfAbsent(me, u -> new HashSet<>()).add(other);
		}
		mServer.emit(me, sync(c, Json.obj("type", "303", "jid", other.mJid)));
		return LocalServer.ok(Json.obj());
	}

	Reply cancel(Call c) {
		User me = c.mUser, other = target(c);
		Request request = other == null ? null : request(me, other);
		if (request == null)
			return LocalServer.error(404, "No request to " + c.arg("jid"));
		mRequests.remove(request);
		mServer.emit(other, Json.obj("type", "305", "jid", me.mJid));
		mServer.emit(me, sync(c, Json.obj("type", "305", "jid", other.mJid)));
		if (phoneBookUsers(me).contains(other))
			mServer.emit(me, requestItem(other, "3", other.mJoined), "301");
		return LocalServer.ok(Json.obj());
	}

	Reply privacy(Call c) {
		String jid = c.arg("jid"), rule = c.arg("rule");
		if (jid.isEmpty() || !("visible".equals(rule) || "ignored".equals(rule) || "none".equals(rule)))
			return LocalServer.error(400, "jid and a rule (visible, ignored, none) are required");
		Map<String, Rule> rules = mRules.computeIfAbsent(c.mUser, u -> new LinkedHashMap<>());
		if ("none".equals(rule))
			rules.remove(jid);
		else
			rules.put(jid, new Rule(rule, c.arg("firstName"), c.arg("lastName")));
		Map<String, Object> event = Json.obj("type", "104", "jid", jid, "rule", rule);
		if (c.json().containsKey("firstName"))
			event.put("firstName", c.arg("firstName"));
		if (c.json().containsKey("lastName"))
			event.put("lastName", c.arg("lastName"));
		mServer.emit(c.mUser, sync(c, event));
		User other = mServer.mAccounts.byJid(jid);
		if (other != null && roster(c.mUser).containsKey(other))
			mServer.emit(other, mServer.mAccounts.statusEvent(c.mUser, mServer.mAccounts.shownTo(c.mUser, other)));
		return LocalServer.ok(Json.obj());
	}

	Reply edit(Call c) {
		User other = target(c);
		if (other == null || !roster(c.mUser).containsKey(other))
			return LocalServer.error(404, "Not a contact: " + c.arg("jid"));
		boolean pinned = "1".equals(c.arg("pinned"));
		roster(c.mUser).put(other, pinned);
		mServer.emit(c.mUser, sync(c, Json.obj("type", "306", "jid", other.mJid, "pinned", pinned ? "1" : "0")));
		return LocalServer.ok(Json.obj());
	}
}
