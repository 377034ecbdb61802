/*
 * Keeps a small SQLite store in the app data directory that maps message ids to local media file
 * paths and records which audio messages were listened to. The static initializer opens the
 * database and creates its tables and indexes, so every method can use mDatabase once the class
 * has loaded, and each access is serialized on mLock. getMediaPathForSid picks download paths: it
 * reserves a free name through notsync_createSuitableFileName and stores it, so later calls for
 * the same id return that path. Older stored directory prefixes are rewritten to the current ones
 * whenever a path is read. saveAsListened adds listened rows, getUnsentListenedMessages reads them
 * all, and removeUnsentListenedMessage removes them one by one.
 */
package com.brarefen.im.data.files;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MediaScanner;
import com.brarefen.im.utils.StringUtils;

import java.io.File;

public class MediaDatabase {
    private static final String TAG = "MediaDatabase";

    private static final String DATABASE_FILE = FastResources.APP_DATA_PATH + "Media_1.db";
    /**
     * The single shared handle, assigned once in the static block; all reads and writes go through
     * it while holding mLock.
     */
    private static SQLiteDatabase mDatabase;
    /**
     * Guards every use of mDatabase, including the read-then-write sequences in
     * saveMediaPathForSid and getMediaPathForSid, so two threads cannot both find a sid missing
     * and insert it twice.
     */
    private static final Object mLock = new Object();

    private static final String TABLE_NAME = "media";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_FILE_PATH = "file_path";
    /**
     * Holds a message sid, or a lid when written by insertFilePathForConfirming; it is text in the
     * media table but integer in listened_audio.
     */
    private static final String COLUMN_SID = "sid";

    private static final String TABLE_NAME_LISTENED = "listened_audio";
    private static final String COLUMN_JID = "jid";
    /**
     * Declared unique; it holds jid followed by sid, so a second insert for the same pair is
     * rejected.
     */
    private static final String COLUMN_UNIQUE_CONTROL = "unique_control";

    /**
     * One row of listened_audio as returned by getUnsentListenedMessages; instances can only be
     * built inside this class.
     */
    public static class ListenedInfo {
	public final String mJid;
	public final long mSid;
		
	private ListenedInfo(String jid, long sid) {
	    this.mJid = jid;
	    this.mSid = sid;
	}
    }
	
    /**
     * Empties only the media table, so listened_audio keeps its rows, then runs VACUUM, because
     * auto_vacuum is switched off at open and the file would not shrink otherwise.
     */
    public static void clean() {
	synchronized (mLock) {
	    mDatabase.delete(TABLE_NAME, null, null);
	    mDatabase.execSQL("VACUUM");
	}
    }
	
    /**
     * Records that the audio message (jid, sid) was listened to, and silently ignores an empty jid
     * or a non-positive sid. The key is plain concatenation: jid "a@b" and sid 42 give "a@b42".
     * CONFLICT_IGNORE on the unique column turns a repeat call into a no-op.
     */
    public static void saveAsListened(String jid, long sid) {
	if(!StringUtils.isEmpty(jid) && (sid > 0)) {
	    String unique_control = jid + sid;
	    ContentValues cv = new ContentValues();
	    cv.put(COLUMN_JID, jid);
	    cv.put(COLUMN_SID, sid);
	    cv.put(COLUMN_UNIQUE_CONTROL, unique_control);	    
			
	    synchronized (mLock) {
		mDatabase.insertWithOnConflict(TABLE_NAME_LISTENED, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	    }
	}
    }
	
    /**
     * Returns every listened_audio row as a ListenedInfo, or an empty array when the table is
     * empty, never null. Columns are read by position: with the layout _id, jid, sid,
     * unique_control, index 1 is jid and index 2 is sid, so reordering the CREATE TABLE columns
     * would break this.
     */
    public static ListenedInfo[] getUnsentListenedMessages() {
	synchronized (mLock) {
	    Cursor c = mDatabase.rawQuery("select * from " + TABLE_NAME_LISTENED, null);
	    int count = c.getCount();
	    ListenedInfo[] res;
	    if (count == 0) {
		res = new ListenedInfo[0];
	    } else {
		res = new ListenedInfo[count];
		c.moveToFirst();
		for(int i = 0; i < count; i ++) {
		    res[i] = new ListenedInfo(c.getString(1), c.getLong(2));
		    c.moveToNext();
		}
	    }
	    c.close();
	    return res;
	}
    }

    /**
     * Deletes every listened row matching both jid and sid; the same guard as saveAsListened makes
     * an empty jid or a non-positive sid a no-op.
     */
    public static void removeUnsentListenedMessage(String jid, long sid) {
	if (!StringUtils.isEmpty(jid) && (sid > 0)) {
	    synchronized (mLock) {
		mDatabase.delete(TABLE_NAME_LISTENED, "jid=? and sid=" + sid, new String[] { jid });
	    }
	}
    }
	
    /**
     * Picks a download directory by testing the name in a fixed order, image, then video, then
     * voice (whose check also receives content_type), and falls back to the other-downloads
     * directory; the first match wins.
     */
    public static String getIdealDirForFile(final String file_name_or_path, final String content_type) {
	String dir;
	if(FilesProcessor.itIsImage(file_name_or_path))
	    dir = FastResources.SD_IMAGES_DOWNLOADS_PATH;
	else
	    if(FilesProcessor.itIsVideo(file_name_or_path))
		dir = FastResources.SD_VIDEO_DOWNLOADS_PATH;
	    else
		if(FilesProcessor.itIsVoice(file_name_or_path, content_type))
		    dir = FastResources.SD_VOICE_DOWNLOADS_PATH;
		else
		    dir = FastResources.SD_OTHER_DOWNLOADS_PATH;
	return dir;
    }
	
    /**
     * Uses the same classification as getIdealDirForFile but appends file_name to the chosen
     * directory with no separator added; the result can be passed as ideal_path to
     * getMediaPathForSid, which may change it to avoid collisions.
     */
    public static String getIdealFullPathForFile(final String file_name, final String content_type) {
	String dir;
	if(FilesProcessor.itIsImage(file_name))
	    dir = FastResources.SD_IMAGES_DOWNLOADS_PATH;
	else
	    if(FilesProcessor.itIsVideo(file_name))
		dir = FastResources.SD_VIDEO_DOWNLOADS_PATH;
	    else
		if(FilesProcessor.itIsVoice(file_name, content_type))
		    dir = FastResources.SD_VOICE_DOWNLOADS_PATH;
		else
		    dir = FastResources.SD_OTHER_DOWNLOADS_PATH;
	return dir.concat(file_name);
    }
	
    /**
     * Stores a path under a lid in the same sid column used for message media, so
     * getSavedPathForConfirming and the sid lookups share rows; insert returns -1 on failure,
     * which is only logged.
     */
    public static void insertFilePathForConfirming(final String _path, final String _lid) {
	synchronized (mLock) {
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_SID, _lid);
	    values.put(COLUMN_FILE_PATH, _path);
			
	    if(mDatabase.insert(TABLE_NAME, null, values) >= 0) {
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "Entry for lid " + _lid + " is saved with path '" + _path + "'");
	    } else {
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "Entry for lid " + _lid + " is NOT saved.");
	    }
	}						
    }
		
    /**
     * Returns the path from the first row whose sid column equals _lid, or null when there is
     * none. getString(2) relies on the media column order _id, sid, file_path.
     */
    public static String getSavedPathForConfirming(final String _lid) {
	String path = null;
		
	synchronized (mLock) {
	    Cursor cursor = mDatabase.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_SID + "=?", new String[] { String.valueOf(_lid) });
			
	    if (cursor.getCount() == 0)
		cursor.close();
	    else {
		cursor.moveToFirst();
		path = cursor.getString(2);
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "Returning path for lid " + _lid + " '" + path + "'");
		cursor.close();
	    }
	}
	return path;
    }
						
    /**
     * Inserts or overwrites the path stored for a sid, and logs then ignores an empty path. _sid
     * must be a String or a Long, otherwise the cast throws ClassCastException. The existence
     * check and the write happen under one lock, and update rewrites every row with that sid.
     */
    public static void saveMediaPathForSid(Object _sid, String path) {
	String sid;
	if(_sid instanceof String)
	    sid = (String)_sid;
	else
	    sid = String.valueOf((Long) _sid);
		
	if(StringUtils.isEmpty(path)) {
	    if(LOG.isLogEnabled())
		LOG.DO(TAG, "saveMediaPathForSid: path is empty");				
	} else {
	    synchronized (mLock) {
		Cursor exist_path = mDatabase.rawQuery("SELECT " + COLUMN_FILE_PATH + " FROM " + TABLE_NAME + " WHERE " + COLUMN_SID + "=?", new String[] { sid });
					
		if (exist_path.getCount() == 0) {
		    exist_path.close();
		    ContentValues values = new ContentValues();
		    values.put(COLUMN_SID, sid);
		    values.put(COLUMN_FILE_PATH, path);
		    mDatabase.insert(TABLE_NAME, null, values);
		    if(LOG.isLogEnabled())
			LOG.DO(TAG, "Entry for sid " + sid + " is not found. New entry created with path '" + path + "'");
		} else {
		    exist_path.close();
		    ContentValues values = new ContentValues();
		    values.put(COLUMN_SID, sid);
		    values.put(COLUMN_FILE_PATH, path);
		    mDatabase.update(TABLE_NAME, values, COLUMN_SID + "=?", new String[] { sid });
		    if(LOG.isLogEnabled())
			LOG.DO(TAG, "Entry for sid " + sid + " is found. Updated to path '" + path + "'");
		}
	    }
	}
    }
    
    /**
     * Returns the path for a sid, creating and storing one on first use; an empty ideal_path
     * returns null without any lookup. With no row, ideal_path becomes a path used neither in the
     * table nor on disk, and it is inserted so the sid keeps that path afterwards. With a row, the
     * stored path is returned after a legacy image, video or other prefix is remapped; the row
     * itself is not rewritten.
     */
    public static String getMediaPathForSid(Object _sid, String ideal_path) {
	String path = null;
	String sid;
	if(_sid instanceof String)
	    sid = (String)_sid;
	else
	    sid = String.valueOf((Long) _sid);
		
	if(StringUtils.isEmpty(ideal_path)) {
	    if(LOG.isLogEnabled())
		LOG.DO(TAG, "getMediaPathForSid: Ideal path is empty");				
	} else {
	    synchronized (mLock) {
		Cursor exist_path = mDatabase.rawQuery("SELECT " + COLUMN_FILE_PATH + " FROM " + TABLE_NAME + " WHERE " + COLUMN_SID + "=?", new String[] { sid });
					
		if (exist_path.getCount() == 0) {
		    exist_path.close();
		    path = notsync_createSuitableFileName(ideal_path);
		    ContentValues values = new ContentValues();
		    values.put(COLUMN_SID, sid);
		    values.put(COLUMN_FILE_PATH, path);
		    mDatabase.insert(TABLE_NAME, null, values);
		    if(LOG.isLogEnabled())
			LOG.DO(TAG, "Entry for sid " + sid + " is not found. New entry created with path '" + path + "'");
		} else {
		    // Only the first matching row is used if a sid has more than one.
		    exist_path.moveToFirst();
		    path = exist_path.getString(0);
		    exist_path.close();
						
		    // Only these three legacy prefixes are mapped, and the checks stop at the first one
		    // that matches.
		    if(path.startsWith(FastResources.SD_IMAGES_DOWNLOADS_PATH_old))
			path = FastResources.SD_IMAGES_DOWNLOADS_PATH + path.substring(FastResources.SD_IMAGES_DOWNLOADS_PATH_old.length());
		    else if(path.startsWith(FastResources.SD_VIDEO_DOWNLOADS_PATH_old))
			path = FastResources.SD_VIDEO_DOWNLOADS_PATH + path.substring(FastResources.SD_VIDEO_DOWNLOADS_PATH_old.length());
		    else if(path.startsWith(FastResources.SD_OTHER_DOWNLOADS_PATH_old))
			path = FastResources.SD_OTHER_DOWNLOADS_PATH + path.substring(FastResources.SD_OTHER_DOWNLOADS_PATH_old.length());
					
		    if(LOG.isLogEnabled())
			LOG.DO(TAG, "Entry for sid " + sid + " found. Returning path '" + path + "'");

		}
	    }
	}
	return path;
    }
	
    /**
     * Read-only counterpart of getMediaPathForSid: it returns the stored path with the same prefix
     * remapping, or null when the sid has no row, and never inserts.
     */
    public static String getMediaPathForSidIfSaved(Object _sid) {
	String path = null;
	String sid;
	if(_sid instanceof String)
	    sid = (String)_sid;
	else
	    sid = String.valueOf((Long) _sid);
		
	synchronized (mLock) {
	    Cursor exist_path = mDatabase.rawQuery("SELECT " + COLUMN_FILE_PATH + " FROM " + TABLE_NAME + " WHERE " + COLUMN_SID + "=?", new String[] { sid });

	    if (exist_path.getCount() != 0) {
		exist_path.moveToFirst();
		path = exist_path.getString(0);
		exist_path.close();
							
		if(path.startsWith(FastResources.SD_IMAGES_DOWNLOADS_PATH_old))
		    path = FastResources.SD_IMAGES_DOWNLOADS_PATH + path.substring(FastResources.SD_IMAGES_DOWNLOADS_PATH_old.length());
		else if(path.startsWith(FastResources.SD_VIDEO_DOWNLOADS_PATH_old))
		    path = FastResources.SD_VIDEO_DOWNLOADS_PATH + path.substring(FastResources.SD_VIDEO_DOWNLOADS_PATH_old.length());
		else if(path.startsWith(FastResources.SD_OTHER_DOWNLOADS_PATH_old))
		    path = FastResources.SD_OTHER_DOWNLOADS_PATH + path.substring(FastResources.SD_OTHER_DOWNLOADS_PATH_old.length());
							
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "Entry for sid " + sid + " found. Returning path '" + path + "'");
	    } else {
		exist_path.close();
	    }
	}
	return path;
    }
	
    /**
     * Deletes the file named by the first stored path for sid, then every row for that sid, then
     * asks MediaScanner to scan the file's directory. Does nothing when no row exists.
     */
    public static void removeMediaWithSid(long sid) {
	synchronized (mLock) {
	    Cursor exist_path = mDatabase.rawQuery("SELECT " + COLUMN_FILE_PATH + " FROM " + TABLE_NAME + " WHERE " + COLUMN_SID + "=" + sid, null);

	    if (exist_path.getCount() > 0) {
		exist_path.moveToFirst();
		String path = exist_path.getString(0);						

		FileUtils.delete(path);						

		mDatabase.delete(TABLE_NAME, COLUMN_SID + "=" + sid, null);
		MediaScanner.scanFile(FileUtils.getFileDir(path));
	    }
	    exist_path.close();
	}
    }
	
    /**
     * A path counts as busy when any media row holds it, even if the file is not on disk yet, so
     * reserved but undownloaded paths are not handed out again. It is called only while mLock is
     * held.
     */
    private static boolean notsync_checkIsMediaPathAlreadyBusy(String _media_path) {
	Cursor path_cursor = mDatabase.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_FILE_PATH + "=?", new String[] { _media_path });
		
	boolean busy = (path_cursor.getCount() > 0);
		
	path_cursor.close();	
		
	return busy;
    }

    /**
     * Locked wrapper for callers outside this class; the returned path is not recorded in the
     * table.
     */
    public static String createSuitableFileName(String ideal_path) {
	synchronized (mLock) {
	    return notsync_createSuitableFileName(ideal_path);
	}
    }
	
    /**
     * Splits ideal_path into directory, base name and extension, then tries the path itself and
     * then numbered variants until one is free. For example, "/d/a.jpg" tries "/d/a.jpg",
     * "/d/a(1).jpg", "/d/a(2).jpg" and so on, and a name without a dot gives "/d/a(1)". Only the
     * last dot counts, so "x.tar.gz" becomes "x.tar(1).gz".
     */
    private static String notsync_createSuitableFileName(String ideal_path) {
	// With no slash, last_slash is -1, which gives an empty dir and the whole string as the file
	// name.
	int last_slash = ideal_path.lastIndexOf('/');
	String dir = ideal_path.substring(0, last_slash + 1);
	String file_name = ideal_path.substring(last_slash + 1);
	int last_dot = file_name.lastIndexOf('.');
	String bare_file_name;
	String file_ext;
		
	if (last_dot >= 0) {
	    bare_file_name = file_name.substring(0, last_dot);
	    file_ext = file_name.substring(last_dot + 1);
	} else {
	    bare_file_name = file_name;
	    file_ext = "";
	}
		
	String suitable_path = null;
		
	// At most 99999 candidates are tried: the bare path plus suffixes 1 to 99998, each costing one
	// query and one file check.
	for(int i = 0; i < 99999; i ++) {
	    String testing_path;
			
	    if(i == 0)
		testing_path = ideal_path;
	    else
		if(!StringUtils.isEmpty(file_ext))
		    testing_path = dir + bare_file_name + "(" + i + ")." + file_ext;
		else
		    testing_path = dir + bare_file_name + "(" + i + ")";
						
	    if(LOG.isLogEnabled())
		LOG.DO(TAG, "Checking for file '" + testing_path + "'");
			
	    if(notsync_checkIsMediaPathAlreadyBusy(testing_path) || (new File(testing_path)).exists()) {
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "File already present. Trying another.");
	    } else {
		suitable_path = testing_path;
		if(LOG.isLogEnabled())
		    LOG.DO(TAG, "Not found. Should use this path.");
		break;
	    }				
	}
		
	// If every candidate was taken, a timestamp suffix is used instead, and this path is returned
	// unchecked.
	if(StringUtils.isEmpty(suitable_path)) {
	    if(!StringUtils.isEmpty(file_ext))
		suitable_path = dir + bare_file_name + "(" + System.currentTimeMillis() + ")." + file_ext;
	    else
		suitable_path = dir + bare_file_name + "(" + System.currentTimeMillis() + ")";				
	}
			
	return suitable_path;
    }
	
    static {
	// Runs once at class load: it opens or creates the file, then creates tables and indexes only
	// where they do not exist, so existing data survives restarts.
	synchronized (mLock) {
	    int DATABASE_MODE_OPENMODE = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

	    mDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(DATABASE_FILE, null, DATABASE_MODE_OPENMODE | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);

	    mDatabase.setPageSize(128);
	    // Automatic vacuum is off, which is why clean runs VACUUM itself.
	    mDatabase.execSQL("pragma auto_vacuum = 0");
	    mDatabase.setLockingEnabled(false);
			
	    StringBuilder buf = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
	    buf.append(TABLE_NAME).append(" (");
	    buf.append(COLUMN_ID).append(" integer primary key autoincrement, ");
	    buf.append(COLUMN_SID).append(" text, ");
	    buf.append(COLUMN_FILE_PATH).append(" text)");
	    mDatabase.execSQL(buf.toString());
			
	    // The sid index serves the per-sid lookups, and the file_path index below serves
	    // notsync_checkIsMediaPathAlreadyBusy.
	    StringBuilder buf1 = new StringBuilder("CREATE INDEX IF NOT EXISTS idx__" + COLUMN_SID + " ON ");
	    buf1.append(TABLE_NAME).append(" (").append(COLUMN_SID).append(")");
	    mDatabase.execSQL(buf1.toString());
			
	    StringBuilder buf2 = new StringBuilder("CREATE INDEX IF NOT EXISTS idx_" + "_path ON ");
	    buf2.append(TABLE_NAME).append(" (").append(COLUMN_FILE_PATH).append(")");
	    mDatabase.execSQL(buf2.toString());
			
	    //second table init	- get or create - table listened_audio
	    buf = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
	    buf.append(TABLE_NAME_LISTENED).append(" (");
	    buf.append(COLUMN_ID).append(" integer primary key autoincrement, ");
	    buf.append("jid").append(" text, ");
	    buf.append("sid").append(" integer,");
	    buf.append("unique_control").append(" text unique)");
	    mDatabase.execSQL(buf.toString());
	}
    }
}
