/*
 * Keeps a local SQLite copy of the phone book in two tables: links from a local contact lookup key
 * to partner ids, and one serialized row per contact. init() opens the database once, creates both
 * tables and wipes either one whose stored schema version differs. saveFrom() and saveCache() each
 * replace a whole table inside a transaction. restore() and loadCache() read the tables back into
 * PhoneBookCache. Every database access locks mDatabaseSync, so the save and load methods can only
 * run after init() has set mDatabase.
 */
package com.brarefen.im.utils.phonebook;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;

import java.util.ArrayList;

public class PhoneBookCached {
	private final static String DATABASE_FILE = FastResources.PROFILE_DATA_PATH + "PhoneBookCached.db";
	
	private static final String LINKS_TABLE_NAME = "links_table";
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PARTNER_ID = "id";
	private static final String COLUMN_LOOKUP = "lookup";

	private static final String CACHE_TABLE_NAME = "cache_table";

	private static final String COLUMN_CONTACT_DATA = "contact_data";
	
	private static final String LINKS_VERSION_PARAM = "phonebookcached_links_version";
	private static final String CACHE_VERSION_PARAM = "phonebookcached_cache_version";
	private static final int LINKS_VERSION = 0;
	private static final int CACHE_VERSION = 0;

	/**
	 * Null until init() succeeds; clear() uses that null state to choose between deleting the file
	 * and emptying the tables.
	 */
	private static SQLiteDatabase mDatabase;
	private static final Object mDatabaseSync = new Object();
	
	public static void init() {
		synchronized (mDatabaseSync) {
			if (mDatabase == null) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE_FILE,
						null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.CREATE_IF_NECESSARY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				
				db.setPageSize(512);
				db.execSQL("pragma auto_vacuum = 0");

				// With SQLite locking off, mDatabaseSync is what keeps callers from reaching the
				// connection at the same time.
				db.setLockingEnabled(false);
				
				setupLookupTable(db);
				setupCacheTable(db);
				
				// Runs before mDatabase is published, so no reader can see rows from an older
				// schema.
				checkVersions(db);
				
				mDatabase = db;
			}
		}
	}
	
	private static void setupLookupTable(SQLiteDatabase db) {
		// The table is looked up in sqlite_master first, so the create and index statements and
		// the "Creating" log run only when the table is missing.
		Cursor c = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + LINKS_TABLE_NAME + "'", null);
		
		if (c == null || c.getCount() == 0) {
			StringBuilder sb = new StringBuilder("create table if not exists ").append(LINKS_TABLE_NAME).append(" (");
			
			sb.append(COLUMN_ID).append(" integer primary key autoincrement, ");
			sb.append(COLUMN_PARTNER_ID).append(" text, ");
			sb.append(COLUMN_LOOKUP).append(" text)");

			db.execSQL(sb.toString());
			
			db.execSQL("create index if not exists index__pid on " + LINKS_TABLE_NAME + " (" + COLUMN_PARTNER_ID + ")");
			db.execSQL("create index if not exists index__lookup on " + LINKS_TABLE_NAME + " (" + COLUMN_LOOKUP + ")");
			
			if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Creating table with indices");
			
		} else {
			if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Table already present");
		}
		
		if (c != null) {
			c.close();
		}
	}

	private static void setupCacheTable(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + CACHE_TABLE_NAME + "'", null);
		
		if (c == null || c.getCount() == 0) {
			StringBuilder sb = new StringBuilder("create table if not exists ").append(CACHE_TABLE_NAME).append(" (");
			
			sb.append(COLUMN_ID).append(" integer primary key autoincrement, ");
			sb.append(COLUMN_CONTACT_DATA).append(" text)");

			db.execSQL(sb.toString());
			
			if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Creating table with indices");
			
		} else {
			if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Table already present");
		}
		
		if (c != null) {
			c.close();
		}
	}

	// Stored data is wiped when the saved schema version differs from the current one
	public static void checkVersions(SQLiteDatabase db) {
		int phonebook_version = SettingsManager.getInteger(LINKS_VERSION_PARAM);
		
		if (phonebook_version != LINKS_VERSION) {
			db.execSQL("delete from " + LINKS_TABLE_NAME);
			SettingsManager.putInteger(LINKS_VERSION_PARAM, LINKS_VERSION);
		}
		
		phonebook_version = SettingsManager.getInteger(CACHE_VERSION_PARAM);
		
		if (phonebook_version != CACHE_VERSION) {
			db.execSQL("delete from " + CACHE_TABLE_NAME);
			SettingsManager.putInteger(CACHE_VERSION_PARAM, CACHE_VERSION);
		}
	}
	
	public static void clear() {
		synchronized (mDatabaseSync) {
			if (mDatabase == null) {
				// With no open connection the file is removed, and the next init() recreates both
				// tables empty.
				FileUtils.delete(DATABASE_FILE);
			} else {
				SQLiteDatabase db = mDatabase;
				
				db.execSQL("delete from " + LINKS_TABLE_NAME);
				db.execSQL("delete from " + CACHE_TABLE_NAME);
			}
		}
	}
	
	/**
	 * Replaces every link row. The delete and the inserts share one transaction, so an exception
	 * leaves the old links in place because the transaction is never marked successful.
	 */
	public static void saveFrom(ArrayList<PhoneBookContact> server_pb) {
		int links_saved = 0;
		
		synchronized (mDatabaseSync) {
			SQLiteDatabase db = mDatabase;
			
			db.beginTransaction();

			try {
				String lookup;
				ArrayList<String> jids;
				ContentValues v = new ContentValues();

				db.execSQL("delete from " + LINKS_TABLE_NAME);

				for (PhoneBookContact pbc : server_pb) {
					v.clear();
					
					lookup = pbc.localId;
					jids = pbc.jid;
					
					// A contact with no ids writes no rows. links_saved counts contacts that have
					// at least one id, not rows; a contact with three ids adds 3 rows but 1 to the
					// count.
					if (jids.size() != 0) {
						for (String id : jids) {
							// v is cleared once per contact and reused for each of its ids, since
							// both columns are overwritten on every pass.
							v.put(COLUMN_LOOKUP, lookup);
							v.put(COLUMN_PARTNER_ID, id);
							
							db.insert(LINKS_TABLE_NAME, null, v);
						}
						
						++links_saved;
					}
				}
				
				if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Links saved: " + links_saved);
				
				db.setTransactionSuccessful();
			} catch (Throwable t) {
				if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "saveFrom()", t);
			}
			
			db.endTransaction();
		}
	}
	
	public static void restore() {
		synchronized (mDatabaseSync) {
			SQLiteDatabase db = mDatabase; 
			
			// Columns are read by position in the table's creation order: 0 is _id, 1 is the
			// partner id, 2 is the lookup key.
			Cursor c = db.rawQuery("select * from " + LINKS_TABLE_NAME, null);
			
			try {
				int links_restored = 0;
				ArrayList<String> jids;
				PhoneBookContact pbc;
				String id, lookup;
				
				try {
					int links_count = c.getCount();
					
					if (links_count == 0) {
						// Returning here still runs the finally block, so the cursor is closed.
						return;
					}
					
					c.moveToFirst();
					
					for (int i = 0; i < links_count; ++i) {
						id = c.getString(1);
						lookup = c.getString(2);
						
						// Rows whose lookup key matches no contact in PhoneBookCache are skipped
						// and not counted.
						pbc = PhoneBookCache.getContactByLocalId(lookup);
						
						if (pbc != null) {
							jids = pbc.jid;
							
							// The contains check stops a partner id that is already on the contact
							// from being added again.
							if (!jids.contains(id)) {
								jids.add(id);
							}

							++links_restored;
						}
						
						c.moveToNext();
					}
					
					if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Links restored: " + links_restored);

				} catch (Throwable t) {
					if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "restore()", t);
				}
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Works like saveFrom(): a failed serialization or insert rolls back the delete too, so the
	 * previous cache stays intact.
	 */
	public static void saveCache(ArrayList<PhoneBookContact> data) {
		synchronized (mDatabaseSync) {
			SQLiteDatabase db = mDatabase;
			
			db.beginTransaction();

			try {
				String contact_data;
				ContentValues v = new ContentValues();

				db.execSQL("delete from " + CACHE_TABLE_NAME);

				for (PhoneBookContact pbc : data) {
					contact_data = pbc.serializeForDB();
					
					v.clear();
					v.put(COLUMN_CONTACT_DATA, contact_data);
					db.insert(CACHE_TABLE_NAME, null, v);
				}
				
				db.setTransactionSuccessful();
			} catch (Throwable t) {
				if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "saveCache()", t);
			}
			
			db.endTransaction();
		}
	}
	
	public static void loadCache() {
		synchronized (mDatabaseSync) {
			long start_ms = SystemClock.uptimeMillis();
			
			SQLiteDatabase db = mDatabase; 
			
			Cursor c = db.rawQuery("select * from " + CACHE_TABLE_NAME, null);
			
			try {
				int deserialized_count = 0;
				
				try {
					int cache_count = c.getCount();
					
					// An empty table returns before restoreCache() and before the timing log,
					// because that log sits inside the synchronized block after the try.
					if (cache_count == 0) {
						return;
					}
					
					c.moveToFirst();
					
					String contact_data;
					PhoneBookContact pbc;
					
					ArrayList<PhoneBookContact> deserialized = new ArrayList<PhoneBookContact>();
					
					for (int i = 0; i < cache_count; ++i) {
						// Column 1 is contact_data; column 0 is _id.
						contact_data = c.getString(1);
						
						pbc = PhoneBookContact.deserializeFromDB(contact_data);
						
						deserialized.add(pbc);
						++deserialized_count;
						
						c.moveToNext();
					}
					
					// Contacts are handed over only after every row has deserialized. If any row
					// throws, the catch logs it and nothing is restored.
					PhoneBookCache.restoreCache(deserialized);
					
					if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Deserialized count: " + deserialized_count);

				} catch (Throwable t) {
					if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "loadCache()", t);
				}
			} finally {
				c.close();
			}
			
			// Elapsed milliseconds from uptimeMillis, measured inside the lock, so time spent
			// waiting for mDatabaseSync is not counted.
			if (LOG.isLogEnabled()) LOG.DO("PhoneBookCached", "Cache restore time: " + (SystemClock.uptimeMillis() - start_ms));
		}
	}
}
