package com.brarefen.im.utils.thumbnails;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

/**
 * Database mapping media ids to thumbnail source data.
 */
public class ThumbnailsWrapperDatabase {
	private final static String TAG = "DataWrapperDatabase";
	
	private final static String DATABASE_FILE = FastResources.APP_DATA_PATH + "DataWrapper" + ".db";

	private static final String TABLE_NAME = "media";
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_SID = "sid";
	private static final String COLUMN_DATA = "data";
	
	/**
	 * Guards access to the database.
	 */
	private static final Object mLock = new Object();
	private static SQLiteDatabase mDatabase;
    
    static {
    	synchronized (mLock) {
    		// Runs once, on first use of the class; creates the file if absent. Every query below
    		// relies on this table and its indexes existing.
    		mDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    	mDatabase.setPageSize(128);
	    	mDatabase.execSQL("pragma auto_vacuum = 0");
	    	// SQLite's own locking is off, so every access must hold mLock.
	    	mDatabase.setLockingEnabled(false);
    		
	    	StringBuilder builder = new StringBuilder();
	
	    	builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
	    	builder.append(COLUMN_ID).append(" integer primary key autoincrement, ");
	    	// sid is not unique in the schema; only insertSource checks for a duplicate before
	    	// inserting.
	    	builder.append(COLUMN_SID).append(" text, ");
	    	builder.append(COLUMN_DATA).append(" text)");
	
	    	mDatabase.execSQL(builder.toString());
	
	        builder = new StringBuilder();
	        builder.append("CREATE INDEX IF NOT EXISTS idx__sid").append(" ON ");
	        builder.append(TABLE_NAME).append(" (").append(COLUMN_SID).append(")");
	
	        mDatabase.execSQL(builder.toString());
	        
	    	builder = new StringBuilder();
	        builder.append("CREATE INDEX IF NOT EXISTS idx__path").append(" ON ");
	        builder.append(TABLE_NAME).append(" (").append(COLUMN_DATA).append(")");
    	
	        mDatabase.execSQL(builder.toString());
    	}
    }

    /**
     * Cleans up all data.
     */
    public static void clean() {
    	synchronized (mLock) {
	    	mDatabase.delete(TABLE_NAME, null, null);
	    	// auto_vacuum is off, so the file shrinks only through this explicit VACUUM.
	    	mDatabase.execSQL("VACUUM");
    	}
    }

    /**
     * @param lid lid for search
     * @return true if there is an entry stored for this lid.
     */
    public static boolean hasEntryWithLid(String lid) {
    	synchronized(mLock) {
    		// A null lid is searched as the text "null".
    		Cursor cursor = mDatabase.rawQuery("select * from media where sid=?", new String[] { String.valueOf(lid) });
        	boolean result = cursor.getCount() > 0;
        	cursor.close();
        	return result;
    	}
    }

    /**
     * Inserts data for media with lid.
     *
     * @param src object to store
     * @param lid uid of the media object
     */
    public static void insertSource(ThumbnailSource src, String lid) {
    	if (LOG.isLogEnabled()) LOG.DO(TAG, "Inserting thumbnail for " + lid);
    	
    	insertSource(src.toString(), lid);
    }
    
    /**
     * Inserts data for media with lid.
     *
     * @param data object to store
     * @param lid uid of the media object
     */
    public static void insertSource(String data, String lid) {
    	synchronized(mLock) {
	    	// for duplicate entry check
    		Cursor cursor = mDatabase.rawQuery("select * from media where sid=?", new String[] { String.valueOf(lid) });
	    	if (cursor.getCount() > 0) {
	    		cursor.close();
	    		if (LOG.isLogEnabled()) LOG.DO(TAG, "Entry for lid " + lid + " is already saved");
	    		return;
	    	}
	    	cursor.close();
    		
	    	ContentValues values = new ContentValues();
	
	    	values.put(COLUMN_SID, lid);
	    	values.put(COLUMN_DATA, data);
	
	    	// insert returns -1 on failure; this is only logged, and the caller gets no signal.
	    	if (mDatabase.insert(TABLE_NAME, null, values) >= 0) {
	    		if (LOG.isLogEnabled()) LOG.DO(TAG, "Entry for lid " + lid + " is saved with data '" + data + "'");
	    	} else if (LOG.isLogEnabled()) LOG.DO(TAG, "Entry for lid " + lid + " is NOT saved.");
    	}
    }
    
    /**
     * Fetches media source from database and removes its entry.
     * @param id id of the media object
     *
     * @return stored source, or null if there is none
     */
    public static ThumbnailSource getSource(long id) {
    	// The id is matched as decimal text, e.g. 42 becomes "42", the form wrapSource stores.
    	final String sid = String.valueOf(id);    
    	synchronized(mLock) {
	    	Cursor cursor = mDatabase.rawQuery("select * from media where sid='" + sid + "'", null);
	    	if (cursor.getCount() == 0) {
	    		cursor.close();
	    		return null;
	    	}
	    	
	    	cursor.moveToFirst();
	    	// Index 2 is the data column, following the table order _id, sid, data. Only the first
	    	// matching row is read.
	    	String data = cursor.getString(2);
	    	cursor.close();
	    	
	    	// Removes every row with this sid, so cnt can be above 1. The entry is consumed and a
	    	// second call returns null.
	    	int cnt = mDatabase.delete(TABLE_NAME, COLUMN_SID + "='" + sid + "'", null);
	        if (LOG.isLogEnabled()) LOG.DO(TAG, "Returning data for sid " + sid + " '" + data + "'. Removed is " + cnt);
	    	return new ThumbnailSource(data);
    	}
    }
    
    /**
     * Moves the entry stored for a local lid to a download id.
     *
     * @param lid local id of the stored entry
     * @param id to wrap
     */
    public static void wrapSource(String lid, long id) {
    	final String sid = String.valueOf(id);
    	synchronized(mLock) {
	    	Cursor cursor = mDatabase.rawQuery("select * from media where sid=?", new String[] { String.valueOf(lid) });
	    	if (cursor.getCount() == 0) {
	    		cursor.close();
	    		return;
	    	}
	    	
	    	cursor.moveToFirst();
	    	String data = cursor.getString(2);
	    	cursor.close();
	    	
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_SID, sid);
	    	values.put(COLUMN_DATA, data);
	    	
	    	// The copy is stored under the id before the lid rows are deleted. The delete runs
	    	// whether or not this insert succeeded.
	    	if (mDatabase.insert(TABLE_NAME, null, values) >= 0) {
	    		if (LOG.isLogEnabled()) LOG.DO(TAG, "Entry for lid " + lid + " is wrapped to " + id);
	    	} else if (LOG.isLogEnabled()) LOG.DO(TAG, "Entry for lid " + lid + " is NOT wrapped.");
	    	
	    	int cnt = mDatabase.delete(TABLE_NAME, COLUMN_SID + "=?", new String[] { String.valueOf(lid) });
	    	if (LOG.isLogEnabled()) LOG.DO(TAG, "Wrapped data for lid " + sid + " '" + data + "'. Removed is " + cnt);
    	}
    }
}
