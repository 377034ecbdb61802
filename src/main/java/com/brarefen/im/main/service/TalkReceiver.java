package com.brarefen.im.main.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brarefen.im.utils.LOG;

/**
 * Starts TalkService for the broadcasts it is registered for, holding a wake lock until the
 * service has received the start (TalkService calls completeWakefulIntent).
 */
public class TalkReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "TalkReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Received: " + intent);

		startWakefulService(context, new Intent(context, TalkService.class));
	}
}
