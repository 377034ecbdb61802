/*
 * Keeps the group chat rooms this account belongs to in two places: in memory in mRoomsMap, keyed
 * by room JID, and in a SQLite table where each row holds the room fields plus its members as a
 * JSON array. Server packets reach the static handlers and the per-room proceed methods. These
 * patch the in-memory Room and its sorted member map, write the changed columns back, post chat
 * event messages and send Signals so listeners refresh. init must run before any method that uses
 * mDB, because it opens the database, creates the table if needed and loads the saved rooms. Power
 * on/off, leave and member changes are sent as Method requests only while the long-poll connection
 * is up; shared state is guarded by locks on mRoomsMap, mDatabaseSync and each room's mMembers.
 */
package com.brarefen.im.data.talkproto;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.VCardsBaseA.FastFillContainer;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.messaging.messages.MucEventMessage;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static holder for all room state; Room instances are created only inside this class, either from
 * a cursor row or from a server JSON object.
 */
public class Rooms {
    /**
     * One group chat. Its settings mirror the columns of the rooms table, and mMembers holds the
     * other participants.
     */
    public static class Room {
        /**
         * Detached snapshot of a room for UI code, filled by asInfo; mChatStatus holds one of the
         * ROOM_STATUS_* values.
         */
        public static class RoomUIInfo {
            public String mJID;
            public boolean mPinned;
            public long mCreated;
            public String mTopic;
            public String[] mAvatars;
            public int mChatStatus;

            public boolean isAutojoin() {
                return mChatStatus == ROOM_STATUS_ONLINE;
            }

            public boolean isKicked() {
                return mChatStatus == ROOM_STATUS_KICKED;
            }
        }

        /**
         * One participant, either received from the server or restored from the members column;
         * instances are built only by the private constructor and are ordered by compareTo.
         */
        public static class Member implements Comparable<Member> {
            private String mJID;
            private String mFirstName;
            private String mLastName;
            private int mStatus;
            private String mTextStatus;
            private long mLogoutTime;
            private int mPlatform;
            private boolean mNotInChat;

            /**
             * jid, firstName, status and logoutTime are required, because getString throws when
             * they are absent, while lastName falls back to an empty string. status and logoutTime
             * arrive as strings and are parsed, so a non-numeric value throws and aborts the whole
             * member list being parsed. textStatus and platform are read only for members who are
             * not offline, and platform is skipped for packets carrying from_global_id, which
             * leaves it at 0.
             */
            private Member(JSONObject user) throws Throwable {
                mJID = user.getString("jid");
                mFirstName = user.getString("firstName");
                mLastName = user.optString("lastName");
                mStatus = Integer.parseInt(user.getString("status"));
                mLogoutTime = Long.parseLong(user.getString("logoutTime"));
                // notInChat becomes true only for the exact string "true", which is what serialize
                // writes.
                mNotInChat = user.has("notInChat") && user.getString("notInChat").equals("true");

                if (mStatus != TalkStatus.SRV_STATUS_OFFLINE) {
                    mTextStatus = user.optString("textStatus");
                    if (!user.has("from_global_id")) {
                        String platform = user.optString("platform");
                        mPlatform = StringUtils.isEmpty(platform) ? 0 : Integer.parseInt(platform);
                    }
                }
            }

            /**
             * Writes the same keys the constructor reads, with numbers as strings, so a stored
             * member can be rebuilt with new Member on the next load. textStatus and platform are
             * written for every member, but the constructor reads them back only for members who
             * are not offline.
             */
            private JSONObject serialize() throws Throwable {
                JSONObject object = new JSONObject();
                object.put("jid", mJID);
                object.put("firstName", mFirstName);
                object.put("lastName", mLastName);
                object.put("status", String.valueOf(mStatus));
                object.put("textStatus", mTextStatus);
                object.put("logoutTime", String.valueOf(mLogoutTime));
                object.put("platform", String.valueOf(mPlatform));
                object.put("notInChat", String.valueOf(mNotInChat));

                return object;
            }

            /**
             * Applies a presence packet: a missing textStatus becomes an empty string and a
             * missing ts resets the last online time to 0. Platform changes only when the new
             * status is not offline, so a member going offline keeps the platform they last
             * reported, and wasOnlineFromMobile keeps answering for it.
             */
            private void patchStatus(JSONObject status_packet) throws Throwable {
                mStatus = Integer.parseInt(status_packet.getString("status"));
                mTextStatus = status_packet.optString("textStatus");
                mLogoutTime = status_packet.has("ts") ? Long.parseLong(status_packet.getString("ts")) : 0;
                if (mStatus != TalkStatus.SRV_STATUS_OFFLINE) {
                    String platform = status_packet.optString("platform");
                    mPlatform = StringUtils.isEmpty(platform) ? 0 : Integer.parseInt(platform);
                }
            }

            /**
             * True for the platform codes 1, 2 and 4 only; 0, the default when the field is absent
             * or empty, gives false.
             */
            public boolean wasOnlineFromMobile() {
                return mPlatform == 1 || mPlatform == 2 || mPlatform == 4;
            }

            /**
             * 0 when the last applied status packet had no ts.
             */
            public long getLastOnlineTime() {
                return mLogoutTime;
            }

            public String getJID() {
                return mJID;
            }

            public int getStatus() {
                return mStatus;
            }

            /**
             * The name is resolved through NameTool by JID rather than taken from mFirstName and
             * mLastName; element 0 is used as the first name and element 1 as the last name.
             */
            public CharSequence getDisplayName() {
                String[] full_name = NameTool.getFullNameForChatAbility(mJID);
                String first_name = full_name[0];
                String last_name = full_name[1];
                CharSequence result = NameFormatter.getForDisplay(first_name, last_name);
                return result;
            }

            public String[] getDisplayNameStringRaw() {
                return NameTool.getFullNameForChatAbility(mJID);
            }

            public String getDisplayNameString() {
                String[] full_name = NameTool.getFullNameForChatAbility(mJID);
                String first_name = full_name[0];
                String last_name = full_name[1];
                return NameFormatter.getForDisplayString(first_name, last_name);
            }

            /**
             * Orders by status priority first, checking TalkStatus.isMorePriorityStatus in both
             * directions, so a member with the higher-priority status sorts ahead whatever the
             * names. Only when neither status outranks the other are the display names compared
             * ignoring case; equal priority and equal names compare as 0.
             */
            @Override
            public int compareTo(Member another) {
                if (TalkStatus.isMorePriorityStatus(mStatus, another.mStatus)) {
                    return -1;
                } else if (TalkStatus.isMorePriorityStatus(another.mStatus, mStatus)) {
                    return 1;
                }

                return getDisplayNameString().compareToIgnoreCase(another.getDisplayNameString());
            }
        }

        private String mJID;
        private String mTopic;
        private boolean mPinned;
        private long mCreated;
        /**
         * Read marker as received from the server; it is stored in the markRead column, while the
         * read position used for syncing is kept by SidManager.
         */
        private long mMarkRead;
        /**
         * One of ROOM_STATUS_OFFLINE, ROOM_STATUS_ONLINE or ROOM_STATUS_KICKED.
         */
        private int mChatStatus;
        /**
         * JIDs of up to four members whose avatars stand for the room; calculateUsersAvatars
         * recomputes it whenever the member set changes.
         */
        private String[] mMembersAvatarsJids;
        /**
         * Insertion-ordered so that iteration follows the sort order: every writer sorts the
         * members, clears the map and re-inserts them in that order. The map is also the lock for
         * member access.
         */
        private Map<String, Member> mMembers = new LinkedHashMap<>();

        /**
         * Reads one row of "select * from rooms", so the indexes follow the column order in init:
         * 1 jid, 2 topic, 3 pinned, 4 created, 5 markRead, 6 chatStatus, 7 members. A members
         * column that fails to parse is only logged, so the room still loads.
         */
        private Room(Cursor cursor) {
            mJID = cursor.getString(1);
            mTopic = cursor.getString(2);
            mPinned = cursor.getInt(3) == 1 ? true : false;
            mCreated = cursor.getLong(4);
            mMarkRead = cursor.getLong(5);
            mChatStatus = cursor.getInt(6);

            // mChatStatus is assigned before this call because parseMembers ignores the member
            // list of a kicked room.
            try {
                parseMembers(new JSONArray(cursor.getString(7)), false, null);
            } catch (Throwable ignored) {
                if (LOG.isLogEnabled())
                    LOG.DO(Rooms.TAG, "Error happened while reading room from database", ignored);
            }

            // Every room that is constructed opens its chat in ChatManager, whichever source it
            // came from.
            ChatManager.open(mJID);
        }

        private Room(JSONObject room, Map<String, FastFillContainer> catched_vcards) throws Throwable {
            update(room, catched_vcards);

            ChatManager.open(mJID);
        }

        /**
         * Overwrites each room field from a server object. pinned counts as true only for "1", and
         * the numeric fields arrive as strings. A missing key throws partway, which leaves the
         * fields already assigned changed and the members untouched.
         */
        private void update(JSONObject room, Map<String, FastFillContainer> catched_vcards) throws Throwable {
            mJID = room.getString("jid");
            mTopic = room.getString("topic");
            mPinned = "1".equals(room.getString("pinned"));
            mCreated = Long.parseLong(room.getString("created"));
            mMarkRead = Long.parseLong(room.getString("markRead"));
            mChatStatus = Integer.parseInt(room.getString("chatStatus"));

            // chatStatus is assigned above first, so parseMembers sees whether the room is now
            // kicked.
            parseMembers(room.getJSONArray("members"), true, catched_vcards);
        }

        /**
         * Replaces the whole member map from a JSON array. For a kicked room the array is ignored
         * and only the avatars are recomputed from the current members. For server data the name
         * and avatar fields are forwarded either into the caller's catched_vcards map for batch
         * handling or straight to VCardsBaseA; data read back from the database is not forwarded.
         */
        private void parseMembers(JSONArray members_json, boolean from_server, Map<String, FastFillContainer> catched_vcards) throws Throwable {
            if (isKicked()) {
                Room.this.calculateUsersAvatars();
                return;
            }

            final int length = members_json.length();
            ArrayList<Member> users = new ArrayList<Member>();
            Member member;
            JSONObject member_json;
            for (int k = 0; k < length; ++k) {
                member_json = members_json.getJSONObject(k);
                // A member that fails to parse throws out of the method before the map is touched,
                // so the previous members stay in place.
                member = new Member(member_json);

                // the own profile is not listed among the members
                if ((!ProfileDataManager.getJID().equals(member.mJID))) {
                    if (from_server && catched_vcards != null) {
                        FastFillContainer.fillUpMap(catched_vcards, member.mJID, member_json.optString("firstName"), member_json.optString("lastName"), member_json.optString("avatar"));
                    } else if (from_server && catched_vcards == null) {
                        FastFillContainer container = new FastFillContainer(member_json);
                        VCardsBaseA.appendGrabbedData(member.mJID, container);
                    }
                    users.add(member);
                }
            }

            // Sorting happens on the local list outside the lock, and the map is rebuilt in one
            // locked step, so locked readers see either the old member set or the new one.
            Collections.sort(users);
            synchronized (mMembers) {
                mMembers.clear();
                for (Member temp : users) {
                    mMembers.put(temp.mJID, temp);
                }
                Room.this.calculateUsersAvatars();
            }
            Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
        }

        /**
         * Marks members offline in memory only; the stored members column keeps the earlier
         * statuses, which pickMembersStatusesFromDB can read back later.
         */
        private void setMembersOffline() {
            synchronized (mMembers) {
                for (Member member : mMembers.values()) {
                    member.mStatus = TalkStatus.SRV_STATUS_OFFLINE;
                }

                Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
            }
        }

        /**
         * Picks min(members, 4) avatar JIDs in a way that depends only on the room JID and the
         * member JIDs. Members are first sorted by JID ignoring case, so their status order plays
         * no part. Characters from index 1 onward are then read two at a time as hex bytes. Each
         * byte, with 0 replaced by 255, is taken modulo the number of remaining candidates, and
         * that candidate is removed, so no member is picked twice.
         */
        private void calculateUsersAvatars() {
            ArrayList<Member> users = new ArrayList<>();
            synchronized (mMembers) {
                users.addAll(mMembers.values());
            }

            if (users.size() == 0) {
                mMembersAvatarsJids = new String[0];
                return;
            }

            Collections.sort(users, new Comparator<Member>() {
                @Override
                public int compare(Member user_a, Member user_b) {
                    return user_a.mJID.compareToIgnoreCase(user_b.mJID);
                }
            });

            final int users_count = users.size();
            // A single member needs no selection, so the hex loop is skipped.
            if (users_count == 1) {
                Member member = users.get(0);
                String user_jid = member.getJID();
                String[] result = new String[]{user_jid};
                mMembersAvatarsJids = result;
                return;
            }

            int limited_users_count = users_count;
            if (limited_users_count > 4) {
                limited_users_count = 4;
            }

            // Both limited_users_count and count equal min(users_count, 4).
            final int count = Math.min(users_count, 4);
            final String[] result = new String[count];

            // Positions in users that have not been picked yet.
            ArrayList<Integer> indices = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                indices.add(i);
            }

            // hex pairs of the room jid pick the members whose avatars are shown
            String muc_sub_id = mJID.substring(1, limited_users_count * 2 + 1);
            int help_index = 0;
            for (int i = 0; i < muc_sub_id.length(); i += 2) {
                String hex_pair = muc_sub_id.substring(i, i + 2);
                int b = Integer.parseInt(hex_pair, 16);
                if (b == 0) {
                    b = 255;
                }

                // ArrayList.remove(int) removes by position and returns the stored member index.
                // Example with six members: the pair "0a" gives 10 % 6 = 4, so member 4 is taken
                // and five candidates remain; a following pair "00" becomes 255, and 255 % 5 = 0
                // picks member 0.
                int index = b % indices.size();
                index = indices.remove(index);

                String user_jid = users.get(index).getJID();
                result[help_index++] = user_jid;
            }

            mMembersAvatarsJids = result;
        }

        /**
         * Cleared first because callers reuse one ContentValues across rooms. Every column except
         * _id is filled, so the same values serve both insert and update.
         */
        private void fillContentValues(ContentValues cvs) throws Throwable {
            cvs.clear();

            cvs.put(COLUMN_JID, mJID);
            cvs.put(COLUMN_TOPIC, mTopic);
            cvs.put(COLUMN_PINNED, mPinned ? 1 : 0);
            cvs.put(COLUMN_CREATED, mCreated);
            cvs.put(COLUMN_MARKREAD, mMarkRead);
            cvs.put(COLUMN_CHAT_STATUS, mChatStatus);
            cvs.put(COLUMN_MEMBERS, serializeUsers());
        }

        /**
         * Members are written in map order, which is the current sort order; holding the lock
         * keeps other writers from changing the map during the loop.
         */
        private String serializeUsers() throws Throwable {
            JSONArray members_json = new JSONArray();
            synchronized (mMembers) {
                for (Member member : mMembers.values()) {
                    members_json.put(member.serialize());
                }
            }
            return members_json.toString();
        }

        /**
         * Returns a new list in sort order; the Member objects themselves are shared with the
         * room.
         */
        public ArrayList<Member> getMembers() {
            synchronized (mMembers) {
                ArrayList<Member> result = new ArrayList<Member>();
                for (Member member : mMembers.values()) {
                    result.add(member);
                }
                return result;
            }
        }

        public String getTopic() {
            return mTopic;
        }

        public String getJID() {
            return mJID;
        }

        public boolean isConnected() {
            return mChatStatus == ROOM_STATUS_ONLINE;
        }

        /**
         * Unlike isConnected, also depends on the static mLoggedIn flag: while logged out, every
         * room reports disconnected.
         */
        public boolean isDisconnected() {
            return !mLoggedIn || mChatStatus == ROOM_STATUS_OFFLINE || mChatStatus == ROOM_STATUS_KICKED;
        }

        /**
         * Sends one chat-modify request carrying the JIDs to add and the JIDs to remove. An empty
         * array leaves out its argument, and both arrays must be non-null. Nothing is sent while
         * the long-poll connection is down. The local member map is not changed here;
         * proceedNewMembers and proceedKickedMembers change it.
         */
        public void modifyUsers(final String[] invite_jids, final String[] remove_jids) {
            if (LongPollConnection.isConnected()) {
                Method method = new Method(Addresses.getMethodChatModify());
                method.putArgument("chatJid", mJID);
                if (invite_jids.length > 0) {
                    JSONArray add_jids = new JSONArray();
                    for (String jid : invite_jids) {
                        add_jids.put(jid);
                    }
                    method.putArgument("addJids", add_jids);
                }
                if (remove_jids.length > 0) {
                    JSONArray inviteJids = new JSONArray();
                    for (String remove_jid : remove_jids) {
                        inviteJids.put(remove_jid);
                    }
                    method.putArgument("removeJids", inviteJids);
                }
                method.execute(null);
            }
        }

        public boolean hasMember(String jid) {
            synchronized (mMembers) {
                return mMembers.containsKey(jid);
            }
        }

        /**
         * Handles an info-change signal. A topic change is checked first, so a signal carrying
         * both topic and pinned applies only the topic. Only the changed column is written, and
         * the room-map lock is held throughout, so the field and its stored row change together.
         */
        protected void proceedInfoUpdate(JSONObject signal) throws Throwable {
            synchronized (mRoomsMap) {
                JSONObject updated = signal.getJSONObject("updated");
                if (updated.has("topic")) {
                    String from = signal.getString("from");

                    String new_topic = updated.getString("topic");
                    mTopic = new_topic;
                    synchronized (mDatabaseSync) {
                        ContentValues cvs = new ContentValues();
                        cvs.put(COLUMN_TOPIC, new_topic);
                        mDB.update(TABLE_NAME, cvs, COLUMN_JID + "=?", new String[]{mJID});
                    }

                    // The initiator named in the event is the own profile name when the change
                    // came from this account, a member's display name when the sender is known,
                    // and otherwise the raw JID from the signal.
                    String initiator_str = from;
                    if (ProfileDataManager.getJID().equals(from)) {
                        initiator_str = NameFormatter.getForDisplayString(ProfileDataManager.getName(), ProfileDataManager.getSurname());
                    } else {
                        Member member = mMembers.get(from);
                        if (member != null) {
                            initiator_str = member.getDisplayNameString();
                        }
                    }

                    // In this class event type 1 is used for topic changes, 2 for added members
                    // and 3 for removed members.
                    ChatManager.postMessage(new MucEventMessage(mJID, 1, initiator_str, new_topic));

                    Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);

                } else if (updated.has("pinned")) {
                    String new_pinned = updated.getString("pinned");
                    mPinned = "1".equals(new_pinned);

                    synchronized (mDatabaseSync) {
                        ContentValues cvs = new ContentValues();
                        cvs.put(COLUMN_PINNED, mPinned ? 1 : 0);
                        mDB.update(TABLE_NAME, cvs, COLUMN_JID + "=?", new String[]{mJID});
                    }

                    Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
                }
            }
        }

        /**
         * A power-on from another member only clears that member's notInChat flag and stores the
         * members column. From the own JID it means this account rejoined: history is requested
         * from the current sid, the room goes online with the topic and members taken from the
         * signal's chat object, and the whole row is rewritten. Both paths then call
         * requestRoomHistory.
         */
        protected void proceedPowerOn(JSONObject signal) throws Throwable {
            String initiator = signal.getString("from");
            if (!ProfileDataManager.getJID().equals(initiator)) {
                Member member = mMembers.get(initiator);
                if (member != null) {
                    member.mNotInChat = false;
                } else {
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Received power on from " + initiator + " who was not found in " + mJID);
                    }
                }

                saveSelfMembers();
                Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
            } else {
                long from_sid = SidManager.getSid(mJID);
                HistoryRequestsManager.requestHistoryFromSid(mJID, from_sid, null);

                synchronized (Rooms.mRoomsMap) {
                    JSONObject room_json = signal.getJSONObject("chat");
                    mChatStatus = ROOM_STATUS_ONLINE;
                    mTopic = room_json.getString("topic");
                    parseMembers(room_json.getJSONArray("members"), true, null);
                }
                saveSelf();

                Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
            }

            requestRoomHistory(mJID);
        }

        /**
         * Mirrors proceedPowerOn without the history requests. Another member gets notInChat set,
         * while the own JID sets the room offline and rewrites the row; the members are kept.
         */
        protected void proceedPowerOff(JSONObject signal) throws Throwable {
            String initiator = signal.getString("from");
            if (!ProfileDataManager.getJID().equals(initiator)) {

                synchronized (mMembers) {
                    Member member = mMembers.get(initiator);
                    if (member != null) {
                        member.mNotInChat = true;
                    } else {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Received power off from " + initiator + " who was not found in " + mJID);
                        }
                    }
                }

                saveSelfMembers();
                Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
            } else {
                synchronized (Rooms.mRoomsMap) {
                    mChatStatus = ROOM_STATUS_OFFLINE;
                }
                saveSelf();

                Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
            }
        }

        /**
         * Rewrites every column of this room's row by JID. The room-map lock is taken before
         * mDatabaseSync, and serializeUsers takes mMembers inside both.
         */
        private void saveSelf() throws Throwable {
            synchronized (Rooms.mRoomsMap) {
                synchronized (mDatabaseSync) {
                    ContentValues cvs = new ContentValues();
                    fillContentValues(cvs);
                    mDB.update(TABLE_NAME, cvs, COLUMN_JID + "=?", new String[]{mJID});
                }
            }
        }

        /**
         * Returns true only when the sender is a member of this room and the patch succeeded; the
         * static caller then stores the members and signals. The map is re-sorted because status
         * is the primary sort key. A malformed packet is logged and reported as not patched.
         */
        private boolean proceedNewStatus(JSONObject packet) throws Throwable {
            String from = packet.getString("from");

            boolean patched = false;
            synchronized (mMembers) {
                Member member = mMembers.get(from);

                if (member != null) {
                    try {
                        member.patchStatus(packet);

                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Member " + member.mJID + " status patched to " + TalkStatus.toString(member.mStatus));
                        }

                        ArrayList<Member> users = new ArrayList<>();
                        users.addAll(mMembers.values());
                        Collections.sort(users);

                        mMembers.clear();
                        for (Member temp : users) {
                            mMembers.put(temp.mJID, temp);
                        }

                    } catch (Throwable ignored) {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Error while patching member " + from + " status in room " + mJID);
                        }
                        return patched;
                    }

                    patched = true;
                }

                return patched;
            }
        }

        /**
         * key names the packet field that holds the member JID. Both name fields are required, and
         * a missing one is logged and reported as not patched. The new names are kept on the
         * member and written out by serialize, and the map is re-sorted afterwards.
         */
        private boolean proceedNewName(JSONObject packet, String key) throws Throwable {
            String from = packet.getString(key);

            boolean patched = false;
            synchronized (mMembers) {
                Member member = mMembers.get(from);

                if (member != null) {
                    try {
                        String first_name = packet.getString("firstName");
                        String last_name = packet.getString("lastName");

                        if (StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(last_name)) {
                        }
                        member.mFirstName = packet.getString("firstName");
                        member.mLastName = packet.getString("lastName");

                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Member " + member.mJID + " name patched to " + NameFormatter.getForDisplayString(member.mFirstName, member.mLastName));
                        }

                        ArrayList<Member> users = new ArrayList<>();
                        users.addAll(mMembers.values());
                        Collections.sort(users);

                        mMembers.clear();
                        for (Member temp : users) {
                            mMembers.put(temp.mJID, temp);
                        }

                    } catch (Throwable ignored) {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Error while patching member " + from + " name in room " + mJID);
                        }
                        return patched;
                    }

                    patched = true;
                }

                return patched;
            }
        }

        /**
         * from_global_id marks a sync packet. If the own JID is in the list, a sync packet removes
         * the room outright, while a live packet keeps the room as kicked with no members and
         * saves the row. Either way processing returns at that JID, so later JIDs in the same list
         * and the final save are skipped. Every other JID that matches a member is removed and
         * posts a type 3 event.
         */
        protected void proceedKickedMembers(JSONObject signal) throws Throwable {
            boolean from_server = signal.has("from_global_id");
            String from = signal.getString("from");
            JSONArray kicked_jids = signal.getJSONArray("userJids");

            if (LOG.isLogEnabled()) {
                LOG.DO(TAG, "Processing CHAT_KICK. Sync=" + from_server + "   Initiator=" + from + "   JidsCount=" + kicked_jids.length());
            }

            synchronized (mRoomsMap) {
            synchronized (mMembers) {
                Member member;

                String kicked;
                for (int i = 0; i < kicked_jids.length(); i++) {
                    kicked = kicked_jids.getString(i);
                    if (ProfileDataManager.getJID().equals(kicked)) {
                        if (from_server) {
                            if (LOG.isLogEnabled()) {
                                LOG.DO(TAG, "Processing CHAT_KICK. Sync removal of self jid. Removing room.");
                            }

                            removeRoom(mJID);
                        } else {
                            mMembers.clear();
                            Room.this.calculateUsersAvatars();
                            mChatStatus = ROOM_STATUS_KICKED;
                            saveSelf();

                            Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
                            Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
                        }

                        return;
                    }

                    // JIDs that are not in the map are skipped without an event.
                    member = mMembers.remove(kicked_jids.get(i));
                    if (member != null) {
                        String removed = member.getDisplayNameString();

                        String initiator = from;
                        if (ProfileDataManager.getJID().equals(from)) {
                            initiator = NameFormatter.getForDisplayString(ProfileDataManager.getName(), ProfileDataManager.getSurname());
                        } else {
                            Member initiatorMember = mMembers.get(from);
                            if (initiatorMember != null) {
                                initiator = initiatorMember.getDisplayNameString();
                            }
                        }

                        ChatManager.postMessage(new MucEventMessage(mJID, 3, initiator, removed));
                    }
                }
            }
            }

            // Avatars are recomputed after the loop because removed members may have been among
            // those shown.
            Room.this.calculateUsersAvatars();
            saveSelfMembers();
            Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
        }

        /**
         * Merges the members from the signal and posts one type 2 event per parsed member, naming
         * the initiator the same way as proceedInfoUpdate, then stores the members column.
         */
        protected void proceedNewMembers(JSONObject signal) throws Throwable {
            String from = signal.getString("from");
            JSONArray members = signal.getJSONArray("members");
            Collection<Member> added_members = parseAndAppendMembers(members);

            for (Member member : added_members) {
                String initiator = from;
                String added = member.getDisplayNameString();
                if (ProfileDataManager.getJID().equals(from)) {
                    initiator = NameFormatter.getForDisplayString(ProfileDataManager.getName(), ProfileDataManager.getSurname());
                } else {
                    Member initiatorMember = mMembers.get(from);
                    if (initiatorMember != null) {
                        initiator = initiatorMember.getDisplayNameString();
                    }
                }

                ChatManager.postMessage(new MucEventMessage(mJID, 2, initiator, added));
            }

            saveSelfMembers();
            Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, mJID);
        }

        /**
         * Writes only the members column, leaving status, topic and the other stored fields as
         * they were.
         */
        private void saveSelfMembers() throws Throwable {
            synchronized (mDatabaseSync) {
                ContentValues cvs = new ContentValues();
                cvs.put(COLUMN_MEMBERS, serializeUsers());
                mDB.update(TABLE_NAME, cvs, COLUMN_JID + "=?", new String[]{mJID});
            }
        }

        /**
         * Unlike parseMembers, this adds to the existing map instead of replacing it, does not
         * filter out the own JID, and always passes the name and avatar fields to VCardsBaseA. A
         * JID that is already present is replaced by the new entry and still counts as added.
         * Duplicates within the array collapse to the last one, because the result is keyed by
         * JID.
         */
        private Collection<Member> parseAndAppendMembers(JSONArray members_json) throws Throwable {
            final int length = members_json.length();
            Map<String, Member> added_members = new HashMap<String, Member>();
            Member member;
            JSONObject member_json;
            for (int k = 0; k < length; ++k) {
                member_json = members_json.getJSONObject(k);
                member = new Member(member_json);

                FastFillContainer container = new FastFillContainer(member_json);
                VCardsBaseA.appendGrabbedData(member.mJID, container);

                added_members.put(member.mJID, member);
            }

            synchronized (mMembers) {
                mMembers.putAll(added_members);

                ArrayList<Member> sort_members = new ArrayList<>();
                sort_members.addAll(mMembers.values());
                Collections.sort(sort_members);

                mMembers.clear();
                for (Member member1 : sort_members) {
                    mMembers.put(member1.mJID, member1);
                }

                Room.this.calculateUsersAvatars();
            }

            return added_members.values();
        }

        /**
         * Copies the fields into a new RoomUIInfo and clones the avatar array, so the caller
         * cannot change the room's own array.
         */
        public RoomUIInfo asInfo() {
            RoomUIInfo info = new RoomUIInfo();

            info.mJID = mJID;
            info.mChatStatus = mChatStatus;
            info.mTopic = mTopic;
            info.mCreated = mCreated;
            info.mPinned = mPinned;
            info.mAvatars = mMembersAvatarsJids.clone();

            return info;
        }

        public String[] getMembersAvatars() {
            return mMembersAvatarsJids.clone();
        }

        public boolean isAutojoin() {
            return mChatStatus == ROOM_STATUS_ONLINE;
        }

        public boolean isKicked() {
            return mChatStatus == ROOM_STATUS_KICKED;
        }
    }

    public static int ROOM_STATUS_OFFLINE = 0;
    public static int ROOM_STATUS_ONLINE = 1;
    public static int ROOM_STATUS_KICKED = 2;

    /**
     * The rooms table lives in its own database file under the app data path.
     */
    private static final String DATABASE_PATH = FastResources.APP_DATA_PATH + "talk_rooms.db";
    private static final String TABLE_NAME = "rooms";
    private static final String TAG = "TalkRooms";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_JID = "jid";
    private static final String COLUMN_TOPIC = "topic";
    private static final String COLUMN_PINNED = "pinned";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_MARKREAD = "markRead";
    private static final String COLUMN_CHAT_STATUS = "chatStatus";
    private static final String COLUMN_MEMBERS = "members";

    /**
     * Lock held around use of mDB and around its creation in init.
     */
    private static final Object mDatabaseSync = new Object();
    /**
     * Stays null until init finishes; clear uses that to choose between deleting the file and
     * deleting rows.
     */
    private static SQLiteDatabase mDB;

    /**
     * Opens or creates the database once; later calls find mDB set and do nothing. Saved rooms are
     * loaded into mRoomsMap before mDB is assigned, so a non-null mDB means the map is already
     * filled. Methods that use mDB dereference it directly, so init must come first.
     */
    public static void init() {
        synchronized (mDatabaseSync) {
            if (mDB == null) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                db.setPageSize(512);
                db.execSQL("pragma auto_vacuum = 0");
                // The SQLiteDatabase internal locking is turned off; callers hold mDatabaseSync
                // around database use.
                db.setLockingEnabled(false);

                // Check if needed table exists
                final String query = "select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME + "'";
                Cursor cursor = db.rawQuery(query, null);
                if (cursor == null || cursor.getCount() == 0) {
                    StringBuilder request = new StringBuilder("create table if not exists ").append(TABLE_NAME).append(" (");
                    request.append(COLUMN_ID).append(" integer primary key autoincrement").append(", ");
                    request.append(COLUMN_JID).append(" text").append(", ");
                    request.append(COLUMN_TOPIC).append(" text").append(", ");
                    request.append(COLUMN_PINNED).append(" integer").append(", ");
                    request.append(COLUMN_CREATED).append(" integer").append(", ");
                    request.append(COLUMN_MARKREAD).append(" integer").append(", ");
                    request.append(COLUMN_CHAT_STATUS).append(" integer").append(", ");
                    request.append(COLUMN_MEMBERS).append(" text").append(")");
                    db.execSQL(request.toString());

                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Creating table with indices");
                } else {
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Table already present");
                }
                if (cursor != null)
                    cursor.close();

                Rooms.prepareRooms(db);

                mDB = db;
            }
        }
    }

    /**
     * Without an open database the file itself is deleted, and the in-memory map is left alone;
     * with one, all rows and all rooms in memory are dropped.
     */
    public static void clear() {
        synchronized (mRoomsMap) {
            synchronized (mDatabaseSync) {
                if (mDB == null) {
                    FileUtils.delete(DATABASE_PATH);
                } else {
                    if (mDB != null) mDB.delete(TABLE_NAME, null, null);
                    mRoomsMap.clear();
                }
            }
        }
    }

    /**
     * Builds the rooms in a local map and swaps it in under the lock. A JID stored twice keeps its
     * later row, and each Room constructor also opens its chat.
     */
    private static void prepareRooms(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Rooms cursor count is " + cursor.getCount());

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        Map<String, Room> rooms = new HashMap<String, Rooms.Room>();
        Room room;
        cursor.moveToFirst();
        for (int i = 0, length = cursor.getCount(); i < length; i++) {
            room = new Room(cursor);
            rooms.put(room.mJID, room);
            cursor.moveToNext();
        }

        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Rooms prepared. Count is " + rooms.size());

        synchronized (mRoomsMap) {
            mRoomsMap.clear();
            mRoomsMap.putAll(rooms);
        }

        cursor.close();
    }

    /**
     * Full sync from the server's room list. Listed rooms are inserted or updated, and rooms that
     * are not listed are deleted and their chats closed. All database writes run in one
     * transaction, which endTransaction closes even when parsing throws, and the exception is
     * passed on. catched_vcards collects member name and avatar data for the caller instead of
     * sending it one member at a time.
     */
    public static void handleRoomsReceived(JSONArray json, Map<String, FastFillContainer> catched_vcards) throws Throwable {
        synchronized (mRoomsMap) {
            synchronized (mDatabaseSync) {
                SQLiteDatabase database = mDB;
                Map<String, Room> room_map = mRoomsMap;

                Set<String> non_touched_rooms;
                non_touched_rooms = new HashSet<String>();
                Room room;
                ContentValues inserter = new ContentValues();

                non_touched_rooms.addAll(room_map.keySet());

                database.beginTransaction();
                try {
                    final int length = json.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject room_json = json.getJSONObject(i);
                        String roomJID = room_json.getString("jid");

                        room = room_map.get(roomJID);

                        // The larger read position wins. With 120 from the server and 100 locally,
                        // 120 is saved; with 100 from the server and 150 locally, 150 is sent to
                        // the server; equal values need nothing.
                        long recvMarkReadSid = Long.parseLong(room_json.getString("markRead"));
                        long localReadSid = SidManager.getReadSid(roomJID);

                        if (recvMarkReadSid > localReadSid) {
                            SidManager.saveReadSid(roomJID, recvMarkReadSid);
                        } else if (localReadSid > recvMarkReadSid) {
                            TalkProto.sendReadNotify(roomJID, localReadSid);
                        }

                        if (room == null) {
                            room = new Room(room_json, catched_vcards);
                            room_map.put(room.mJID, room);
                            room.fillContentValues(inserter);
                            database.insert(TABLE_NAME, null, inserter);

                        } else {
                            // Rooms still left in non_touched_rooms after the loop were missing
                            // from the server list.
                            non_touched_rooms.remove(roomJID);
                            room.update(room_json, catched_vcards);

                            room.fillContentValues(inserter);
                            database.update(TABLE_NAME, inserter, COLUMN_JID + "=?", new String[]{roomJID});
                            if (LOG.isLogEnabled())
                                LOG.DO(TAG, "Room " + roomJID + " successfully parsed and updated. members count is " + room.mMembers.size());
                        }
                    }

                    // rooms missing from the server list are dropped
                    int affected;
                    for (String jid : non_touched_rooms) {
                        room_map.remove(jid);
                        affected = mDB.delete(TABLE_NAME, COLUMN_JID + "=?", new String[]{jid});
                        ChatManager.close(jid, true);
                        if (LOG.isLogEnabled())
                            LOG.DO(TAG, "Room " + jid + " removed from database. Affected: " + affected);
                    }

                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Rooms successfully parsed. Rooms count is " + room_map.size());

                    Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);

                    // Without this call endTransaction rolls back every insert, update and delete
                    // above.
                    database.setTransactionSuccessful();

                } catch (Throwable t) {
                    throw t;

                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Memory only; the members columns keep their stored statuses.
     */
    public static void setAllMembersOffline() {
        synchronized (Rooms.mRoomsMap) {
            for (Room room : Rooms.mRoomsMap.values()) {
                room.setMembersOffline();
            }
        }
    }

    /**
     * Re-reads the members column of each row into the matching in-memory room, restoring the
     * stored statuses, for example after setAllMembersOffline. A row whose JID has no loaded room
     * throws inside the try and is only logged.
     */
    public static void pickMembersStatusesFromDB() {
        synchronized (mRoomsMap) {
            synchronized (Rooms.mDatabaseSync) {
                Cursor cursor = mDB.rawQuery("select * from " + TABLE_NAME, null);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }

                final Map<String, Room> rooms_map = Rooms.mRoomsMap;
                cursor.moveToFirst();
                for (int i = 0, length = cursor.getCount(); i < length; i++) {
                    final String key = cursor.getString(1);
                    final Room room = rooms_map.get(key);
                    try {
                        room.parseMembers(new JSONArray(cursor.getString(7)), false, null);
                    } catch (Throwable t) {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Error restoring users from DB in room " + key, t);
                        }
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }
        }

    }


    /**
     * Collects name and avatar data for every member across the server's room list into container.
     * A JID already in the map keeps its first entry, and members without a jid are skipped.
     */
    protected static void grabVCards(Map<String, FastFillContainer> container, JSONArray rooms) throws Throwable {
        synchronized (Rooms.mRoomsMap) {
            JSONArray members;
            JSONObject room, member;
            for (int i = 0; i < rooms.length(); i++) {
                room = rooms.getJSONObject(i);
                members = room.getJSONArray("members");

                String key;
                for (int j = 0; j < members.length(); j++) {
                    member = members.getJSONObject(j);

                    key = member.optString("jid");
                    if (!StringUtils.isEmpty(key) && !container.containsKey(key)) {
                        container.put(key, new FastFillContainer(member));
                    }
                }
            }
        }
    }

    /**
     * A sync packet is treated as coming from the own account. A known room is changed only when
     * it is kicked: it then goes back online with the topic and members from the packet. An
     * unknown room is inserted, and the invite signal is sent only when another user sent the
     * invite. A room queued by putRoomToBeAutoOpened is launched once and removed from the queue.
     */
    protected static void handleInviteReceived(JSONObject packet) throws Throwable {
        String from;
        if (packet.has("from_global_id")) {
            from = ProfileDataManager.getJID();
        } else {
            from = packet.getString("jid");
        }

        JSONObject invited_room = packet.getJSONObject("chat");
        final String chat_jid = invited_room.getString("jid");

        Room room;
        synchronized (mRoomsMap) {
            synchronized (Rooms.mDatabaseSync) {
                if (Rooms.mRoomsMap.containsKey(chat_jid)) {
                    room = Rooms.mRoomsMap.get(chat_jid);
                    if (room.isKicked()) {
                        room.mChatStatus = Rooms.ROOM_STATUS_ONLINE;
                        room.mTopic = invited_room.getString("topic");
                        room.parseMembers(invited_room.getJSONArray("members"), true, null);
                        room.saveSelf();

                        Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
                    }

                } else {
                    room = new Room(invited_room, null);
                    ContentValues inserter = new ContentValues();
                    SQLiteDatabase database = mDB;

                    room.fillContentValues(inserter);

                    Rooms.mRoomsMap.put(chat_jid, room);
                    database.insert(TABLE_NAME, null, inserter);

                    Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);

                    if (!ProfileDataManager.getJID().equals(from)) {
                        Signals.sendSignal(Signals.SIGNAL_INVITED_TO_ROOM, chat_jid, from);
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Invite for " + chat_jid + " received from " + from);
                        }


                    } else {
                        if (LOG.isLogEnabled()) {
                            LOG.DO(TAG, "Invite for " + chat_jid + " received from self (by room creation)");
                        }
                    }

                    synchronized (mRoomsToAutoOpen) {
                        if (mRoomsToAutoOpen.remove(chat_jid)) {
                            MainActivity.launch(chat_jid);
                        }
                    }
                }
            }
        }
    }

    /**
     * The same user can be a member of several rooms, so the packet is offered to each room. Every
     * room that reports a patch gets its members column rewritten and a members signal. One
     * ContentValues is reused and cleared after each update.
     */
    protected static void proceedNewStatus(JSONObject packet) throws Throwable {
        synchronized (mRoomsMap) {
            synchronized (mDatabaseSync) {
                ContentValues cv = null;
                boolean patched = false;
                for (Room room : mRoomsMap.values()) {
                    patched = room.proceedNewStatus(packet);
                    if (patched) {
                        if (cv == null)
                            cv = new ContentValues();

                        cv.put(COLUMN_MEMBERS, room.serializeUsers());

                        mDB.update(TABLE_NAME, cv, COLUMN_JID + "=?", new String[]{room.mJID});
                        cv.clear();

                        Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, room.mJID);
                    }
                }
            }
        }
    }

    /**
     * Packets with both names empty change nothing; otherwise this works like proceedNewStatus for
     * each room that holds the member.
     */
    protected static void proceedNewName(JSONObject packet, String key) throws Throwable {
        if (packet.has("from_global_id")) {
            // sync packets are ignored
            return;
        }

        String first_name = packet.getString("firstName");
        String last_name = packet.getString("lastName");

        if (!StringUtils.isEmpty(first_name) || !StringUtils.isEmpty(last_name)) {
            synchronized (mRoomsMap) {
                synchronized (mDatabaseSync) {
                    ContentValues cv = null;
                    boolean patched = false;
                    for (Room room : mRoomsMap.values()) {
                        patched = room.proceedNewName(packet, key);
                        if (patched) {
                            if (cv == null)
                                cv = new ContentValues();

                            cv.put(COLUMN_MEMBERS, room.serializeUsers());

                            mDB.update(TABLE_NAME, cv, COLUMN_JID + "=?", new String[]{room.mJID});
                            cv.clear();

                            Signals.sendSignal(Signals.SIGNAL_ROOM_MEMBERS_UPDATED, room.mJID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Read by Room.isDisconnected and set through setLoggegIn.
     */
    private static boolean mLoggedIn;

    protected static void setLoggegIn(boolean value) {
        mLoggedIn = value;
    }

    /**
     * A sid of 0 or less means no position is known for the room, so the initial history is
     * requested; otherwise history continues from the stored sid. In both cases, a failed request
     * while the network is unavailable triggers LongPollConnection.reconnect.
     */
    private static void requestRoomHistory(final String roomJid) {
        long fromSid = SidManager.getSid(roomJid);
        if (fromSid <= 0) {
            HistoryRequestsManager.RequestCallback callback = new HistoryRequestsManager.RequestCallback() {
                @Override
                public void onResult(boolean resbool, String jid) {
                    boolean avaliable = Network.isNetworkAvailable();

                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Room " + jid + " request was successfull: " + resbool + "   " + "network available: " + avaliable);
                    }

                    if ((!resbool) && (!avaliable)) {
                        LongPollConnection.reconnect(false, true);
                    }
                }
            };

            HistoryRequestsManager.requestInitialHistory(callback, roomJid);
        } else {
            HistoryRequestsManager.RequestCallback callback = new HistoryRequestsManager.RequestCallback() {
                @Override
                public void onResult(boolean resbool, String jid) {
                    boolean avaliable = Network.isNetworkAvailable();

                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Room " + jid + " request was successfull: " + resbool + "   " + "network available: " + avaliable);
                    }

                    if ((!resbool) && (!avaliable)) {
                        LongPollConnection.reconnect(false, true);
                    }
                }
            };

            HistoryRequestsManager.requestHistoryFromSid(roomJid, fromSid, callback);
        }

    }

    /**
     * Sends the chat-online request and asks for history right away. The room status is not
     * changed here; proceedPowerOn sets it online. Nothing happens while disconnected.
     */
    public static void powerOnRoom(final String jid) {
        if (LongPollConnection.isConnected()) {
            Method method = new Method(Addresses.getMethodChatOnline());
            method.putArgument("chatJid", jid);
            method.execute(null);

            requestRoomHistory(jid);
        }
    }

    /**
     * Does nothing while disconnected; the room is set offline by proceedPowerOff, not here.
     */
    public static void powerOffRoom(final String jid) {
        if (LongPollConnection.isConnected()) {
            Method method = new Method(Addresses.getMethodChatOffline());
            method.putArgument("chatJid", jid);
            method.execute(null);
        }
    }

    /**
     * The room is removed locally only after the server answers OK; a failed reply or a missing
     * connection leaves it in place.
     */
    public static void leaveRoom(final String jid) {
        if (LongPollConnection.isConnected()) {
            Method method = new Method(Addresses.getMethodChatModify());
            method.putArgument("chatJid", jid);
            JSONArray remove_jids = new JSONArray();
            remove_jids.put(ProfileDataManager.getJID());
            method.putArgument("removeJids", remove_jids);
            method.execute(new Method.Callback() {
                @Override
                public void onResult(TalkPacket packet) {
                    if (packet.itIsOk()) {
                        removeRoom(jid);
                    }
                }
            });
        }
    }

    /**
     * Drops the room from memory and from the table and closes its chat; it is called after
     * leaving a room and for sync kicks of the own account.
     */
    private static void removeRoom(String roomJid) {
        synchronized (mRoomsMap) {
            synchronized (mDatabaseSync) {
                mRoomsMap.remove(roomJid);
                int affected = mDB.delete(TABLE_NAME, COLUMN_JID + "=?", new String[]{roomJid});
                ChatManager.close(roomJid, true);
                Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Room " + roomJid + " removed from database. Affected: " + affected);
            }
        }
    }

    /**
     * Empties both the map and the table under the two locks, then signals the change.
     */
    public static void dropAllRooms() {
        synchronized (mRoomsMap) {
            synchronized (mDatabaseSync) {
                mRoomsMap.clear();
                mDB.delete(TABLE_NAME, null, null);
                Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
            }
        }
    }

    public static boolean hasRoomWithJid(String jid) {
        synchronized (mRoomsMap) {
            return mRoomsMap.containsKey(jid);
        }
    }

    /**
     * Returns the name from the first room whose member map holds the JID, and HashMap iteration
     * order decides which room that is. When no room has the member, the result is the formatted
     * phone taken from the JID's name part, with an empty last name.
     */
    public static String[] getUserFullName(String jid) {
        synchronized (mRoomsMap) {
            Room.Member member;
            for (Room room : mRoomsMap.values()) {
                synchronized (room.mMembers) {
                    member = room.mMembers.get(jid);
                    if (member == null) {
                        continue;
                    }
                    return member.getDisplayNameStringRaw();
                }
            }
        }
        return new String[]{PhoneFormatter.formatPhone(JID.getNameFromFullID(jid)),""};
    }

    /**
     * All loaded rooms by JID; the map also serves as the outer lock for room state.
     */
    private static final Map<String, Room> mRoomsMap = new HashMap<String, Room>();

    public static Room getRoom(String jid) {
        synchronized (mRoomsMap) {
            return mRoomsMap.get(jid);
        }
    }

    /**
     * Snapshots every room under the lock, so the caller can use the result without holding it.
     */
    public static Map<String, Room.RoomUIInfo> getRoomsUIInfos() {
        synchronized (mRoomsMap) {
            Map<String, Room.RoomUIInfo> result = new HashMap<>();
            for (Room room : mRoomsMap.values()) {
                result.put(room.mJID, room.asInfo());
            }
            return result;
        }
    }

    /**
     * Appends to the caller's collection without clearing it first.
     */
    public static void grabPinnedJids(Collection<String> where) {
        synchronized (mRoomsMap) {
            for (Room room : mRoomsMap.values()) {
                if (room.mPinned) {
                    where.add(room.mJID);
                }
            }
        }
    }

    public static void grabRoomsJids(Collection<String> where) {
        synchronized (mRoomsMap) {
            for (Room room : mRoomsMap.values()) {
                where.add(room.mJID);
            }
        }
    }

    public static void grabRoomsOnlineJids(Collection<String> where) {
        synchronized (mRoomsMap) {
            for (Room room : mRoomsMap.values()) {
                if (room.isAutojoin()) {
                    where.add(room.mJID);
                }
            }
        }
    }

    /**
     * The JID must name a loaded room, because the lookup result is used directly.
     */
    public static boolean isConnected(String jid) {
        synchronized (mRoomsMap) {
            Room room = mRoomsMap.get(jid);
            return room.isConnected();
        }
    }

    //==== talking with server

    public static void modifyTopic(final String jid, final String newTopic) {
        // Sent without checking the connection; the local topic is changed by proceedInfoUpdate,
        // not here.
        Method method = new Method(Addresses.getMethodChatEdit());
        method.putArgument("chatJid", jid);
        method.putArgument("topic", newTopic);
        method.execute(null);
    }

    /**
     * "1" and "0" match how update and proceedInfoUpdate parse the pinned field.
     */
    protected static void setPinned(final String jid, final boolean pinned) {
        Method method = new Method(Addresses.getMethodChatEdit());
        method.putArgument("chatJid", jid);
        method.putArgument("pinned", pinned ? "1" : "0");
        method.execute(null);
    }

    //==== jids parsing

    public static String getMemberFromMucNew(String fullJID) {
        // When the split on "/" yields exactly two parts, the second is returned, otherwise the
        // first; a null or empty input gives "".
        String result;

        if (StringUtils.isEmpty(fullJID)) {
            result = "";
        } else {
            String[] parts = StringUtils.split(fullJID, "/");
            result = parts.length == 2 ? parts[1] : parts[0];
        }

        return result;
    }

    /**
     * Takes the part before the first slash. When there is no slash, or that part is empty, it
     * takes the text after the first underscore, or the whole string when there is no underscore.
     * Example: "abc/def" gives "abc", and "a_b_c" gives "b_c".
     */
    public static String getIDFromMucResource(String muc_jid) {
        String result;

        if (StringUtils.isEmpty(muc_jid)) {
            result = "";
        } else {
            result = getIDFromMucResource_old(muc_jid);

            if (StringUtils.isEmpty(result)) {
                if (!muc_jid.contains("_")) {
                    result = muc_jid;
                } else {
                    result = muc_jid.substring(muc_jid.indexOf('_') + 1, muc_jid.length());
                }
            }
        }

        return result;
    }

    /**
     * Returns null when there is no slash, which the caller treats as empty.
     */
    private static String getIDFromMucResource_old(String fullMucJID) {
        if (!fullMucJID.contains("/"))
            return null;

        return fullMucJID.substring(0, fullMucJID.indexOf('/'));
    }

    /**
     * JIDs of rooms to open in MainActivity once their invite arrives; handleInviteReceived
     * consumes each entry.
     */
    private static Set<String> mRoomsToAutoOpen = new HashSet<String>();

    public static void putRoomToBeAutoOpened(String jid) {
        synchronized (mRoomsToAutoOpen) {
            mRoomsToAutoOpen.add(jid);
        }
    }

    public static void removeRoomFromBeAutoOpened(String jid) {
        synchronized (mRoomsToAutoOpen) {
            mRoomsToAutoOpen.remove(jid);
        }
    }
}
