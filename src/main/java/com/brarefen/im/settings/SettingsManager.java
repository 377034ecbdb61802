/*
 * Static access point for the app's default SharedPreferences, held in one field shared by every
 * caller. Keys come either as string resource ids, resolved to their text through FastResources,
 * or as raw strings. Defaults come from a resource named after the key plus "_def", found by
 * reflection on R.bool or R.string, or else from a caller value or a fixed zero, false or null.
 * Every method is synchronized on the class, and every write uses commit(), which saves
 * synchronously on the calling thread.
 */
package com.brarefen.im.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.Reflect;

public class SettingsManager {
	private static SharedPreferences mSettings;
	static {
		mSettings = PreferenceManager.getDefaultSharedPreferences(TalkApplication.INSTANCE);
	}

	// Specific settings keys initialization
	public static String mKey_ft_avatars_in_roster_bool = FastResources.getText(R.string.ft_avatars_in_roster_bool).toString();
	public static String mKey_ft_avatars_in_chats_bool = FastResources.getText(R.string.ft_avatars_in_chats_bool).toString();



	/**
	 * Removes every stored preference, so later reads fall back to their defaults.
	 */
	public synchronized static void reset() {
		mSettings.edit().clear().commit();
	}
	
	

	/**
	 * Looks up an R.bool field named after the key text plus "_def". Any Throwable from that
	 * lookup is swallowed and the default stays false. For key text k, a defined R.bool k_def of
	 * true makes an unset k read as true.
	 */
	public synchronized static boolean getBooleanSetting(int key_res_id) {
		String key = FastResources.getText(key_res_id).toString();
		boolean default_value = false;
		try {
			int default_res_id = (Integer)Reflect.getStaticClassFieldValue(R.bool.class, key + "_def");
			default_value = FastResources.getBoolean(default_res_id);
		} catch (Throwable e) { /* no default value resource defined, keep false */ }

		return mSettings.getBoolean(key, default_value);
	}

	public synchronized static void putBoolean(int key_res_id, boolean value) {
		String key = FastResources.getText(key_res_id).toString();
		mSettings.edit().putBoolean(key, value).commit();
	}


	/**
	 * Raw-key reads use false and never consult a resource default.
	 */
	public synchronized static boolean getBooleanSetting(String raw_key) {
		return mSettings.getBoolean(raw_key, false); 
	}

	public synchronized static boolean getBooleanSetting(String raw_key, boolean default_value) {
		return mSettings.getBoolean(raw_key, default_value); 
	}

	public synchronized static void putBoolean(String raw_key, boolean value) {
		mSettings.edit().putBoolean(raw_key, value).commit();
	}


	/**
	 * The default must exist as an R.string field named after the key text plus "_def". Nothing
	 * here catches a failure of that lookup.
	 */
	public synchronized static String getStringSetting(int key_res_id) {
		String key = FastResources.getText(key_res_id).toString();
		int default_res_id = (Integer)Reflect.getStaticClassFieldValue(R.string.class, key + "_def");
		String default_value = FastResources.getString(default_res_id);

		return mSettings.getString(key, default_value);
	}

	/**
	 * Stored and default values are hex text, parsed as a long and then cast to int, which keeps
	 * the low 32 bits. "FF00FF00" parses to 4278255360 and becomes -16711936, a value
	 * Integer.parseInt would reject. Non-hex text throws NumberFormatException.
	 */
	public synchronized static int getHexIntSetting(int key_res_id) {
		String key = FastResources.getText(key_res_id).toString();
		int default_res_id = (Integer)Reflect.getStaticClassFieldValue(R.string.class, key + "_def");
		String default_value = FastResources.getString(default_res_id);

		int value = (int) Long.parseLong(mSettings.getString(key, default_value), 16);
		return value;
	}

	/**
	 * Returns the R.string default for a raw key without reading the stored value.
	 */
	public synchronized static String getDefaultStringValue(String raw_key) {
		int default_res_id = (Integer) Reflect.getStaticClassFieldValue(R.string.class, raw_key + "_def");
		return FastResources.getString(default_res_id);
	}

	public synchronized static String getStringSetting(String raw_key) {
		// With a null default, an unset key reads as null.
		return getStringSetting(raw_key, null);
	}

	public synchronized static String getStringSetting(String raw_key, String default_value) {
		return mSettings.getString(raw_key, default_value);
	}

	public synchronized static void putString(String raw_key, String value) {
		mSettings.edit().putString(raw_key, value).commit();
	}

	public synchronized static void putString(int key_res_id, String value) {
		String key = FastResources.getText(key_res_id).toString();
		mSettings.edit().putString(key, value).commit();
	}

	/**
	 * Integers have no resource default, so an unset key reads as 0.
	 */
	public synchronized static int getInteger(int key_res_id) {
		String key = FastResources.getText(key_res_id).toString();
		return mSettings.getInt(key, 0);
	}

	public synchronized static int getInteger(String raw_key) {
		return mSettings.getInt(raw_key, 0);
	}

	public synchronized static int getInteger(String raw_key, int default_value) {
		return mSettings.getInt(raw_key, default_value);
	}

	public synchronized static void putInteger(int key_res_id, int value) {
		String key = FastResources.getText(key_res_id).toString();
		mSettings.edit().putInt(key, value).commit();
	}

	public synchronized static void putInteger(String raw_key, int value) {
		mSettings.edit().putInt(raw_key, value).commit();
	}

	/**
	 * An unset key reads as 0.
	 */
	public synchronized static long getLong(String raw_key) {
		return mSettings.getLong(raw_key, 0);
	}

	public synchronized static long getLong(String raw_key, long default_value) {
		return mSettings.getLong(raw_key, default_value);
	}

	public synchronized static void putLong(String raw_key, long value) {
		mSettings.edit().putLong(raw_key, value).commit();
	}

	public synchronized static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSettings.registerOnSharedPreferenceChangeListener(listener); 
	}

	public synchronized static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		mSettings.unregisterOnSharedPreferenceChangeListener(listener); 
	}
}
