/*
 * Keeps the device's push registration id in a static field guarded by mIdLock, saves it together
 * with the app version code through SettingsManager, and announces it with
 * TalkProto.sendGCMParams. retrieveActualIdAndSend reuses a stored id only when it was saved under
 * the current version code. Otherwise it registers with GoogleCloudMessaging on the misc worker
 * queue. setTokenIfNotPresent lets an externally supplied token fill the slot only when it is
 * empty, and erase clears the in-memory id without touching the stored one.
 */
package com.brarefen.im.utils.gcm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCM
{

	public static final int FLAG_SEND_PRIVATE = 1;
	public static final int FLAG_SEND_HIGHLIGHT = 2;
	public static final int FLAG_SEND_MUC = 4;
	public static final int FLAG_LOCK_FRIEND_REQUEST = 512;
	public static final int FLAG_LOCK_FRIEND_JOINED = 1024;
	
	/**
	 * Null or empty means no id; every read and write goes through mIdLock.
	 */
	private static String mActualId = null;
	private static Object mIdLock = new Object();
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static void erase() {
		synchronized (mIdLock) {
			mActualId = null;
		}
	}
	
	public static boolean isIdPresent() {
		synchronized (mIdLock) {
		    return !StringUtils.isEmpty(mActualId);
		}
	}
	
	public static String retrieveId() {
	    synchronized (mIdLock) {
	        return mActualId;
	    }
	}
	
	/**
	 * Storing and sending happen while the lock is held, so a registration finishing on the worker
	 * thread cannot interleave its own write with this one; a token offered while an id is already
	 * held is ignored.
	 */
	public static void setTokenIfNotPresent(String token) {
		synchronized (mIdLock) {
		    if (StringUtils.isEmpty(mActualId)) {
		    	mActualId = token;
		    	storeRegistrationId(mActualId);
		    	TalkProto.sendGCMParams();
		    }
		}
	}
	
	/**
	 * With force_new the stored id is bypassed and a fresh registration runs; mActualId keeps its
	 * previous value until that succeeds.
	 */
	public static void retrieveActualIdAndSend(boolean force_new)
	{
		String saved_gcm_reg_id;
		if (force_new) {
		    saved_gcm_reg_id = "";
		} else {
		    saved_gcm_reg_id = getStoredRegistrationId();
		}
		
		if (StringUtils.isEmpty(saved_gcm_reg_id)) {
		    
		    MT.post(MT.QUEUE_MISC_WORKLINE, new MTTask() {
                
                @Override
                public void execute() {
        				try {
        					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(TalkApplication.INSTANCE);
        					String id = gcm.register(SENDER_ID);
        					// An empty id is routed to the catch, so nothing is stored or sent.
        					if (StringUtils.isEmpty(id))
        						throw new RuntimeException();
        					
        					synchronized (mIdLock) {
        					    storeRegistrationId(id);
        						mActualId = id;
        					}
        					
        					if (LOG.isLogEnabled())
        						LOG.DO("GCM", "GCM reg id received: " + id);
        					TalkProto.sendGCMParams();
        				} catch (Throwable t) {
        					LOG.DO("GCM", "Failed to register client", t);
        				}
                }
            });
            
		} else {
		    synchronized (mIdLock) {
		        mActualId = saved_gcm_reg_id;
		    }
		    TalkProto.sendGCMParams();
		}
	}
	
	public static void eraseTokenOnServer(String account)
	{
	}
	
	/**
	 * Example: an id saved under version 41 while the app is now at 42 returns empty, which makes
	 * the caller run a new registration.
	 */
	private static String getStoredRegistrationId() {
		String saved_id = SettingsManager.getStringSetting("gcm_reg_id");
		if (StringUtils.isEmpty(saved_id))
			saved_id = "";
		else {
			int stored_app_version = SettingsManager.getInteger("app_version", Integer.MIN_VALUE);
			int app_version = getAppVersion();
			if (stored_app_version != app_version)
				saved_id = "";
		}
		return saved_id;
	}
	
	private static void storeRegistrationId(String id) {
		int app_version = getAppVersion();
		SettingsManager.putString("gcm_reg_id", id);
		SettingsManager.putInteger("app_version", app_version);
	}

	private static int getAppVersion() {
		try {
			PackageInfo packageInfo = TalkApplication.INSTANCE.getPackageManager().getPackageInfo(TalkApplication.INSTANCE.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
