/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push is a Google service, not rebuilt
 * here). register() hands out a registration id made on this device, kept in the app's
 * SharedPreferences so it stays the same for the app install; getMessageType() reads a received
 * intent's "message_type" extra, a plain message when it has none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFS = "com.google.android.gms.gcm";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_REGISTRATION_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
			}
			return id;
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
