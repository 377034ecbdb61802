/*
 * A sticky started service that does no work of its own. Each start releases the wakeful wake lock
 * held for its intent, and logs the intent.
 */
package com.brarefen.im.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brarefen.im.utils.LOG;

public class TalkService extends Service {
	private static final String TAG = "TalkService";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent, which has no wake lock to release.
		if (intent != null) {
			TalkReceiver.completeWakefulIntent(intent);
		}
		
		LOG.DO(TAG, "Started with intent: " + (intent == null ? "null" : intent));
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// binding is not supported
		throw null;
	}
	
	@Override
	public void onDestroy() {
		LOG.DO(TAG, "Destroyed");
	}
}
