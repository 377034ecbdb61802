package com.brarefen.im.data.talkproto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.VCardsBaseA.FastFillContainer;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.CompareBridge;
import com.brarefen.im.data.interfaces.SearchableItem;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.OverlayContainer;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.FriendsRequestsTool;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The roster (contacts), the friend requests and the privacy lists of the account, kept in memory
 * and in a local database, fed by "execute" and by the long-poll events, changed through the
 * roster/privacy methods.
 *
 * Formats (every value is a JSON string; times are UTC ms; the same text is in
 * tools/contacts-protocol.md):
 * - roster item: {"jid", "status" (1|3|5|7|8), "logoutTime", "firstName"?, "lastName"?, "avatar"?,
 *   "textStatus"?, "platform"?, "pinned" ("1"|"0")?, "markRead" (read sid)?}; jid, status and
 *   logoutTime are required.
 * - request item: {"jid", "requestType", "created", "firstName"?, "lastName"?, "avatar"?};
 *   requestType 1 = incoming, 2 = sent by me and pending, 3 = a known user I may ask (no request
 *   sent); the names are those of jid.
 * - privacy item: {"jid", "rule" ("visible"|"ignored"), "firstName"?, "lastName"?}.
 * - roster/invite, roster/inviteAffirmative, roster/inviteNegative, roster/cancel: {"jid"}, the
 *   other user; the reply data is not read.
 * - privacy/manage: {"jid", "rule" ("visible"|"ignored"|"none"), "firstName"?, "lastName"?};
 *   "none" drops the rule, the names come with "ignored".
 * In every event below "jid" is the other user; "from_global_id" is present on the copies sent to
 * the devices of the user who acted.
 * - 104: {"jid", "rule" ("visible"|"ignored"|"none"), "firstName"?, "lastName"?}: rule set.
 * - 301: a request item plus "type": the request for jid is added or replaced.
 * - 302: a roster item plus "type": jid became a contact, its request is dropped.
 * - 303, 305: {"jid"}: the request for jid is dropped (rejected / cancelled).
 * - 304: {"jid"}: jid left the roster, its chat is closed.
 * - 306: {"jid", "pinned"?, "firstName"?, "lastName"?}: these fields of the contact changed.
 */
public class TalkContacts {
	private static final String TAG = "TalkContacts";

	private static final String DATABASE_NAME = "talk_contacts.db";
	private static final String TABLE_ROSTER = "roster";
	private static final String TABLE_REQUESTS = "requests";
	private static final String TABLE_PRIVACY = "privacy";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_JID = "jid";
	private static final String COLUMN_FIRST_NAME = "firstName";
	private static final String COLUMN_LAST_NAME = "lastName";
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_TEXT_STATUS = "textStatus";
	private static final String COLUMN_LOGOUT_TIME = "logoutTime";
	private static final String COLUMN_PLATFORM = "platform";
	private static final String COLUMN_PINNED = "pinned";
	private static final String COLUMN_REQUEST_TYPE = "requestType";
	private static final String COLUMN_CREATED = "created";
	private static final String COLUMN_RULE = "rule";

	private static final String LAST_FRIEND_REQ_VISIT_TIME = "last_friend_req_visit_time";

	private static final int RULE_NONE = 0;
	private static final int RULE_VISIBLE = 1;
	private static final int RULE_IGNORED = 2;

	private static final int REQUEST_INCOMING = 1;
	private static final int REQUEST_OUTGOING = 2;

	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;

	private static final Object mDatabaseSync = new Object();
	private static SQLiteDatabase mDB;

	/**
	 * Each map is guarded by its own monitor. Code that also needs mDatabaseSync takes the map lock
	 * first. Nothing that may call back into this class (names, chats, vcards) runs under them.
	 */
	private static final Map<String, TalkContact> mContacts = new HashMap<String, TalkContact>();
	private static final Map<String, FriendReqInfo> mRequests = new HashMap<String, FriendReqInfo>();
	private static final Map<String, PrivacyInfo> mPrivacy = new HashMap<String, PrivacyInfo>();

	public static class TalkContact {
		private String mJID;
		private String mFirstName;
		private String mLastName;
		private int mStatus;
		private String mTextStatus;
		private long mLogoutTime;
		private int mPlatform;
		private boolean mPinned;

		private TalkContact(String jid) {
			mJID = jid;
			mFirstName = "";
			mLastName = "";
			mStatus = TalkStatus.SRV_STATUS_OFFLINE;
			mTextStatus = "";
		}

		/**
		 * jid, status and logoutTime are required (status and logoutTime as numbers in strings);
		 * text status and platform are read only when the status is not offline.
		 */
		private TalkContact(JSONObject item) throws Throwable {
			this(item.getString("jid"));
			String[] name = normalizeName(item.optString("firstName"), item.optString("lastName"));
			mFirstName = name[0];
			mLastName = name[1];
			mStatus = Integer.parseInt(item.getString("status"));
			mLogoutTime = Long.parseLong(item.getString("logoutTime"));
			mPinned = "1".equals(item.optString("pinned"));
			if (mStatus != TalkStatus.SRV_STATUS_OFFLINE) {
				mTextStatus = item.optString("textStatus");
				mPlatform = parseIntOpt(item.optString("platform"));
			}
		}

		/**
		 * Column order of the roster table: 0 _id, 1 jid, 2 firstName, 3 lastName, 4 status,
		 * 5 textStatus, 6 logoutTime, 7 platform, 8 pinned.
		 */
		private TalkContact(Cursor cursor) {
			this(cursor.getString(1));
			mFirstName = notNull(cursor.getString(2));
			mLastName = notNull(cursor.getString(3));
			readStatus(cursor);
			mPinned = cursor.getInt(8) == 1;
		}

		private void readStatus(Cursor cursor) {
			mStatus = cursor.getInt(4);
			mTextStatus = notNull(cursor.getString(5));
			mLogoutTime = cursor.getLong(6);
			mPlatform = cursor.getInt(7);
		}

		/**
		 * Same rules as a room member: a packet without "ts" sets the logout time to 0, and the
		 * platform is kept while offline.
		 */
		private void patchStatus(JSONObject packet) throws Throwable {
			mStatus = Integer.parseInt(packet.getString("status"));
			mTextStatus = packet.optString("textStatus");
			mLogoutTime = packet.has("ts") ? Long.parseLong(packet.getString("ts")) : 0;
			if (mStatus != TalkStatus.SRV_STATUS_OFFLINE) {
				mPlatform = parseIntOpt(packet.optString("platform"));
			}
		}

		private void fillContentValues(ContentValues cvs) {
			cvs.clear();
			cvs.put(COLUMN_JID, mJID);
			cvs.put(COLUMN_FIRST_NAME, mFirstName);
			cvs.put(COLUMN_LAST_NAME, mLastName);
			cvs.put(COLUMN_STATUS, mStatus);
			cvs.put(COLUMN_TEXT_STATUS, mTextStatus);
			cvs.put(COLUMN_LOGOUT_TIME, mLogoutTime);
			cvs.put(COLUMN_PLATFORM, mPlatform);
			cvs.put(COLUMN_PINNED, mPinned ? 1 : 0);
		}

		public String getJID() {
			return mJID;
		}

		public int getStatus() {
			return mStatus;
		}

		public String getTextStatus() {
			return mTextStatus;
		}

		/**
		 * True only for platform codes 1, 2 and 4.
		 */
		public boolean wasOnlineFromMobile() {
			return mPlatform == 1 || mPlatform == 2 || mPlatform == 4;
		}

		/**
		 * 0 when unknown.
		 */
		public long getLastOnlineTime() {
			return mLogoutTime;
		}

		/**
		 * Names are looked up through NameTool, so a phone book name wins over the roster one.
		 */
		public String[] getDisplayNameStringRaw() {
			return NameTool.getFullNameForChatAbility(mJID);
		}

		public String getDisplayNameString() {
			return NameFormatter.getForDisplayString(getDisplayNameStringRaw());
		}

		/**
		 * A snapshot for lists; the fields are copied under the roster lock, the names are looked
		 * up after it.
		 */
		public TalkContactInfo asInfo() {
			TalkContactInfo info = new TalkContactInfo();
			synchronized (mContacts) {
				info.mJID = mJID;
				info.mStatus = mStatus;
				info.mTextStatus = mTextStatus;
				info.mLogoutTime = mLogoutTime;
				info.mPlatform = mPlatform;
			}
			synchronized (mPrivacy) {
				PrivacyInfo privacy = mPrivacy.get(mJID);
				info.mRule = privacy == null ? RULE_NONE : privacy.mRule;
			}

			String[] name = NameTool.getFullNameForChatAbility(info.mJID);
			info.mRawName = normalizeName(name[0], name[1]);
			info.mDisplayName = NameFormatter.getForDisplay(info.mRawName[0], info.mRawName[1]);
			info.mSortName = NameFormatter.getForSort(info.mRawName[0], info.mRawName[1]);
			if (StringUtils.isEmpty(info.mSortName)) {
				info.mSortName = info.mJID;
			}
			if (StringUtils.isEmpty(info.mDisplayName)) {
				info.mDisplayName = PhoneFormatter.formatPhone(JID.getNameFromFullID(info.mJID));
			}

			return info;
		}

		public static class TalkContactInfo implements AdapterRenderable, CompareBridge, SearchableItem {
			private String mJID;
			private String[] mRawName;
			private CharSequence mDisplayName;
			private String mSortName;
			private int mStatus;
			private String mTextStatus;
			private long mLogoutTime;
			private int mPlatform;
			private int mRule;

			private TalkContactInfo() {
			}

			/**
			 * Status priority first (TalkStatus weights), then the sort name ignoring case.
			 */
			public static class SortComparator implements Comparator<TalkContactInfo> {
				private static final SortComparator INSTANCE = new SortComparator();

				public static SortComparator getInstance() {
					return INSTANCE;
				}

				@Override
				public int compare(TalkContactInfo a, TalkContactInfo b) {
					if (TalkStatus.isMorePriorityStatus(a.mStatus, b.mStatus)) {
						return -1;
					} else if (TalkStatus.isMorePriorityStatus(b.mStatus, a.mStatus)) {
						return 1;
					}
					return a.mSortName.compareToIgnoreCase(b.mSortName);
				}
			}

			public String getJID() {
				return mJID;
			}

			public CharSequence getDisplayName() {
				return mDisplayName;
			}

			/**
			 * Never empty: falls back to the jid.
			 */
			public String getSortName() {
				return mSortName;
			}

			/**
			 * {first name, last name}, neither null.
			 */
			public String[] getRawName() {
				return mRawName.clone();
			}

			public int getStatus() {
				return mStatus;
			}

			public String getTextStatus() {
				return mTextStatus;
			}

			public boolean wasOnlineFromMobile() {
				return mPlatform == 1 || mPlatform == 2 || mPlatform == 4;
			}

			public long getLastOnlineTime() {
				return mLogoutTime;
			}

			/**
			 * The display name (ignoring case) or the phone part of the jid contains the pattern.
			 */
			@Override
			public boolean matches(String pattern) {
				if (StringUtils.isEmpty(pattern)) {
					return true;
				}
				if (mDisplayName.toString().toLowerCase().contains(pattern.toLowerCase())) {
					return true;
				}
				return JID.getNameFromFullID(mJID).contains(pattern);
			}

			@Override
			public String getNameForCompare() {
				return mSortName;
			}

			@Override
			public int compareTo(CompareBridge another) {
				return getNameForCompare().compareToIgnoreCase(another.getNameForCompare());
			}

			@Override
			public int getItemViewType() {
				return Contactlist.VIEW_TYPE_TALK_CONTACT;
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
			 * The roster row: avatar (unless switched off in the settings), name, status icon and
			 * text ("last seen" while offline), the privacy mark, and the unread count when the
			 * source adapter asks for it. Offline rows are washed out by the overlay.
			 */
			@Override
			public View getView(Context context, int position, View convertView, View parent, Object sourceObject) {
				View contactView;
				if (convertView != null) {
					contactView = convertView;
				} else {
					contactView = View.inflate(context, R.layout.ft_contact_layout, null);
					if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {
						DrawingCacheSwitcher.disableDrawingCacheHierarchical(contactView);
					}
				}

				OverlayContainer oc = (OverlayContainer) contactView.findViewById(R.id.ft_contact_offline_overlay);
				AvatarViewer av = (AvatarViewer) contactView.findViewById(R.id.ft_avatar);
				TextView nameText = (TextView) contactView.findViewById(R.id.ft_name_label);
				View statusArea = contactView.findViewById(R.id.ft_status_area);
				ImageView statusIcon = (ImageView) contactView.findViewById(R.id.ft_status_icon);
				TextView statusText = (TextView) contactView.findViewById(R.id.ft_status_text_label);
				ImageView privacyIcon = (ImageView) contactView.findViewById(R.id.ft_privacy_icon);
				TextView unreadLabel = (TextView) contactView.findViewById(R.id.ft_unreaded_count_label);

				oc.setOverlayEnabled(!TalkStatus.isOnline(mStatus));

				boolean avatars = SettingsManager.getBooleanSetting(SettingsManager.mKey_ft_avatars_in_roster_bool,
						FastResources.getBoolean(R.bool.ft_avatars_in_roster_bool_def));
				if (avatars) {
					av.setVisibility(View.VISIBLE);
					av.setPartnerId(mJID, false, false);
				} else {
					av.setVisibility(View.GONE);
				}

				nameText.setText(mDisplayName);

				statusArea.setVisibility(View.VISIBLE);
				String status_text = Status.toString(mStatus, mTextStatus);
				if (mStatus == TalkStatus.SRV_STATUS_OFFLINE) {
					String last_seen = mLogoutTime == 0 ? null : getStatusTextForContacts(mLogoutTime);
					if (!StringUtils.isEmpty(last_seen)) {
						status_text = last_seen;
					}
					if (wasOnlineFromMobile()) {
						statusIcon.setImageResource(R.drawable.ft_ic_status_offline_mobile);
					} else {
						statusIcon.setImageDrawable(Status.getStatusIcon(mStatus));
					}
				} else {
					statusIcon.setImageDrawable(Status.getStatusIcon(mStatus));
				}
				statusText.setText(status_text);

				if (mRule == RULE_VISIBLE) {
					privacyIcon.setImageResource(R.drawable.ft_ic_privacy_visible);
					privacyIcon.setVisibility(View.VISIBLE);
				} else if (mRule == RULE_IGNORED) {
					privacyIcon.setImageResource(R.drawable.ft_ic_privacy_ignored);
					privacyIcon.setVisibility(View.VISIBLE);
				} else {
					privacyIcon.setVisibility(View.GONE);
				}

				int unread = 0;
				if (sourceObject instanceof Contactlist.ContactsAdapter && ((Contactlist.ContactsAdapter) sourceObject).mParamShowUnreaded) {
					ChatManager.ChatPair pair = ChatManager.getChatFromId(mJID);
					if (pair != null) {
						unread = pair.mUnreadedCount;
					}
				}
				if (unread > 0) {
					unreadLabel.setText(StringUtils.intToString(unread));
					unreadLabel.setVisibility(View.VISIBLE);
				} else {
					unreadLabel.setVisibility(View.GONE);
				}

				return contactView;
			}
		}
	}

	public static class FriendReqInfo {
		private String mJID;
		private int mType;
		private long mCreated;
		private String mFirstName;
		private String mLastName;

		private FriendReqInfo(String jid, int type, long created, String first_name, String last_name) {
			mJID = jid;
			mType = type;
			mCreated = created;
			String[] name = normalizeName(first_name, last_name);
			mFirstName = name[0];
			mLastName = name[1];
		}

		/**
		 * jid, requestType and created are required.
		 */
		private FriendReqInfo(JSONObject item) throws Throwable {
			this(item.getString("jid"), Integer.parseInt(item.getString("requestType")), Long.parseLong(item.getString("created")),
					item.optString("firstName"), item.optString("lastName"));
		}

		/**
		 * Column order of the requests table: 0 _id, 1 jid, 2 requestType, 3 created, 4 firstName,
		 * 5 lastName.
		 */
		private FriendReqInfo(Cursor cursor) {
			this(cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5));
		}

		private void fillContentValues(ContentValues cvs) {
			cvs.clear();
			cvs.put(COLUMN_JID, mJID);
			cvs.put(COLUMN_REQUEST_TYPE, mType);
			cvs.put(COLUMN_CREATED, mCreated);
			cvs.put(COLUMN_FIRST_NAME, mFirstName);
			cvs.put(COLUMN_LAST_NAME, mLastName);
		}

		public String getJID() {
			return mJID;
		}

		/**
		 * 1 incoming, 2 sent and pending, 3 a known user without a request.
		 */
		public int getType() {
			return mType;
		}

		public long getCreationTime() {
			return mCreated;
		}

		public String[] getRawName() {
			return new String[]{mFirstName, mLastName};
		}

		public CharSequence getDisplayName() {
			return NameFormatter.getForDisplay(mFirstName, mLastName);
		}

		public String getSortName() {
			return NameFormatter.getForSort(mFirstName, mLastName);
		}
	}

	public static class PrivacyInfo {
		public String mJID;
		private int mRule;
		private String mFirstName;
		private String mLastName;

		private PrivacyInfo(String jid, int rule, String first_name, String last_name) {
			mJID = jid;
			mRule = rule;
			String[] name = normalizeName(first_name, last_name);
			mFirstName = name[0];
			mLastName = name[1];
		}

		/**
		 * Column order of the privacy table: 0 _id, 1 jid, 2 rule, 3 firstName, 4 lastName.
		 */
		private PrivacyInfo(Cursor cursor) {
			this(cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4));
		}

		private void fillContentValues(ContentValues cvs) {
			cvs.clear();
			cvs.put(COLUMN_JID, mJID);
			cvs.put(COLUMN_RULE, mRule);
			cvs.put(COLUMN_FIRST_NAME, mFirstName);
			cvs.put(COLUMN_LAST_NAME, mLastName);
		}

		/**
		 * The stored names, or the name NameTool finds when none were stored.
		 */
		private String[] getName() {
			if (!StringUtils.isEmpty(mFirstName)) {
				return new String[]{mFirstName, mLastName};
			}
			String[] name = NameTool.getFullNameForChatAbility(mJID);
			return normalizeName(name[0], name[1]);
		}

		/**
		 * Never empty: falls back to the jid.
		 */
		public String getSortName() {
			String[] name = getName();
			String result = NameFormatter.getForSort(name[0], name[1]);
			return StringUtils.isEmpty(result) ? mJID : result;
		}

		public CharSequence getDisplayName() {
			String[] name = getName();
			CharSequence result = NameFormatter.getForDisplay(name[0], name[1]);
			return StringUtils.isEmpty(result) ? PhoneFormatter.formatPhone(JID.getNameFromFullID(mJID)) : result;
		}
	}

	//==== database

	/**
	 * Opens the database once and loads the roster, the requests and the privacy rules as stored;
	 * later calls do nothing. Called at application start, before the connection.
	 */
	public static void init() {
		// Same lock order as everywhere else: the maps, then the database.
		synchronized (mContacts) {
			synchronized (mRequests) {
				synchronized (mPrivacy) {
					synchronized (mDatabaseSync) {
						if (mDB == null) {
							mDB = openDatabase();
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the tables if needed and fills the maps from them. Caller holds every lock.
	 */
	private static SQLiteDatabase openDatabase() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		db.execSQL("create table if not exists " + TABLE_ROSTER + " ("
				+ COLUMN_ID + " integer primary key autoincrement, "
				+ COLUMN_JID + " text, "
				+ COLUMN_FIRST_NAME + " text, "
				+ COLUMN_LAST_NAME + " text, "
				+ COLUMN_STATUS + " integer, "
				+ COLUMN_TEXT_STATUS + " text, "
				+ COLUMN_LOGOUT_TIME + " integer, "
				+ COLUMN_PLATFORM + " integer, "
				+ COLUMN_PINNED + " integer)");
		db.execSQL("create table if not exists " + TABLE_REQUESTS + " ("
				+ COLUMN_ID + " integer primary key autoincrement, "
				+ COLUMN_JID + " text, "
				+ COLUMN_REQUEST_TYPE + " integer, "
				+ COLUMN_CREATED + " integer, "
				+ COLUMN_FIRST_NAME + " text, "
				+ COLUMN_LAST_NAME + " text)");
		db.execSQL("create table if not exists " + TABLE_PRIVACY + " ("
				+ COLUMN_ID + " integer primary key autoincrement, "
				+ COLUMN_JID + " text, "
				+ COLUMN_RULE + " integer, "
				+ COLUMN_FIRST_NAME + " text, "
				+ COLUMN_LAST_NAME + " text)");

		mContacts.clear();
		Cursor cursor = db.rawQuery("select * from " + TABLE_ROSTER, null);
		while (cursor.moveToNext()) {
			TalkContact contact = new TalkContact(cursor);
			mContacts.put(contact.mJID, contact);
		}
		cursor.close();

		mRequests.clear();
		cursor = db.rawQuery("select * from " + TABLE_REQUESTS, null);
		while (cursor.moveToNext()) {
			FriendReqInfo request = new FriendReqInfo(cursor);
			mRequests.put(request.mJID, request);
		}
		cursor.close();

		mPrivacy.clear();
		cursor = db.rawQuery("select * from " + TABLE_PRIVACY, null);
		while (cursor.moveToNext()) {
			PrivacyInfo info = new PrivacyInfo(cursor);
			mPrivacy.put(info.mJID, info);
		}
		cursor.close();

		if (LOG.isLogEnabled())
			LOG.DO(TAG, "Loaded " + mContacts.size() + " contacts, " + mRequests.size() + " requests, " + mPrivacy.size() + " privacy rules");

		return db;
	}

	/**
	 * For the data erase: if the database was never opened the file is deleted, otherwise its rows
	 * and the memory are cleared.
	 */
	public static void clear() {
		synchronized (mContacts) {
			synchronized (mRequests) {
				synchronized (mPrivacy) {
					synchronized (mDatabaseSync) {
						if (mDB == null) {
							FileUtils.delete(getDatabasePath());
						} else {
							mDB.delete(TABLE_ROSTER, null, null);
							mDB.delete(TABLE_REQUESTS, null, null);
							mDB.delete(TABLE_PRIVACY, null, null);
						}
						mContacts.clear();
						mRequests.clear();
						mPrivacy.clear();
					}
				}
			}
		}
	}

	private static String getDatabasePath() {
		return FastResources.APP_DATA_PATH + DATABASE_NAME;
	}

	/**
	 * Updates the row of this jid, or inserts one when there is none. Does nothing before init.
	 */
	private static void saveRow(String table, String jid, ContentValues cvs) {
		synchronized (mDatabaseSync) {
			if (mDB == null)
				return;
			if (mDB.update(table, cvs, COLUMN_JID + "=?", new String[]{jid}) == 0) {
				mDB.insert(table, null, cvs);
			}
		}
	}

	private static void deleteRow(String table, String jid) {
		synchronized (mDatabaseSync) {
			if (mDB == null)
				return;
			mDB.delete(table, COLUMN_JID + "=?", new String[]{jid});
		}
	}

	private static void saveContact(TalkContact contact) {
		ContentValues cvs = new ContentValues();
		contact.fillContentValues(cvs);
		saveRow(TABLE_ROSTER, contact.mJID, cvs);
	}

	//==== queries

	public static boolean hasContactWithJid(String jid) {
		synchronized (mContacts) {
			return mContacts.containsKey(jid);
		}
	}

	public static TalkContact getContact(String jid) {
		synchronized (mContacts) {
			return mContacts.get(jid);
		}
	}

	public static TalkContact.TalkContactInfo getContactInfo(String jid) {
		TalkContact contact = getContact(jid);
		return contact == null ? null : contact.asInfo();
	}

	public static Map<String, TalkContact.TalkContactInfo> getContactsMap() {
		ArrayList<TalkContact> contacts = new ArrayList<TalkContact>();
		grabContacts(contacts);
		Map<String, TalkContact.TalkContactInfo> result = new HashMap<String, TalkContact.TalkContactInfo>();
		for (TalkContact contact : contacts) {
			result.put(contact.mJID, contact.asInfo());
		}
		return result;
	}

	/**
	 * Every contact, ignored ones included.
	 */
	public static void grabContacts(Collection<TalkContact> where) {
		synchronized (mContacts) {
			where.addAll(mContacts.values());
		}
	}

	public static void grabContactsJids(Collection<String> where) {
		synchronized (mContacts) {
			where.addAll(mContacts.keySet());
		}
	}

	public static void grabPinnedJids(Collection<String> where) {
		synchronized (mContacts) {
			for (TalkContact contact : mContacts.values()) {
				if (contact.mPinned) {
					where.add(contact.mJID);
				}
			}
		}
	}

	/**
	 * The names the roster holds for the jid, or null when it is no contact.
	 */
	public static String[] getContactRawName(String jid) {
		synchronized (mContacts) {
			TalkContact contact = mContacts.get(jid);
			return contact == null ? null : new String[]{contact.mFirstName, contact.mLastName};
		}
	}

	/**
	 * "Last seen" for contact lists: minutes ago within the last hour, else today / yesterday
	 * with the time, else the date.
	 */
	public static String getStatusTextForContacts(long last_online) {
		long now = TimeUtils.currentUTCNotAutoReset();
		long delta = now - last_online;
		if (delta < HOUR) {
			long minutes = Math.max(1, delta / MINUTE);
			return FastResources.getString(R.string.ft_status_offline_label_contacts_1, String.valueOf(minutes));
		}
		switch (TimeUtils.computeDaysOffsetLabelTypeForChatsUTC(last_online, now)) {
			case 1:
				return FastResources.getString(R.string.ft_status_offline_label_contacts_2, StringUtils.getHMTimeFormattedString(TimeUtils.toLocal(last_online)));
			case 2:
				return FastResources.getString(R.string.ft_status_offline_label_contacts_3, StringUtils.getHMTimeFormattedString(TimeUtils.toLocal(last_online)));
			default:
				return FastResources.getString(R.string.ft_status_offline_label_contacts_4, StringUtils.getDWYTimeFormattedString(TimeUtils.toLocal(last_online)));
		}
	}

	/**
	 * "Last seen" for the chat header: today / yesterday with the time, else the date.
	 */
	public static String getStatusTextForChats(long last_online) {
		long now = TimeUtils.currentUTCNotAutoReset();
		switch (TimeUtils.computeDaysOffsetLabelTypeForChatsUTC(last_online, now)) {
			case 1:
				return FastResources.getString(R.string.ft_status_offline_label_chat_1, StringUtils.getHMTimeFormattedString(TimeUtils.toLocal(last_online)));
			case 2:
				return FastResources.getString(R.string.ft_status_offline_label_chat_2, StringUtils.getHMTimeFormattedString(TimeUtils.toLocal(last_online)));
			default:
				return FastResources.getString(R.string.ft_status_offline_label_chat_3, StringUtils.getDWYTimeFormattedString(TimeUtils.toLocal(last_online)));
		}
	}

	//==== privacy

	public static boolean isVisible(String jid) {
		return getRule(jid) == RULE_VISIBLE;
	}

	public static boolean isIgnored(String jid) {
		return getRule(jid) == RULE_IGNORED;
	}

	private static int getRule(String jid) {
		synchronized (mPrivacy) {
			PrivacyInfo info = mPrivacy.get(jid);
			return info == null ? RULE_NONE : info.mRule;
		}
	}

	public static void setVisible(String jid) {
		sendPrivacyRule(jid, RULE_VISIBLE, null, null);
	}

	/**
	 * The names are kept with the rule for the ignored list.
	 */
	public static void setIgnored(String jid, String first_name, String last_name) {
		sendPrivacyRule(jid, RULE_IGNORED, first_name, last_name);
	}

	/**
	 * Leaves the visible or the ignored list.
	 */
	public static void setFree(String jid) {
		sendPrivacyRule(jid, RULE_NONE, null, null);
	}

	/**
	 * privacy/manage; the rule is applied here once the server answers OK (event 104 brings the
	 * same to the other devices).
	 */
	private static void sendPrivacyRule(final String jid, final int rule, String first_name, String last_name) {
		final String[] name = normalizeName(first_name, last_name);
		Method method = new Method(Addresses.getMethodPrivacyManage());
		method.putArgument("jid", jid);
		method.putArgument("rule", ruleToString(rule));
		if (rule == RULE_IGNORED) {
			method.putArgument("firstName", name[0]);
			method.putArgument("lastName", name[1]);
		}
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (packet.itIsOk()) {
					applyPrivacyRule(jid, rule, name[0], name[1]);
				} else if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "privacy/manage failed for " + jid + ": " + packet.getStatusCode());
				}
			}
		});
	}

	private static void applyPrivacyRule(String jid, int rule, String first_name, String last_name) {
		synchronized (mPrivacy) {
			if (rule == RULE_NONE) {
				mPrivacy.remove(jid);
				deleteRow(TABLE_PRIVACY, jid);
			} else {
				PrivacyInfo info = new PrivacyInfo(jid, rule, first_name, last_name);
				mPrivacy.put(jid, info);
				ContentValues cvs = new ContentValues();
				info.fillContentValues(cvs);
				saveRow(TABLE_PRIVACY, jid, cvs);
			}
		}
		Signals.sendSignal(Signals.SIGNAL_PRIVACY_UPDATED);
	}

	public static Set<String> getIgnoredJids() {
		Set<String> result = new HashSet<String>();
		synchronized (mPrivacy) {
			for (PrivacyInfo info : mPrivacy.values()) {
				if (info.mRule == RULE_IGNORED) {
					result.add(info.mJID);
				}
			}
		}
		return result;
	}

	public static Set<PrivacyInfo> getIgnoredInfos() {
		Set<PrivacyInfo> result = new HashSet<PrivacyInfo>();
		synchronized (mPrivacy) {
			for (PrivacyInfo info : mPrivacy.values()) {
				if (info.mRule == RULE_IGNORED) {
					result.add(info);
				}
			}
		}
		return result;
	}

	private static String ruleToString(int rule) {
		return rule == RULE_VISIBLE ? "visible" : rule == RULE_IGNORED ? "ignored" : "none";
	}

	private static int ruleFromString(String rule) {
		return "visible".equals(rule) ? RULE_VISIBLE : "ignored".equals(rule) ? RULE_IGNORED : RULE_NONE;
	}

	//==== friend requests

	public static void sendInvite(final String jid) {
		Method method = new Method(Addresses.getMethodRosterInvite());
		method.putArgument("jid", jid);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (!packet.itIsOk()) {
					logFailed("roster/invite", jid, packet);
					return;
				}
				// Now pending unless the sync event already said so.
				boolean changed = false;
				synchronized (mRequests) {
					FriendReqInfo old = mRequests.get(jid);
					if (old == null || old.mType != REQUEST_OUTGOING) {
						String[] name = old == null ? new String[]{"", ""} : old.getRawName();
						putRequest(new FriendReqInfo(jid, REQUEST_OUTGOING, TimeUtils.currentUTCNotAutoReset(), name[0], name[1]));
						changed = true;
					}
				}
				if (changed) {
					sendRequestsSignals();
				}
			}
		});
	}

	/**
	 * The contact arrives with event 302.
	 */
	public static void sendInviteAff(final String jid) {
		Method method = new Method(Addresses.getMethodRosterInviteAff());
		method.putArgument("jid", jid);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (!packet.itIsOk()) {
					logFailed("roster/inviteAffirmative", jid, packet);
				}
			}
		});
	}

	public static void sendInviteNeg(final String jid) {
		Method method = new Method(Addresses.getMethodRosterInviteNeg());
		method.putArgument("jid", jid);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (!packet.itIsOk()) {
					logFailed("roster/inviteNegative", jid, packet);
					return;
				}
				dropRequestIfType(jid, REQUEST_INCOMING);
			}
		});
	}

	public static void sendInviteCancel(final String jid) {
		Method method = new Method(Addresses.getMethodRosterCancel());
		method.putArgument("jid", jid);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (!packet.itIsOk()) {
					logFailed("roster/cancel", jid, packet);
					return;
				}
				dropRequestIfType(jid, REQUEST_OUTGOING);
			}
		});
	}

	private static void logFailed(String method, String jid, TalkPacket packet) {
		if (LOG.isLogEnabled())
			LOG.DO(TAG, method + " failed for " + jid + ": " + packet.getStatusCode());
	}

	/**
	 * After an OK answer: drops the request only while it still has this type, so that a newer
	 * one brought by an event in the meantime stays.
	 */
	private static void dropRequestIfType(String jid, int type) {
		boolean removed = false;
		synchronized (mRequests) {
			FriendReqInfo info = mRequests.get(jid);
			if (info != null && info.mType == type) {
				mRequests.remove(jid);
				deleteRow(TABLE_REQUESTS, jid);
				removed = true;
			}
		}
		if (removed) {
			if (type == REQUEST_INCOMING) {
				Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, jid);
			}
			sendRequestsSignals();
		}
	}

	/**
	 * Caller holds mRequests.
	 */
	private static void putRequest(FriendReqInfo info) {
		mRequests.put(info.mJID, info);
		ContentValues cvs = new ContentValues();
		info.fillContentValues(cvs);
		saveRow(TABLE_REQUESTS, info.mJID, cvs);
	}

	/**
	 * Drops the request of the jid, if any, and clears the notice of an incoming one. Returns
	 * whether there was one.
	 */
	private static boolean removeRequest(String jid) {
		FriendReqInfo removed;
		synchronized (mRequests) {
			removed = mRequests.remove(jid);
			if (removed != null) {
				deleteRow(TABLE_REQUESTS, jid);
			}
		}
		if (removed != null && removed.mType == REQUEST_INCOMING) {
			Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, jid);
		}
		return removed != null;
	}

	private static void sendRequestsSignals() {
		Signals.sendSignal(Signals.SIGNAL_FRIEND_REQUESTS_UPDATED);
		Signals.sendSignal(Signals.SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED, getIncomingFriendRequestsCount());
	}

	public static Map<String, FriendReqInfo> getFriendRequestsMap() {
		synchronized (mRequests) {
			return new HashMap<String, FriendReqInfo>(mRequests);
		}
	}

	public static Set<String> getFriendRequestsJids() {
		synchronized (mRequests) {
			return new HashSet<String>(mRequests.keySet());
		}
	}

	public static boolean checkIsIncomingFriendRequest(String jid) {
		synchronized (mRequests) {
			FriendReqInfo info = mRequests.get(jid);
			return info != null && info.mType == REQUEST_INCOMING;
		}
	}

	public static boolean hasFriendReqWithJid(String jid) {
		synchronized (mRequests) {
			return mRequests.containsKey(jid);
		}
	}

	public static int getIncomingFriendRequestsCount() {
		int count = 0;
		synchronized (mRequests) {
			for (FriendReqInfo info : mRequests.values()) {
				if (info.mType == REQUEST_INCOMING) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The jid of a request whose user is this phone book contact (by jid or by one of its
	 * phones), or null.
	 */
	public static String getJidOfFriendRequest(PhoneBookContact.ContactInfo contact) {
		ArrayList<String> phones = contact.getAllPhones();
		synchronized (mRequests) {
			for (String jid : mRequests.keySet()) {
				if (contact.hasJid(jid) || phones.contains(JID.getNameFromFullID(jid))) {
					return jid;
				}
			}
		}
		return null;
	}

	/**
	 * 0 when the requests screen was never visited.
	 */
	public static long getLastFriendReqVisitTime() {
		return SettingsManager.getLong(LAST_FRIEND_REQ_VISIT_TIME);
	}

	public static void updateLastFriendReqVisitTime() {
		SettingsManager.putLong(LAST_FRIEND_REQ_VISIT_TIME, TimeUtils.currentUTCNotAutoReset());
	}

	/**
	 * The display name used in friend request notices.
	 */
	private static String getNoticeName(FriendReqInfo info) {
		String name = NameFormatter.getForDisplayString(info.mFirstName, info.mLastName);
		return StringUtils.isEmpty(name) ? PhoneFormatter.formatPhone(JID.getNameFromFullID(info.mJID)) : name;
	}

	//==== protocol handlers

	/**
	 * Before login everyone is shown offline; the database keeps the last known statuses for a
	 * restored session.
	 */
	protected static void setAllOffline() {
		synchronized (mContacts) {
			for (TalkContact contact : mContacts.values()) {
				contact.mStatus = TalkStatus.SRV_STATUS_OFFLINE;
			}
		}
		Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
	}

	/**
	 * A restored session gets no roster from the server: the statuses come back from the
	 * database.
	 */
	protected static void pickAllStatusesFromDB() {
		synchronized (mContacts) {
			synchronized (mDatabaseSync) {
				if (mDB == null)
					return;
				Cursor cursor = mDB.rawQuery("select * from " + TABLE_ROSTER, null);
				while (cursor.moveToNext()) {
					TalkContact contact = mContacts.get(cursor.getString(1));
					if (contact != null) {
						contact.readStatus(cursor);
					}
				}
				cursor.close();
			}
		}
		Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
		Signals.sendSignal(Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, (Object) null);
	}

	/**
	 * Replaces the roster with the server's list. Names go into the vcards map, read markers are
	 * reconciled as for rooms (the higher one wins), and contacts that are gone lose their chat.
	 */
	protected static void handleRosterReceived(JSONArray roster, Map<String, FastFillContainer> catched_vcards) throws Throwable {
		Map<String, TalkContact> contacts = new HashMap<String, TalkContact>();
		final int length = roster.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = roster.getJSONObject(i);
			TalkContact contact = new TalkContact(item);
			contacts.put(contact.mJID, contact);

			if (catched_vcards != null) {
				FastFillContainer.fillUpMap(catched_vcards, contact.mJID, item.optString("firstName"), item.optString("lastName"), item.optString("avatar"));
			}

			String mark_read = item.optString("markRead");
			if (!StringUtils.isEmpty(mark_read)) {
				long recv_read_sid = Long.parseLong(mark_read);
				long local_read_sid = SidManager.getReadSid(contact.mJID);
				if (recv_read_sid > local_read_sid) {
					SidManager.saveReadSid(contact.mJID, recv_read_sid);
				} else if (local_read_sid > recv_read_sid) {
					TalkProto.sendReadNotify(contact.mJID, local_read_sid);
				}
			}
		}

		Set<String> removed = new HashSet<String>();
		synchronized (mContacts) {
			synchronized (mDatabaseSync) {
				removed.addAll(mContacts.keySet());
				removed.removeAll(contacts.keySet());

				if (mDB != null) {
					mDB.beginTransaction();
					try {
						mDB.delete(TABLE_ROSTER, null, null);
						ContentValues cvs = new ContentValues();
						for (TalkContact contact : contacts.values()) {
							contact.fillContentValues(cvs);
							mDB.insert(TABLE_ROSTER, null, cvs);
						}
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}

				mContacts.clear();
				mContacts.putAll(contacts);
			}
		}

		for (String jid : removed) {
			ChatManager.close(jid, true);
		}

		if (LOG.isLogEnabled())
			LOG.DO(TAG, "Roster received: " + contacts.size() + " contacts, " + removed.size() + " removed");

		Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
		Signals.sendSignal(Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, (Object) null);
	}

	/**
	 * Replaces the requests with the server's list. Incoming requests newer than the last visit of
	 * the requests screen that were never announced get a notice: one by name, several as one.
	 */
	protected static void handleRequestsReceived(JSONArray requests, Map<String, FastFillContainer> catched_vcards) throws Throwable {
		Map<String, FriendReqInfo> received = new HashMap<String, FriendReqInfo>();
		final int length = requests.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = requests.getJSONObject(i);
			FriendReqInfo info = new FriendReqInfo(item);
			received.put(info.mJID, info);

			if (catched_vcards != null) {
				FastFillContainer.fillUpMap(catched_vcards, info.mJID, item.optString("firstName"), item.optString("lastName"), item.optString("avatar"));
			}
		}

		ArrayList<String> gone_incoming = new ArrayList<String>();
		synchronized (mRequests) {
			synchronized (mDatabaseSync) {
				for (FriendReqInfo old : mRequests.values()) {
					FriendReqInfo now = received.get(old.mJID);
					if (old.mType == REQUEST_INCOMING && (now == null || now.mType != REQUEST_INCOMING)) {
						gone_incoming.add(old.mJID);
					}
				}

				if (mDB != null) {
					mDB.beginTransaction();
					try {
						mDB.delete(TABLE_REQUESTS, null, null);
						ContentValues cvs = new ContentValues();
						for (FriendReqInfo info : received.values()) {
							info.fillContentValues(cvs);
							mDB.insert(TABLE_REQUESTS, null, cvs);
						}
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}

				mRequests.clear();
				mRequests.putAll(received);
			}
		}

		for (String jid : gone_incoming) {
			Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, jid);
		}

		long last_visit = getLastFriendReqVisitTime();
		ArrayList<FriendReqInfo> fresh = new ArrayList<FriendReqInfo>();
		for (FriendReqInfo info : received.values()) {
			if (info.mType == REQUEST_INCOMING && last_visit != 0 && info.mCreated > last_visit
					&& !FriendsRequestsTool.isPassed(info.mJID)) {
				fresh.add(info);
			}
		}
		if (fresh.size() == 1) {
			FriendReqInfo info = fresh.get(0);
			FriendsRequestsTool.computeNotify(info.mJID, getNoticeName(info));
		} else if (fresh.size() > 1) {
			String[] jids = new String[fresh.size()];
			for (int i = 0; i < jids.length; i++) {
				jids[i] = fresh.get(i).mJID;
			}
			FriendsRequestsTool.putAsPassed(jids);
			Signals.sendSignal(Signals.SIGNAL_PROCEED_COMPLEX_FRIEND_REQUEST);
		}

		sendRequestsSignals();
	}

	protected static void handlePrivacyReceived(JSONArray privacy) throws Throwable {
		Map<String, PrivacyInfo> received = new HashMap<String, PrivacyInfo>();
		final int length = privacy.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = privacy.getJSONObject(i);
			int rule = ruleFromString(item.getString("rule"));
			if (rule != RULE_NONE) {
				PrivacyInfo info = new PrivacyInfo(item.getString("jid"), rule, item.optString("firstName"), item.optString("lastName"));
				received.put(info.mJID, info);
			}
		}

		synchronized (mPrivacy) {
			synchronized (mDatabaseSync) {
				if (mDB != null) {
					mDB.beginTransaction();
					try {
						mDB.delete(TABLE_PRIVACY, null, null);
						ContentValues cvs = new ContentValues();
						for (PrivacyInfo info : received.values()) {
							info.fillContentValues(cvs);
							mDB.insert(TABLE_PRIVACY, null, cvs);
						}
						mDB.setTransactionSuccessful();
					} finally {
						mDB.endTransaction();
					}
				}

				mPrivacy.clear();
				mPrivacy.putAll(received);
			}
		}

		Signals.sendSignal(Signals.SIGNAL_PRIVACY_UPDATED);
	}

	/**
	 * Event 101 for a contact ("from"); other senders are left to Rooms.
	 */
	protected static void proceedNewStatus(JSONObject event) throws Throwable {
		String from = event.getString("from");
		boolean logout_time_changed;
		synchronized (mContacts) {
			TalkContact contact = mContacts.get(from);
			if (contact == null)
				return;
			long logout_time = contact.mLogoutTime;
			contact.patchStatus(event);
			logout_time_changed = logout_time != contact.mLogoutTime;
			saveContact(contact);

			if (LOG.isLogEnabled())
				LOG.DO(TAG, "Contact " + from + " status patched to " + TalkStatus.toString(contact.mStatus));
		}

		Signals.sendSignal(Signals.SIGNAL_XMPP_CONTACT_UPDATED, from);
		Signals.sendSignal(Signals.SIGNAL_TALK_CONTACT_UPDATED, from);
		if (logout_time_changed) {
			Signals.sendSignal(Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, (Object) null);
		}
	}

	/**
	 * key names the field that holds the jid. Sync packets and packets with both names empty are
	 * ignored, as in Rooms.
	 */
	protected static void proceedNewName(JSONObject packet, String key) throws Throwable {
		if (packet.has("from_global_id"))
			return;

		String jid = packet.getString(key);
		String[] name = normalizeName(packet.getString("firstName"), packet.getString("lastName"));
		if (StringUtils.isEmpty(name[0]))
			return;

		synchronized (mContacts) {
			TalkContact contact = mContacts.get(jid);
			if (contact == null)
				return;
			contact.mFirstName = name[0];
			contact.mLastName = name[1];
			saveContact(contact);
		}

		Signals.sendSignal(Signals.SIGNAL_XMPP_CONTACT_UPDATED, jid);
		Signals.sendSignal(Signals.SIGNAL_TALK_CONTACT_UPDATED, jid);
	}

	/**
	 * Event 104.
	 */
	protected static void proceedPrivacySync(JSONObject packet) throws Throwable {
		String jid = packet.getString("jid");
		int rule = ruleFromString(packet.getString("rule"));
		applyPrivacyRule(jid, rule, packet.optString("firstName"), packet.optString("lastName"));
	}

	/**
	 * Event 301: the request for jid is added or replaced; a new incoming one is announced.
	 */
	protected static void proceedInvite(JSONObject packet) throws Throwable {
		FriendReqInfo info = new FriendReqInfo(packet);
		boolean announce;
		synchronized (mRequests) {
			FriendReqInfo old = mRequests.get(info.mJID);
			announce = info.mType == REQUEST_INCOMING && (old == null || old.mType != REQUEST_INCOMING);
			putRequest(info);
		}

		VCardsBaseA.appendGrabbedData(info.mJID, new FastFillContainer(packet));

		if (announce) {
			FriendsRequestsTool.computeNotify(info.mJID, getNoticeName(info));
		}
		sendRequestsSignals();
	}

	/**
	 * Event 302: jid became a contact (either side accepted).
	 */
	protected static void proceedInviteAff(JSONObject packet) throws Throwable {
		TalkContact contact = new TalkContact(packet);
		VCardsBaseA.appendGrabbedData(contact.mJID, new FastFillContainer(packet));
		addContact(contact);
	}

	/**
	 * "joined" push: the user became a contact; added offline, the roster brings the rest.
	 */
	public static void proceedInviteAffFromPush(JSONObject push) throws Throwable {
		String jid = push.getString("from");
		if (hasContactWithJid(jid))
			return;
		TalkContact contact = new TalkContact(jid);
		String[] name = normalizeName(push.optString("firstName"), push.optString("lastName"));
		contact.mFirstName = name[0];
		contact.mLastName = name[1];
		addContact(contact);
	}

	private static void addContact(TalkContact contact) {
		synchronized (mContacts) {
			mContacts.put(contact.mJID, contact);
			saveContact(contact);
		}
		removeRequest(contact.mJID);

		if (LOG.isLogEnabled())
			LOG.DO(TAG, "Contact " + contact.mJID + " added");

		Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
		Signals.sendSignal(Signals.SIGNAL_TALK_CONTACT_UPDATED, contact.mJID);
		sendRequestsSignals();
	}

	/**
	 * Event 303: the request was rejected (by the other user, or by me on another device).
	 */
	protected static void proceedInviteNeg(JSONObject packet) throws Throwable {
		if (removeRequest(packet.getString("jid"))) {
			sendRequestsSignals();
		}
	}

	/**
	 * Event 305: the request was cancelled.
	 */
	protected static void proceedInviteCancel(JSONObject packet) throws Throwable {
		if (removeRequest(packet.getString("jid"))) {
			sendRequestsSignals();
		}
	}

	/**
	 * Event 304: jid left the roster; its chat is closed.
	 */
	protected static void proceedRemove(JSONObject packet) throws Throwable {
		String jid = packet.getString("jid");
		TalkContact removed;
		synchronized (mContacts) {
			removed = mContacts.remove(jid);
			deleteRow(TABLE_ROSTER, jid);
		}
		if (removed != null) {
			ChatManager.close(jid, true);

			if (LOG.isLogEnabled())
				LOG.DO(TAG, "Contact " + jid + " removed");

			Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
			Signals.sendSignal(Signals.SIGNAL_TALK_CONTACT_UPDATED, jid);
		}
	}

	/**
	 * Event 306: the fields present ("pinned", "firstName", "lastName") changed.
	 */
	protected static void proceedRosterUpdate(JSONObject packet) throws Throwable {
		String jid = packet.getString("jid");
		synchronized (mContacts) {
			TalkContact contact = mContacts.get(jid);
			if (contact == null) {
				if (LOG.isLogEnabled())
					LOG.DO(TAG, "Roster update for unknown contact " + jid);
				return;
			}
			if (packet.has("pinned")) {
				contact.mPinned = "1".equals(packet.getString("pinned"));
			}
			if (packet.has("firstName") || packet.has("lastName")) {
				String[] name = normalizeName(packet.optString("firstName"), packet.optString("lastName"));
				contact.mFirstName = name[0];
				contact.mLastName = name[1];
			}
			saveContact(contact);
		}

		Signals.sendSignal(Signals.SIGNAL_XMPP_ROSTER_UPDATED);
		Signals.sendSignal(Signals.SIGNAL_XMPP_CONTACT_UPDATED, jid);
		Signals.sendSignal(Signals.SIGNAL_TALK_CONTACT_UPDATED, jid);
	}

	/**
	 * The phone book event's "removedRequests": jids whose requests are gone.
	 */
	protected static void proceedFriendReqRemoved(JSONArray jids) throws Throwable {
		boolean changed = false;
		for (int i = 0; i < jids.length(); i++) {
			changed |= removeRequest(jids.getString(i));
		}
		if (changed) {
			sendRequestsSignals();
		}
	}

	//==== helpers

	/**
	 * Never null; a lone last name moves to the first, as FastFillContainer does.
	 */
	private static String[] normalizeName(String first_name, String last_name) {
		String first = notNull(first_name);
		String last = notNull(last_name);
		if (StringUtils.isEmpty(first) && !StringUtils.isEmpty(last)) {
			first = last;
			last = "";
		}
		return new String[]{first, last};
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}

	private static int parseIntOpt(String value) {
		return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
	}
}
