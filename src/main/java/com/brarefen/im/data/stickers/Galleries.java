/*
 * Keeps a local catalogue of sticker galleries in a SQLite database and on disk, fills it from a
 * server list, and downloads, decodes and caches the sticker images. updateUserGalleries and the
 * on* event handlers write gallery rows plus the user, promo, store and social order arrays, which
 * are kept as JSON text in SettingsManager; getGalleriesForUse and getGalleriesForStore read the
 * rows back and order them by those arrays. Purchases go from the in-app billing helper through
 * server verification into the purchased column, which in turn queues ContentLoader downloads on
 * fixed thread pools. Database access is serialized on mDBSync, files are guarded by separate
 * monitors, and results reach the rest of the app through Signals.
 */
package com.brarefen.im.data.stickers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarefen.im.R;
import com.brarefen.im.billing.IabHelper;
import com.brarefen.im.billing.Inventory;
import com.brarefen.im.billing.Purchase;
import com.brarefen.im.billing.SkuDetails;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.Method;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.FlagUtils;
import com.brarefen.im.utils.JPNGTool;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.multithreading.RubberedThreadPoolExecutor;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.BufferedHttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and mDB stays null until init has run, so every method that queries the
 * database needs init to have completed first or it fails with a NullPointerException.
 */
public class Galleries {
	
    public static final String TAG = "Galleries";
        
    /**
     * Two tables: one row per gallery, and one row per sticker linked back to its gallery through
     * gallery_id.
     */
    protected static final String TABLE_NAME_GALLERIES = "galleries";
    protected static final String TABLE_NAME_STICKERS = "stickers";
    
    /**
     * _id is the SQLite row key and differs from the server id stored in "id"; every per-gallery
     * lookup in this class filters on the server id.
     */
    protected static final String COLUMN_ID = "_id";
    
    protected static final String COLUMN_G_ID = "id";    
    protected static final String COLUMN_G_NAME = "name";    
    protected static final String COLUMN_G_DESC = "desc";   
    protected static final String COLUMN_G_AUTHOR = "author";          
    protected static final String COLUMN_G_PRIORITY = "priority";
    /**
     * new is 1 until the gallery has been seen in the store; handleStoreVisited sets it to 0, and
     * the value is carried across both re-insertion by insertGallery and the schema reset in init.
     */
    protected static final String COLUMN_G_NEW = "new";      
    protected static final String COLUMN_G_PURCHASED = "purchased"; 
    /**
     * Holds the server's purchase_date as given, or the value written by onGalleryPurchased.
     */
    protected static final String COLUMN_G_PURCHASE_TIME_UNIX = "purchase_time"; 
    protected static final String COLUMN_G_DOWNLOADED = "downloaded";       
    protected static final String COLUMN_G_FLAGS = "flags";
    protected static final String COLUMN_G_NAME_EN = "name_en"; 
    
    /**
     * Filled by insertGallery with TimeUtils.currentUTCNotAutoReset at the moment the row is
     * written.
     */
    protected static final String COLUMN_G_INSERTION_TIME_MILLIS = "insertion_time";
    
    protected static final String COLUMN_S_ID = "id";
    protected static final String COLUMN_S_NAME = "name"; 
    protected static final String COLUMN_S_GALLERY_ID = "gallery_id";
    /**
     * Stores the server's "filesize" value for the sticker.
     */
    protected static final String COLUMN_S_ETHALON_SIZE = "ethalon_size";
    protected static final String COLUMN_S_DOWNLOADED = "downloaded";
    
    /**
     * Bit values OR-ed into the flags column; for example a free promo gallery stores 1 | 8 = 9.
     * FLAG_GALLERY_SOCIAL is not written by insertGallery: getGalleriesForStore adds it to the
     * in-memory objects from the social order.
     */
    protected static final long FLAG_GALLERY_FREE = 1;    
    protected static final long FLAG_GALLERY_DEFAULT = 2;
    protected static final long FLAG_GALLERY_FEATURED = 4;
    protected static final long FLAG_GALLERY_PROMO = 8;
    protected static final long FLAG_GALLERY_SOCIAL = 16;

    
    /**
     * The database file sits directly in the stickers data path, apart from the gallery and store
     * image directories that clean empties.
     */
    private static final String DB_FILE = FastResources.STICKERS_DATA_PATH + "galleries.db";
    /**
     * Assigned only at the end of init, after the schema and any migrated rows are in place, so
     * other threads do not get a half-prepared database through it.
     */
    protected static SQLiteDatabase mDB;
    /**
     * Guards mDB and its transactions; because init turns the database's own locking off, every
     * query and update must hold this monitor.
     */
    protected static final Object mDBSync = new Object();
    
    /**
     * Changing this value makes init drop both tables and reset the order settings on the next
     * start; stored versions of 40 or more keep their per-gallery new marks.
     */
    private static final int GALLERIES_VERSION = 42;
    
    /**
     * Settings keys: the stored schema version, the flag saying a full refresh is pending, the
     * server timestamp sent as from_ts, four JSON-array order strings, and the flag saying the
     * local user order still has to be sent to the server.
     */
    private static final String GALLERIES_VERSION_SETTING = "stickers_galleries_version";   
    private static final String GALLERIES_UPDATE_CONTROL_SETTING = "galleries_is_need_to_be_updated"; 
    private static final String GALLERIES_REQUEST_TIME_SETTING = "galleries_request_time"; 
    private static final String GALLERIES_USER_SORT_SETTING = "galleries_user_sort";
    private static final String GALLERIES_PROMO_SORT_SETTING = "galleries_promo_sort";
    private static final String GALLERIES_STORE_SORT_SETTING = "galleries_store_sort";
    private static final String GALLERIES_SOCIAL_SORT_SETTING = "galleries_social_sort";
    private static final String GALLERIES_NEED_SEND_USERSORT_SETTING = "galleries_need_send_usersort";
    
    /**
     * Names inside a gallery directory: two icon files plus one "<sticker id>.png" per sticker;
     * isGalleryDownloaded leaves the icon files out when counting stickers.
     */
    protected static final String FILE_PANEL_TAB_ICON = "tab_icon.png";
    protected static final String FILE_PANEL_LOGO_ICON = "logo_icon.png";    
    protected static final String FILE_STICKER_POSTFIX = ".png";
	
    /**
     * Monitors for file access, kept apart from mDBSync; isGalleryDownloaded takes mDBSync first
     * and then the sticker lock.
     */
    private static final Object mGalleriesDemoStickersSync = new Object();
    private static final Object mGalleriesStickersSync = new Object();
    private static final Object mGalleriesIconsSync = new Object();
    
    
	/**
	 * Price caches keyed by SKU, one with the formatted store price and one with its numeric
	 * value; both are read and written under the mSkuPriceCache monitor.
	 */
	private static Map<String, String> mSkuPriceCache = new HashMap<String, String>();
	private static Map<String, Float> mSkuDigitPriceCache = new HashMap<String, Float>();
	
	/**
	 * Last non-empty currency code seen in SKU details; volatile because it is written on the
	 * price worker and can be read without a lock.
	 */
	public static volatile String mPriceCurrencyISOCode = "not_determined";
    
    /**
     * SKUs bought but not yet consumed at the billing service; a gallery counts as consumed
     * whenever its SKU is absent, and clean empties the set.
     */
    private static Set<String> mNonConsumedSKUs = new HashSet<String>();
    
    /**
     * SKUs whose price query is under way, used to drop duplicate requests; requestSkuPrices adds
     * them and requestSkuPricesImpl removes them in its finally block.
     */
    private static Set<String> mPriceRequestsInProgress = new HashSet<String>();
    
    /**
     * Opens or creates the database file, brings its schema to GALLERIES_VERSION and only then
     * publishes it through mDB.
     */
    public static void init() {
    	synchronized (mDBSync) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILE, null,
					SQLiteDatabase.OPEN_READWRITE
							| SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			db.setPageSize(512);
			db.execSQL("pragma auto_vacuum = 0");
			// Turning the database's own locking off relies on mDBSync to serialize every access
			// made by this class.
			db.setLockingEnabled(false);
			
			int current_version = SettingsManager.getInteger(Galleries.GALLERIES_VERSION_SETTING);
			Map<Integer, Integer> new_marks_from_old_table = null;
			// Any stored version other than GALLERIES_VERSION takes the reset path below.
			if(current_version != GALLERIES_VERSION) {
				// For stored versions of 40 or more the old table has the new column, so the
				// id-to-new marks are read out before the drop; for example rows (7, 0) and (9, 1)
				// give the map {7=0, 9=1}.
				if(current_version >= 40) {
					// Checks sqlite_master first so the select below is not run against a table
					// that does not exist.
					Cursor table_check = db.rawQuery("select name from sqlite_master where type='table' and name='" + TABLE_NAME_GALLERIES + "'", null);
					if(table_check.getCount() != 0) {
						new_marks_from_old_table = new HashMap<Integer, Integer>();
						table_check.close();
						Cursor new_marks_cursor = db.rawQuery("select " + COLUMN_G_ID + "," + COLUMN_G_NEW + " from " + TABLE_NAME_GALLERIES, null);
						int count = new_marks_cursor.getCount();
						if(count != 0) {
							new_marks_cursor.moveToFirst();
							for(int i = 0; i < count; i++) {
								new_marks_from_old_table.put(new_marks_cursor.getInt(0), new_marks_cursor.getInt(1));
								new_marks_cursor.moveToNext();
							}
						}
						new_marks_cursor.close();
					} else {
						table_check.close();	
					}
				}
				// A request time of 0 makes the next updateUserGalleries call omit from_ts and ask
				// for the full list, and the emptied order strings make the readers fall back to
				// the default sort.
				SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, 0);
				SettingsManager.putBoolean(GALLERIES_UPDATE_CONTROL_SETTING, true);
				SettingsManager.putString(GALLERIES_USER_SORT_SETTING, "");
				SettingsManager.putString(GALLERIES_PROMO_SORT_SETTING, "");
				SettingsManager.putString(GALLERIES_STORE_SORT_SETTING, "");
				SettingsManager.putString(GALLERIES_SOCIAL_SORT_SETTING, "");
				SettingsManager.putBoolean(GALLERIES_NEED_SEND_USERSORT_SETTING, false);
				
				LOG.DO(TAG, "Data erased from version");
				
				// Drops and recreates both tables empty with the current schema.
				checkForGalleriesTableDeletion(db);		
				checkForStickersTableDeletion(db);				
				
				// The new version is stored only after the reset; if anything throws before this,
				// the next start runs the reset again.
				SettingsManager.putInteger(GALLERIES_VERSION_SETTING, GALLERIES_VERSION);
			}
			
			// Creates either table only when it is absent; after the reset branch both calls find
			// the fresh tables and do nothing.
			checkForGalleriesTable(db);		
			checkForStickersTable(db);
			
			// Reinserts the carried-over marks as skeleton rows holding only id and new;
			// insertGallery later fills the other columns and keeps the mark because it reads new
			// from the existing row before replacing it.
			if(new_marks_from_old_table != null) {
				ContentValues cv = new ContentValues();				
				for (Map.Entry<Integer, Integer> entry : new_marks_from_old_table.entrySet()) {
					cv.put(COLUMN_G_ID, entry.getKey());
					cv.put(COLUMN_G_NEW, entry.getValue());
					long row_id = db.insert(TABLE_NAME_GALLERIES, null, cv);
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Restored new state for " + entry.getKey() + " as " + entry.getValue() + " row_id " + row_id);
					cv.clear();
				}
			}
			
			Cursor c = db.rawQuery("select * from " + TABLE_NAME_GALLERIES, null);
        	if(c.getCount() != 0) {
        		c.moveToFirst();
        		for(int i = 0; i < c.getCount(); i++) {
        			if(LOG.isLogEnabled()) LOG.DO(TAG, "Found gallery " + c.getString(2) + ". Insertion time: " + c.getLong(7));
        			c.moveToNext();
        		}
        	}      
			c.close();
			

			// Published last, inside the lock, so no caller sees a database without its tables.
			mDB = db;
		}
    }
    
    /**
     * Resets the same settings and tables as a version change in init, and also deletes downloaded
     * gallery and store files and forgets the non-consumed SKUs.
     */
    public static void clean() {
		synchronized (mDBSync) {
			// Clearing the loader sets first makes running download jobs find their ids missing at
			// their next check and give up; a gallery job that already marked itself downloaded
			// reverts the mark and clears its directory.
			ContentLoader.dropTasks();
			SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, 0);
			SettingsManager.putBoolean(GALLERIES_UPDATE_CONTROL_SETTING, true);
			SettingsManager.putString(GALLERIES_USER_SORT_SETTING, "");
			SettingsManager.putString(GALLERIES_PROMO_SORT_SETTING, "");
			SettingsManager.putString(GALLERIES_STORE_SORT_SETTING, "");
			SettingsManager.putString(GALLERIES_SOCIAL_SORT_SETTING, "");
			SettingsManager.putBoolean(GALLERIES_NEED_SEND_USERSORT_SETTING, false);
			synchronized (mNonConsumedSKUs) {
				mNonConsumedSKUs.clear();
			}
			LOG.DO(TAG, "Data erased from clean");
			// When clean runs before init, mDB is null: the tables are left alone but settings and
			// files are still cleared.
			if(mDB != null) {
				checkForGalleriesTableDeletion(mDB);		
				checkForStickersTableDeletion(mDB);
			}
			FileUtils.clearDirectoriesExceptFiles(FastResources.STICKERS_GALLERIES_DATA_PATH);
			FileUtils.clearDirectoriesExceptFiles(FastResources.STICKERS_STORE_GALLERIES_DATA_PATH);
			
			// Stores the current version so the next init does not run its own reset on top of
			// this one.
			SettingsManager.putInteger(GALLERIES_VERSION_SETTING, GALLERIES_VERSION);
		}
	}
    
    /**
     * Drops the table and recreates it at once with the current schema, leaving it empty.
     */
    private static void checkForGalleriesTableDeletion(SQLiteDatabase db) {
    	db.execSQL("drop table if exists " + TABLE_NAME_GALLERIES);
    	checkForGalleriesTable(db);    	
    }
    
    private static void checkForStickersTableDeletion(SQLiteDatabase db) {
    	db.execSQL("drop table if exists " + TABLE_NAME_STICKERS);
    	checkForStickersTable(db);
    }
    
    /**
     * Creates the galleries table only when sqlite_master has no entry for it, with "if not
     * exists" as a second guard. The column order fixes the indexes read from raw cursors, for
     * example index 1 is id and index 6 is purchased in checkIfAnyGalleryIsNotDownloaded.
     */
    private static void checkForGalleriesTable(SQLiteDatabase db) {
    	Cursor table_check = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME_GALLERIES + "'", null);
    	int table_count = table_check.getCount();
    	table_check.close();
    	if(table_count == 0) {
    		StringBuilder create_table_query = new StringBuilder("create table if not exists " + TABLE_NAME_GALLERIES + " (");
			create_table_query.append(COLUMN_ID).append(" integer primary key autoincrement, ");
			// The unique server id is what makes insertWithOnConflict with REPLACE overwrite an
			// existing gallery rather than add a second row for it.
			create_table_query.append(COLUMN_G_ID).append(" integer unique, ");
			create_table_query.append(COLUMN_G_NAME).append(" text, ");
			create_table_query.append(COLUMN_G_DESC).append(" text, ");
			create_table_query.append(COLUMN_G_AUTHOR).append(" text, ");
			create_table_query.append(COLUMN_G_PRIORITY).append(" integer, ");
			create_table_query.append(COLUMN_G_PURCHASED).append(" integer, ");
			create_table_query.append(COLUMN_G_PURCHASE_TIME_UNIX).append(" integer, ");
			create_table_query.append(COLUMN_G_DOWNLOADED).append(" integer, ");
			create_table_query.append(COLUMN_G_FLAGS).append(" integer, ");
			create_table_query.append(COLUMN_G_INSERTION_TIME_MILLIS).append(" integer, ");
			create_table_query.append(COLUMN_G_NAME_EN).append(" text, ");
			// The default of 1 marks every new row as unseen unless insertGallery carries a 0 over
			// from the previous row.
			create_table_query.append(COLUMN_G_NEW).append(" integer default 1)");

			db.execSQL(create_table_query.toString());
    	}
    }
    
    
    /**
     * Sticker ids are unique across the whole table, so inserting a sticker id already stored
     * under any gallery replaces that row.
     */
    private static void checkForStickersTable(SQLiteDatabase db) {
    	Cursor table_check = db.rawQuery("select tbl_name from sqlite_master where tbl_name='" + TABLE_NAME_STICKERS + "'", null);
    	int table_count = table_check.getCount();
    	table_check.close();
    	if(table_count == 0) {
    		StringBuilder create_table_query = new StringBuilder("create table if not exists " + TABLE_NAME_STICKERS + " (");
			create_table_query.append(COLUMN_ID).append(" integer primary key autoincrement, ");
			create_table_query.append(COLUMN_S_ID).append(" integer unique, ");
			create_table_query.append(COLUMN_S_GALLERY_ID).append(" integer, ");
			create_table_query.append(COLUMN_S_ETHALON_SIZE).append(" integer, ");
			create_table_query.append(COLUMN_S_DOWNLOADED).append(" integer, ");
			create_table_query.append(COLUMN_S_NAME).append(" text)");
			db.execSQL(create_table_query.toString());
    	}
    }
    
    /**
     * Writes one gallery and its stickers from a server JSON object. The caller must hold mDBSync,
     * and both callers also have a transaction open; getJSONArray("stickers") throws when that key
     * is missing, which aborts the caller's transaction.
     */
    private static void insertGallery(JSONObject gallery) throws Throwable {
    	ContentValues values = new ContentValues();
    	int gallery_id = gallery.optInt("id");
    	int purchased = gallery.optInt("purchased");
    	int new_flag = 1;
    	// The old new mark is read first because REPLACE deletes the old row and inserts a fresh
    	// one, so any column not put into values, such as new or downloaded, would start over with
    	// its default.
    	Cursor old_gallery = mDB.rawQuery("select " + COLUMN_G_NEW + " from " + TABLE_NAME_GALLERIES + " where " + COLUMN_G_ID + "=" + gallery_id, null);
    	if(old_gallery.getCount() > 0) {
    		old_gallery.moveToFirst();
    		new_flag = old_gallery.getInt(0);
    	}
    	old_gallery.close();
    	
    	long insertion_time = TimeUtils.currentUTCNotAutoReset();
    	values.put(COLUMN_G_ID, gallery_id);
    	values.put(COLUMN_G_NAME, gallery.optString("name"));
    	values.put(COLUMN_G_DESC, gallery.optString("description"));
    	values.put(COLUMN_G_AUTHOR, gallery.optString("author"));
    	values.put(COLUMN_G_PRIORITY, gallery.optInt("priority"));
    	values.put(COLUMN_G_PURCHASED, purchased);
    	// optInt yields 0 when purchase_date is missing or not a number.
    	values.put(COLUMN_G_PURCHASE_TIME_UNIX, gallery.optInt("purchase_date"));
    	values.put(COLUMN_G_INSERTION_TIME_MILLIS, insertion_time);
    	values.put(COLUMN_G_NAME_EN, gallery.optString("name_en"));
    	values.put(COLUMN_G_NEW, new_flag);
    	if(new_flag == 0 && LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + gallery.optString("name") + " with id " + gallery_id + " is restored as viewed");
    	
    	boolean free = gallery.optBoolean("free");
    	boolean is_default = gallery.optBoolean("default");
    	boolean featured = gallery.optBoolean("is_featured");
    	boolean promo = gallery.optBoolean("promo");
    	// Builds the flags bit set; for example free plus featured gives 1 | 4 = 5.
    	long flags = 0;
    	if(free) flags |= FLAG_GALLERY_FREE;
    	if(is_default) flags |= FLAG_GALLERY_DEFAULT;
    	if(featured) flags |= FLAG_GALLERY_FEATURED;
    	if(promo) flags |= FLAG_GALLERY_PROMO;
    	values.put(COLUMN_G_FLAGS, flags);
    	
    	long row_id = mDB.insertWithOnConflict(TABLE_NAME_GALLERIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    	JSONArray stickers = gallery.getJSONArray("stickers");
    	if(LOG.isLogEnabled()) LOG.DO(TAG, "Inserted gallery '" + gallery.optString("name") + "'. Is free: " + free + ". Is bought: " + (purchased == 1)
    			+ ". Stickers count is " + stickers.length() + ". Row id = " + row_id + ". Insertion time = " + insertion_time);
    	
    	ContentValues stickers_values = new ContentValues();
    	for(int i = 0; i < stickers.length(); i++) {
    		JSONObject sticker_info = stickers.getJSONObject(i);
    		stickers_values.put(COLUMN_S_ID, sticker_info.optInt("id"));
    		stickers_values.put(COLUMN_S_GALLERY_ID, gallery_id);
    		stickers_values.put(COLUMN_S_ETHALON_SIZE, sticker_info.optLong("filesize"));
    		stickers_values.put(COLUMN_S_NAME, sticker_info.optString("name"));
    		// Each sticker replaces any row with the same sticker id; stickers no longer listed in
    		// the JSON are not removed.
    		mDB.insertWithOnConflict(TABLE_NAME_STICKERS, null, stickers_values, SQLiteDatabase.CONFLICT_REPLACE);
    		stickers_values.clear();
    	}
    	
    	// A purchased gallery whose files are incomplete is queued at once; ContentLoader ignores
    	// the request if that gallery is already queued or running.
    	if(purchased != 0 && !isGalleryDownloaded(gallery_id)) {
    		GalleryInfo info = new GalleryInfo(gallery_id);
    		ContentLoader.requestGalleryDownloading(info);
    	}
    }
    
    /**
     * Sets downloaded to 1 by server id; zero affected rows means there is no such row, for
     * example after clean dropped the table, and is only logged.
     */
    protected static void markGalleryAsDownloaded(int gallery_id) {
    	synchronized (mDBSync) {
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_G_DOWNLOADED, 1);
    		int affected = mDB.update(TABLE_NAME_GALLERIES, values, COLUMN_G_ID + "=" + gallery_id, null);
    		if(affected == 0) {
    			if(LOG.isLogEnabled()) LOG.DO(TAG, "Something went wrong: cannot mark gallery " + gallery_id + " as downloaded, it is not present in the database");
    		} else {
    			if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + gallery_id + " is marked as downloaded");
    		}
    	}
    }
    
    /**
     * Reverses markGalleryAsDownloaded; the gallery loader calls it when its job is cancelled
     * after the gallery was already marked.
     */
    protected static void markGalleryAsNotDownloaded(int gallery_id) {
    	synchronized (mDBSync) {
    		ContentValues values = new ContentValues();
    		values.put(COLUMN_G_DOWNLOADED, 0);
    		int affected = mDB.update(TABLE_NAME_GALLERIES, values, COLUMN_G_ID + "=" + gallery_id, null);
    		if(affected == 0) {
    			if(LOG.isLogEnabled()) LOG.DO(TAG, "Something went wrong: cannot mark gallery " + gallery_id + " as not downloaded, it is not present in the database");
    		} else {
    			if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + gallery_id + " is marked as not downloaded");
    		}
    	}
    }
    
	/**
	 * Only raises the flag; updateUserGalleries clears it once a response has been fully applied.
	 */
	public static void setGalleriesNeedToBeUpdated() {
		SettingsManager.putBoolean(GALLERIES_UPDATE_CONTROL_SETTING, true);
	}
	
    public static boolean checkIsGalleriesNeedToBeUpdated() {
        // Defaults to true, so with no stored value a full refresh is treated as pending.
        return SettingsManager.getBooleanSetting(GALLERIES_UPDATE_CONTROL_SETTING, true);
    }
    
    public static boolean checkIsUserSortNeedToBeSent() {
        // Defaults to false, so with no stored value there is no unsent user order.
        return SettingsManager.getBooleanSetting(GALLERIES_NEED_SEND_USERSORT_SETTING, false);
    }
    
    /**
     * Returns false for a gallery id that has no row.
     */
    public static boolean isGalleryPurchased(int gallery_id) {
    	boolean purchased = false;
    	synchronized (mDBSync){
    		Cursor c = mDB.rawQuery("select " + COLUMN_G_PURCHASED + " from " + TABLE_NAME_GALLERIES + " where " + COLUMN_G_ID + "=" + gallery_id, null);
    		if(c.getCount() != 0) {
    			c.moveToFirst();
    			purchased = c.getInt(0) != 0;
    		}
    		c.close();
    	}
    	return purchased;
    }
    
    /**
     * Judges a gallery downloaded by the files, not by the downloaded column: it compares the
     * gallery's sticker row count with the .png sticker files in its directory, icons excluded.
     * For example 24 rows and 24 sticker files plus tab_icon.png give 24 >= 24, true; a missing
     * directory makes listFiles return null and the result false; no sticker rows with an existing
     * directory gives 0 >= 0, true.
     */
    public static boolean isGalleryDownloaded(final int gallery_id) {
    	synchronized (mDBSync) {
    		Cursor c = mDB.rawQuery("select count(" + COLUMN_ID + ") from " + TABLE_NAME_STICKERS + " where " + COLUMN_S_GALLERY_ID + "=" + gallery_id, null);
    		c.moveToFirst();
    		int stickers_count = c.getInt(0);
    		c.close();
    		
    		String gallery_path = getGalleryBasePath(gallery_id);
    		
    		
    		// Loaders write each sticker file while holding this lock, so the listing does not
    		// count a file that is still being written.
    		synchronized (mGalleriesStickersSync) {
    			File[] files =  new File(gallery_path).listFiles(new FilenameFilter() {					
					@Override
					public boolean accept(File dir, String filename) {
						return !StringUtils.isEmpty(filename) && 
								!filename.contains(FILE_PANEL_TAB_ICON) &&
								!filename.contains(FILE_PANEL_LOGO_ICON) &&
								filename.endsWith(FILE_STICKER_POSTFIX);
					}
				});
    			
    			if(files != null) {
    				int count = files.length;
    			}
    			
    			return files != null && files.length >= stickers_count;
    		}
    	}
    }
    
    /**
     * Same count test for the store preview directory, with the expected count given by the caller
     * instead of read from the database and no icon names excluded.
     */
    public static boolean isGalleryDemosDownloaded(int gallery_id, int stickers_count) {
    	String gallery_path = getGalleryDemoBasePath(gallery_id);
		synchronized (mGalleriesStickersSync) {
			File[] files =  new File(gallery_path).listFiles(new FilenameFilter() {					
				@Override
				public boolean accept(File dir, String filename) {
					return !StringUtils.isEmpty(filename) && 
							filename.endsWith(FILE_STICKER_POSTFIX);
				}
			});
			
			return files != null && files.length >= stickers_count;
		}
    }
    
    /**
     * Counts rows with the given server id; any count above zero means the gallery is stored.
     */
    public static boolean isGalleryExist(int gallery_id) {
    	int count = 0;
    	synchronized (mDBSync){
    		Cursor c = mDB.rawQuery("select count(" + COLUMN_ID + ") from " + TABLE_NAME_GALLERIES + " where " + COLUMN_G_ID + "=" + gallery_id, null);
    		c.moveToFirst();
    		count = c.getInt(0);
    		c.close();
    	}
    	
    	return count != 0;
    }
    
    /**
     * Returns the literal "Not found" when no row matches.
     */
    public static String getGalleryName(int gallery_id) {
		String name = "Not found";
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select " + COLUMN_G_NAME + " from " + TABLE_NAME_GALLERIES
					+ " where " + COLUMN_G_ID + "=" + gallery_id, null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}
	
    /**
     * Appends the id in parentheses, so id 7 with name_en "Cats" gives "Cats (7)" and an unknown
     * id 7 gives "not_found (7)".
     */
    public static String getGalleryNameEn(int gallery_id) {
		String name = "not_found (" + gallery_id + ")";
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select " + COLUMN_G_NAME_EN + " from " + TABLE_NAME_GALLERIES
					+ " where " + COLUMN_G_ID + "=" + gallery_id, null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				name = c.getString(0) + " (" + gallery_id + ")";
			}
			c.close();
		}
		return name;
	}
    
    /**
     * Returns the decoded tab icon, or null when the file is missing or cannot be decoded. A
     * missing file queues a download whose bitmap arrives later with
     * SIGNAL_STICKERS_TAB_ICON_DOWNLOADED; holding the icon lock keeps the check and decode from
     * overlapping the loader's rename.
     */
    public static Bitmap getGalleryTabIcon(int gallery_id) {
    	Bitmap icon = null;
    	synchronized (mGalleriesIconsSync) {
    		File icon_file = new File(getStickersTabIconPath(gallery_id));
    		if(!icon_file.exists()) {
    			ContentLoader.requestTabIconDownloading(gallery_id);
    		} else {
    			icon = BitmapFactory.decodeFile(icon_file.getAbsolutePath());
    			if(icon == null && LOG.isLogEnabled()) LOG.DO(TAG, "getGalleryTabIcon: can't decode tab icon for gallery " + gallery_id);
    		}
        }
    	
    	return icon;
    }
    
    /**
     * Same as getGalleryTabIcon for the logo file; a file that exists but cannot be decoded is
     * only logged and does not queue a new download.
     */
    public static Bitmap getGalleryLogoIcon(int gallery_id) {
    	Bitmap icon = null;
    	synchronized (mGalleriesIconsSync) {
    		File icon_file = new File(getStickersLogoIconPath(gallery_id));
    		if(!icon_file.exists()) {
    			ContentLoader.requestLogoIconDownloading(gallery_id);
    		} else {
    			icon = BitmapFactory.decodeFile(icon_file.getAbsolutePath());
    			if(icon == null && LOG.isLogEnabled()) LOG.DO(TAG, "getGalleryTabIcon: can't decode logo icon for gallery " + gallery_id);
    		}
        }
    	
    	return icon;
    }
    
    /**
     * Resolves to the full gallery directory; for example gallery 12, sticker 305 gives the
     * galleries data path followed by "12/305.png".
     */
    public static String getStickerPath(GalleryInfo.StickerInfo sticker_info) {
    	return getStickerPath(sticker_info.mGalleryId, sticker_info.mId);
    }
    
    /**
     * Demo stickers live under the store galleries path, so previews and full stickers with the
     * same ids do not share files.
     */
    public static String getDemoStickerPath(int gallery_id, int sticker_id) {
    	return getGalleryDemoBasePath(gallery_id) + sticker_id + FILE_STICKER_POSTFIX;
    }
    
    public static String getStickerPath(int gallery_id, int sticker_id) {
    	return getGalleryBasePath(gallery_id) + sticker_id + FILE_STICKER_POSTFIX;
    }
    
    public static String getStickersTabIconPath(GalleryInfo gallery_info) {
    	return getStickersTabIconPath(gallery_info.mId);
    }
    
    public static String getStickersTabIconPath(GalleryInfo.StickerInfo sticker_info) {
    	return getStickersTabIconPath(sticker_info.mGalleryId);
    }
    
    public static String getStickersTabIconPath(int gallery_id) {
    	return getGalleryBasePath(gallery_id) + FILE_PANEL_TAB_ICON;
    }
    
    public static String getStickersLogoIconPath(int gallery_id) {
    	return getGalleryBasePath(gallery_id) + FILE_PANEL_LOGO_ICON;
    }
    
    /**
     * The returned path ends with "/", so the other helpers append file names directly.
     */
    public static String getGalleryBasePath(int gallery_id) {
    	return FastResources.STICKERS_GALLERIES_DATA_PATH + gallery_id + "/";
    }
    
    public static String getGalleryDemoBasePath(int gallery_id) {
    	return FastResources.STICKERS_STORE_GALLERIES_DATA_PATH + gallery_id + "/";
    }
    
    /**
     * Builds a GalleryInfo from the whole row of the given server id, or returns null when there
     * is none.
     */
    public static GalleryInfo getGalleryInfo(int gallery_id) {
		GalleryInfo gallery = null;
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES
					+ " where " + COLUMN_G_ID + "=" + gallery_id, null);
			int count = c.getCount();
			if (count != 0) {
				c.moveToFirst();
				gallery = new GalleryInfo(c);
			}
			c.close();
		}
		
		return gallery;
	}
    
    /**
     * Loads the gallery as getGalleryInfo does and picks one entry of its sticker list at random,
     * seeding Random with the current time; an unknown gallery gives 1.
     */
    public static int getRandomizedStickerId(int gallery_id) {
		GalleryInfo gallery = null;
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES
					+ " where " + COLUMN_G_ID + "=" + gallery_id, null);
			int count = c.getCount();
			if (count != 0) {
				c.moveToFirst();
				gallery = new GalleryInfo(c);
			}
			c.close();
		}

		if(gallery == null) return 1;
		Random r = new Random(System.currentTimeMillis());
		
		int index = r.nextInt(gallery.mStickers.size());
		return gallery.mStickers.get(index).mId;
	}
    
    /**
     * Turns every stored gallery id into its SKU, for example ids 3 and 8 give SKUs ending in _3
     * and _8, so requestAllSkuPrices can ask for every price at once.
     */
    private static String[] getStoredGalleriesSkus() {
    	synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select " + COLUMN_G_ID + " from " + TABLE_NAME_GALLERIES, null);
			int count = c.getCount();
			String skus[] = new String[count];
			if(count != 0) {
        		c.moveToFirst();
        		for(int i = 0; i < count; i++) {
        			skus[i] = Galleries.constructGallerySKU(c.getInt(0));
        			c.moveToNext();
        		}
        	}      
			c.close();
			return skus;
        	
		}
    }
    
    /**
     * True when the id appears in the stored social array; an empty setting is read as [] and a
     * malformed one is logged and gives false.
     */
    public static boolean isGallerySocial(int gallery_id) {
    	String social = SettingsManager.getStringSetting(Galleries.GALLERIES_SOCIAL_SORT_SETTING);
		if(StringUtils.isEmpty(social)) social = "[]";
		if(LOG.isLogEnabled()) LOG.DO(TAG, "isGallerySocial: " + social);
		
		try {
			JSONArray array = new JSONArray(social);
			for(int i = 0; i < array.length(); i++) {
				if(array.getInt(i) == gallery_id) {
					return true;
				}
			}
		} catch (Throwable t) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while checking gallery " + gallery_id + " for store", t);
		}
		
		return false;
    }
    
	/**
	 * Lists all galleries in store order. Without a store sort GalleryInfo's natural ordering is
	 * used; otherwise the list is rebuilt only from the ids in the JSON array, so unlisted
	 * galleries are left out and unknown ids skipped. For example rows 1, 2 and 3 with store sort
	 * [3,1,9] give [3,1].
	 */
	public static List<GalleryInfo> getGalleriesForStore() {
		ArrayList<GalleryInfo> galleries = new ArrayList<GalleryInfo>();
		
		Map<Integer, GalleryInfo> helper = new HashMap<Integer, GalleryInfo>();
		
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES, null);
			int count = c.getCount();
			if(count != 0) {
        		c.moveToFirst();
        		for(int i = 0; i < count; i++) {
        			GalleryInfo info = new GalleryInfo(c);
        			galleries.add(info);
        			helper.put(info.mId, info);
        			c.moveToNext();
        		}
        	}      
			c.close();
		}
		
		String store_sort = SettingsManager.getStringSetting(Galleries.GALLERIES_STORE_SORT_SETTING);
		String social_sort = SettingsManager.getStringSetting(Galleries.GALLERIES_SOCIAL_SORT_SETTING);
		if(StringUtils.isEmpty(social_sort)) social_sort = "[]";
		if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForStore: store sort '" + store_sort + "'");
		
		if(StringUtils.isEmpty(store_sort)) {
			Collections.sort(galleries);
			if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForStore: sorted by default algorithm");
		} else {
			try {
				JSONArray order = new JSONArray(store_sort);
				galleries.clear();
				for(int i = 0; i < order.length(); i++) {
					// remove rather than get means an id listed twice is added once; the lookup
					// matches because JSONArray parses small whole numbers as Integer, the same
					// type as the map keys.
					GalleryInfo info = helper.remove(order.get(i));
					if(info != null) {
						galleries.add(info);
					}
				}
				
				if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForStore: successfully sorted");
			} catch (Throwable t) {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while sorting galleries for store", t);
				Collections.sort(galleries);
			}
		}
		
		// Social marking runs after ordering and changes only these in-memory objects; the stored
		// flags column is not touched.
		try {
			JSONArray social = new JSONArray(social_sort);
			for(GalleryInfo info: galleries) {
				for(int i = 0; i < social.length(); i++) {
					int id = social.getInt(i);
					if(info.mId == id) {
						info.mFlags = FlagUtils.addFlag(info.mFlags, FLAG_GALLERY_SOCIAL);
					}
				}
			}
		} catch (Throwable t) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while marking galleries for social", t);
		}
		
		return galleries;
	}
    
	/**
	 * Lists galleries for the sticker panel. Without a user sort, all galleries come back in
	 * natural order. With one, purchased galleries come first in user-sort order, then unpurchased
	 * ones from the promo order, and galleries in neither list are dropped. For example user
	 * [3,1], promo [5,3], with 1 and 3 purchased and 5 not: 3 and 1 are taken, 3 is already gone
	 * when promo reaches it, so the result is [3,1,5].
	 */
	public static List<GalleryInfo> getGalleriesForUse() {
		ArrayList<GalleryInfo> galleries = new ArrayList<GalleryInfo>();
		
		Map<Integer, GalleryInfo> helper = new HashMap<Integer, GalleryInfo>();
		
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES, null);
			int count = c.getCount();
			if(count != 0) {
        		c.moveToFirst();
        		for(int i = 0; i < count; i++) {
        			GalleryInfo info = new GalleryInfo(c);
        			galleries.add(info);
        			helper.put(info.mId, info);
        			c.moveToNext();
        		}
        	}      
			c.close();
		}
		
		String user_sort = SettingsManager.getStringSetting(Galleries.GALLERIES_USER_SORT_SETTING);
		String promo_sort = SettingsManager.getStringSetting(Galleries.GALLERIES_PROMO_SORT_SETTING);
		if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForUse: user sort '" + user_sort + "'  promo sort '" + promo_sort + "'");
		
		if(StringUtils.isEmpty(user_sort)) {
			Collections.sort(galleries);
			if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForUse: sorted by default algorithm");
		} else {
			try {
				JSONArray order = new JSONArray(user_sort);
				galleries.clear();
				for(int i = 0; i < order.length(); i++) {
					GalleryInfo info = helper.get(order.get(i));
					// An unpurchased id in the user sort stays in helper, so it can still be
					// placed through the promo order.
					if(info != null && info.mPurchased) {
						helper.remove(order.get(i));
						galleries.add(info);
					}
				}
				
				if(!StringUtils.isEmpty(promo_sort)) {
					JSONArray promo_order = new JSONArray(promo_sort);
					for(int i = 0; i < promo_order.length(); i++) {
						GalleryInfo promo_info = helper.remove(promo_order.get(i));
						if(promo_info != null && !promo_info.mPurchased) {
							galleries.add(promo_info);
						} else {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForUse: gallery " + promo_order.get(i) + " was skipped " + promo_info);
						}
					}
				}
				
				
				if(LOG.isLogEnabled()) LOG.DO(TAG, "getGalleriesForUse: successfully sorted");
			} catch (Throwable t) {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while sorting galleries for use", t);
				Collections.sort(galleries);
			}
		}
		
		return galleries;
	}
    
	
	/**
	 * Returns only purchased galleries, keyed by server id.
	 */
	public static Map<Integer, GalleryInfo> getPurchasedGalleriesForSort() {
		Map<Integer, GalleryInfo> helper = new HashMap<Integer, GalleryInfo>();
		
		synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES + " where " + COLUMN_G_PURCHASED + "=1", null);
			int count = c.getCount();
			if(count != 0) {
        		c.moveToFirst();
        		for(int i = 0; i < count; i++) {
        			GalleryInfo info = new GalleryInfo(c);
        			helper.put(info.mId, info);
        			c.moveToNext();
        		}
        	}      
			c.close();
		}
		
		return helper;
	}
    
    /**
     * Stores the ids as a JSON array, for example {4, 2} becomes "[4,2]", and signals with true;
     * sending the order to the server is left to resortUserGalleries.
     */
    public static void saveUserSort(int[] order) {
    	JSONArray order_array = new JSONArray();
		for(int id: order) {
			order_array.put(id);
		}
		SettingsManager.putString(GALLERIES_USER_SORT_SETTING, order_array.toString());
		Signals.sendSignal(Signals.SIGNAL_STICKERS_USERORDER_UPDATED, true);
    }
    
    /**
     * Builds int[] that represents JSON array, saved as user order in application settings.
     * @return int[] array.
     */
    public static int[] getUserSortAsIntArray() {
    	int[] order = null;
    	String saved = SettingsManager.getStringSetting(GALLERIES_USER_SORT_SETTING);
		// A length under 3 covers an empty setting and "[]", both giving an empty array; "[5]" is
		// the shortest text that gets parsed. A malformed string also gives an empty array, so
		// callers do not receive null.
		if(!StringUtils.isEmpty(saved) && saved.length() >= 3) {
			try {
				JSONArray array = new JSONArray(saved);
				order = new int[array.length()];
				for(int i = 0; i < order.length; i++) {
					order[i] = array.getInt(i);
				}
			} catch (Throwable t) {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Cannot build user sort int array", t);
				order = new int[0];
			}
		} else {
			order = new int[0];
		}
		
		return order;
    }
    
    /**
     * Returns the count of new, not purchased galleries that are present in the store sort.
     */
    public static int getNewStoreContentCount() {
    	int count = 0;
    	synchronized (mDBSync) {
			// Candidates are rows still marked new and not purchased, and only those listed in the
			// store sort are counted. For example candidates {2, 5, 9} and store sort [5,7,9] give
			// 2; a malformed store sort ends the count silently at the failing element.
			Cursor c = mDB.rawQuery("select " + COLUMN_G_ID + " from " + TABLE_NAME_GALLERIES + " where " + COLUMN_G_NEW + ">0" + " and " + COLUMN_G_PURCHASED + "=0", null);
			c.moveToFirst();
			int available_count = c.getCount();
			
			Set<Integer> available_galleries = new HashSet<Integer>();
			for(int i = 0; i < available_count; i++) {
				available_galleries.add(c.getInt(0));
				c.moveToNext();
			}
			
			String store_sort = SettingsManager.getStringSetting(Galleries.GALLERIES_STORE_SORT_SETTING);
			if(StringUtils.isEmpty(store_sort)) store_sort = "[]";
			if(LOG.isLogEnabled()) LOG.DO(TAG, "getNewStoreContentCount: store sort '" + store_sort + "'");
			
			try {
				JSONArray order = new JSONArray(store_sort);
				for(int i = 0; i < order.length(); i++) {
					if(available_galleries.contains(order.getInt(i))) count++;
				}
			} catch (Throwable t) {}
			
			c.close();
		}
    	
    	return count;
    }
    
    /**
     * Returns null both for unknown SKUs and for an empty cached string.
     */
    public static String getSkuPrice(String sku_id) {
    	synchronized (mSkuPriceCache) {
    		String price = mSkuPriceCache.get(sku_id);
    		if(StringUtils.isEmpty(price)) price = null;
    		return price;
    	}	
    }
    
    /**
     * Returns 0.0f when no numeric price is cached; the numeric map is read under the same monitor
     * as the string map.
     */
    public static float getSkuPriceAsFloat(String sku_id) {
    	synchronized (mSkuPriceCache) {
    		Float price = mSkuDigitPriceCache.get(sku_id);
    		if(price == null) price = 0.0f;
    		return price;
    	}	
    }
    
    /**
     * Drops both cached values and signals the gallery with an empty price; a SKU whose tail after
     * the last underscore is not a number makes getGalleryIdFromSKU throw IllegalArgumentException
     * out of this method.
     */
    public static void eraseSkuPrice(String sku_id) {
    	synchronized (mSkuPriceCache) {
    		mSkuPriceCache.remove(sku_id);
    		mSkuDigitPriceCache.remove(sku_id);
    		Signals.sendSignal(Signals.SIGNAL_STICKERS_PRICELIST_UPDATED, Galleries.getGalleryIdFromSKU(sku_id), "");
    	}	
    }
    
    /**
     * Empties both price caches without sending any signal.
     */
    public static void cleanSkuPrices() {
    	synchronized (mSkuPriceCache) {
    		mSkuPriceCache.clear();
    		mSkuDigitPriceCache.clear();
    	}	
    }
    
    public static void requestAllSkuPrices(final IabHelper helper, final boolean async) {
    	requestSkuPrices(helper, async, getStoredGalleriesSkus());
    }
    
    /**
     * Reserves each SKU in mPriceRequestsInProgress and queries only those not already reserved;
     * for example [a, b, c] with b in flight queries [a, c], and a call whose SKUs are all in
     * flight returns at once. With async the query runs on the "misc_workline" line, otherwise on
     * the caller's thread.
     */
    public static void requestSkuPrices(final IabHelper helper, final boolean async, final String... sku_ids) {
    	if(LOG.isLogEnabled()) LOG.DO(TAG, "requestSkuPrices: sku count is " + sku_ids.length);
    	int passed_items = 0;
    	synchronized (mPriceRequestsInProgress) {
    		for(int i = 0; i < sku_ids.length; i++) {
    			String sku_id = sku_ids[i];
    			if(mPriceRequestsInProgress.contains(sku_id)) {
    				if(LOG.isLogEnabled()) LOG.DO(TAG, "requestSkuPrice: sku id " + sku_id + " request already in progress.");
    				sku_ids[i] = null;
    			} else {
    				passed_items++;
    				mPriceRequestsInProgress.add(sku_id);
    			}
    		}
    	}
    		
    	if(passed_items == 0) return;
    	final String[] passed_sku_ids = new String[passed_items];
    	// Copies the non-null entries into a packed array; j ends equal to passed_items.
    	for(int i = 0, j = 0; i < sku_ids.length; i++) if(sku_ids[i] != null) passed_sku_ids[j++] = sku_ids[i];
    		
    	if(async) {
    		MT.post("misc_workline", new MTTask() {

				@Override
				public void execute() {
					requestSkuPricesImpl(helper, passed_sku_ids);
				}
    		});
    	} else {
    		requestSkuPricesImpl(helper, passed_sku_ids);
    	}
    }
    
    
    /**
     * Queries the billing helper for the given SKUs and, for each result with a non-empty price,
     * caches the price string and float and signals the gallery id. The finally block releases
     * every reserved SKU, including those missing from the result, so a failed query can be asked
     * again.
     */
    private static void requestSkuPricesImpl(IabHelper helper, final String[] passed_sku_ids) {
	    	try {
	    		if(LOG.isLogEnabled()) LOG.DO(TAG, "requestSkuPricesImpl: requesting price for skus: " + Arrays.toString(passed_sku_ids));
	    		List<SkuDetails> skuDetailsList = helper.querySkuDetails(Arrays.asList(passed_sku_ids));
	    		for(SkuDetails skuDetails : skuDetailsList) {
	    			String price = skuDetails.getPrice();
	    			String currency_code = skuDetails.getPriceCurrencyCode().trim();
	    			// Only a non-empty code overwrites the stored currency, so a SKU with a blank
	    			// code keeps the previous one.
	    			if(!StringUtils.isEmpty(currency_code)) mPriceCurrencyISOCode = currency_code;
	    			if(LOG.isLogEnabled()) LOG.DO(TAG, "requestSkuPricesImpl: received price = " + price + "   and float analog = " + skuDetails.getPriceAsFloat());
	    			if(!StringUtils.isEmpty(price)) {
	    				synchronized (mSkuPriceCache) {
	    					String sku = skuDetails.getSku();
	    					mSkuPriceCache.put(sku, price);
	    					mSkuDigitPriceCache.put(sku, skuDetails.getPriceAsFloat());
	    				}
	    				Signals.sendSignal(Signals.SIGNAL_STICKERS_PRICELIST_UPDATED, Galleries.getGalleryIdFromSKU(skuDetails.getSku()), price);
	    			}
	    			
	    		}
	    		
	    	} catch (Throwable t) {
	    		if(LOG.isLogEnabled()) LOG.DO(TAG, "requestSkuPrice: price request failed", t);
	    	} finally {
	    		synchronized (mPriceRequestsInProgress) {
	    			for(String sku_id: passed_sku_ids) {
	        			mPriceRequestsInProgress.remove(sku_id);
	        		}
	    		}
	    	}
    }
    
    /**
     * Unknown galleries report true, since only SKUs placed in mNonConsumedSKUs report false.
     */
    public static boolean isGalleryConsumed(int gallery_id) {
    	synchronized (mNonConsumedSKUs) {
    		String sku = constructGallerySKU(gallery_id);
    		return !mNonConsumedSKUs.contains(sku);
    	}
    }
    
    /**
     * Updates the set and signals the gallery with the new state on every call, including calls
     * that do not change the set.
     */
    public static void setGallerySkuConsumed(String sku, boolean consumed) {
    	synchronized (mNonConsumedSKUs) {
    		if(consumed) {
    			mNonConsumedSKUs.remove(sku);
    		} else {
    			mNonConsumedSKUs.add(sku);
    		}
    		Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED, getGalleryIdFromSKU(sku), consumed);
    	}
    }
    
    /**
     * Works through every purchase the billing inventory still holds: marks its SKU as not
     * consumed, verifies it with the server, and only on code 0 consumes it at the billing
     * service, marks it consumed and records the purchase. A purchase that fails verification
     * keeps its SKU in the non-consumed set; a failure inside consume is logged and the loop moves
     * on. The billing and network calls run on the calling thread.
     */
    public static void consumePurchasedGalleries(IabHelper helper) {
    	try {
    		Inventory inventory = helper.queryInventory(false, null);
    		List<Purchase> purchases2consume = inventory.getAllPurchases();
    		for (Purchase purchase : purchases2consume) {
				String sku = purchase.getSku();
				setGallerySkuConsumed(sku, false);
				Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED, getGalleryIdFromSKU(sku), false);
				int galleryId = getGalleryIdFromSKU(purchase.getSku());
				int code = performGalleryBuyVerification(galleryId, purchase.getToken(), false);
	    	    if (code == 0) {
	        		if(LOG.isLogEnabled()) LOG.DO(TAG, "Purchase successful.");
	        		try {
	        			helper.consume(purchase);
	        			setGallerySkuConsumed(sku, true);
	        			Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED, getGalleryIdFromSKU(sku), true);
						onGalleryPurchased(galleryId, TimeUtils.currentUTCNotAutoReset() / 1000);
					} catch (Throwable t) {
	    	    		if(LOG.isLogEnabled()) LOG.DO(TAG, "consumePurchasedGalleries: consume failed", t);
	    	    	}
	    	    	
	    	    } else {
	    	    	if(LOG.isLogEnabled()) LOG.DO(TAG, "Error purchasing. Authenticity verification failed: " + code);
	    	    }
	    	}
    	} catch (Throwable t) {
    		if(LOG.isLogEnabled()) LOG.DO(TAG, "consumePurchasedGalleries: queryInventory failed", t);
    	}
    }
    
    /**
     * Clears the new mark of the viewed galleries in one transaction, then recomputes the
     * new-content counter and signals; nothing happens when the stored counter is already 0.
     */
    public static void handleStoreVisited(final int[] viewed_galleries_ids) {
    	int old_count = SettingsManager.getInteger(R.string.ft_stickers_counter_int);
    	if(old_count != 0) {
    		synchronized (mDBSync) {
    			mDB.beginTransaction();
    			try {
    				ContentValues cv = new ContentValues();
        			for(int id: viewed_galleries_ids) {
        				cv.clear();
        				cv.put(COLUMN_G_NEW, 0);
        				int affected = mDB.update(TABLE_NAME_GALLERIES, cv, COLUMN_G_ID + "=" + id, null);
        				if(affected == 0 && LOG.isLogEnabled()) LOG.DO(TAG, "handleStoreVisited: cannot mark gallery " + id + " as viewed. Gallery was not found in the database");
        			}
        			mDB.setTransactionSuccessful();
    			} catch (Throwable t) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "handleStoreVisited: cannot mark new galleries as viewed", t);
				}
    			// endTransaction commits only when setTransactionSuccessful was reached, so an
    			// exception in the loop rolls back every mark made in it.
    			mDB.endTransaction();
    		}
    		SettingsManager.putInteger(R.string.ft_stickers_counter_int, getNewStoreContentCount());
    		Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERIES_UPDATED);
    	}
    }
    
    /**
     * True when the galleries table has at least one row, skeleton rows from init included.
     */
    public static boolean isAnyGalleryExists() {
    	synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select " + COLUMN_ID + " from " + TABLE_NAME_GALLERIES, null);
			int count = c.getCount();
			c.close();
			return count != 0;
		}
    }
    
    /**
     * Applies one pushed gallery in its own transaction; the counter update and signal run only
     * when insertGallery succeeded. The server timestamp is kept only while no full refresh is
     * pending, so a pending refresh still asks from the older point.
     */
    public static void onGalleryAdded(JSONObject gallery, long server_timestamp) {
    	synchronized (mDBSync) {
    		mDB.beginTransaction();
    		boolean updated = false;
    		try {
    			insertGallery(gallery);
    			if(!checkIsGalleriesNeedToBeUpdated()) SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, server_timestamp);
    			mDB.setTransactionSuccessful();
    			updated = true;
    		} catch (Throwable t) {
    			if(LOG.isLogEnabled()) LOG.DO(TAG, "Unable to parse new gallery event", t);
    		}
    		mDB.endTransaction();
    		if(updated) {
    			SettingsManager.putInteger(R.string.ft_stickers_counter_int, getNewStoreContentCount());
    			Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERIES_UPDATED);	
    		}
    	}
    }
    
    /**
     * Posted to the "galleries_workline" line shared with the other gallery tasks; the new user
     * order is stored and signalled with false only when its text differs from the stored one.
     */
    public static void onUserOrderChanged(final String new_order, final long timestamp) {
    	MT.post("galleries_workline", new MTTask() {
			
			@Override
			public void execute() {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Received user order array update: " + new_order);
				
				String old_order = SettingsManager.getStringSetting(GALLERIES_USER_SORT_SETTING);
				if(old_order == null || !old_order.equals(new_order)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "My order updated");
					SettingsManager.putString(GALLERIES_USER_SORT_SETTING, new_order);
					if(!checkIsGalleriesNeedToBeUpdated()) SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, timestamp);
					Signals.sendSignal(Signals.SIGNAL_STICKERS_USERORDER_UPDATED, false);
				}
			}
		});
    }
    
    public static void onPromoOrStoreOrderChanged(final JSONArray promo_order, final JSONArray store_order, final long timestamp) {
    	MT.post("galleries_workline", new MTTask() {
			
			@Override
			public void execute() {
				if(promo_order != null) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Received promo order array update: " + promo_order);
					
					String old_order = SettingsManager.getStringSetting(GALLERIES_PROMO_SORT_SETTING);
					// Stripping quotes turns ["5","3"] into [5,3], so later parsing yields Integer
					// ids that match the Integer keys used when ordering galleries.
					String new_order = promo_order.toString().replace("\"", "");
					if(old_order == null || !old_order.equals(new_order)) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Promo order updated");
						SettingsManager.putString(GALLERIES_PROMO_SORT_SETTING, new_order);
						Signals.sendSignal(Signals.SIGNAL_STICKERS_USERORDER_UPDATED, false);
					}
				}
				
				if(store_order != null) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Received store order array update: " + store_order);
					
					String old_order = SettingsManager.getStringSetting(GALLERIES_STORE_SORT_SETTING);
					String new_order = store_order.toString().replace("\"", "");
					if(old_order == null || !old_order.equals(new_order)) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Store order updated");
						SettingsManager.putString(GALLERIES_STORE_SORT_SETTING, new_order);
						Signals.sendSignal(Signals.SIGNAL_STICKERS_STOREORDER_UPDATED);
						// The new-content count depends on the store sort, so it is recomputed
						// whenever the store order changes.
						SettingsManager.putInteger(R.string.ft_stickers_counter_int, getNewStoreContentCount());
					}
				}
			}
		});
    }
    
    /**
     * Marks a gallery purchased on the gallery worker line, storing timestamp / 1000 as the
     * purchase time. When the row exists it also signals and queues downloads for every purchased
     * gallery that is not fully on disk.
     */
    public static void onGalleryPurchased(final int gallery_id , final long timestamp) {
    	MT.post("galleries_workline", new MTTask() {
			
			@Override
			public void execute() {
				synchronized (mDBSync) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_G_PURCHASED, 1);
					values.put(COLUMN_G_PURCHASE_TIME_UNIX, timestamp / 1000);
					int affected = mDB.update(TABLE_NAME_GALLERIES, values, COLUMN_G_ID + "=" + gallery_id, null);
					if(affected == 0) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "onGalleryPurchased: cannot mark gallery " + gallery_id + " as purchased, gallery is not found in the database");
					} else {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "onGalleryPurchased: gallery " + gallery_id + " is marked as purchased");
						if(!checkIsGalleriesNeedToBeUpdated()) SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, timestamp);
						Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERIES_UPDATED);
						checkIfAnyGalleryIsNotDownloaded();
					}
				}
			}
		});
    }
    
    /**
     * Walks every gallery row and queues a download for each purchased one whose files are
     * incomplete. isGalleryDownloaded takes mDBSync again, which works because Java monitors are
     * reentrant; indexes 1 and 6 are id and purchased in the column order of
     * checkForGalleriesTable.
     */
    public static void checkIfAnyGalleryIsNotDownloaded() {
    	synchronized (mDBSync) {
			Cursor c = mDB.rawQuery("select * from " + TABLE_NAME_GALLERIES, null);
			int count = c.getCount();
			if(count != 0) {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "checkIfAnyGalleryInNotDownloaded: " + count + " galleries is need to be checked.");
				c.moveToFirst();
				for(int i = 0; i < count; i++) {
					boolean is_downloaded = isGalleryDownloaded(c.getInt(1));
					boolean purchased = c.getInt(6) != 0;
					if(!is_downloaded && purchased) ContentLoader.requestGalleryDownloading(new GalleryInfo(c));
					c.moveToNext();
				}
				
			} else {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "checkIfAnyGalleryInNotDownloaded: no galleries is need to be downloaded.");
			}
			c.close();
		}
    }
    
    public static String constructGallerySKU(int gallery_id) {
    	// Appends the gallery id to a fixed prefix, so id 42 gives a SKU ending in "_42", which
    	// getGalleryIdFromSKU turns back into 42.
    	return "com_brarefen_im_stickers_" + gallery_id;
    }
    
    /**
     * Parses the text after the last underscore, so a SKU ending in "_42" gives 42; with no
     * underscore lastIndexOf gives -1 and the whole string is parsed. Parse and index errors are
     * rethrown as IllegalArgumentException.
     */
    public static int getGalleryIdFromSKU(String sku) {
    	try {
    		String galleryId = sku.substring(sku.lastIndexOf('_') + 1);
			return Integer.valueOf(galleryId);
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException(e);
		}
    }
    
    public static String constructOfferSKU(int offer_id) {
    	// Same pattern as gallery SKUs with a different prefix; getGalleryIdFromSKU would read its
    	// trailing number the same way.
    	return "com_brarefen_im_offers_" + offer_id;
    }
    
    /**
     * Runs the blocking verification through Method.executeInQueue, then posts a separate MTTask
     * that calls the listener with success or the nonzero code; the listener must not be null.
     */
    public static void performGalleryBuyVerificationAsync(final int gallery_id, final String product_token, final boolean social, final BuyVerificationListener async_ui_callback) {
    	Method.executeInQueue(new MTTask() {
			
			@Override
			public void execute() {
				int code = performGalleryBuyVerification(gallery_id, product_token, social);
				if(code == 0) {
					onSuccess();
				} else {
					onError(code);
				}
			}
			
			private void onSuccess() {
				MT.post(new MTTask() {
					
					@Override
					public void execute() {
						async_ui_callback.onSuccess();					
					}
				});
			}
			
			private void onError(final int code) {
				MT.post(new MTTask() {
					
					@Override
					public void execute() {
						async_ui_callback.onError(code);
					}
				});
			}
		});
    }
    
    /*
     * Null response -1.
	 * JSON request cannot be built -2.
	 * Response cannot be read or parsed -3.
	 * Wrong status in the response -4.
	 * Other http status codes are returned as is.
	 * 0 is successful code.
     */
    public static int performGalleryBuyVerification(int gallery_id, final String product_token, boolean social) {
    	// Builds a body with gallery_id, platform and either is_social or verify_data, then posts
    	// it to the purchase endpoint. A social request sends no token, and an empty token sends
    	// neither field. A non-200 status such as 403 is returned as is, and 0 means the body's
    	// status field was "ok".
    	JSONObject root = new JSONObject();
    	try {
    		root.put("gallery_id", gallery_id);
        	root.put("platform", "google");
        	if(social) root.put("is_social", "1");
        	else if (StringUtils.isEmpty(product_token)) {}
        	else root.put("verify_data", product_token);		
		} catch (Throwable t) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: unable to build JSON", t);
			return -2;
		}
    	
    	if(LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: JSON is built = " + root);
    	
    	NetTools.CloseableResponse response = null;
		int status_code = 0;
		try {	
			// The response is closed in the finally block on every path, the early returns
			// included.
			response = NetTools.buildSecuredPOSTConnection("https://" + Addresses.getApiDevHost() + "/stickers/purchase.php", root.toString(), false);
			
			if(response == null) return -1;
			status_code = response.mResponse.getStatusLine().getStatusCode();
			if (status_code != 200) {
				if (LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: unable to verify bought gallery " + gallery_id
						+ ", status code " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response.mResponse));
				
				return status_code;
			}
			
			String response_text = NetTools.readContentPossibleGZip(response.mResponse);
			// A body that is not JSON or has no status field throws and ends in the catch, which
			// returns -3.
			JSONObject jobject = new JSONObject(response_text);
			String status = jobject.getString("status");
			
			if ("ok".equals(status)) {
				if (LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: success verification of gallery " + gallery_id);
				return 0;
			} else {
				if (LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: unable to verify bought gallery " + gallery_id
						+ ", status code " + status_code + ", status is wrong " + status);
				
				return -4;
			}
			
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) LOG.DO(TAG, "performGalleryBuyConfirmation: unable to verify bought gallery " + gallery_id
					+ ", status code " + status_code + ", response text is not parsed", t);
			
			return -3;
		} finally {
			if (response != null) response.close();
		}
    }
    
    public static void performOfferBuyVerification(int gallery_id) {
    	
    }
    
    /**
     * Sends the stored user order to the server as the gallery_id query value, for example
     * "[3,1]". The need-send flag is raised first, cleared once any response arrives and raised
     * again on a non-200 status; a null response leaves it set. While it is set,
     * updateUserGalleries will not take a differing server order and calls this method again
     * instead.
     */
    public static void resortUserGalleries() {
    	SettingsManager.putBoolean(GALLERIES_NEED_SEND_USERSORT_SETTING, true);
    	String sort_order = SettingsManager.getStringSetting(Galleries.GALLERIES_USER_SORT_SETTING);
    	if(StringUtils.isEmpty(sort_order)) sort_order = "[]";
    	if(LOG.isLogEnabled()) LOG.DO(TAG, "resortUserGalleries: " + sort_order);
    	
    	final String url = "https://" + Addresses.getApiDevHost() + "/stickers/resort_gallery.php?gallery_id=" + sort_order;
    	MT.post("galleries_workline", new MTTask() {
			
			@Override
			public void execute() {
				NetTools.CloseableResponse response = NetTools.buildSecuredGETConnection(url, false);
				if(response == null) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "resortGalleries: response is null");
					return;
				}
				
				// Cleared before the status check, which raises it again only for a non-200
				// status.
				SettingsManager.putBoolean(GALLERIES_NEED_SEND_USERSORT_SETTING, false);
				
				try {
					int status_code = response.mResponse.getStatusLine().getStatusCode();
					if(status_code != 200) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "resortGalleries: invalid status code " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response.mResponse));
						SettingsManager.putBoolean(GALLERIES_NEED_SEND_USERSORT_SETTING, true);
						return;
					}
					
				} catch (Throwable t) {
					return;
				} finally {
					if(response != null) response.close();
				}
			}
		});
    }
    
    /*
     * Request static info and order and updates all sticker tabs.
     */
    public static void updateUserGalleries() {
    	// The flag stays raised until a response has been fully applied, which keeps the event
    	// handlers from advancing the request timestamp in the meantime.
    	SettingsManager.putBoolean(GALLERIES_UPDATE_CONTROL_SETTING, true);
    	
    	MT.post("galleries_workline", new MTTask() {
			
			@Override
			public void execute() {
				if(LOG.isLogEnabled()) LOG.DO(TAG, "New galleries request is executing");
				
				// A time of 0, as after a reset, leaves out from_ts so the server returns the full
				// list.
				long last_request_time = SettingsManager.getLong(GALLERIES_REQUEST_TIME_SETTING);		    	
				String url = "https://" + Addresses.getApiDevHost() + "/stickers/store_list.php?lang_id=" + Locale.getDefault().getLanguage() + "&store=google" + 
						(last_request_time > 0 ? ("&from_ts=" + last_request_time) : "");
				if(LOG.isLogEnabled()) LOG.DO(TAG, "Request url is " + url);
				
				NetTools.CloseableResponse response = null;
				try {
					response = NetTools.buildSecuredGETConnection(url, true);
					if(response == null) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "updateUserGalleries: Response is null");
						return;
					}
					
					int response_code = response.mResponse.getStatusLine().getStatusCode();
					if(response.mResponse.getStatusLine().getStatusCode() != 200) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "updateUserGalleries: Response is wrong '" + response_code + "'. Error text: " + NetTools.readContentPossibleGZip(response.mResponse));
						return;
					}
					
					String json = NetTools.readContentPossibleGZip(response.mResponse);					
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Received galleries json:\n" + json);
					JSONObject root = new JSONObject(json);
					
					boolean need_to_notify_tabs_order = false;
					boolean need_to_notify_store_order = false;
					
					{
						JSONArray my_order = root.optJSONArray("my");
						if(my_order != null) {
							
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Received my order array: " + my_order);
							
							String old_order = SettingsManager.getStringSetting(Galleries.GALLERIES_USER_SORT_SETTING);
							String new_order = my_order.toString();
							if(old_order == null || !old_order.equals(new_order)) {							
								// A differing server order is taken only when no local reorder is
								// waiting to be sent; otherwise the local order is sent again and
								// the server's copy ignored.
								if(old_order != null && checkIsUserSortNeedToBeSent()) {
									resortUserGalleries();
									if(LOG.isLogEnabled()) LOG.DO(TAG, "My order is not updated: unsent reorder sent again");
								} else {
									if(LOG.isLogEnabled()) LOG.DO(TAG, "My order updated");
									SettingsManager.putString(GALLERIES_USER_SORT_SETTING, new_order);
									need_to_notify_tabs_order = true;
								}
								
							}
						}
					}
					
					{
						JSONArray promo_order = root.optJSONArray("promo_order");
						if(promo_order != null) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Received promo order array: " + promo_order);
							
							String old_order = SettingsManager.getStringSetting(Galleries.GALLERIES_PROMO_SORT_SETTING);
							String new_order = promo_order.toString();
							if(old_order == null || !old_order.equals(new_order)) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "Promo order updated");
								SettingsManager.putString(GALLERIES_PROMO_SORT_SETTING, new_order);
								need_to_notify_tabs_order = true;
							}
						}
					}
					
					{
						JSONArray store_order = root.optJSONArray("gallery_order");
						if(store_order != null) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Received store order array: " + store_order);
							
							String old_order = SettingsManager.getStringSetting(Galleries.GALLERIES_STORE_SORT_SETTING);
							String new_order = store_order.toString();
							if(old_order == null || !old_order.equals(new_order)) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "Store order updated");
								SettingsManager.putString(GALLERIES_STORE_SORT_SETTING, new_order);
								need_to_notify_store_order = true;
							}
						}
					}
					
					{
						JSONArray social_order = root.optJSONArray("social");
						if(social_order != null) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Received social order array: " + social_order);
							
							String old_order = SettingsManager.getStringSetting(Galleries.GALLERIES_SOCIAL_SORT_SETTING);
							String new_order = social_order.toString();
							if(old_order == null || !old_order.equals(new_order)) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "Social order updated");
								SettingsManager.putString(GALLERIES_SOCIAL_SORT_SETTING, new_order);
								need_to_notify_store_order = true;
							}
						}
					}
					
					if(need_to_notify_tabs_order) {
						Signals.sendSignal(Signals.SIGNAL_STICKERS_USERORDER_UPDATED, false);
					}
					
					if(need_to_notify_store_order) {
						Signals.sendSignal(Signals.SIGNAL_STICKERS_STOREORDER_UPDATED, false);
					}
					
					// Gallery rows go in one transaction that is marked successful only for a
					// non-empty galleries array. The ts and the cleared flag are stored even for
					// an empty array, so an up-to-date reply advances the timestamp without
					// touching rows; a missing ts throws and leaves the flag raised.
					synchronized (mDBSync) {
						mDB.beginTransaction();
						boolean updated = false;
						try {
							JSONArray galleries =  root.optJSONArray("galleries");
							updated = (galleries != null && galleries.length() != 0);
							if(updated) {
								for(int i = 0; i < galleries.length(); i++) {
									insertGallery(galleries.getJSONObject(i));
								}
								mDB.setTransactionSuccessful();
							}
							
							
							SettingsManager.putLong(GALLERIES_REQUEST_TIME_SETTING, root.getLong("ts"));
							SettingsManager.putBoolean(GALLERIES_UPDATE_CONTROL_SETTING, false);
							if(LOG.isLogEnabled()) LOG.DO(TAG, "All galleries has been inserted successfully. Updated: " + updated);
						} catch (Throwable t) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while inserting galleries to the db", t);
						}
						mDB.endTransaction();
						// The counter is recomputed after every applied response, since order
						// arrays may have changed even when no rows did.
						SettingsManager.putInteger(R.string.ft_stickers_counter_int, getNewStoreContentCount());
						if(updated) Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERIES_UPDATED);
					}
				} catch (Throwable t) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Error while parsing galleries", t);
				} finally {
					if(response != null) response.close();
				}
			}
		});
    }
    
    /**
     * Maps display density to the preview sticker size asked from the server; for example 213 dpi
     * gives 105, 400 dpi gives 210 and 560 dpi gives 315.
     */
    private static int getSuitableDemoStickerSize() {
		int work_dpi = FastResources.getDefaultDisplayMetrics().densityDpi;
		if(work_dpi <= 240) {
			return 105;
		} else if (work_dpi <= 320) {
			return 210;
		} else if (work_dpi <= 480) {
			return 210;
		} else {
			return 315;
		}
	}
    
    /**
     * Maps display density to the full sticker size; for example 160 dpi gives 160, 213 dpi gives
     * 256 and 420 dpi gives 480.
     */
    private static int getSuitableStickerSize() {
    	int work_dpi = FastResources.getDefaultDisplayMetrics().densityDpi;
		if(work_dpi <= 160) {
			return 160;
		} else if (work_dpi <= 240) {
			return 256;
		} else if (work_dpi <= 320) {
			return 320;
		} else {
			return 480;
		}
	}
    
	/**
	 * Maps display density to the tab icon size; for example 240 dpi gives 32, 280 dpi gives 64
	 * and 480 dpi gives 96.
	 */
	private static int getSuitableTabIconSize() {
		int work_dpi = FastResources.getDefaultDisplayMetrics().densityDpi;
		if(work_dpi <= 240) {
			return 32;
		} else if (work_dpi <= 320) {
			return 64;
		} else {
			return 96;
		}
	}
	
	/**
	 * Maps display density to the logo size; for example 160 dpi gives 64, 240 dpi gives 128 and
	 * 480 dpi gives 192.
	 */
	private static int getSuitableLogoIconSize() {
		int work_dpi = FastResources.getDefaultDisplayMetrics().densityDpi;
		if(work_dpi <= 160) {
			return 64;
		} else if (work_dpi <= 320) {
			return 128;
		} else {
			return 192;
		}
	}
    
    /**
     * Queues downloads of icons, whole galleries and single stickers. Each job kind has an id set
     * that both drops duplicate requests and acts as a cancel switch: a job proceeds only while
     * its id is in the set, checks again at each stage, and removes it only on success, so failed
     * jobs re-queue the same runnable and keep retrying.
     */
    private static class ContentLoader {
    	
    	private static final String TAG = "Galleries:ContentLoader";
    	/**
    	 * Serializes image decoding and saving across loader threads, so at most one JPNG decode
    	 * runs at a time.
    	 */
    	private static final Object mImageProcessingSync = new Object(); 
    	private static final Set<Integer> mLogoIconsInProcessing = new HashSet<Integer>();
    	private static final Set<Integer> mTabIconsInProcessing = new HashSet<Integer>();
    	private static final Set<Integer> mGalleriesInProcessing = new HashSet<Integer>();
    	private static final Set<Integer> mDemoGalleriesInProcessing = new HashSet<Integer>();
    	private static final Set<Integer> mStickersInProcessing = new HashSet<Integer>();
    	private static final Set<Integer> mDemoStickersInProcessing = new HashSet<Integer>();
    	/**
    	 * Sizes are fixed once, when the class is loaded, from the display density at that moment.
    	 */
    	private static final int mDemoStickersSize = getSuitableDemoStickerSize();
    	private static final int mStickersSize = getSuitableStickerSize();
    	private static final int mTabIconsSize = getSuitableTabIconSize();
    	private static final int mLogoIconsSize = getSuitableLogoIconSize();

    	/**
    	 * One HttpClient shared by all loader threads.
    	 */
    	private static final HttpClient mHttpClient = PachedApache.getNewHttpClient();
    	/**
    	 * Three fixed threads with an unbounded queue, so execute does not reject for lack of room
    	 * and a job can re-queue itself; core equals maximum, so the 24 s keep-alive does not
    	 * shrink the pool.
    	 */
    	private static final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
				3, 3, 24, TimeUnit.SECONDS, new LinkedBlockingQueue());
    	/**
    	 * Icon jobs get their own three threads, apart from the gallery and sticker jobs.
    	 */
    	private static final ThreadPoolExecutor mIconsLoaderLine = new ThreadPoolExecutor(3, 3, 
    			24, TimeUnit.SECONDS, new LinkedBlockingQueue());
    	
    	/**
    	 * Clears each set under its own monitor; running jobs are not interrupted and stop at
    	 * their next membership check.
    	 */
    	private static void dropTasks() {
    		synchronized (mLogoIconsInProcessing) {
    			mLogoIconsInProcessing.clear();			
			}
    		
    		synchronized (mTabIconsInProcessing) {
    			mTabIconsInProcessing.clear();			
			}
			
    		synchronized (mGalleriesInProcessing) {
    			mGalleriesInProcessing.clear();			
			}
			
    		synchronized (mStickersInProcessing) {
    			mStickersInProcessing.clear();			
			}
			
    		synchronized (mDemoGalleriesInProcessing) {
    			mDemoGalleriesInProcessing.clear();			
			}
			
    		synchronized (mDemoStickersInProcessing) {
    			mDemoStickersInProcessing.clear();			
			}
			
		}
		
		/**
		 * Queues a logo download once per gallery id; calls made while that id is still pending
		 * return at once.
		 */
		private static void requestLogoIconDownloading(final int gallery_id) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery logo icon with id " + gallery_id + " is scheduled.");
			synchronized (mLogoIconsInProcessing) {
				if(mLogoIconsInProcessing.contains(gallery_id)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery logo icon downloading is already scheduled.");
					return;
				}
				mLogoIconsInProcessing.add(gallery_id);
			}
			

			mIconsLoaderLine.execute(new Runnable() {					
				
				@Override
				public void run() {
					synchronized (mLogoIconsInProcessing) {
						if(!mLogoIconsInProcessing.contains(gallery_id)) return;
					}
					
					// Without network the job sleeps 500 ms on its pool thread and re-queues
					// itself on mExecutor.
					if(!Network.isNetworkAvailable()) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Network is unavailable. Scheduling future downloading.");
						try {
							Thread.sleep(500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
						return;
					}
					
					HttpResponse response = null;
					try {
						String TAG = "Galleries:ContentLoader" + ":" + Thread.currentThread().getName() + "@" + Thread.currentThread().getId();
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Performing logo icon request");
						response = NetTools.buildSecuredGETConnectionForGalleries(mHttpClient, "https://" + Addresses.getFilesDevHost() + "/stickers/g/" + gallery_id + "/preview/" + mLogoIconsSize, false);
						if(response == null) throw new IOException("HttpResponse is null");
						int status_code = response.getStatusLine().getStatusCode();
						if (status_code != 200) {
							throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
						}
						
						// Checked again after the response so a job cancelled during the request
						// writes nothing.
						synchronized (mLogoIconsInProcessing) {
							if (!mLogoIconsInProcessing.contains(gallery_id)) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "Request canceled");
								return;
							}
						}
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Request success");
						
						String gallery_path = getGalleryBasePath(gallery_id);
						new File(gallery_path).mkdirs();
						String logo_icon_path = getStickersLogoIconPath(gallery_id);
						// The icon is written to a temp path ending in "_" and renamed under
						// mGalleriesIconsSync, so getGalleryLogoIcon sees either no file or a
						// complete one.
						String logo_icon_path_temp = logo_icon_path + "_";
						
						// The server image is decoded and re-encoded as PNG at quality 100 rather
						// than copied byte for byte.
						Bitmap icon = BitmapFactory.decodeStream(response.getEntity().getContent());
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Logo icon decoded: " + icon);
						if(icon == null) throw new IOException("Error while decoding icon bitmap");
						
						FileOutputStream out = new FileOutputStream(logo_icon_path_temp);
						icon.compress(Bitmap.CompressFormat.PNG, 100, out);
						try {
							if(out != null) out.close();
						} catch (Throwable t) {}
						
						boolean rename_success;
						synchronized (mGalleriesIconsSync) {
							rename_success = new File(logo_icon_path_temp).renameTo(new File(logo_icon_path));
						}
						if(!rename_success) throw new IOException("Can't rename logo icon for gallery " + gallery_id);
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Logo icon renaming success");
						
						// The id leaves the set only after the rename succeeded, so repeat
						// requests stay ignored through every retry.
						synchronized (mLogoIconsInProcessing) {
							mLogoIconsInProcessing.remove(gallery_id);
						}
						
						Signals.sendSignal(Signals.SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED, gallery_id, icon);
					} catch (IOException e) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "IO error. Scheduling future downloading.", e);
						try {
							Thread.sleep(500);
						} catch (Throwable t) {}
						mIconsLoaderLine.execute(this);
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Uncatchable error is occured. Still hoping it can be downloaded.", t);
						try {
							Thread.sleep(1500);
						} catch (Throwable t1) {}
						mIconsLoaderLine.execute(this);
					} finally {
						// Releases the response on every path, retries included.
						NetTools.consumeAndClose(response);
					}
				}
				
			});
		}
		
		/**
		 * Same flow as requestLogoIconDownloading with the tab path and size; both use the preview
		 * endpoint, so at 480 dpi the tab job asks for 96 while the logo job asks for 192.
		 */
		private static void requestTabIconDownloading(final int gallery_id) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery icon with id " + gallery_id + " is scheduled.");
			synchronized (mTabIconsInProcessing) {
				if(mTabIconsInProcessing.contains(gallery_id)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery icon downloading is already scheduled.");
					return;
				}
				mTabIconsInProcessing.add(gallery_id);
			}
			

			mIconsLoaderLine.execute(new Runnable() {					
				
				@Override
				public void run() {
					synchronized (mTabIconsInProcessing) {
						if(!mTabIconsInProcessing.contains(gallery_id)) return;
					}
					
					if(!Network.isNetworkAvailable()) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Network is unavailable. Scheduling future downloading.");
						try {
							Thread.sleep(500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
						return;
					}
					
					HttpResponse response = null;
					try {
						String TAG = "Galleries:ContentLoader" + ":" + Thread.currentThread().getName() + "@" + Thread.currentThread().getId();
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Performing icon request");
						response = NetTools.buildSecuredGETConnectionForGalleries(mHttpClient, "https://" + Addresses.getFilesDevHost() + "/stickers/g/" + gallery_id + "/preview/" + mTabIconsSize, false);
						if(response == null) throw new IOException("HttpResponse is null");
						int status_code = response.getStatusLine().getStatusCode();
						if (status_code != 200) {
							throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
						}
						
						synchronized (mTabIconsInProcessing) {
							if (!mTabIconsInProcessing.contains(gallery_id)) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "Request canceled");
								return;
							}
						}
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Request success");
						
						String gallery_path = getGalleryBasePath(gallery_id);
						new File(gallery_path).mkdirs();
						String icon_path = getStickersTabIconPath(gallery_id);
						String icon_path_temp = icon_path + "_";
						
						Bitmap icon = BitmapFactory.decodeStream(response.getEntity().getContent());
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Icon decoded: " + icon);
						if(icon == null) throw new IOException("Error while decoding icon bitmap");
						
						FileOutputStream out = new FileOutputStream(icon_path_temp);
						icon.compress(Bitmap.CompressFormat.PNG, 100, out);
						try {
							if(out != null) out.close();
						} catch (Throwable t) {}
						
						boolean rename_success;
						synchronized (mGalleriesIconsSync) {
							rename_success = new File(icon_path_temp).renameTo(new File(icon_path));
						}
						if(!rename_success) throw new IOException("Can't rename tab icon for gallery " + gallery_id);
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Icon renaming success");
						
						synchronized (mTabIconsInProcessing) {
							mTabIconsInProcessing.remove(gallery_id);
						}
						
						Signals.sendSignal(Signals.SIGNAL_STICKERS_TAB_ICON_DOWNLOADED, gallery_id, icon);
					} catch (IOException e) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "IO error. Scheduling future downloading.", e);
						try {
							Thread.sleep(500);
						} catch (Throwable t) {}
						mIconsLoaderLine.execute(this);
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Uncatchable error is occured. Still hoping it can be downloaded.", t);
						try {
							Thread.sleep(1500);
						} catch (Throwable t1) {}
						mIconsLoaderLine.execute(this);
					} finally {
						NetTools.consumeAndClose(response);
					}
				}
				
			});
		}
		
		/**
		 * Downloads a whole gallery as one zip of JPNG images, saves each entry as a PNG in the
		 * gallery directory and then marks the gallery downloaded. While its id is reserved,
		 * requestStickerDownloading and requestDemoStickerDownloading skip that gallery.
		 */
		private static void requestGalleryDownloading(final GalleryInfo info) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery '" + info.mName + "' with id " + info.mId + " is scheduled.");
			synchronized (mGalleriesInProcessing) {
				if(mGalleriesInProcessing.contains(info.mId)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery '" + info.mName + "' downloading is already scheduled.");
					return;
				}
				mGalleriesInProcessing.add(info.mId);
			}
			

			mExecutor.execute(new Runnable() {					
				
				@Override
				public void run() {
					synchronized (mGalleriesInProcessing) {
						if(!mGalleriesInProcessing.contains(info.mId)) return;
					}
					if(!Network.isNetworkAvailable()) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Network is unavailable. Scheduling future downloading.");
						try {
							Thread.sleep(500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
						return;
					}
					
					HttpResponse response = null;
					try {
						String TAG = "Galleries:ContentLoader" + ":" + Thread.currentThread().getName() + "@" + Thread.currentThread().getId();
						String url = "https://" + Addresses.getFilesDevHost() + "/stickers/jg/" + info.mId + "/zip/" + mStickersSize;
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Performing jpng gallery zip request: " + url);
						response = NetTools.buildSecuredGETConnectionForGalleries(mHttpClient, url, false);
						
						if(response == null) throw new IOException("HttpResponse is null");
						int status_code = response.getStatusLine().getStatusCode();
						if (status_code != 200) {
							throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
						}
						
						synchronized (mGalleriesInProcessing) {
							if (!mGalleriesInProcessing.contains(info.mId)) {
								return;
							}
						}
						
						final String gallery_path = getGalleryBasePath(info.mId);
						new File(gallery_path).mkdirs();
						
						InputStream in = response.getEntity().getContent();
						// getContentLength gives -1 when the server does not state the length,
						// which switches the read loop below to reading until end of stream.
						long content_length = response.getEntity().getContentLength(); 
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Stream initialized");
						
						// The zip is saved in the gallery directory as "packed";
						// isGalleryDownloaded does not count it because the name does not end in
						// .png.
						File temp_zip = new File(gallery_path + "packed");
						FileOutputStream temp_zip_out = new FileOutputStream(temp_zip);
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Temp zip stream initialized. Content length: " + content_length); 
						
						byte[] buffer = new byte[32768];
						int read_total = 0;
						do {
							// Cancellation is checked before each 32 KB chunk; on cancel the temp
							// stream is closed and the partial file is left in place.
							synchronized (mGalleriesInProcessing) {
								if (!mGalleriesInProcessing.contains(info.mId)) {
									try {
										temp_zip_out.close();
									} catch (Throwable t) {}
									return;
								}
							}
							
							int read = in.read(buffer);
							// With an unknown length the loop ends at end of stream; with a known
							// length it runs until read_total reaches it, and an early end throws
							// so the job retries. For example with length 100000, three full reads
							// give 98304 and a fourth must deliver the last 1696 bytes.
							if(read < 0 && content_length < 0) break;
							if(read < 0) {
								try {
									temp_zip_out.close();									
								} catch (Throwable t) {}
								throw new IOException("Unexpected end of the stream for gallery " + info.mId);
							}
							temp_zip_out.write(buffer, 0, read);
							
							read_total += read;							
						} while (content_length < 0 || read_total < content_length);
						
						try {
							temp_zip_out.close();
						} catch (Throwable t) {}
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Zip for gallery " + info.mId + " " + info.mName + " is saved localy. Size: " + temp_zip.length());
						
						ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(temp_zip), 8192));
						try {
						ZipEntry entry = null;
						boolean passed = false;
						while((entry = zis.getNextEntry()) != null) {
							
							// Entry names are "<sticker_id>.<extension>"
							String sticker_id = entry.getName();
							if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + info.mId + " zip. Found entry: " + sticker_id);
							// Cuts the entry name at its first dot, so an entry named 305 with any
							// extension gives "305"; a name without a dot throws
							// StringIndexOutOfBoundsException, which the general catch turns into
							// a retry after 3 s.
							sticker_id = sticker_id.substring(0, sticker_id.indexOf("."));
							
							Bitmap sticker = null;
							synchronized (mImageProcessingSync) {
								sticker = JPNGTool.readImage(zis, entry.getSize());
								
								if(sticker == null) throw new IOException("Cannot decode sticker JPNG for sticker_id " + sticker_id + " in gallery " + info.mId);
															
								synchronized (mGalleriesStickersSync) {
									// Set once at least one entry has been decoded and saved, so
									// an archive without usable entries ends in the IOException
									// below.
									passed = true;
									String sticker_path = gallery_path + sticker_id + FILE_STICKER_POSTFIX;
									if(LOG.isLogEnabled()) LOG.DO(TAG, "Saving sticker " + sticker_id + " to " + sticker_path);
									FileOutputStream os = new FileOutputStream(sticker_path);
									sticker.compress(Bitmap.CompressFormat.PNG, 100, os);
									try {
										os.close();
									} catch (Throwable t) {}
								}
							}
							// Each sticker is signalled as soon as its file is saved, before the
							// rest of the gallery is done; the id is parsed as an int for the
							// signal.
							Signals.sendSignal(Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED, info.mId, Integer.parseInt(sticker_id), sticker);
							
						}
							
						if(!passed) throw new IOException("No suitable entries are found in the zip container. Gallery id: " + info.mId);
						
						synchronized (mGalleriesInProcessing) {
							if (!mGalleriesInProcessing.contains(info.mId)) {
								return;
							}
						}
						
						} finally {
							try {
								zis.close();
							} catch (Throwable t) {}
						}
						
						// After extraction the temp zip is deleted, the store previews for this
						// gallery are cleared and the row is marked downloaded.
						temp_zip.delete();
						FileUtils.clearDirectory(getGalleryDemoBasePath(info.mId));
						markGalleryAsDownloaded(info.mId);
						
						// A cancel arriving after the mark undoes it and clears the gallery
						// directory, so a dropped job leaves neither files nor a downloaded mark
						// behind.
						synchronized (mGalleriesInProcessing) {
							if (!mGalleriesInProcessing.contains(info.mId)) {
								markGalleryAsNotDownloaded(info.mId);
								synchronized (mGalleriesStickersSync) {
									FileUtils.clearDirectory(gallery_path);								
								}
								return;
							} else {
								mGalleriesInProcessing.remove(info.mId);
							}
						}
						
						
						Signals.sendSignal(Signals.SIGNAL_STICKERS_GALLERY_DOWNLOADED, info.mId);
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery '" + info.mName + "' with id " + info.mId + " is downloaded.");
					} catch (IOException e) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "IO error. Scheduling future downloading.", e);
						try {
							Thread.sleep(1500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Uncatchable error is occured. Still hoping it can be downloaded.", t);
						try {
							Thread.sleep(3000);
						} catch (Throwable t1) {}
						mExecutor.execute(this);
					} finally {
						NetTools.consumeAndClose(response);
					}
				}
				
			});
		}
		
		/**
		 * Downloads one sticker as JPNG and saves it as PNG in the gallery directory. Skipped
		 * while its whole gallery is reserved; duplicates are detected by sticker id alone.
		 */
		private static void requestStickerDownloading(final int gallery_id, final int sticker_id) {
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Sticker from gallery " + gallery_id + " with id " + sticker_id + " is scheduled.");
			synchronized (mGalleriesInProcessing) {
				if(mGalleriesInProcessing.contains(gallery_id)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + gallery_id + " with sticker " + sticker_id + " is already scheduled.");
					return;
				}
			}
						
			
			synchronized (mStickersInProcessing) {
				if(mStickersInProcessing.contains(sticker_id)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Sticker " + sticker_id + " downloading is already scheduled.");
					return;
				}
				mStickersInProcessing.add(sticker_id);
			}
			

			mExecutor.execute(new Runnable() {					
				
				@Override
				public void run() {
					synchronized (mStickersInProcessing) {
						if(!mStickersInProcessing.contains(sticker_id)) return;
					}
					
					if(!Network.isNetworkAvailable()) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Network is unavailable. Scheduling future downloading.");
						try {
							Thread.sleep(1500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
						return;
					}
					
					HttpResponse response = null;
					try {
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Performing jpng sticker request");
						response = NetTools.buildSecuredGETConnectionForGalleries(mHttpClient, "https://" + Addresses.getFilesDevHost() + "/stickers/j/" + gallery_id + "/" + sticker_id + "/" + mStickersSize, false);
						if(response == null) throw new IOException("HttpResponse is null");
						int status_code = response.getStatusLine().getStatusCode();
						if (status_code != 200) {
							throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
						}
						
						synchronized (mStickersInProcessing) {
							if (!mStickersInProcessing.contains(sticker_id)) {
								return;
							}
						}
						
						final String gallery_path = getGalleryBasePath(gallery_id);
						
						new File(gallery_path).mkdirs();
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Stream initialized");
						
						Bitmap sticker = null;
						HttpEntity entity = response.getEntity();
						synchronized (mImageProcessingSync) {
							sticker = JPNGTool.readImage(entity);
							
							if(sticker == null) throw new IOException("Cannot decode sticker JPNG for sticker_id " + sticker_id + " in gallery " + gallery_id);
														
							synchronized (mGalleriesStickersSync) {
								String sticker_path = gallery_path + sticker_id + FILE_STICKER_POSTFIX;
								
								FileOutputStream os = new FileOutputStream(sticker_path);
								sticker.compress(Bitmap.CompressFormat.PNG, 100, os);
								try {
									os.close();
								} catch (Throwable t) {}
							}
						}
						
												
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Sticker " + sticker_id + " in gallery " + gallery_id + " downloaded");
						
						Signals.sendSignal(Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED, gallery_id, sticker_id, sticker);
						
						// A cancel arriving after the save clears the whole gallery directory, not
						// only this sticker.
						synchronized (mStickersInProcessing) {
							if (!mStickersInProcessing.contains(sticker_id)) {
								synchronized (mGalleriesStickersSync) {
									FileUtils.clearDirectory(gallery_path);
								}
								return;
							} else {
								mStickersInProcessing.remove(sticker_id);
							}
						}
						
						
					} catch (IOException e) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "IO error. Scheduling future downloading.", e);
						try {
							Thread.sleep(1500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Uncatchable error is occured. Still hoping it can be downloaded.", t);
						try {
							Thread.sleep(3000);
						} catch (Throwable t1) {}
						mExecutor.execute(this);
					} finally {
						NetTools.consumeAndClose(response);
					}
				}
				
			});
		}
		
		/**
		 * Downloads one store preview sticker at the demo size into the store directory; reserved
		 * by sticker id in its own set and skipped while the whole gallery is reserved.
		 */
		private static void requestDemoStickerDownloading(final int gallery_id, final int sticker_id) {
			final int handle = sticker_id;
			if(LOG.isLogEnabled()) LOG.DO(TAG, "Sticker from gallery " + gallery_id + " with id " + sticker_id + " is scheduled.");
			synchronized (mGalleriesInProcessing) {
				if(mGalleriesInProcessing.contains(gallery_id)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Gallery " + gallery_id + " with sticker " + sticker_id + " is already scheduled.");
					return;
				}
			}
						
			
			synchronized (mDemoStickersInProcessing) {
				if(mDemoStickersInProcessing.contains(handle)) {
					if(LOG.isLogEnabled()) LOG.DO(TAG, "Sticker " + sticker_id + " downloading is already scheduled.");
					return;
				}
				mDemoStickersInProcessing.add(handle);
			}
			

			mExecutor.execute(new Runnable() {					
				
				@Override
				public void run() {
					synchronized (mDemoStickersInProcessing) {
						if(!mDemoStickersInProcessing.contains(handle)) return;
					}
					
					if(!Network.isNetworkAvailable()) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Network is unavailable. Scheduling future downloading.");
						try {
							Thread.sleep(1500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
						return;
					}
					
					HttpResponse response = null;
					try {
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Performing jpng sticker request");
						response = NetTools.buildSecuredGETConnectionForGalleries(mHttpClient, "https://" + Addresses.getFilesDevHost() + "/stickers/j/" + gallery_id + "/" + sticker_id + "/" + mDemoStickersSize, false);
						if(response == null) throw new IOException("HttpResponse is null");
						int status_code = response.getStatusLine().getStatusCode();
						if (status_code != 200) {
							throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
						}
						
						synchronized (mDemoStickersInProcessing) {
							if (!mDemoStickersInProcessing.contains(handle)) {
								return;
							}
						}
						
						final String gallery_path = getGalleryDemoBasePath(gallery_id);
						
						new File(gallery_path).mkdirs();
						
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Stream initialized");
						
						Bitmap sticker = null;
						HttpEntity entity = response.getEntity();
						synchronized (mImageProcessingSync) {
							sticker = JPNGTool.readImage(entity);
							
							if(sticker == null) throw new IOException("Cannot decode sticker JPNG for sticker_id " + sticker_id + " in gallery " + gallery_id);
									
							// Checked again after decoding so a job cancelled during the decode
							// does not write a file.
							synchronized (mDemoStickersInProcessing) {
								if (!mDemoStickersInProcessing.contains(handle)) {
									return;
								}
							}
							
							synchronized (mGalleriesStickersSync) {
								String sticker_path = gallery_path + sticker_id + FILE_STICKER_POSTFIX;
								
								FileOutputStream os = new FileOutputStream(sticker_path);
								sticker.compress(Bitmap.CompressFormat.PNG, 100, os);
								try {
									os.close();
								} catch (Throwable t) {}
							}
						}
						
												
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Demo sticker " + sticker_id + " in gallery " + gallery_id + " downloaded");
						
						// The demo signal carries only the ids, unlike the full sticker signal,
						// which also carries the bitmap.
						Signals.sendSignal(Signals.SIGNAL_STICKERS_DEMO_STICKER_DOWNLOADED, gallery_id, sticker_id);
						
						synchronized (mDemoStickersInProcessing) {
							if (!mDemoStickersInProcessing.contains(handle)) {
								synchronized (mGalleriesDemoStickersSync) {
									FileUtils.clearDirectory(gallery_path);
								}
								return;
							} else {
								mDemoStickersInProcessing.remove(handle);
							}
						}
						
						
					} catch (IOException e) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "IO error. Scheduling future downloading.", e);
						try {
							Thread.sleep(1500);
						} catch (Throwable t) {}
						mExecutor.execute(this);
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "Uncatchable error is occured. Still hoping it can be downloaded.", t);
						try {
							Thread.sleep(3000);
						} catch (Throwable t1) {}
						mExecutor.execute(this);
					} finally {
						NetTools.consumeAndClose(response);
					}
				}
				
			});
		}
		
		
	}
    
    /**
     * Queues every preview sticker whose file is missing, so repeated calls only fetch what is
     * still absent.
     */
    public static void requestDemoStickersDownloading(GalleryInfo info) {
		String gallery_path = getGalleryDemoBasePath(info.mId);
		for(GalleryInfo.StickerInfo i: info.mStickers) {
			String sticker_path = gallery_path + i.mId + FILE_STICKER_POSTFIX;
			synchronized (mGalleriesStickersSync) {
				if(FileUtils.checkIsFileExists(sticker_path)) {
					continue;
				}
			}
			ContentLoader.requestDemoStickerDownloading(info.mId, i.mId);
		}
	}
    
    /**
     * Fetches a gallery's social image into sticker_path with its own HttpClient, closed
     * afterwards. BufferedHttpEntity reads a non-repeatable body into memory before the file is
     * opened, and any failure is thrown to the caller instead of retried.
     */
    public static void downloadGallerySocialImage(int gallery_id, String sticker_path) throws Throwable {
    	HttpClient http_client = PachedApache.getNewHttpClient();
    	HttpResponse response = null;
    	try {
    		response = NetTools.buildSecuredGETConnectionForGalleries(http_client, "https://" + Addresses.getWwwHost() + "/assets/-/img/stickers/" + gallery_id + ".jpg", false);
    		if(response == null) throw new IOException("HttpResponse is null");
    		int status_code = response.getStatusLine().getStatusCode();
    		if (status_code != 200) {
    			throw new IOException("Http response code is wrong " + status_code + ". Error text: " + NetTools.readContentPossibleGZip(response));
    		}
    		
    		if(LOG.isLogEnabled()) LOG.DO(TAG, "Stream initialized");
    		
    		BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
    		FileOutputStream os = new FileOutputStream(sticker_path);
    		try {
    			entity.writeTo(os);
    		} finally {
    			try {
    				os.close();
    			} catch (Throwable t) {}
    		}
    		
    		if(LOG.isLogEnabled()) LOG.DO(TAG, "Social image for gallery " + gallery_id + " downloaded");
    	} finally {
    		NetTools.consumeAndClose(response);
    		NetTools.closeClient(http_client);
    	}
    }
    
	/**
	 * Decoded sticker bitmaps keyed by sticker id and held through weak references, so the garbage
	 * collector may reclaim them and the next request decodes the file again.
	 */
	public static class StickersCache {
		
		private static Map<Integer, WeakReference<Bitmap>> mCache = new HashMap<Integer, WeakReference<Bitmap>>();
		private static Map<Integer, WeakReference<Bitmap>> mDemoCache = new HashMap<Integer, WeakReference<Bitmap>>();
		/**
		 * Ids whose decode is queued or running, guarded by the mCache monitor; while an id is
		 * here getSticker returns null for it.
		 */
		private static Set<Integer> mLocalyLoadingStickers = new HashSet<Integer>();
		
		/**
		 * Configured with 0 core threads and at most 1, so queued decodes run one after another.
		 */
		private static final ThreadPoolExecutor mExecutor = new RubberedThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		public static Bitmap getSticker(int gallery_id, int sticker_id) {
			return getSticker(gallery_id, sticker_id, false);
		}
		
		/**
		 * Returns a cached bitmap at once. Otherwise, for an existing file, sync decodes on the
		 * caller's thread and returns the result, while async queues the decode, returns null and
		 * delivers the bitmap with SIGNAL_STICKERS_STICKER_DOWNLOADED. A missing file queues a
		 * network download and returns null.
		 */
		public static Bitmap getSticker(int gallery_id, int sticker_id, boolean sync) {
			Bitmap result = null;
			final String path = getStickerPath(gallery_id, sticker_id);		
			
			Integer handle = sticker_id;
			synchronized (mCache) {
				// The cache is keyed by sticker id only; gallery_id does not take part in the
				// lookup.
				if(mLocalyLoadingStickers.contains(sticker_id)) return null; 
				WeakReference<Bitmap> ref = mCache.get(handle);
				if(ref != null) {
					Bitmap bitmap = ref.get();
					if(bitmap != null) {
						return bitmap;
					}
				}
			}
			
			synchronized (mGalleriesStickersSync) {
				final File file = new File(path); 
				if(file.exists()) {
					synchronized (mCache) {
						// The id is marked before the decode starts so a concurrent call returns
						// null instead of decoding the same file again.
						mLocalyLoadingStickers.add(sticker_id);
					}
					
					final ObjectHolder<Bitmap> bitmap_transfer = new ObjectHolder<Bitmap>();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							Bitmap result = null;
							try {
								try {
									// On OutOfMemoryError the decode is retried at half and then
									// quarter size, for example a 480x480 file at 240x240 and then
									// 120x120; if all three fail the result stays null.
									result = BitmapFactory.decodeFile(file.getAbsolutePath());
								} catch (OutOfMemoryError err) {
									if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: not enough memory to load full sized sticker " + gallery_id + "@" + sticker_id);
									try {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
									} catch (OutOfMemoryError err1) {
										if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: not enough memory to load half sized sticker " + gallery_id + "@" + sticker_id);
										try {
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inSampleSize = 4;
											result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
										} catch (OutOfMemoryError err2) {
											if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: not enough memory to load 4x-sized sticker " + gallery_id + "@" + sticker_id);
										}
									}
								}
								
								if(result == null) {
									synchronized (mCache) {
										mLocalyLoadingStickers.remove(sticker_id);
									}
									if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: sticker " + gallery_id + "@" + sticker_id + " is downloaded, but cannot be decoded.");									
								} else {
									WeakReference<Bitmap> ref = new WeakReference<Bitmap>(result);
									synchronized (mCache) {
										mCache.put(sticker_id, ref);
										mLocalyLoadingStickers.remove(sticker_id);
									}
									Signals.sendSignal(Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED, gallery_id, sticker_id, result);
								}
							} catch (Throwable t) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: sticker " + gallery_id + "@" + sticker_id + " is downloaded, but cannot be decoded.", t);
								synchronized (mCache) {
									mLocalyLoadingStickers.remove(sticker_id);
								}
							}
							
							// Carries the decoded bitmap out of the Runnable so the sync path can
							// return it.
							bitmap_transfer.set(result);
						}
					};
					
					if(sync) {
						r.run();
						result = bitmap_transfer.get();
					} else {
						mExecutor.execute(r);						
					}
					
				} else {
					ContentLoader.requestStickerDownloading(gallery_id, sticker_id);
				}
			}
			
			return result;
		}
		
		/**
		 * Synchronous preview lookup: decodes on the caller's thread under the demo lock, falls
		 * back only to half size on OutOfMemoryError and does not queue a download, so null means
		 * not cached and either absent or undecodable.
		 */
		public static Bitmap getDemoSticker(int gallery_id, int sticker_id) {
			Bitmap result = null;
			String path = getDemoStickerPath(gallery_id, sticker_id);		
			
			Integer handle = sticker_id;
			synchronized (mDemoCache) {
				WeakReference<Bitmap> ref = mDemoCache.get(handle);
				if(ref != null) {
					Bitmap bitmap = ref.get();
					if(bitmap != null) {
						return bitmap;
					}
				}
			}
			
			synchronized (mGalleriesDemoStickersSync) {
				File file = new File(path); 
				if(file.exists()) {
					try {
						Bitmap decoded = null;
						try {
							decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
						} catch (OutOfMemoryError err) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: not enough memory to load full sized demo sticker " + gallery_id + "@" + sticker_id);
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 2;
								decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							} catch (OutOfMemoryError err1) {
								if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getSticker: not enough memory to load half sized demo sticker " + gallery_id + "@" + sticker_id);
							}
						}
						if(decoded == null) {
							if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getDemoSticker: sticker " + gallery_id + "@" + sticker_id + " is downloaded, but cannot be decoded.");									
						} else {
							result = decoded;
							WeakReference<Bitmap> ref = new WeakReference<Bitmap>(result);
							synchronized (mDemoCache) {
								mDemoCache.put(handle, ref);
							}
						}
					} catch (Throwable t) {
						if(LOG.isLogEnabled()) LOG.DO(TAG, "StickersCache:getDemoSticker: sticker " + gallery_id + "@" + sticker_id + " is downloaded, but cannot be decoded.", t);
					}
					
				}
			}
			
			return result;
		}
	}
    
    /**
     * Receives the outcome of performGalleryBuyVerificationAsync; onError gets the nonzero code
     * returned by performGalleryBuyVerification.
     */
    public interface BuyVerificationListener {
    	void onSuccess();
    	void onError(int code);
    }
	
}
