/*
 * Passes arbitrary objects between components by keeping them in a static in-process map and
 * putting only a long key into a Bundle or Intent under a caller-chosen name. Each put, get and
 * remove is synchronized on the class and reads the key back with -1 as the marker for absent.
 * Stored objects stay in the map until a remove call drops them.
 */
package com.brarefen.im.utils;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BundleIntentTools {
    
    private static long mUIDGenerator = 0;
    public static final Map<Long,Object> mObjectsBase = new HashMap<Long,Object>();
    
    /**
     * Keys start at 0 and grow by one; it is called only from the synchronized putters, so no two
     * puts get the same key.
     */
    private static long generateUID() {
        return mUIDGenerator ++;
    }
    
    /**
     * If the bundle already holds a key under id, that key is reused and the old object is
     * replaced rather than a new entry made.
     */
    public static synchronized void putObject(Bundle to, String id, Object what) {
        long uid = to.getLong(id, -1);
        if(uid == -1) {
            uid = generateUID();
        }
        to.putLong(id, uid);
        mObjectsBase.put(uid, what);
    }
    
    public static synchronized Object getObject(Bundle from, String id) {
        long uid = from.getLong(id, -1);
        return uid == -1 ? null : mObjectsBase.get(uid);
    }
    
    /**
     * The bundle keeps its id entry after removal, so later gets return null until another put
     * reuses the same key.
     */
    public static synchronized Object getObjectAndRemove(Bundle from, String id) {
        long uid = from.getLong(id, -1);
        if(uid == -1) return null;
        Object value = mObjectsBase.get(uid);
        removeObject(from, id);
        return value;
    }
    
    public static synchronized Object removeObject(Bundle from, String id) {
        long uid = from.getLong(id, -1);
        return uid == -1 ? null : mObjectsBase.remove(uid);
    }
    
    public static synchronized void putObjectExtra(Intent to, String id, Object what) {
        long uid = to.getLongExtra(id, -1);
        if(uid == -1) {
            uid = generateUID();
        }
        to.putExtra(id, uid);
        mObjectsBase.put(uid, what);
    }
    
    public static synchronized Object getObjectExtra(Intent from, String id) {
        long uid = from.getLongExtra(id, -1);
        return uid == -1 ? null : mObjectsBase.get(uid);
    }
    
    public static synchronized Object getObjectExtraAndRemove(Intent from, String id) {
        long uid = from.getLongExtra(id, -1);
        if(uid == -1) return null;
        Object value = mObjectsBase.get(uid);
        removeObjectExtra(from, id);
        return value;
    }
    
    public static synchronized Object removeObjectExtra(Intent from, String id) {
        long uid = from.getLongExtra(id, -1);
        return uid == -1 ? null : mObjectsBase.remove(uid);
    }

}
