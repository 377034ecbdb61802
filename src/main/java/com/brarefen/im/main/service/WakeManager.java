/*
 * Keeps one partial wake lock held while at least one string id is registered, and releases it
 * when the set becomes empty.
 */
package com.brarefen.im.main.service;

import android.content.Context;
import android.os.PowerManager;

import com.brarefen.im.main.TalkApplication;

import java.util.ArrayList;

public class WakeManager {
	
	private static PowerManager.WakeLock mWorkLock;

	/**
	 * Ids are kept unique by the contains checks, so adding "a" twice needs only one remove.
	 */
	private static final ArrayList<String> mWakeLocks = new ArrayList<String>(); 
	
	private static final void updateWake() {
		// wake lock
		if (mWakeLocks.size() > 0) {
			// A fresh lock is created whenever the old one is missing or already released, so at
			// most one is held at a time.
			if (mWorkLock == null || !mWorkLock.isHeld()) {
				PowerManager pm = (PowerManager)TalkApplication.INSTANCE.getSystemService(Context.POWER_SERVICE);
				mWorkLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.brarefen.im.WAKE_LOCK");
				mWorkLock.acquire();
			}
        } else {
    	    if (mWorkLock != null && mWorkLock.isHeld()) {
    	    	mWorkLock.release();
    	    }
        }
	}
	
	public static final synchronized void addWakeLock(final String wakeId) {
        if(!mWakeLocks.contains(wakeId)) {
	        mWakeLocks.add(wakeId);
	        // wake lock
	        updateWake();
        }
	}
	
	public static final synchronized void removeWakeLock(final String wakeId) {
        if(mWakeLocks.contains(wakeId)) {
	        mWakeLocks.remove(wakeId);
	        // wake lock
	        updateWake();
        }
	}
	
	public static final synchronized String getWakesList() {
		StringBuilder sb = new StringBuilder();
		for (String wake: mWakeLocks) {
			sb.append(wake).append("\n");
		}
		// trim() drops the trailing newline; an empty list yields "".
		return sb.toString().trim();
	}
}
