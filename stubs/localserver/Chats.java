// Stands in for the vendor's servers: group chats (rooms), their members and events 201-206.
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.Accounts.User;
import localserver.LocalServer.Call;
import localserver.LocalServer.Reply;

/**
 * A room keeps per member its chat status (0 offline, 1 online, 2 kicked), read mark and pin.
 * Kicked members keep the room (status 2) but get nothing more; leaving removes the member.
 */
final class Chats {
	static final int OFFLINE = 0, ONLINE = 1, KICKED = 2;

	static final class Member {
		final User mUser;
		int mStatus = ONLINE;
		long mMarkRead;
		boolean mPinned;

		Member(User user) {
			mUser = user;
		}
	}

	static final class Room {
		final String mJid;
		String mTopic;
		final long mCreated = System.currentTimeMillis();
		final Map<User, Member> mMembers = new LinkedHashMap<>();

		Room(String jid, String topic) {
			mJid = jid;
			mTopic = topic;
		}
	}

	private final LocalServer mServer;
	private final Map<String, Room> mRooms = new LinkedHashMap<>();

	Chats(LocalServer server) {
		mServer = server;
	}

	private Member member(String jid, User user) {
		Room room = mRooms.get(jid);
		return room == null ? null : room.mMembers.get(user);
	}

	/** Members that are not kicked. */
	List<User> members(String jid) {
		List<User> users = new ArrayList<>();
		Room room = mRooms.get(jid);
		if (room != null)
			for (Member member : room.mMembers.values())
				if (member.mStatus != KICKED)
					users.add(member.mUser);
		return users;
	}

	boolean canPost(String jid, User user) {
		Member member = member(jid, user);
		return member != null && member.mStatus != KICKED;
	}

	boolean isOnline(String jid, User user) {
		Member member = member(jid, user);
		return member != null && member.mStatus == ONLINE;
	}

	void markRead(String jid, User user, long sid) {
		Member member = member(jid, user);
		if (member != null)
			member.mMarkRead = Math.max(member.mMarkRead, sid);
	}

	/** Everyone sharing a room with the user. */
	Set<User> mates(User user) {
		Set<User> users = new LinkedHashSet<>();
		for (Room room : mRooms.values())
			if (canPost(room.mJid, user))
				users.addAll(members(room.mJid));
		users.remove(user);
		return users;
	}

	/** The rooms of the initial data, as the user sees them. */
	List<Object> roomsOf(User user) {
		List<Object> rooms = new ArrayList<>();
		for (Room room : mRooms.values())
			if (room.mMembers.containsKey(user))
				rooms.add(roomJson(room, user));
		return rooms;
	}

	private Map<String, Object> roomJson(Room room, User viewer) {
		Member own = room.mMembers.get(viewer);
		List<Object> members = new ArrayList<>();
		if (own.mStatus != KICKED)
			for (Member member : room.mMembers.values())
				if (member.mStatus != KICKED)
					members.add(memberJson(member, viewer));
		return Json.obj("jid", room.mJid, "topic", room.mTopic, "pinned", own.mPinned ? "1" : "0", "created", String.valueOf(room.mCreated),
				"markRead", String.valueOf(own.mMarkRead), "chatStatus", String.valueOf(own.mStatus), "members", members);
	}

	private Map<String, Object> memberJson(Member member, User viewer) {
		User user = member.mUser;
		int status = mServer.mAccounts.shownTo(user, viewer);
		return Json.obj("jid", user.mJid, "firstName", user.mFirstName, "lastName", user.mLastName, "status", String.valueOf(status),
				"textStatus", status == 1 ? "" : user.mTextStatus, "logoutTime", String.valueOf(user.mLogoutTime),
				"platform", Accounts.platform(user), "notInChat", member.mStatus == ONLINE ? "false" : "true", "avatar", user.mAvatarId);
	}

	private Room writable(Call c) {
		Room room = mRooms.get(c.arg("chatJid"));
		return room != null && canPost(room.mJid, c.mUser) ? room : null;
	}

	private List<User> users(Object jids) {
		List<User> users = new ArrayList<>();
		List<Object> list = Json.list(jids);
		if (list != null)
			for (Object jid : list) {
				User user = mServer.mAccounts.byJid(String.valueOf(jid));
				if (user != null && !users.contains(user))
					users.add(user);
			}
		return users;
	}

	private void invite(Room room, User user, User inviter, Call c) {
		Map<String, Object> event = Json.obj("type", "201", "chat", roomJson(room, user), "jid", inviter.mJid);
		if (user == inviter)
			event.put("from_global_id", c.mDevice.mUid);
		mServer.emit(user, event);
	}

	Reply create(Call c) {
		String jid = LocalServer.randomHex(16) + LocalServer.CONFERENCE;
		Room room = new Room(jid, c.arg("topic"));
		room.mMembers.put(c.mUser, new Member(c.mUser));
		for (User user : users(c.json().get("userJids")))
			room.mMembers.putIfAbsent(user, new Member(user));
		mRooms.put(jid, room);
		for (User user : room.mMembers.keySet())
			invite(room, user, c.mUser, c);
		return LocalServer.ok(Json.obj("chatJid", jid));
	}

	Reply modify(Call c) {
		Room room = writable(c);
		if (room == null)
			return LocalServer.error(403, "Not a member of " + c.arg("chatJid"));
		User actor = c.mUser;
		List<User> added = new ArrayList<>();
		for (User user : users(c.json().get("addJids"))) {
			Member member = room.mMembers.get(user);
			if (member == null || member.mStatus == KICKED) {
				room.mMembers.put(user, new Member(user));
				added.add(user);
			}
		}
		if (!added.isEmpty()) {
			for (User user : members(room.mJid)) {
				if (added.contains(user))
					continue;
				List<Object> members = new ArrayList<>();
				for (User new_member : added)
					members.add(memberJson(room.mMembers.get(new_member), user));
				mServer.emit(user, Json.obj("type", "202", "chatJid", room.mJid, "from", actor.mJid, "members", members));
			}
			for (User user : added)
				invite(room, user, actor, c);
		}
		for (User user : users(c.json().get("removeJids"))) {
			Member member = room.mMembers.get(user);
			if (member == null || member.mStatus == KICKED)
				continue;
			Map<String, Object> event = Json.obj("type", "203", "chatJid", room.mJid, "from", actor.mJid, "userJids", List.of(user.mJid));
			if (user == actor) {
				room.mMembers.remove(user);
				Map<String, Object> sync = new LinkedHashMap<>(event);
				sync.put("from_global_id", c.mDevice.mUid);
				mServer.emit(user, sync);
			} else {
				member.mStatus = KICKED;
				mServer.emit(user, event);
			}
			for (User other : members(room.mJid))
				if (other != user)
					mServer.emit(other, event);
		}
		return LocalServer.ok(Json.obj("chatJid", room.mJid));
	}

	/** Leaves every room (used when all history or the account is removed). */
	void leaveAll(User user) {
		for (Room room : mRooms.values()) {
			Member member = room.mMembers.remove(user);
			if (member != null && member.mStatus != KICKED)
				for (User other : members(room.mJid))
					mServer.emit(other, Json.obj("type", "203", "chatJid", room.mJid, "from", user.mJid, "userJids", List.of(user.mJid)));
		}
	}

	Reply edit(Call c) {
		Room room = writable(c);
		if (room == null)
			return LocalServer.error(403, "Not a member of " + c.arg("chatJid"));
		Map<String, Object> args = c.json();
		if (args.containsKey("topic")) {
			room.mTopic = c.arg("topic");
			for (User user : members(room.mJid))
				mServer.emit(user, Json.obj("type", "206", "chatJid", room.mJid, "from", c.mUser.mJid, "updated", Json.obj("topic", room.mTopic)));
		} else if (args.containsKey("pinned")) {
			Member member = room.mMembers.get(c.mUser);
			member.mPinned = "1".equals(c.arg("pinned"));
			mServer.emit(c.mUser, Json.obj("type", "206", "chatJid", room.mJid, "from", c.mUser.mJid, "updated",
					Json.obj("pinned", member.mPinned ? "1" : "0")));
		}
		return LocalServer.ok(Json.obj());
	}

	/** chat/online (205, the actor's copy carries the room) and chat/offline (204). */
	Reply power(Call c, boolean on) {
		Room room = writable(c);
		if (room == null)
			return LocalServer.error(403, "Not a member of " + c.arg("chatJid"));
		room.mMembers.get(c.mUser).mStatus = on ? ONLINE : OFFLINE;
		for (User user : members(room.mJid)) {
			Map<String, Object> event = Json.obj("type", on ? "205" : "204", "chatJid", room.mJid, "from", c.mUser.mJid);
			if (on && user == c.mUser)
				event.put("chat", roomJson(room, user));
			mServer.emit(user, event);
		}
		return LocalServer.ok(Json.obj());
	}
}
