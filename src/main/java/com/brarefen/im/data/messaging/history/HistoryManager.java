/*
 * Stores per-chat message history in one local SQLite file, together with two small tables that
 * map a jid string to one number. HistoryManager owns a single static database handle, and every
 * access is serialized on mDatabaseSync; init must run before any provider or sid method touches
 * mDatabase. getHistoryProvider hands out one shared HistoryProvider per partner, counted by
 * holder ids, and closeHistoryProvider drops it when its last holder leaves. Providers write
 * MessageContainer rows and read rows back into Message objects through MessagesInflater.
 * performSync merges server batches, applying edits, deletes, replacements and inserts inside one
 * transaction.
 */
package com.brarefen.im.data.messaging.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.MediaDatabase;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.MessagesInflater;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.FlagUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MD5;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsWrapperDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryManager {
	/**
	 * Compared by checkVersion against the value stored in settings; raising it makes the next
	 * checkVersion clear all chats and request a fresh login connection.
	 */
	private static final int HISTORY_VERSION = 13;
	private static final String HISTORY_VERSION_PARAM = "history_version";
	
	/**
	 * Lives in the profile data directory beside the history_loaded_*.mark marker files that
	 * HistoryProvider creates and deleteLoadedMarkers removes.
	 */
	private static final String HISTORY_FILE = FastResources.PROFILE_DATA_PATH + "History.db";
	private static final String TABLE_NAME = "history_table";
	
	/**
	 * The history columns are created in this order, so cursor indices used across the class
	 * follow it: 0 _id, 1 message_id, 2 in_muc_phone, 3 message_text, 4 timestamp_utc, 5
	 * message_type, 6 flags, 7 device_info, 8 partner_id, 9 message_lid. Adding or reordering a
	 * column shifts every getLong(1), getLong(6) or getString(9) below.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_MESSAGE_ID = "message_id";
	private static final String COLUMN_IN_MUC_PHONE = "in_muc_phone";
	private static final String COLUMN_MESSAGE_TEXT = "message_text";
	private static final String COLUMN_TIMESTAMP = "timestamp_utc";
	private static final String COLUMN_MESSAGE_TYPE = "message_type";
	private static final String COLUMN_FLAGS = "flags";
	private static final String COLUMN_DEVICE_INFO = "device_info";
	private static final String COLUMN_PARTNER_ID = "partner_id";
	private static final String COLUMN_MESSAGE_LID = "message_lid";		
	
	/**
	 * Keyed by a unique jid, so inserting with CONFLICT_REPLACE keeps at most one stored value per
	 * jid, the last one written.
	 */
	private static final String TABLE_NAME_PUSHES = "pushes_table";
	
	private static final String PUSHES_COLUMN_ID = "_id";
	private static final String PUSHES_COLUMN_JID = "jid";
	private static final String PUSHES_COLUMN_SID = "sid";

	/**
	 * Same layout as the pushes table; column index 2 is read back as the stored number.
	 */
	private static final String TABLE_NAME_SIDS = "sids_table";
	
	private static final String SIDS_COLUMN_ID = "_id";
	private static final String SIDS_COLUMN_JID = "jid";
	private static final String SIDS_COLUMN_SID = "sid";	
	
	/**
	 * Null until init finishes and again briefly while eraseAllHistory recreates the file; every
	 * read and write goes through mDatabaseSync.
	 */
	private static SQLiteDatabase mDatabase;
	/**
	 * Guarded by the class monitor, because only the static synchronized methods touch it.
	 */
	private final static ArrayList<HistoryInstance> mHistoryInstances = new ArrayList<HistoryInstance>();
	private static final Object mDatabaseSync = new Object();
	
	/**
	 * Uuids of content messages already sent; filled by markContentAsAlreadySent and whenever
	 * fillFromCursor reads a content row that carries FLAG_CONTENT_IS_SENT.
	 */
	private static Set<String> mSentContentUuids = new HashSet<String>();
	
	/**
	 * Plain static field, true only while checkVersion is clearing chats after a version mismatch.
	 */
	public static boolean DATABASE_IS_UPDATING = false;
	
	public static final int NEW_EXTRA_MESSAGE_TYPE_OFFSET = 10000;

	public static boolean checkIsContentAlreadySent(String uuid) {
		synchronized (mSentContentUuids) {
			return mSentContentUuids.contains(uuid);
		}
	}	
	
	/**
	 * Returns true when the uuid was newly added and false when it was already in the set.
	 */
	public static boolean markContentAsAlreadySent(String uuid) {		
		synchronized (mSentContentUuids) {
			return mSentContentUuids.add(uuid);
		}
	}	
	
	/**
	 * Opens or creates the file, applies page size and vacuum settings, then makes sure all three
	 * tables exist. mDatabaseSync is held for the whole call, so other threads wait until the
	 * tables are ready; mDatabase is assigned only after the checks succeed.
	 */
	public static void init() {		
		synchronized (mDatabaseSync) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(HISTORY_FILE, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);		
			// SQLite applies a page size only to a database that has no content yet, so this
			// affects only a freshly created file.
			db.setPageSize(512);
			db.execSQL("pragma auto_vacuum = 0");
			// Turns off the Java-side locking of SQLiteDatabase, so serialization of database use
			// rests on mDatabaseSync alone.
			db.setLockingEnabled(false);

			long start_ms = SystemClock.elapsedRealtime();
			checkForHistoryTable(db);
			checkForPushesTable(db);
			checkForSidsTable(db);
			// Logged at error level without the LOG.isLogEnabled check, so the timing shows up in
			// every build.
			Log.e("HistoryManager", "HistoryInstance initialized in " + (SystemClock.elapsedRealtime()-start_ms) );
			mDatabase = db;			
		}
	}	
	
	/**
	 * Looks up the table name in sqlite_master and creates the table with its nine indices only
	 * when no row comes back; an existing table keeps whatever columns and indices it already has.
	 */
	private static void checkForHistoryTable(SQLiteDatabase db) {
		Cursor table_check = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME + "'", null);
		if (table_check==null || table_check.getCount()==0) {
			StringBuilder create_table_query = new StringBuilder("create table if not exists ");
			create_table_query.append(TABLE_NAME).append(" (");
			create_table_query.append(COLUMN_ID).append(" integer primary key autoincrement, ");
			create_table_query.append(COLUMN_MESSAGE_ID).append(" integer, ");
			create_table_query.append(COLUMN_IN_MUC_PHONE).append(" text, ");
			create_table_query.append(COLUMN_MESSAGE_TEXT).append(" text, ");
			create_table_query.append(COLUMN_TIMESTAMP).append(" integer, ");
			create_table_query.append(COLUMN_MESSAGE_TYPE).append(" integer, ");
			create_table_query.append(COLUMN_FLAGS).append(" integer, ");
			create_table_query.append(COLUMN_DEVICE_INFO).append(" text,");
			create_table_query.append(COLUMN_PARTNER_ID).append(" text,");
			create_table_query.append(COLUMN_MESSAGE_LID).append(" text)");
			
			db.execSQL(create_table_query.toString());
			
			// Composite indices for the partner-scoped lookups below; index__8 and index__9 carry
			// timestamp desc and _id desc to match the order by used in getLastMessages,
			// getMessagesWithoutSids and loadPreviousMessages.
			db.execSQL("create index if not exists index__1 on " + TABLE_NAME + " (" + COLUMN_PARTNER_ID + "," + COLUMN_MESSAGE_ID + ")");
			db.execSQL("create index if not exists index__2 on " + TABLE_NAME + " (" + COLUMN_FLAGS + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__3 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_LID + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__4 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_TYPE + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__5 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_ID + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__6 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_ID + "," + COLUMN_FLAGS + "," + COLUMN_MESSAGE_TYPE + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__7 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_ID + "," + COLUMN_FLAGS + "," + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__8 on " + TABLE_NAME + " (" + COLUMN_MESSAGE_ID + "," + COLUMN_PARTNER_ID + "," + COLUMN_TIMESTAMP + " desc," + COLUMN_ID + " desc)");				
			db.execSQL("create index if not exists index__9 on " + TABLE_NAME + " (" + COLUMN_PARTNER_ID + ","+ COLUMN_TIMESTAMP + " desc," + COLUMN_ID + " desc)");
			
			
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Creating table with indices");
		}
		else {
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Table already present");				
		}
		
		// The cursor is closed on both the create and the already-present path.
		if (table_check!=null)
			table_check.close();
	}

	private static void checkForPushesTable(SQLiteDatabase db) {
		Cursor table_check = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME_PUSHES + "'", null);
		if (table_check==null || table_check.getCount()==0) {
			StringBuilder create_table_query = new StringBuilder("create table if not exists ");
			create_table_query.append(TABLE_NAME_PUSHES).append(" (");
			create_table_query.append(PUSHES_COLUMN_ID).append(" integer primary key autoincrement, ");
			// The unique jid constraint is what makes putPushSid overwrite instead of adding a
			// second row for the same jid.
			create_table_query.append(PUSHES_COLUMN_JID).append(" text unique, ");
			create_table_query.append(PUSHES_COLUMN_SID).append(" text)");
			
			db.execSQL(create_table_query.toString());
			
			db.execSQL("create index if not exists pushes_index__1 on " + TABLE_NAME_PUSHES + " (" + PUSHES_COLUMN_JID + ")");
									
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Creating pushes table with indices");
		}
		else {
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Pushes table already present");				
		}
		
		if (table_check!=null)
			table_check.close();
	}
	
	/**
	 * Same check-then-create pattern as the history table, for the jid-to-number table used by the
	 * sid methods.
	 */
	private static void checkForSidsTable(SQLiteDatabase db) {
		Cursor table_check = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME_SIDS + "'", null);
		if (table_check==null || table_check.getCount()==0) {
			StringBuilder create_table_query = new StringBuilder("create table if not exists ");
			create_table_query.append(TABLE_NAME_SIDS).append(" (");
			create_table_query.append(SIDS_COLUMN_ID).append(" integer primary key autoincrement, ");
			create_table_query.append(SIDS_COLUMN_JID).append(" text unique, ");
			create_table_query.append(SIDS_COLUMN_SID).append(" text)");
			
			db.execSQL(create_table_query.toString());
			
			db.execSQL("create index if not exists sids_index__1 on " + TABLE_NAME_SIDS + " (" + SIDS_COLUMN_JID + ")");
									
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Creating sids table with indices");
		}
		else {
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider","Sids table already present");				
		}
		
		if (table_check!=null)
			table_check.close();
		
	}	
	
	/**
	 * On a version mismatch, clears all chats and asks for a future connect with login; the new
	 * version is stored only after that, so an exception during clearing leaves the old value and
	 * the next call tries again.
	 */
	public static void checkVersion() {
		int version = SettingsManager.getInteger(HISTORY_VERSION_PARAM);
		
		if (version!=HISTORY_VERSION) {
			// Raised only around clearChats and requestFutureConnectWithLogin, so code reading
			// DATABASE_IS_UPDATING sees true only while those two calls run.
			DATABASE_IS_UPDATING = true;
			ChatManager.clearChats();
			LongPollConnection.requestFutureConnectWithLogin();
			DATABASE_IS_UPDATING = false;
			SettingsManager.putInteger(HISTORY_VERSION_PARAM, HISTORY_VERSION);

		}
	}
	
	public static int getVersion() {
		return SettingsManager.getInteger(HISTORY_VERSION_PARAM);
	}
	
	/**
	 * Writes any value; anything other than HISTORY_VERSION makes the next checkVersion clear
	 * chats again.
	 */
	public static void restoreVersion(int version) {
		SettingsManager.putInteger(HISTORY_VERSION_PARAM, version);
	}
	
	/**
	 * Takes the class monitor and then mDatabaseSync, in that order. It clears the sent-uuid set,
	 * forgets all tracked instances, closes and deletes the file, removes marker files and
	 * removed-message records, then recreates an empty database through init.
	 */
	public static final synchronized void eraseAllHistory() {	
		synchronized (mSentContentUuids) {
			mSentContentUuids.clear();
		}
		
		// Instances are dropped without close being called, so the next getHistoryProvider for any
		// partner builds a new provider; providers already handed out keep working against
		// whatever mDatabase currently refers to.
		while(mHistoryInstances.size()>0) {
			mHistoryInstances.remove(0);
		}
		
		synchronized (mDatabaseSync) {
			if (mDatabase!=null) {
				mDatabase.close();
				mDatabase = null;	
			}
						
			FileUtils.delete(HISTORY_FILE);
			deleteLoadedMarkers();
			RemovedMessagesDatabase.clear();
			
			// init locks mDatabaseSync again; Java monitors are reentrant, so this nested lock
			// does not block.
			init();
		}
				
		// Stores the current version so checkVersion will not clear again, and resets both
		// initial-history flags so contacts and chats history are fetched anew.
		SettingsManager.putInteger(HISTORY_VERSION_PARAM, HISTORY_VERSION);
		SettingsManager.putBoolean("contacts_initial_history_received", false);
		SettingsManager.putBoolean("chats_initial_history_received", false);
	}
	
	/**
	 * listFiles returns null when the directory is missing or cannot be read, in which case
	 * nothing is deleted.
	 */
	private static void deleteLoadedMarkers() {
		File[] files = new File(FastResources.PROFILE_DATA_PATH).listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName();
			// Matches exactly the name pattern built in the HistoryProvider constructor.
			if (name.startsWith("history_loaded_") && name.endsWith(".mark"))
				FileUtils.delete(f.getAbsolutePath());
		}
	}
	
	/**
	 * Replaces any earlier value for the same jid because of the unique constraint.
	 */
	public static void putPushSid(String id, long sid) {
		synchronized (mDatabaseSync) {
			ContentValues values = new ContentValues();
			values.put(PUSHES_COLUMN_JID, id);
			values.put(PUSHES_COLUMN_SID, sid);
			mDatabase.insertWithOnConflict(TABLE_NAME_PUSHES, null, values, SQLiteDatabase.CONFLICT_REPLACE);	
		}
	}
	
	/**
	 * Returns 0 when no row exists for the jid; column 2 of the select * result is the sid column.
	 */
	public static long getPushSid(String id) {
		synchronized (mDatabaseSync) {
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME_PUSHES + " where " + PUSHES_COLUMN_JID + "=?", new String[] { String.valueOf(id) });
			
			long sid = 0;
			if (c.getCount()>0) {
				c.moveToFirst();
				sid = c.getLong(2);
			}
			
			c.close();
			
			return sid;
		}
	}	
	
	public static void removeSid(String id) {
		synchronized (mDatabaseSync) {
			mDatabase.delete(TABLE_NAME_SIDS, SIDS_COLUMN_JID + "=?", new String[] { String.valueOf(id) });
		}
	}
	
	/**
	 * With allow_low false, an existing row is overwritten only by a strictly greater value. For
	 * example, a stored 500 with a new 400 or 500 returns without writing, while a new 600
	 * replaces it. With no row, or with allow_low true, the value is always written.
	 */
	public static void putSid(String id, long sid, boolean allow_low) {
		synchronized (mDatabaseSync) {
			
			if (!allow_low) {
				Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME_SIDS + " where " + SIDS_COLUMN_JID + "=?", new String[] { String.valueOf(id) });
				
				if (c.getCount()>0) {
					c.moveToFirst();
					long saved_sid = c.getLong(2);
					// Both branches close the cursor before continuing to the insert or returning
					// early.
					if (saved_sid<sid)
						c.close();
					else {
						c.close();
						return;
					}
				}
				else
					c.close();				
			}

			ContentValues values = new ContentValues();
			values.put(SIDS_COLUMN_JID, id);
			values.put(SIDS_COLUMN_SID, sid);
			mDatabase.insertWithOnConflict(TABLE_NAME_SIDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);			
		}
	}
	
	/**
	 * Writes the whole map in one transaction. Each key is prefixed when the prefix is non-empty,
	 * so prefix "p" and key "a" give jid "pa". Unlike putSid there is no comparison, so a lower
	 * value overwrites a higher one.
	 */
	public static void putSids(String prefix, Map<String, Long> ids) {
		synchronized (mDatabaseSync) {
			ContentValues values = new ContentValues();
			String id;
			
			boolean has_prefix = !StringUtils.isEmpty(prefix);
			
			// Batching the inserts in one transaction lets SQLite commit them together rather than
			// once per row.
			mDatabase.beginTransaction();
			for ( Map.Entry<String, Long> info : ids.entrySet() ) {
				values.clear();
				id = (has_prefix) ? prefix + info.getKey() : info.getKey();
				
				values.put(SIDS_COLUMN_JID, id);
				values.put(SIDS_COLUMN_SID, info.getValue());
				mDatabase.insertWithOnConflict(TABLE_NAME_SIDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);					
			}
			
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();			
		}
	}	
	
	/**
	 * List form of putSids: it stores each entry's mSid under its prefixed mPartnerId, in one
	 * transaction and without comparing against stored values.
	 */
	public static void putSids(String prefix, List<SidManager.SidTimeInfo> ids) {
		synchronized (mDatabaseSync) {
			ContentValues values = new ContentValues();
			String id;
			
			boolean has_prefix = !StringUtils.isEmpty(prefix);
			
			mDatabase.beginTransaction();
			for ( SidManager.SidTimeInfo info : ids ) {
				values.clear();
				id = (has_prefix) ? prefix + info.mPartnerId : info.mPartnerId;
				
				values.put(SIDS_COLUMN_JID, id);
				values.put(SIDS_COLUMN_SID, info.mSid);
				mDatabase.insertWithOnConflict(TABLE_NAME_SIDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);					
			}
			
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();			
		}
	}
	
	/**
	 * Stores each entry's mTimeUTC, not its mSid, in the sid column under the prefixed id; getSids
	 * with the same prefix later returns those times in the sid field.
	 */
	public static void putTimes(String prefix, List<SidManager.SidTimeInfo> ids) {
		synchronized (mDatabaseSync) {
			ContentValues values = new ContentValues();
			String id;
			
			boolean has_prefix = !StringUtils.isEmpty(prefix);
			
			mDatabase.beginTransaction();
			for ( SidManager.SidTimeInfo info : ids ) {
				values.clear();
				id = (has_prefix) ? prefix + info.mPartnerId : info.mPartnerId;
				
				values.put(SIDS_COLUMN_JID, id);
				values.put(SIDS_COLUMN_SID, info.mTimeUTC);
				mDatabase.insertWithOnConflict(TABLE_NAME_SIDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);					
			}
			
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();			
		}
	}	
	
	/**
	 * Selects rows whose jid matches the prefix through LIKE, strips the prefix back off and
	 * returns entries whose stored value is above zero; the third constructor argument is always 0
	 * here.
	 */
	public static List<SidManager.SidTimeInfo> getSids(String prefix) {
		synchronized (mDatabaseSync) {
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME_SIDS + " where " + SIDS_COLUMN_JID + " like ?", new String[] { prefix + "%" });
			
			List<SidManager.SidTimeInfo> sids = new ArrayList<SidManager.SidTimeInfo>();
			long sid;
			String id, partner_id;
			
			int count = c.getCount();
			if (count>0) {
				c.moveToFirst();
				
				for (int i=0; i<count; i++) {
					sid = c.getLong(2);		
					// Rows holding zero or a negative value are skipped, so a cleared entry never
					// reaches callers.
					if (sid>0) {
						id = c.getString(1);
						// Assumes every matched jid begins with the prefix, which the LIKE pattern
						// prefix% provides.
						partner_id = id.substring(prefix.length());
						SidManager.SidTimeInfo info = new SidManager.SidTimeInfo(partner_id, sid, 0);
						sids.add(info);
					}
					c.moveToNext();
				}				
			}
			
			c.close();
			
			return sids;
		}
	}		
	
	/**
	 * Returns 0 when the jid has no row, the same value callers see for a sid that was never
	 * stored.
	 */
	public static long getSid(String id) {
		synchronized (mDatabaseSync) {
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME_SIDS + " where " + SIDS_COLUMN_JID + "=?", new String[] { String.valueOf(id) });
			
			long sid = 0;
			if (c.getCount()>0) {
				c.moveToFirst();
				sid = c.getLong(2);
			}
			
			c.close();
			
			return sid;
		}
	}	
	
	/**
	 * Finds the instance by partner id only, with a linear scan. An existing instance gets the
	 * holder added again; otherwise a new instance and provider are created with this holder. A
	 * holder id registered twice is counted twice and needs two closes.
	 */
	public final static synchronized HistoryProvider getHistoryProvider(String partner_id, String holder_id) {
		HistoryInstance instance = null;
		
		int instances_count = mHistoryInstances.size();
		for (int i=0; i<instances_count; i++) {
			HistoryInstance instance_ = mHistoryInstances.get(i);
			// At most one instance per partner exists, because a new one is added only when this
			// scan finds none.
			if (instance_.mPartnerId.equals(partner_id)) {
				instance = instance_;
				break;
			}
		}
		
		if (instance==null) {			
			instance = createNewHistoryInstance(partner_id, holder_id);
			mHistoryInstances.add(instance);
		}
		else
			instance.registerHolder(holder_id);
		
		return instance.mHistoryProvider;
	}
	
	/**
	 * Finds the instance by provider equality; HistoryProvider does not override equals, so this
	 * is reference identity. One occurrence of the holder is removed, and only when none remain is
	 * the provider closed with erase_history and dropped. An untracked provider is ignored.
	 */
	public final static synchronized void closeHistoryProvider(HistoryProvider provider, String holder_id, boolean erase_history) {
		int instances_count = mHistoryInstances.size();
		for (int i=0; i<instances_count; i++) {
			HistoryInstance instance = mHistoryInstances.get(i);
			if (instance.mHistoryProvider.equals(provider)) {
				instance.unregisterHolder(holder_id);
				// erase_history takes effect only when the last holder leaves; earlier closes
				// never erase.
				if (!instance.hasHolders()) {
					instance.mHistoryProvider.close(erase_history);
					mHistoryInstances.remove(i);
				}
				break;
			}
		}
	}
	
	private final static HistoryInstance createNewHistoryInstance(String partner_id, String holder_id) {
		HistoryInstance instance = new HistoryInstance(partner_id);
		instance.registerHolder(holder_id);
		instance.mHistoryProvider = new HistoryProvider(partner_id);
		
		return instance;
	}
	
	/**
	 * Pairs one partner id with its shared provider and the list of holder ids that keep it alive.
	 */
	private static class HistoryInstance {
		private HistoryProvider mHistoryProvider;
		private String mPartnerId;
		/**
		 * A list rather than a set, so duplicate holder ids are kept and each needs its own
		 * unregister.
		 */
		private final ArrayList<String> mHoldersList = new ArrayList<String>();
		
		private HistoryInstance(String partner_id) {
			mPartnerId = partner_id;
		}
		
		protected void registerHolder(String holder_id) {
			mHoldersList.add(holder_id);
		}
		
		/**
		 * ArrayList.remove(Object) removes the first equal entry only; an unknown holder id leaves
		 * the list unchanged.
		 */
		protected void unregisterHolder(String holder_id) {
			mHoldersList.remove(holder_id);
		}
		
		protected boolean hasHolders() {
			return (mHoldersList.size()>0);
		}
	}
	
	
	/**
	 * All queries of a provider are scoped to mPartnerId. The loaded-state flag is mirrored in a
	 * marker file so it survives restarts, and every database access takes the shared
	 * mDatabaseSync.
	 */
	public static class HistoryProvider {
		private String mPartnerId;
		/**
		 * True when no older history remains to fetch; set by markHistoryAsTotalyLoaded and
		 * cleared by erase, close(true) or an eldest sync.
		 */
		private boolean mTotallyLoaded;
		private String mTotallyLoadedFileMarker;
		
		/**
		 * Reused by every putToDatabase call; this is valid only because those calls run while
		 * mDatabaseSync is held.
		 */
		private final ContentValues mInsertContainer = new ContentValues();
		
		protected HistoryProvider(String partner_id) {
			mPartnerId = partner_id;
			// Hashing the partner id gives a filename built from hex digits whatever characters
			// the jid contains, and equal ids map to the same marker.
			mTotallyLoadedFileMarker = FastResources.PROFILE_DATA_PATH + "history_loaded_" + MD5.calculateMD5_string(partner_id) + ".mark";
			mTotallyLoaded = FileUtils.checkIsFileExists(mTotallyLoadedFileMarker);
		}

		/**
		 * Without erase this does nothing, since the database handle is shared by all providers;
		 * with erase it removes the marker and every row of this partner.
		 */
		protected final void close(boolean erase) {	
			synchronized (mDatabaseSync) {
				if (erase) {
					mTotallyLoaded = false;
					FileUtils.delete(mTotallyLoadedFileMarker);
					int affected = mDatabase.delete(TABLE_NAME, "partner_id=?", new String[] { String.valueOf(mPartnerId) });
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider","History for " + mPartnerId + " erased (affected: " + affected + ")");				
				}
			}
		}
		
		/**
		 * Deletes every row of this provider's partner and its marker. The broadcast signal
		 * reports the history as synchronized with changes.
		 */
		public void erase(String partner_id, boolean broadcast) {
			synchronized (mDatabaseSync) {
				mDatabase.delete(TABLE_NAME, "partner_id=?", new String[] { String.valueOf(mPartnerId) });
				FileUtils.delete(mTotallyLoadedFileMarker);
				mTotallyLoaded = false;
				if (broadcast)
					Signals.sendSignal(Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED, mPartnerId, true, true);
			}
		}		
		
		/**
		 * Messages without a sid always count as absent; local-id duplicates are not checked here.
		 */
		public final boolean checkIsMessagePresent(Message message) {
			synchronized (mDatabaseSync) {
				return ( message.hasSid() && checkIsMessagePresent(message.getSid()) );
			}
		}
		
		/**
		 * Returns false when the message cannot fill a container, when verify rejects it, or when
		 * its sid is already stored; otherwise it inserts the row and advances the saved latest
		 * sid. Messages without a sid skip the duplicate check.
		 */
		public final boolean putMessage(Message message) {	
			synchronized (mDatabaseSync) {
				//First of all, fill container
				MessageContainer container = new MessageContainer();
				// fillMessageContainer may refuse, in which case nothing is written.
				if (!message.fillMessageContainer(container))
					return false;			
				
				if (!container.verify()) {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Container not verified");
					return false;
				}
				
				long message_sid = message.getSid();
				if (message.hasSid()) {
					if ( checkIsMessagePresent(message.getSid()) ) {
						if (LOG.isLogEnabled())
							LOG.DO("HistoryProvider", "Message with sid " + message_sid + " already in history. Ignoring write operaton.");				
						return false;
					}
				}
				
				// Passing eldest=false means the friend-joined handling in putToDatabase runs for
				// locally put messages.
				putToDatabase(container, false);
				updateLatestSid(container);
				
				return true;
			}
		}
		
		/**
		 * Merges a server batch for one partner in a single transaction. Each entry is handled in
		 * this order: edit, delete, already stored by local id, already stored by sid, or new.
		 * Afterwards it signals listeners unless silent, may mark history as totally loaded, and
		 * always notifies and removes the pending request for partner_id. Returns row counts
		 * before and after.
		 */
		public final SyncResult performSync(ArrayList<MessageInfo> infos, String partner_id, boolean silent, boolean eldest) {
			if (LOG.isLogEnabled())
				LOG.DO(getClass().getSimpleName(), "performSync for count: " + infos.size() + " for " + partner_id + ". Silent=" + silent + "   eldest=" + eldest);
			synchronized (mDatabaseSync) {				
				int entries_count_before = getTotalMessagesCount();
				
				boolean changes_performed = false;				
				// Only the in-memory flag is cleared; the marker file stays until erase or until
				// this batch marks history loaded again.
				if (eldest)
					mTotallyLoaded = false;
				
				//First step: put all messages from syncronization array list
				if (infos.size()>0) {
					//We must exclude all references to 4talk.im, 4talk.com and ommg.org
					
					mDatabase.beginTransaction();
					try {
						
						MessageContainer container = new MessageContainer();
						int length = infos.size();
						for(int i=0; i<length; i++) {
							MessageInfo info = infos.get(i);
							
							// Entries whose talker is one of three fixed server names are skipped
							// before any other processing.
							if ("4talk.im".equals(info.mTalker) || "ommg.org".equals(info.mTalker) || "4talk.com".equals(info.mTalker))
								continue;

							container.reset();
							container.fillFromMessageInfo(info);
							
							// Edit entries never change stored rows here; they only advance the
							// saved latest sid.
							if (info.mMessageType==MessageInfo.TYPE_EDIT) {
								updateLatestSid(container);
							}
							//Check if it is a delete command
							else if (info.mMessageType==MessageInfo.TYPE_DELETE) {
								// A delete text of the form start,end removes an inclusive sid
								// range, for example "100,120" deletes sids 100 through 120, while
								// a plain number such as "100" deletes that one sid. Text that
								// Long.parseLong cannot read throws out of the loop, and the
								// finally block then ends the transaction without success, rolling
								// back the whole batch.
								if (info.mText.indexOf(',')>0) {									
									String[] sids = StringUtils.split(info.mText, ",");
									if (sids.length==2) {
										long start_sid = Long.parseLong(sids[0]);
										long end_sid = Long.parseLong(sids[1]);
										int affected = removeFromDatabaseRange(start_sid, end_sid);
										if (affected>0) {
											updateLatestSid(container);
											changes_performed = true;
										}
									}
									else if (sids.length==1) {
										long target_sid = Long.parseLong(info.mText);
										// Long.valueOf selects the Long... overload, which matches
										// on the message_id column.
										int affected = removeFromDatabase(Long.valueOf(target_sid));
										if (affected>0) {
											updateLatestSid(container);
											changes_performed = true;
										}
									}
									else {
										if (LOG.isLogEnabled())
											LOG.DO("HistoryProvider", "Invalid delete command detected: " + info.mText);
									}
								}
								else {
									long target_sid = Long.parseLong(info.mText);
									int affected = removeFromDatabase(Long.valueOf(target_sid));
									if (affected>0) {
										updateLatestSid(container);
										changes_performed = true;
									}
									// The transfer for that sid is unregistered even when no row
									// was deleted.
									FilesProcessor.unegisterTransfer(target_sid);
								}
							}
							else if (checkIsMessagePresent(container.mUUID)) {
								if (LOG.isLogEnabled())
									LOG.DO("HistoryManager", "history_write_ring: " + container.mUUID + " is present");
								//Message is already present: a content message is replaced,
								// any other one only gets its sid and time updated
								if (MessageInfo.itIsContentMessage(container.mMessageType)) {
									// The thumbnail is linked to the new server sid before the old
									// row goes away.
									if (MessageInfo.itIsMessageWithPreview(container.mMessageType)) {
										ThumbnailsWrapperDatabase.wrapSource(container.mUUID, container.mMessageSid);
									}
									
									// A locally saved file for this uuid is registered as
									// downloaded under the new sid and type, so it is not fetched
									// again.
									String saved_path = MediaDatabase.getSavedPathForConfirming(container.mUUID);
									if (!StringUtils.isEmpty(saved_path)) {
										FilesProcessor.backupFileAsDownloaded(saved_path, container.mMessageType, container.mMessageSid);
									}
										
									// Removes the old row by local id so that after the re-insert
									// only one row remains for this uuid; affected is used only
									// for logging.
									int affected = mDatabase.delete(TABLE_NAME, "partner_id=? and message_lid=?", new String[] { String.valueOf(container.mPartnerId), String.valueOf(container.mUUID) });
									
									removeFromDatabase(container.mUUID);
									// The new row takes every field from the incoming entry,
									// including flags, which fillFromMessageInfo builds only from
									// direction, highlight and push state.
									putToDatabase(container, eldest);
									FilesProcessor.unegisterTransfer(container.mUUID);
										
									if (LOG.isLogEnabled())
										LOG.DO("HistoryManager", "Replacing convertable content message. Affected: " + affected);
									changes_performed = true;
								}
								else {
									// Counts as a change only when at least one row with this
									// local id was updated.
									if (updateMessageSidAndTime(container)>0)
										changes_performed = true;
								}
								updateLatestSid(container);
							}
							else if (checkIsMessagePresent(container.mMessageSid)) {
								updateLatestSid(container);
							}
							else {
								// New entries that fail verify are skipped without a log line and
								// without advancing the latest sid.
								if (container.verify()) {
									putToDatabase(container, eldest);
									updateLatestSid(container);
									changes_performed = true;
								}
							}
						}
						
						// Reached only when the whole loop completes; any exception skips it and
						// the transaction rolls back.
						mDatabase.setTransactionSuccessful();
					}
					finally {
						mDatabase.endTransaction();
					}
					
					
					// Listeners are signaled after every non-silent batch, with changes_performed
					// telling them whether any row changed.
					if (!silent) {
						//Send global messages changed event
						Signals.sendSignal(Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED, partner_id, false, changes_performed);
					}
					
					// An eldest batch with fewer than 20 entries while a request for this partner
					// is pending marks history as complete; for example 12 entries marks it and 20
					// do not. An empty eldest batch marks it without checking.
					if (eldest && infos.size()<20 && HistoryRequestsManager.checkID(partner_id))
						markHistoryAsTotalyLoaded();
				} else {
					if (eldest) {
						markHistoryAsTotalyLoaded();
					}
				}
				
				// Runs for every call, including empty batches, so a pending request never remains
				// registered after a sync.
				HistoryRequestsManager.notifyListener(partner_id);
				HistoryRequestsManager.removeRequest(partner_id);
				
				// Comparing before and after lets callers see, for example, 5 rows before and 0
				// after, which changedAndNowEmpty reports.
				int entries_count_after = getTotalMessagesCount();
				
				return new SyncResult(entries_count_before, entries_count_after);
			}
		}
		
		/**
		 * Skips containers with sid 0 and those flagged FLAG_PUSH_TEMPORARY. Conference partners
		 * save their own sid through SidManager.saveSid with allow_low false; every other partner
		 * updates the single roster sid. For example, flags 33 include bit 32, so nothing is
		 * saved.
		 */
		private final void updateLatestSid(MessageContainer container) {
			if (container.mMessageSid>0 && !FlagUtils.checkFlag(container.mFlags, MessageContainer.FLAG_PUSH_TEMPORARY) ) {
				//Update SID
				if (JID.itIsConference(container.mPartnerId))
					SidManager.saveSid(container.mPartnerId, container.mMessageSid, false);
				else
					SidManager.saveRosterSid(container.mMessageSid);					
			}			
		}
		
		/**
		 * Replaces the text column of the row holding sid with extra, leaving every other column
		 * unchanged; a missing sid is logged and nothing is written.
		 */
		public void patchVoiceMessage(String extra, long sid, long time) {
			synchronized (mDatabaseSync) {
				//Check if we have message with such sid
				if (!checkIsMessagePresent(sid)) {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Cannot update voice message " + sid + " with " + mPartnerId + ": message does not exist");
					return;
				}
				
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_MESSAGE_TEXT, extra);
				
				// The sid is concatenated into the SQL as a number, while the partner id is bound
				// as a parameter.
				int affected = mDatabase.update(TABLE_NAME, cv, "message_id=" + sid + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(mPartnerId) });
				if (affected<=0) {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Cannot update voice message " + sid + " with " + mPartnerId);
				}
				else {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Updated voice message " + sid + " with " + mPartnerId);
				}
			}
		}
		
		/**
		 * Returns null when no row has this sid; with several rows only the first one is inflated.
		 */
		public Message getMessageForSid(long sid) {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_PARTNER_ID + "=?" + " and " +
						COLUMN_MESSAGE_ID + "=" + sid, new String[] { String.valueOf(mPartnerId) });
				Message message = null;
				if (message_cursor.getCount()>0) {
					message_cursor.moveToFirst();
					MessageContainer container = new MessageContainer();
					// Unlike the list loaders, the partner id here comes from the row rather than
					// from mPartnerId.
					container.fillFromCursor(message_cursor);
					message = MessagesInflater.inflate(container);	
				}
				message_cursor.close();
				
				return message;
			}
		}
		
		/**
		 * Reads rows of message types 12 and 6 in sid order and keeps only entities whose file
		 * exists with content and whose type is visible, building a thumbnail source for each. The
		 * partner_id parameter appears only in the log line.
		 */
		public ArrayList<MediaEntity> getVisibleMediaEntities(String partner_id) {
			synchronized (mDatabaseSync) {
				ArrayList<MediaEntity> list = new ArrayList<MediaEntity>();
				Cursor messages_cursor = mDatabase.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_PARTNER_ID + "=?" + " and " +
						"(" + COLUMN_MESSAGE_TYPE + "=12 or " + COLUMN_MESSAGE_TYPE + "=6)" + " order by " + COLUMN_MESSAGE_ID, new String[] { String.valueOf(mPartnerId) });
				
				int count = messages_cursor.getCount();
				if (messages_cursor.getCount()>0) {								
					messages_cursor.moveToFirst();
					
					for (int i=0; i<count; i++) {							
						//Check if such file exists
						MediaEntity entity = new MediaEntity(messages_cursor);
						
						// Invalid or hidden entities are dropped here, so callers never receive
						// entries with mInvalid or mNotVisible set.
						if (!entity.mInvalid && !entity.mNotVisible) {
							entity.constructThumbnailSource();
							list.add(entity);	
						}
						
						messages_cursor.moveToNext();
					}								
				}
				else {
					if (LOG.isLogEnabled())
						LOG.DO("InChatViewer", "There is no suitable visible media entities for " + partner_id);
				}					
				
				messages_cursor.close();					
				
				return list;
			}				
		}		
		
		/**
		 * Returns the lowest sid stored for this partner. An aggregate query returns one row even
		 * when nothing matches, so the else branch is reached only for a null cursor; an empty
		 * history yields SQL NULL, read through getLong.
		 */
		public final long getEldestMessageSid() {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery("select MIN(" + COLUMN_MESSAGE_ID + ") from " + TABLE_NAME + " where " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(mPartnerId) });
				long eldest_sid = 0;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					message_cursor.moveToFirst();
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getEldestMessageSid: Cursor is not empty! (" + message_cursor.getColumnCount() +")");
					eldest_sid = message_cursor.getLong(0);
					
					message_cursor.close();
				} else {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getEldestMessageSid: Leaving at IF");
					
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return eldest_sid;
			}
		}
		
		/**
		 * Counts rows whose sid lies between both bounds inclusive. When eldest_sid is not below
		 * latest_sid it returns 0 without querying, so (100, 100) gives 0 while (100, 105) counts
		 * sids 100 to 105.
		 */
		public final int getMessagesCountBetweenIncl(long eldest_sid, long latest_sid) {
			if( eldest_sid >= latest_sid ) {
				if (LOG.isLogEnabled())
					LOG.DO("HistoryManager", "getMessagesCountBetweenIncl() 0 " + eldest_sid + "   " + latest_sid);				
				return 0;
			}
			
			synchronized (mDatabaseSync) {
				if (LOG.isLogEnabled())
					LOG.DO("HistoryManager", "getMessagesCountBetweenIncl() " + eldest_sid + "   " + latest_sid);
				
				// Both sids are concatenated as numbers; only the partner id is bound.
				Cursor message_cursor = mDatabase.rawQuery("select count(_id)" + " from " + TABLE_NAME +
						" where (" + COLUMN_PARTNER_ID + "=?" + ")" +
						" and (" + COLUMN_MESSAGE_ID + ">=" + eldest_sid + ")" +
						" and (" + COLUMN_MESSAGE_ID + "<=" + latest_sid + ")", new String[] { String.valueOf(mPartnerId) });
				long count = 0;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					message_cursor.moveToFirst();
					count = message_cursor.getLong(0);
					
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getMessagesCountBetweenIncl: res " + count);
					
					message_cursor.close();
				} else {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getMessagesCountBetweenIncl: Leaving at IF");
					
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return (int)count;
			}
		}
		
		/**
		 * The bit test flags&1 matches FLAG_DIRECTION_IN, so only incoming rows are considered; 0
		 * comes back for a null cursor.
		 */
		public final long getEldestIncomingMessageSid() {
			synchronized (mDatabaseSync) {
				if (LOG.isLogEnabled())
					LOG.DO("HistoryManager", "getEldestIncomingMessageSid()");
				
				Cursor message_cursor = mDatabase.rawQuery("select MIN(" + COLUMN_MESSAGE_ID + ") from " + TABLE_NAME +
						" where (" + COLUMN_FLAGS + "&1)>0" +
						" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				long eldest_sid = 0;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					message_cursor.moveToFirst();
					eldest_sid = message_cursor.getLong(0);					
					message_cursor.close();
				} else {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getEldestIncomingMessageSid: Leaving at IF");
					
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return eldest_sid;
			}
		}
		
		/**
		 * Highest incoming sid, which putToDatabase compares against a joined message to decide
		 * whether it is newer than anything already received.
		 */
		public final long getLatestIncomingMessageSid() {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery("select MAX(" + COLUMN_MESSAGE_ID + ") from " + TABLE_NAME +
						" where (" + COLUMN_FLAGS + "&1)>0" +
						" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				long latest_sid = 0;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					message_cursor.moveToFirst();
					latest_sid = message_cursor.getLong(0);					
					message_cursor.close();
				} else {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "getEldestIncomingMessageSid: Leaving at IF");
					
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return latest_sid;
			}
		}		
		
		/**
		 * StringUtils.isSid decides the lookup: sid text is parsed and matched on message_id,
		 * anything else is matched on message_lid.
		 */
		public final boolean checkIsMessagePresentGeneric(String sid_or_lid) {
			return (StringUtils.isSid(sid_or_lid)) ? checkIsMessagePresent(Long.parseLong(sid_or_lid)) : checkIsMessagePresent(sid_or_lid);
		}
		
		/**
		 * True when at least one row of this partner has exactly this sid; zero is matched like
		 * any other value.
		 */
		public final boolean checkIsMessagePresent(long sid) {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery(
						"select " + COLUMN_ID +
						" from " + TABLE_NAME +
						" where (" + COLUMN_MESSAGE_ID + "=" + sid + ")" +
						" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				
				boolean present = false;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					present = true;
					message_cursor.close();
				} else {
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return present;
			}
		}
		
		/**
		 * An empty or null local id returns false without touching the database.
		 */
		public final boolean checkIsMessagePresent(String lid) {
			if (!StringUtils.isEmpty(lid)) {
				synchronized (mDatabaseSync) {
					Cursor message_cursor = mDatabase.rawQuery(
							"select " + COLUMN_ID +
							" from " + TABLE_NAME +
							" where (" + COLUMN_MESSAGE_LID + "=?)" +
							" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { lid, String.valueOf(mPartnerId) });
					
					boolean present = false;
					
					if (message_cursor!=null && message_cursor.getCount()!=0) {
						present = true;
						message_cursor.close();
					} else {
						if (message_cursor!=null)
							message_cursor.close();
					}
					
					return present;
				}
			}
			return false;
		}
		
		/**
		 * Looks for any row of message type 14 for this partner; the limit of 1 stops the scan at
		 * the first hit.
		 */
		public final boolean checkIsJoinedMessagePresent() {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.query(
							TABLE_NAME,
							new String[] { COLUMN_ID }, 
							COLUMN_MESSAGE_TYPE + "=14" 
								+ " and " + COLUMN_PARTNER_ID + "=?",
							new String[] { String.valueOf(mPartnerId) },
							null,
							null,
							null,
							"1"
					);
				
				boolean present = false;				
				if (message_cursor != null && message_cursor.getCount() != 0) {
					present = true;
					message_cursor.close();
				} else {
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return present;
			}
		}
		
		/**
		 * count() always returns one row, so the limit 1 only caps that single result row.
		 */
		public final boolean checkIsAnyMessagePresent() {
			boolean present = false;
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery("select count(" + COLUMN_ID + ") from " + TABLE_NAME + " where (" + COLUMN_PARTNER_ID + "=?)" + " limit 1", new String[] { String.valueOf(mPartnerId) });
				if (message_cursor!=null) {
					message_cursor.moveToFirst();
					present = (message_cursor.getInt(0)>0);
					message_cursor.close();
				}
			}
				
			return present;
		}		
		
		/**
		 * Returns message timestamp UTC
		 */
		public final long getMessageTime(String id) {
			// The id text is bound against the integer message_id column, which SQLite converts
			// for comparison; returns 0 when no row matches.
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.query(
						TABLE_NAME,
						new String[] { COLUMN_TIMESTAMP }, 
						COLUMN_MESSAGE_ID + "=? and " + COLUMN_PARTNER_ID + "=?",
						new String[] { String.valueOf(id), String.valueOf(mPartnerId) },
						null,
						null,
						null,
						"1"
				);
			
				long time_utc = 0;
				
				if (message_cursor!=null && message_cursor.getCount()!=0) {
					message_cursor.moveToFirst();
					time_utc = message_cursor.getLong(0);
					message_cursor.close();
				} else {
					if (message_cursor!=null)
						message_cursor.close();
				}
				
				return time_utc;
			}			
		}
		
		/**
		 * Counts incoming rows with sid strictly above the given one, excluding type 14; for
		 * example with sid 500, sid 500 itself is not counted but 501 is.
		 */
		public final int getIncomingMessagesCountSince(long sid) {
			int count = 0;
			
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery(
						"select count (" + COLUMN_ID + ")" +
						" from " + TABLE_NAME +
						" where (" + COLUMN_MESSAGE_ID + ">" + sid + ")" +
						" and (" + COLUMN_FLAGS + "&1)>0" +
						" and " + COLUMN_MESSAGE_TYPE + "!=14" + 
						" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				
				if (message_cursor!=null) {
					message_cursor.moveToFirst();
					count = message_cursor.getInt(0);
					
					message_cursor.close();
				}
			}
			
			return count;
		}
		
		/**
		 * Tests the FLAG_CONTAINS_HIGHLIGHT bit on rows with sid strictly above the given one;
		 * false for a null cursor.
		 */
		public final boolean isHighlighPresentSince(long sid) {
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery(
						"select count (" + COLUMN_ID + ")" +
						" from " + TABLE_NAME +
						" where (" + COLUMN_MESSAGE_ID + ">" + sid + ")" +
						" and (" + COLUMN_FLAGS + "&" + MessageContainer.FLAG_CONTAINS_HIGHLIGHT + ")>0" +
						" and (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				boolean present = false;
				
				if (message_cursor!=null) {
					message_cursor.moveToFirst();
					int result = message_cursor.getInt(0);					
					message_cursor.close();
					
					present = (result>0);
				}
				
				return present;
			}
		}
		
		/**
		 * Number of rows stored for this partner, used by performSync,
		 * checkIsMoreMessagesAvailable and the loadPreviousMessages log.
		 */
		public final int getTotalMessagesCount() {
			int count = 0;
			synchronized (mDatabaseSync) {
				Cursor message_cursor = mDatabase.rawQuery("select count (" + COLUMN_ID + ")" + " from " + TABLE_NAME + " where (" + COLUMN_PARTNER_ID + "=?" + ")", new String[] { String.valueOf(mPartnerId) });
				if (message_cursor!=null) {
					message_cursor.moveToFirst();
					count = message_cursor.getInt(0);
					message_cursor.close();
				}
			}
				
			return count;
		}
		
		/**
		 * Returns the rows that still have sid 0, oldest first: the query sorts newest first and
		 * the loop walks from the last row back to the first.
		 */
		public ArrayList<Message> getMessagesWithoutSids() {
			ArrayList<Message> messages = new ArrayList<Message>();
			
			synchronized (mDatabaseSync) {
				Cursor query_result = mDatabase.rawQuery("select * from " + TABLE_NAME + 
						" where " +  COLUMN_MESSAGE_ID + "=0" +
						" and " + COLUMN_PARTNER_ID + "=?" +
						" order by " + COLUMN_TIMESTAMP + " desc, " + COLUMN_ID + " desc", new String[] { String.valueOf(mPartnerId) });							
				// Starting at the last row of a descending sort and moving backwards yields
				// ascending time order.
				query_result.moveToLast();
				int count = query_result.getCount();
				Message message;
				MessageContainer container = new MessageContainer();
				
				for (int i=0; i<count; i++) {
					container.reset();
					container.fillFromCursor(query_result);
					// The provider's partner id overrides the stored one before the message is
					// inflated.
					container.mPartnerId = mPartnerId;
					message = container.inflateMessage();
					messages.add(message);
					query_result.moveToPrevious();
				}
				
				query_result.close();
			}
			
			return messages;
		}
		
		
		/** 
		 * @param lid	local id of message
		 * @return sid by local id, if it exist, or zero
		 */
		public long getSidByLid(String lid) {
			long sid = 0;
			if (!StringUtils.isEmpty(lid)) {
				synchronized (mDatabaseSync) {
					Cursor query_result = mDatabase.rawQuery("select * from " + TABLE_NAME + 
							" where " + COLUMN_MESSAGE_LID + "=?" +
							" and " + COLUMN_PARTNER_ID + "=?", new String[] { lid, String.valueOf(mPartnerId) });		

					if (query_result.getCount() == 0) {
						query_result.close();
					} else {
						query_result.moveToFirst();
						// Column 1 is message_id; when several rows share the local id, only the
						// first one's sid is returned.
						sid = query_result.getLong(1);
						query_result.close();
					}
				}
			}
			
			return sid;
		}
		
		/**
		 * Callers must already hold mDatabaseSync; every row of this partner with the container's
		 * local id gets the new sid and timestamp.
		 */
		private final int updateMessageSidAndTime(MessageContainer container) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_MESSAGE_ID, container.mMessageSid);
			values.put(COLUMN_TIMESTAMP, container.mTimestampUTC);
			
			int affected = mDatabase.update(TABLE_NAME, values, COLUMN_MESSAGE_LID + "=?" + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(container.mUUID), String.valueOf(mPartnerId) });
			
			if (LOG.isLogEnabled())
				LOG.DO("HistoryProvider", "Updating sid and timestamp (affected: " + affected + ")");
			
			return affected;
		}
		
		/**
		 * Callers must already hold mDatabaseSync. No duplicate check happens here; callers decide
		 * whether a row is new.
		 */
		private final void putToDatabase(MessageContainer container, boolean eldest) {
			// Friend-joined handling applies only outside eldest syncs: if
			// checkIsJoinedMessagePresent finds a row, the message is not stored; otherwise a
			// signal is sent only for a known contact other than the user and only when the sid is
			// above the latest incoming one. Self, unknown or older joins are still stored.
			if (container.mMessageType == MessageInfo.TYPE_FRIEND_JOINED && !eldest) {
				if (checkIsJoinedMessagePresent()) {
					return;
				}
				if (ProfileDataManager.getJID().equals(container.mPartnerId)) {
					if (LOG.isLogEnabled())
						LOG.DO("HistoryManager", "Received JOINED message, but contact is self. Ignoring notify");
				} else {
					TalkContacts.TalkContact contact = TalkContacts.getContact(container.mPartnerId);
					if (contact == null) {
						if (LOG.isLogEnabled())
							LOG.DO("HistoryManager", "Received JOINED message, but contact " + container.mPartnerId + " is not found");
					} else {							
						// For example, a latest incoming sid of 900 and a joined sid of 850 give
						// no signal, while 950 sends one.
						if (getLatestIncomingMessageSid() >= container.mMessageSid) {
							if (LOG.isLogEnabled())
								LOG.DO("HistoryManager", "Received JOINED message, but it is not actual at now");
						} else {
							String[] full_name = contact.getDisplayNameStringRaw();
							Signals.sendSignal(Signals.SIGNAL_FRIEND_JOINED, container.mPartnerId, full_name[0], full_name[1]);
						}
					}
				}
			}
				
			// Cleared first because the container is shared, so no value from a previous insert
			// can leak into this row.
			mInsertContainer.clear();
			mInsertContainer.put(COLUMN_IN_MUC_PHONE, container.mInMucPhone);
			mInsertContainer.put(COLUMN_MESSAGE_ID, container.mMessageSid);
			mInsertContainer.put(COLUMN_MESSAGE_TEXT, container.mMessageText);
			mInsertContainer.put(COLUMN_TIMESTAMP, container.mTimestampUTC);
			mInsertContainer.put(COLUMN_MESSAGE_TYPE, container.mMessageType);
			mInsertContainer.put(COLUMN_FLAGS, container.mFlags);
			mInsertContainer.put(COLUMN_DEVICE_INFO, container.mDeviceInfo);
			mInsertContainer.put(COLUMN_PARTNER_ID, container.mPartnerId);
			mInsertContainer.put(COLUMN_MESSAGE_LID, container.mUUID);
			
			// _id is not set, so SQLite assigns the next autoincrement key, which the ordering
			// queries use as a tie-break after timestamp.
			mDatabase.insert(TABLE_NAME, null, mInsertContainer);
		}
		
		/**
		 * Chosen by the compiler only when arguments are not all String or all Long, such as a
		 * mixed array. String entries are bound against message_id; every other element is cast to
		 * Long, so any other type throws ClassCastException.
		 */
		public final int removeFromDatabase(Object... ids_or_lids) {
			synchronized (mDatabaseSync) {
				int affected = 0;
				for(Object id_or_lid : ids_or_lids) {
					if (id_or_lid instanceof String)
						affected += mDatabase.delete(TABLE_NAME, COLUMN_MESSAGE_ID + "=?" + " and " + COLUMN_PARTNER_ID + "=?", new String[] { (String)id_or_lid, String.valueOf(mPartnerId) });				
					else
						affected += mDatabase.delete(TABLE_NAME, COLUMN_MESSAGE_ID + "=" + (Long)id_or_lid + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(mPartnerId) });					
				}
							
				return affected;
			}
		}		
		
		/**
		 * Each sid is concatenated into the SQL; the total count of rows deleted across all sids
		 * is returned.
		 */
		public final int removeFromDatabase(Long... ids) {								
			synchronized (mDatabaseSync) {
				int affected = 0;
				for(Long id : ids)
					affected += mDatabase.delete(TABLE_NAME, COLUMN_MESSAGE_ID + "=" + id + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(mPartnerId) });
								
				if (LOG.isLogEnabled())
					LOG.DO("HistoryProvider", "Deleting messages. Affected: " + affected);
								
				return affected;
			}
		}
		
		/**
		 * Deletes by message_lid for each given local id and returns the total count of deleted
		 * rows.
		 */
		public final int removeFromDatabase(String... lids) {								
			synchronized (mDatabaseSync) {
				int affected = 0;
				for(String lid : lids)
					affected += mDatabase.delete(TABLE_NAME, COLUMN_MESSAGE_LID + "=?" + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(lid), String.valueOf(mPartnerId) });
								
				if (LOG.isLogEnabled())
					LOG.DO("HistoryProvider", "Deleting message. Affected: " + affected);
								
				return affected;
			}
		}		
		
		
		/**
		 * Deletes the inclusive sid range, so (10, 12) removes sids 10, 11 and 12 and (12, 10)
		 * deletes nothing and returns 0. Equal bounds delete one sid.
		 */
		public final int removeFromDatabaseRange(long start_sid, long end_sid) {
			int affected = 0;
			
			if (start_sid>end_sid) {
				if (LOG.isLogEnabled())
					LOG.DO("HistoryProvider", "Invalid range in delete command: from " + start_sid + " to " + end_sid);				
			}
			else {
				synchronized (mDatabaseSync) {
					affected += mDatabase.delete(TABLE_NAME, COLUMN_MESSAGE_ID + ">=" + start_sid + " and " + COLUMN_MESSAGE_ID + "<=" + end_sid + " and " + COLUMN_PARTNER_ID + "=?", new String[] { String.valueOf(mPartnerId) });
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Deleting messages range. Affected: " + affected);
				}
			}
			
			return affected;
		}		
		
		/**
		 * The uuid enters the in-memory sent set even when no stored row matches; a matching row
		 * has the sent bit OR-ed into its flags.
		 */
		public final void markContentMessageAsSent(String uuid) {
			markContentAsAlreadySent(uuid);
			
			synchronized (mDatabaseSync) {
				Cursor query_result = mDatabase.rawQuery("select * from " + TABLE_NAME + 
						" where " + COLUMN_PARTNER_ID + "=?" +
						" and " + COLUMN_MESSAGE_LID + "=?", new String[] { String.valueOf(mPartnerId), String.valueOf(uuid) });
				
				if (query_result.getCount()>0) {
					query_result.moveToFirst();
					// Column 6 is flags; read, modify and write all run under mDatabaseSync, so no
					// other flag update can slip in between.
					long flags = query_result.getLong(6);
					// For example, flags 1 become 1 | 16 = 17, and a row already carrying the bit
					// keeps the same value.
					flags |= MessageContainer.FLAG_CONTENT_IS_SENT;

					ContentValues values = new ContentValues();
					values.put(COLUMN_FLAGS, flags);

					mDatabase.update(TABLE_NAME, values, COLUMN_PARTNER_ID + "=?"
							+ " and " + COLUMN_MESSAGE_LID + "=?", new String[] { String.valueOf(mPartnerId), String.valueOf(uuid) });
				}
				
				query_result.close();
			}
		}			
		
		
		/**
		 * Loads the how_many newest rows by timestamp, then by _id, and returns them oldest first.
		 * With 30 rows and how_many 10, the 10 newest come back in ascending order. how_many is
		 * concatenated into the SQL.
		 */
		public final ArrayList<Message> getLastMessages(int how_many) {
			synchronized (mDatabaseSync) {
				//At first, we should load latest messages
				ArrayList<Message> messages = new ArrayList<Message>();
				Cursor query_result = mDatabase.rawQuery("select * from " + TABLE_NAME + " where "+ COLUMN_PARTNER_ID + "=?" + " order by " + COLUMN_TIMESTAMP + " desc, " + COLUMN_ID + " desc limit " + how_many, new String[] { String.valueOf(mPartnerId) });							
				// The loop walks from the last row of the descending result back to the first,
				// which gives ascending order.
				query_result.moveToLast();
				
				int count = query_result.getCount();
				Message message;
				MessageContainer container = new MessageContainer();
				
				for (int i=0; i<count; i++) {
					container.reset();
					container.fillFromCursor(query_result);
					container.mPartnerId = mPartnerId;
					message = container.inflateMessage();
					messages.add(message);
					query_result.moveToPrevious();
				}
				
				query_result.close();
					
				return messages;
			}
		}
		
		/**
		 * True when the caller shows fewer rows than are stored; for example 40 shown and 45
		 * stored gives true.
		 */
		public final boolean checkIsMoreMessagesAvailable(int messages_count_now) {
			synchronized (mDatabaseSync) {
				return (messages_count_now < getTotalMessagesCount());
			}
		}
			
		/**
		 * Reflects the marker file read at construction plus any later marks or resets in this
		 * process.
		 */
		public final boolean checkIsHistoryTotalyLoaded() {
			synchronized (mDatabaseSync) {
				return mTotallyLoaded;
			}
		}
		
		public final void markHistoryAsTotalyLoaded() {
			synchronized (mDatabaseSync) {
				mTotallyLoaded = true;
				if (LOG.isLogEnabled())
					LOG.DO("HistoryProvider", "History marked as totaly loaded for " + mPartnerId);
				// The marker file lets the next HistoryProvider for this partner start with
				// mTotallyLoaded true.
				FileUtils.makeFile(mTotallyLoadedFileMarker);
			}
		}
		
		/**
		 * Fills container with up to how_much rows older than the newest now_count, ordered oldest
		 * first, and returns true only when a full page arrived. With 45 rows stored, now_count 40
		 * and how_much 20, five rows come back and it returns false. Paging is by offset, so rows
		 * added in the meantime shift the page boundaries.
		 */
		public final boolean loadPreviousMessages(ArrayList<Message> container, int now_count, int how_much) {
			synchronized (mDatabaseSync) {
				// Cleared first, so on a false return the caller's list is empty or holds only
				// this call's rows.
				container.clear();
				
				int needed = how_much;

				//At first, we should load latest messages				
				long start_ms = SystemClock.elapsedRealtime();
				
				Cursor messages_cursor = mDatabase.rawQuery("select * from " + TABLE_NAME + " where "+ COLUMN_PARTNER_ID + "=?" + " order by " + COLUMN_TIMESTAMP + " desc, " + COLUMN_ID + " desc limit " + needed + " offset " + now_count, new String[] { String.valueOf(mPartnerId) });
				
				if (messages_cursor==null) {
					if (LOG.isLogEnabled())
						LOG.DO(getClass().getSimpleName(), "Load previous messages failed: cursor is null");
					
					return false;
				}
				
				int count = messages_cursor.getCount();
				// No rows at this offset means the older end of the stored history has been
				// reached.
				if (count<=0) {					
					//Finish
					messages_cursor.close();
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "loadPreviousMessages: query is 0 total count in database is " + getTotalMessagesCount());
					return false;
				}
				else {
					
					if (LOG.isLogEnabled())
						LOG.DO("HistoryProvider", "Load previous messages done in (needed: " + needed + ") " + (SystemClock.elapsedRealtime()-start_ms));
				}
				messages_cursor.moveToLast();
				
				Message message;
				MessageContainer message_container = new MessageContainer();
				
				for (int i=0; i<count; i++) {
					message_container.reset();
					message_container.fillFromCursor(messages_cursor);
					message_container.mPartnerId = mPartnerId;
					message = message_container.inflateMessage();
					container.add(message);
					messages_cursor.moveToPrevious();
				}
				
				messages_cursor.close();
				
				// A short page such as 5 of 20 returns false even though the container is not
				// empty.
				return (container.size() >= how_much);
			}
		}		
		
		
		/**
		 * Row counts for one partner taken before and after a performSync call.
		 */
		public static class SyncResult {
			public int mEntriesCountBefore;
			public int mEntriesCountAfter;
			
			private SyncResult(int entries_count_before, int entries_count_after) {
				mEntriesCountBefore = entries_count_before;
				mEntriesCountAfter = entries_count_after;
			}
			
			/**
			 * True only when rows existed before and none remain, for example 3 before and 0
			 * after; an already-empty history gives false.
			 */
			public boolean changedAndNowEmpty() {
				return (mEntriesCountBefore>0 && mEntriesCountAfter==0);
			}
		}
		
		/**
		 * In-memory image of one history row, filled either from a cursor or from a server
		 * MessageInfo and written back by putToDatabase.
		 */
		public static class MessageContainer {
			//STRUCTURE
			//MESSAGE_LID TEXT
			public String mUUID;
			
			//MESSAGE_ID INTEGER                                          //Zero for messages which have no sid from server yet
			public long mMessageSid;
			
			//IN_MUC_PHONE TEXT
			public String mInMucPhone;
			
			//MESSAGE_TEXT TEXT
			public String mMessageText;
			
			//TIMESTAMP_UTC INTEGER
			public long mTimestampUTC;
			
			//MESSAGE_TYPE INTEGER
			public long mMessageType;
			
			//FLAGS INTEGER                                             //Based: IS_IN, IS_OUT, ...
			public long mFlags;
			
			/**
			 * Bit values stored in the flags column; the raw queries test 1 for incoming rows and
			 * FLAG_CONTAINS_HIGHLIGHT for highlights.
			 */
			public static final long FLAG_DIRECTION_IN = 1;
			public static final long FLAG_DIRECTION_OUT = 1<<1;
			public static final long FLAG_IN_FORWARDING = 1<<2;
			public static final long FLAG_CONTAINS_HIGHLIGHT = 1<<3;
			public static final long FLAG_CONTENT_IS_SENT = 1<<4;
			public static final long FLAG_PUSH_TEMPORARY = 1<<5;
			
			//DEVICE_INFO TEXT
			public String mDeviceInfo;
			
			//PARTNER_ID TEXT                                           //JID from where message gained, or TO where it sent
			public String mPartnerId;		
			
			/**
			 * Direction 1 maps to incoming, 2 to outgoing, and any other value to 0, which neither
			 * direction query matches.
			 */
			public static long directionAsFlag(int direction) {
				if (direction==1) {
					return FLAG_DIRECTION_IN;
				}
				else if (direction==2) {
					return FLAG_DIRECTION_OUT;
				}
				else
					return 0;
			}
			
			protected MessageContainer() {
				reset();
			}
			
			protected MessageContainer(Cursor cursor) {
				fillFromCursor(cursor);
			}
			
			/**
			 * Reads columns by fixed index 1 to 9 and skips _id at index 0, so it depends on the
			 * column order set at table creation.
			 */
			protected void fillFromCursor(Cursor cursor) {				
				mMessageSid = Long.parseLong(cursor.getString(1));
				mInMucPhone = cursor.getString(2);
				mMessageText = cursor.getString(3);
				mTimestampUTC = cursor.getLong(4);
				mMessageType = cursor.getLong(5);
				mFlags = cursor.getLong(6);
				mDeviceInfo = cursor.getString(7);
				mPartnerId = cursor.getString(8);
				mUUID = cursor.getString(9);
				
				// Reading a sent content row refills mSentContentUuids, so after a restart the set
				// is rebuilt as history rows are loaded.
				if (MessageInfo.itIsContentMessage(mMessageType) && FlagUtils.checkFlag(mFlags, FLAG_CONTENT_IS_SENT)) {
					markContentAsAlreadySent(mUUID);
				}
			}

			/**
			 * Flags are rebuilt from direction, highlight and push state only, so any earlier flag
			 * bits in the container are replaced.
			 */
			protected void fillFromMessageInfo(MessageInfo info) {
				mUUID = info.mUUID;				
				mMessageSid = info.mSID;
				mInMucPhone = info.mInMucName;
				mPartnerId = info.mTalker;
				mMessageText = info.mText;
				mTimestampUTC = info.mUnixTime;
				mMessageType = info.mMessageType;
				mFlags = directionAsFlag(info.mDirection);
				
				if (info.mItIsHighlight)
					mFlags |= FLAG_CONTAINS_HIGHLIGHT;
				
				if (info.mItIsPushTemporary)
					mFlags |= FLAG_PUSH_TEMPORARY;
				
				mDeviceInfo = info.mDeviceInfo;
			}
			
			/**
			 * Strings are reset to empty rather than null, so a reset container passes verify.
			 */
			protected void reset() {
				mUUID = "";				
				mMessageSid = 0;
				mInMucPhone = "";
				mPartnerId = "";
				mMessageText = "";
				mTimestampUTC = 0;
				mMessageType = 0;
				mFlags = 0;
				mDeviceInfo = "";										
			}
			
			/**
			 * Replaces a null phone and a null device info with defaults in place, and rejects
			 * only a null partner id or a null text.
			 */
			protected boolean verify() {				
				if (mInMucPhone==null)
					mInMucPhone = "";
				
				if (mDeviceInfo==null)
					mDeviceInfo = "\n\n\n";
				
				if (mPartnerId==null) {
					if (LOG.isLogEnabled())
						LOG.DO("Verify", "Incorrect partner");
					return false;
				}
				
				if (mMessageText==null) {
					if (LOG.isLogEnabled())
						LOG.DO("Verify", "Incorrect text");
					return false;
				}				

				return true;
			}			
			
			protected Message inflateMessage() {				
				return MessagesInflater.inflate(this);
			}
		}
		
		/**
		 * One image or video entry for the media viewer, built from a history row and checked
		 * against the file saved for its sid.
		 */
		public static class MediaEntity {
			public static final int TYPE_IMAGE = 0;
			public static final int TYPE_VIDEO = 1;
			
			/**
			 * Stays -1 unless the row is a video or an image file; getMimeType treats -1 as an
			 * image.
			 */
			public int mType = -1;
			public String mUUID;			
			public long mSid;
			public long mTimeMillisUTC;
			public String mContentExtra;
			public ThumbnailSource mThumbnailSource;
			public String mMediaPath;
			public boolean mInvalid;
			public boolean mNotVisible;
			public String mErrorText;
			public boolean mNotSuitable;
			
			/**
			 * Reads uuid, sid, time and text from the row by fixed column index, looks up the
			 * saved file path for the sid, and classifies the entry.
			 */
			public MediaEntity(Cursor history_cursor) {
				mUUID = history_cursor.getString(9);
				mSid = history_cursor.getLong(1);
				mTimeMillisUTC = history_cursor.getLong(4);
				mContentExtra = history_cursor.getString(3);
				mMediaPath = MediaDatabase.getMediaPathForSidIfSaved(mSid);
				
				int message_type = history_cursor.getInt(5);
				
				// File.length returns 0 for a missing file, so both a null path and an absent or
				// empty file mark the entity invalid.
				mInvalid = (mMediaPath==null || (new File(mMediaPath)).length()==0);
				if (mInvalid) {
					mNotVisible = true;
					mErrorText = "Media path is null or file length is 0";
				}
				else {				
					// Only the video type and single-file entries whose file passes itIsImage
					// become visible; every other type is flagged not visible and not suitable
					// with an error text.
					if (message_type==MessageInfo.TYPE_EXTRA_VIDEO || message_type==MessageInfo.TYPE_ONE_EXTRA_FILE) {
						
						if (message_type==MessageInfo.TYPE_ONE_EXTRA_FILE) {							
							if (!FilesProcessor.itIsImage(mMediaPath)) {
								mNotVisible = true;
								mNotSuitable = true;
								mErrorText = "Media entity type is EXTRA_FILE, but file is not an image";
							}
							else {
								mType = TYPE_IMAGE;
							}
						}
						else {
							mType = TYPE_VIDEO;
						}
					}
					else {
						mNotVisible = true;
						mNotSuitable = true;
						mErrorText = "Media entity type is wrong: " + message_type;
					}
				}
				
				if (!mInvalid && !mNotVisible) {
					long file_length = (new File(mMediaPath)).length();
					if (file_length==0) {
						mErrorText = "Media entity type is correct, but file size is wrong (file actual size is 0 bytes)";
						mInvalid = true;
						mNotVisible = true;
					}
				}
			}
			
			public void constructThumbnailSource() {
				// The same download url with a /crop/320 suffix and ThumbnailSource.TYPE_URL is used for both
				// media types.
				mThumbnailSource = new ThumbnailSource(FilesProcessor.getExtraFileDownloadUrl(mContentExtra, 0) + "/crop/320", ThumbnailSource.TYPE_URL);
			}
			
			public String getMimeType() {
				return (mType==TYPE_VIDEO) ? "video/*" : "image/*";
			}
			
			/**
			 * Two entities are equal when their sids match, whatever their path, type or uuid.
			 */
			@Override
			public boolean equals(Object another) {
				return (another!=null && another instanceof MediaEntity && this.mSid == ((MediaEntity)another).mSid);
			}
		}
	}
}
