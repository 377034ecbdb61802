/*
 * Receives broadcasts and ignores every one, because onReceive is empty.
 */
package com.brarefen.im.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateWatcher extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
