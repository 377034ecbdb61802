/*
 * Holds one Parcelable state per string id in a static map under that map's lock; save overwrites
 * the id's earlier state, and load gives null for an id never saved.
 */
package com.brarefen.im.data;

import android.os.Parcelable;

import java.util.HashMap;

public class TypedTextCache {

    private static final HashMap<String, Parcelable> mCache = new HashMap<String, Parcelable>();

    public static void save(String id, Parcelable state) {
	synchronized (mCache) {
	    mCache.put(id, state);
	}
    }

    public static Parcelable load(String id) {
	synchronized (mCache) {
	    Parcelable text = mCache.get(id);

	    return text;
	}

    }
}
