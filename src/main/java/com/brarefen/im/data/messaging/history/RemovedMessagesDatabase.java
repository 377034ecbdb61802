/*
 * Keeps a local SQLite list of messages marked as removed, each keyed by a partner ID plus a
 * message ID, where a type column tells a local ID string from a numeric server ID stored as text.
 * Every public method takes the shared lock and then opens the database through makeInstance
 * before touching the table, so callers need no setup call. clear closes the handle and deletes
 * the file, and the next access recreates the database empty. Rows are added by the mark methods,
 * checked by isThisMessageRemoved and dropped by removeFromDatabase. The three getters read them
 * back grouped per partner.
 */
package com.brarefen.im.data.messaging.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemovedMessagesDatabase {
	// Имя файла базы данных
	private static final String	DATABASE_PATH = FastResources.APP_DATA_PATH + "removed_msgs.db";
	// Имена таблицы и полей таблиц
	private static final String	TABLE_NAME = "removed_msgs_new";
	private static final String	TABLE_NAME_OLD = "removed_msgs";

	/**
	 * The getters read columns by position (1 message ID, 2 partner ID, 3 type), which matches the
	 * column order in the create statement; reordering that statement would break them.
	 */
	private static final String	COLUMN_ID = "_id";
	private static final String	COLUMN_MESSAGE_ID = "message_id";
	private static final String	COLUMN_PARTNER_ID = "partner_id";
	private static final String	COLUMN_ID_TYPE = "id_type";

	// Типы id
	private static final int ID_TYPE_LID = 0;
	/**
	 * SID rows hold the number as decimal text; getLIDsSIDsSheduledForDelete parses them back with
	 * Long.parseLong.
	 */
	private static final int ID_TYPE_SID = 1;

	// Объект для работы с базой данных
	private static SQLiteDatabase mDatabase;
	// Объект синхронизации доступа к базе данных
	private static final Object mDatabaseSync = new Object();

	// Вызывается только внутри synchronized (mDatabaseSync)
	private static void makeInstance()
	{
		// Runs once per handle; after clear() sets mDatabase to null, the next call reopens the
		// file and recreates the schema.
		if (null == mDatabase) {
			mDatabase = SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH, null);
			// Dropping a table that no longer exists throws; the exception is swallowed so that
			// opening continues.
			try {
				mDatabase.execSQL("drop table " + TABLE_NAME_OLD);
			} catch (Throwable e) {}
			// Создание таблицы
			StringBuilder create_table_query = new StringBuilder();
			create_table_query.append("create table if not exists ");
			create_table_query.append(TABLE_NAME);
			create_table_query.append(" (");
			create_table_query.append(COLUMN_ID);
			create_table_query.append(" integer primary key autoincrement, ");
			create_table_query.append(COLUMN_MESSAGE_ID);
			create_table_query.append(" text, ");
			create_table_query.append(COLUMN_PARTNER_ID);
			create_table_query.append(" text, ");
			create_table_query.append(COLUMN_ID_TYPE);
			create_table_query.append(" integer)");
			mDatabase.execSQL(create_table_query.toString());
			// The (partner, message) index serves the lookup and delete queries, and the id_type
			// index serves the type filter used by the getters.
			mDatabase.execSQL("create index if not exists index__1 on " + TABLE_NAME + " (" + COLUMN_PARTNER_ID + ',' + COLUMN_MESSAGE_ID + ")");
			mDatabase.execSQL("create index if not exists index__2 on " + TABLE_NAME + " (" + COLUMN_ID_TYPE + ")");

		}
	}

	// Очистка данных
	public static void clear()
	{
		synchronized (mDatabaseSync) {
			if (null != mDatabase) {
				// The handle is closed before the file is deleted; the file is deleted even if the
				// database was never opened.
				mDatabase.close();
				mDatabase = null;
			}
			FileUtils.delete(DATABASE_PATH);
		}
	}

	public static void markAsRemoveLid(String partner_id, String lid)
	{
		// No duplicate check is made, so marking the same message twice stores two rows and the
		// grouped getters list it twice.
		markAsRemove(partner_id, lid, ID_TYPE_LID);
	}

	public static void markAsRemoveSid(String partner_id, long sid)
	{
		// The sid is stored as decimal text, e.g. 42 becomes "42", so removeFromDatabase and
		// isThisMessageRemoved match it only when given "42".
		markAsRemove(partner_id, String.valueOf(sid), ID_TYPE_SID);
	}

	private static void markAsRemove(String partner_id, String uuid_or_sid, int id_type)
	{
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_MESSAGE_ID, uuid_or_sid);
		cv.put(COLUMN_PARTNER_ID, partner_id);
		cv.put(COLUMN_ID_TYPE, id_type);
		synchronized (mDatabaseSync) {
			makeInstance();
			mDatabase.insert(TABLE_NAME, null, cv);
		}
	}

	// Удалить запись из базы данных
	public static void removeFromDatabase(String partner_id, String uuid_or_sid)
	{
		synchronized (mDatabaseSync) {
			makeInstance();
			// The type column is not part of the match, so rows of either type with the same text
			// are deleted. String.valueOf turns a null argument into the text "null".
			mDatabase.delete(TABLE_NAME, "(" + COLUMN_PARTNER_ID + "=?) and (" + COLUMN_MESSAGE_ID + "=?)", new String[] { String.valueOf(partner_id), String.valueOf(uuid_or_sid) });
		}
	}

	// Проверка факта удаления сообщения
	public static boolean isThisMessageRemoved(String partner_id, String uuid_or_sid)
	{
		synchronized (mDatabaseSync) {
			makeInstance();
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME + " where (" + COLUMN_PARTNER_ID + "=?) and (" + COLUMN_MESSAGE_ID + "=?) limit 1", new String[] { String.valueOf(partner_id), String.valueOf(uuid_or_sid) });
			// With limit 1 the count is 0 or 1.
			boolean is_removed = ((null !=c) && (c.getCount() > 0));
			if (null != c) c.close();
			return is_removed;
		}
	}

	public static Map<String, ArrayList<String>> getSIDsSheduledForDelete()
	{
		synchronized (mDatabaseSync) {
			makeInstance();
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_ID_TYPE + "=" + ID_TYPE_SID, null);
			Map<String, ArrayList<String>> ids_map = new HashMap<String, ArrayList<String>>();
			// Rows are grouped by partner ID in cursor order, e.g. rows (p1,"5"), (p1,"7"),
			// (p2,"9") give {p1:["5","7"], p2:["9"]}. No rows gives an empty map, not null.
			int count_everything = c.getCount();
			if (count_everything == 0) {
				c.close();
			}
			else {
				c.moveToFirst();
				for (int i=0; i<count_everything; ++i) {
					final String sid = c.getString(1);
					String jid = c.getString(2);
					ArrayList<String> sids = ids_map.get(jid);
					if (sids == null) {
						sids = new ArrayList<String>();
						ids_map.put(jid, sids);
					}
					sids.add(sid);
					c.moveToNext();
				}
				c.close();
			}
			return ids_map;
		}
	}

	
	public static Map<String, ArrayList<String>> getLIDsSheduledForDelete()
	{
		synchronized (mDatabaseSync) {
			makeInstance();
			// Same grouping as getSIDsSheduledForDelete, but for local-ID rows.
			Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_ID_TYPE + "=" + ID_TYPE_LID, null);
			Map<String, ArrayList<String>> ids_map = new HashMap<String, ArrayList<String>>();
			int count_everything = c.getCount();
			if (count_everything == 0) {
				c.close();
			}
			else {
				c.moveToFirst();
				for (int i=0; i<count_everything; ++i) {
					final String sid = c.getString(1);
					String jid = c.getString(2);
					ArrayList<String> sids = ids_map.get(jid);
					if (sids == null) {
						sids = new ArrayList<String>();
						ids_map.put(jid, sids);
					}
					sids.add(sid);
					c.moveToNext();
				}
				c.close();
			}
			return ids_map;
		}
	}

	public static Map<String, ArrayList<Object>> getLIDsSIDsSheduledForDelete()
	{
			synchronized (mDatabaseSync) {
				makeInstance();
				Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME, null);
				Map<String, ArrayList<Object>> ids_map = new HashMap<String, ArrayList<Object>>();
				int count_everything = c.getCount();
				if (count_everything == 0) {
					c.close();
				}
				else {
					c.moveToFirst();
					// Each partner's list mixes String local IDs and Long SIDs in row order, so
					// callers must check each element's type. A row with any other type value adds
					// nothing, but it still creates an empty list for its partner.
					for (int i=0; i<count_everything; ++i) {
						final String id = c.getString(1);
						String jid = c.getString(2);
						final int type = c.getInt(3);
						ArrayList<Object> ids = ids_map.get(jid);
						if (ids == null) {
							ids = new ArrayList<Object>();
							ids_map.put(jid, ids);
						}
						switch (type) {
							case ID_TYPE_LID: {
								ids.add(id);
								break;
							}
							case ID_TYPE_SID: {
								ids.add(Long.parseLong(id));
								break;
							}
						}
						c.moveToNext();
					}
					c.close();
				}
				return ids_map;
			}

	}


	
	
}
