/*
 * Caches the device ringer mode and answers normal, vibrate or silent queries from that cache.
 */
package com.brarefen.im.main.service;

import android.content.Context;
import android.media.AudioManager;

import com.brarefen.im.main.TalkApplication;

public class RingerMode {
	/**
	 * -1 means not yet read; TalkBroadcastListener overwrites this directly when the ringer mode
	 * changes.
	 */
	protected static int mCurrentRingerMode = -1;

	public static boolean isNormal() {
		initValueIfNeeded();
		return mCurrentRingerMode == AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean isVibro() {
		initValueIfNeeded();
		return mCurrentRingerMode == AudioManager.RINGER_MODE_VIBRATE;
	}

	public static boolean isSilent() {
		initValueIfNeeded();
		return mCurrentRingerMode == AudioManager.RINGER_MODE_SILENT;
	}

	/**
	 * Queries AudioManager only once; after that the cached value is returned until a broadcast
	 * replaces it.
	 */
	private static void initValueIfNeeded() {
		if (mCurrentRingerMode != -1) return;

		AudioManager am = (AudioManager) TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE);
		mCurrentRingerMode = am.getRingerMode();
	}
}
