/*
 * Logs tagged messages to logcat and, when logging is on, appends them to a timestamped file in a
 * logs folder on the SD root. init decides whether logging is forced (debug build or a phone hash
 * match), reads the user setting and listens for changes to it. The public entry points DO and
 * PrintAppEnd check the enabled flag on the caller's thread, then post the real work to the
 * "log_workline" queue. There, message bodies and push texts inside JSON strings are masked before
 * anything is written. The file stream is opened or closed by tasks posted to that same queue
 * whenever the setting changes.
 */
package com.brarefen.im.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging facility. Based on Log.e, but also allows output to file
 * with LOCAL_LOG_ENABLED=true; 
 * All calls to Log.e should be replaced with calls to LOG.DO to allow
 * log output in field
 */
public class LOG {
	
	/**
	 * Tag whitelist checked by both DO overloads; while it stays empty, every tag passes the
	 * filter.
	 */
	private static Set<String> mAllowedTags = new HashSet<String>();
	
	private static final String LOG_TIME_SEPARATOR = ": ";
	/**
	 * Base64 text that init replaces with its decoded form; init then searches the decoded text
	 * for the MD5 string of the profile phone.
	 */
	private static String META_INFO = "YjhhZDA0MzBlMTA5ZDZjYWI4ZTUxMzgzNGQxOGFiMmQ7NGIzYjNmZTgyZjhjYjVhYzU4ZGVjYzkzNWM2OThjOTc7YjRlMDE5OGVlMTBiY2ExYzg2NWY2NmY0MDlkOGYzNzI7NjgyNzYzNDQzYTczYWE2ODEwNTZmNjc1YWEzYzQ1NWM7YTc0NmY4OTZiYThiY2I2ZGNiZjJkYzBjZjdiYzMzYTU7NjhmNGYxMDlhZWU5MzAxNDQyYzk0YTRlYjM2MWNjYmQ7MzEyYjU2MDZlMDBiMDYxYjYzYTY2ZDQ1NGY2ODlmN2I7MzNmMTVhYTQyZGY4ZTI2ZmE0ZGEzNjFiOGJlMDhhYWM7MzY4YmY3OGNkYzI4YTFhZDgzNGQwNDY0OTdkZWYyNDI7NmJjODMxNTFiOTM4YjVmNmYzNTBjNThhMDNhODY3OGE7YjhhZDA0MzBlMTA5ZDZjYWI4ZTUxMzgzNGQxOGFiMmQ7Y2QzOGQ5ZGQxMjZjYjlmYmFlYWMxZTBjM2U4ZmQwYWE7NGU3NjZhMTQxNTc0ZmY5OGY3M2ZmOTA3ODcwOWY3MDY7YzQyNDJmZmRlM2MwYjJmODM4MGUzMWQ0ZjM3Y2I5OGM7MDZiZTYyZDhmYjFkMjY5YzM2MmIxZjMwZWE0ZjUyZjc7NjNkNTM0NDhhYjcyYjdjODUzMzBmZDdmNjdhZTdlOWM7YWRjZGU1NWY2ZTljNjIxMmUxMGRlMTI0NDllNzljNDg7NTBlZjViMmRlNmNjYjQ1YzZlY2RlOWQ1OTZhM2NlNDA7NTEwYzcyZDVkYTM0NTk2NWQwNmY3Zjc0YjQ3YjI5NWM7YTg1NjNkMWMxOWQxZjNlMTU4OTE0YTM1NmZlMGQ2MDg7MGQyOTc3MTExMzU3ZDc2NjdkYzVmNDA2YjQ0YTVkZjM7YmQyMmYxZWFkZmQyYzI2NjE3ZDgxNmMxYWI4Y2E2M2E7MzI2OWU2YTEzMGM5NDNmNzJlNWZiZmY0Y2JjNTFiMTM7NDM3ZDVjMGI4M2JjYmRlYjIzZjU5NDQxMTMyYTgwODY7Mzg0ZjBiYTAzYzQ3MzYwMTdmOGEzY2E5NmVlZGRmZjA7M2M4ZjljNmMzZjJmODQxZDNkZWZmZmJjYzFhMWRjODE7ZGVhODhjN2JkNmVhYTgwNDUzODM4NGZmODU3YzUyNzY7ZGRmZjU1MmViNDAxZTIxNDVjNWM4ZTIxM2IwODc1NWM7MWRmNjI5MWY0NWE3Njk3ODBiZGRmNTQ1ZWIxNjhlMDc7M2M0MmY1MzhiMjlmYmQ4ZmVlMmZiMWFhZmIyODAyZWM7NWFlMjNkOGNkYzgwODgzOTk2ZGQwYzAwN2NjNjY5ZDI7YzQ1ZTBiNDEyMTQxYzBmMjQ1MTRhZWFmODY3MDRhNjM7NWRhOGI0NDNjMDBkMThkY2Y3MzI3ZDA2NTRhZmQxMTg7OGE2NTQzYWJhZWMyNTVmODk2M2JhNjBhN2VjYjMxYWM7NDM5Nzk1ZjUwNzZlYTQ5OWFiMDU3NzQwMzA1YzdiMjE7MGVlZDhlYjRkNTdmOTlmZDkyMTIwY2IyYzFhMjcwYjY7MGU1ODU0YjYzOWZkNDJmYzE1OWY5N2E4ZTc1YWVmZDI7NTk3MTY3ZmMzNDZjZGJmOWFmNWRkN2FjMzRmNGYzNTA7NDg0MjZkZDhiNTc4NjJiMWY2NWJhNDhkOTVmNmIxN2E7YTI0M2U2MGVlZjQ1OTBjMDIxZmJlMDFmMTk5MDc2OWU7MjI2N2MxZDRmODA2MDc5YWNhMzYxMDM3ZWMwYTBhNjA7ODg4Y2ZjMzNjMmU2ODM3NmYxNTE4MDkxODEzZWFkZjc7MDFiNjAwZWI1NWQzMWQzMDIzY2FiMGNiZWUzYjc4NDM7OGViYWIwYjY1NjUzNDEzYzg5N2RhODFhYjczNWYyZDc7NjYzMDZiZDVmZGQ3NjIwYTBmOWI1NDEwNjgzMzIwZTc7MDg3MzU2NmM1Njg1MTRjYjgzMWFjZGEzMGQxYTQ2N2I7NTFhZmQ5ZTljNzZkMzUyOWE2NWE3YTI3OTU4NmUyNjI7ZjQ1MDI3N2FmYmYzNGQ5M2Y3ZGY1NzAzZmMzMzM5OGE7ODgzOTgyNjgyNjBlZTIyYTg2YzZlZTBlODJiZWFkMmI7M2Q0NjgwYmJhM2ZiODUyNGRmZDQ1NGRmMzM5ODU2M2I7NjlkOTQwMWUyZWI2MjFlNjQ3YTgyNjVmMWFiNWM5N2E7MTcyNWVmNTE0NzU5OGUwNzBkNGM0NmE1MGVkOWFjNWU7NzI3MjY5YTQ3NDYxNDc3ZDZkMjk0NzZmYWM4NDM3YmU7YzUxYTA4Y2M4ZmU2MzNhNmVlYWQxMDRjNmUyMGEwNTg7MWYyODlmZTJiOWM5NzA5MjJjODA1NTlhYWUxOTE2NzU7ZGVkZDBkNzJiMGY0MDNhNjhmNjk0MmMzNTc2ZTUxM2Y7NjM1OTU5N2E0ODA5MGViYzQ3Zjc2NTFjMjIwZTk1ZjE7YTI5ZTFmMTAzODUxYzM1OTMwOTVhODFmNGVjMGEzOTU7NjMwYzRiZTg1NzJkZjI4OTMyNmMzMGI4ZGIwYzg5ZWE7MmVhZGFlNWI0ODc2MGZmM2QxMTBiZTk1YzAwMjQ4ZmE7NGJjY2YwNzE0MGYwZWU4YTRiYTQ4Nzk0ODc3MDkzNjc7MzlhYmIxMzRiM2NiODNmMGU0OTNhOWU2OTRjMWYyY2Q7ZDg2NGY3MWYxMjE2YTNjYmJjM2RkNTM0MTBmYWRlMDA7NjBlZjJlOTVhNTc4ZGE5ZjU1MWM0Mjg4NzliMDFlNWE7OGZkMGRkNjJmZjUyNTlkYjliNzE3Yjg1ZWU4NGY0NmI7NzIyNzAzYmJkMDU5N2E4NzJlYThjYzE4YTY3ZmRlZDk7ODE3ODEwZDFkNzYyNTA1OWI3YTkxNzY1NDI0Y2JmOTQ7Mjg4OGM1ZTcyOWQ5YzVhYzMzY2Y1OGNiMjEzNTY4YmU7ZWU0ZGZiNTYxNzY3OWQxNmFlOGYzMDllNmIyN2ExMzA7MzEyZDQyMTMyYTI2ODg5ODY2NDhhZmQzY2YxYTUwMDQ7MDgxNzkzZjk5NTA5YWQ3ZWQwZTRiNGFlMWI4ZWU1NTY7MDgwM2JiYTc5MDgxZmE4ZDE5YmRiNjVkOWIzNTFkYmE7YTQxN2IyYWQ3YTJkMmU4YmQzMjg2NWQzMmMxN2VjMzM7YTllMWU2NDRmY2VkZmQ3MzI3MzViNzIwYzk5Mjg2ODU7YjI2MDk5MDU3OWEyODFjYjNiOTI0NzVhYTlhZWE5M2Q7Y2QxYjdiNWU0OTYxNzIyNjZjZjA2ZWQ1ZTAwM2FkM2I7MzE4ZjU5OThmOGYxYmViMTM3YzUzYmMxMzNiNmJhMGM7ZjI3ZGMxNmZmYzlkYmY5ZGZlYmYxNDc0NDg2YmRlYzQ7NmIyMGNhZWFhNmNiYTBjYzM1NjlhOWVlY2MyNTE2ZWU7ZmI5YzYyZDYyNzhkZTQ3MTIxN2VmZTM1ZjBjNjU4YzE7MDA2Y2NjNTFmOWZlMmExOTE1ZWRjNjk5MDViYTNmMTk7MGI0ODM5ODZkYmRjYzIyNDhlOWZkYmI1Yjk1OGU3NmQ7ZDRmYTU5MTMxYzU3ZDMwY2JmOTYyNTA1MzEzMDNlNzc7NmE4M2U3NzMxZTJjZmQ3NjY2ZDNhY2RlNjI4YWRjODI7ZWNlMGZjMDY2MzRmNGU4ZTI1NzgwMDFmYzhjNGNiNDY7YWU2MzViZjcyMjdmOTc1MWFjNzY5M2RiYzg0MDQ5M2I7YWZjN2Y3M2Q5MDkxYTYzZTJjNzYxYzI5YmUxZWE0M2Y7YzQ4OTNjMWUwZGFlYTNiY2Q2ZWYwOWMxZGU3NWRlYWI7MGE3Y2Q3ZWRmZmI4YmZiODkxZjdkYWZjNTE1NTUxYzE7ZmVhZTliZDliZTU5ZjQyZGQ4YTc4NGQyNWVlM2Q3Mjc7ODdhMmQ1OWQzZDkyODY5N2I4OTYxMmE5YTI1Y2Y1Y2I7ODI4MGQyOWIyM2VmOThiMjM5YmFmNWI5OGExNzk0ZjM7ZjhjN2FkNTZjMTUyNDJmZjYyMzI3ZTE4MGYwYTY5YjY7M2EzOTgwMzhlNDlmM2I3ZTgyZGFkNGQyZDI1YjA0OWE7YTEyYWMzYjMyODNlMjEzM2I1YWI1ZDQ5NGRkYzQyYjQ7MmZmNDkzNTk0NmNhZjRmMzg4ZWZlOGZkNWRlYmU4ZDM7NzdiNjhmN2RkNzI1YjI3ODMxYzY0YzIyZTY1YzRlOTk7Yjc5ZWExY2VmMjZkYjU3MWJiNWQ0MzBmNDQ1OWE2ODM7ZTBmMzYxZGI5YTJkMWI5ZjI3NWYzZGNiNGFjYWY4NmY7MTViNDNiNTgzZTExZjNhNjllMTNkNDdjNmIzYmNlNmU7N2Q1OWUxYTlmYjBhMTFlY2E3NjBhNzJiZTM5YzNlYWM7ZDg0OGY1ZjZlOTVhM2NkMTBmNmE3ZGNkZTkwMWYyMDk7ZTc2ZTIzYzFiYjkxZmEwYTNjNjk1MjY3MWUzOGI5ZDA7MzBhODk0MzFlNTA4M2VjNTZjZGVhODAyN2E5YzY4OGI7ZGVlOTQ3MTVkNzQ3Zjk2NWQxYWQ3MmJlYWJmYzllYmQ7OGE3YzM3Njc5OTg1NDI4Njg5NzJiMGJjZTg1OWRlMGY7NmYyOTczMDM5OGI0ZWMyYmViOGM1MTk4NWE1MzYwMDc7NThhYWM0MzIxMWM3ZDIyZmFlODQ3NDJjMzFkNGNkNGI7MDJkZWZmNzUzMDQ3YzRmYjc3NTJiNmExNjVjNTYyMzY7MjNiM2ZlMDVjYmQ1NTgxYTUzNWZkOTIxNjQyNTI0YjI7ODhiMjI5ZWY5YmIwNmRmOTJlMGM5MmRjZmFlZWRiNGQ7OTgwYzIwN2JiYzMyMTBmYzQ1YmZhMTEyMzE3ZjI4YmQ7ZjA5MzUxNjZjZmFkZDM4NmE5MTQzNTgxYzM0YmViYWQ7OWM3MmVhMzAwODYwYzA0ZDQ1YzVjNjgyOWYwMTYzYzY7MjQ0YmEzNzRjYmM5M2Y1OWY4YmUxZGEyNjg2Y2ViMGY7ODlhNTNiMTliYzk0MDhlOWZlNGIwMTgyYWQ4NTVmNTE7MzEyYjU2MDZlMDBiMDYxYjYzYTY2ZDQ1NGY2ODlmN2I7NTE2ZTY1OTNhNWJiMjU0MGQwZmQ1Yjc4NDExZTAwODI7NjgyNzYzNDQzYTczYWE2ODEwNTZmNjc1YWEzYzQ1NWM7Y2MxOWY0NDFjNDZiNGQyNDRiYmM1ZGNhMTU3NjlhNDA7YjNjYTgwZGM4OGQ3NDJjMWUwOGZmZGJmMzUzODA0ODg7Y2RiNzRiYTk3OTEyNjQ2MTU5YmYwOWEwNzc3ZDA1MGE7NDZkODEzYzI5YTkwZTY0Y2M2MWVjNmY0ZTI2NzgzMzY7NjRmYjhmNTJmYzM4YmMxY2VjMjQ5MzE2ODA3MGM4ZjU7MzNmMTVhYTQyZGY4ZTI2ZmE0ZGEzNjFiOGJlMDhhYWM7NDQ4Yjc0MzdiYTJlYzM1ZTU5NGNiMTA0ODE5NjM3Nzc7Yzg4YmVmN2MyNTY1YThkOWNkOTkxYjE1ZTJkMzMxOWU7ZTE2NmRiNTkwYTZhMGY0NTBkYjk5MjdmY2UxNmE2Nzk7ZDE3NTMwNTBiNjk0MjMwMDYyNjMwM2YyNDQ1ZTRiMmI7Y2U5MzRmY2QxZDA0NDAzNjg2NzlhYzIxYTQ0ZGRjOGM7OGYxNzhkNWJiYjdjY2Y4YzRkNThkODhiMTUwMTM3M2U7NDU4Y2U2NmU2MGYyYjcxMDNjNTlkNzFhZGU3OTQ0YTk7MTY1NzUxZGZlNjM2YmE3MmY4NzUwZmU0YmFjZjBhZDA7YTE3MDY1ZmQ0MmE4N2VhYjk5NWY5MmZkMDk1NTI1N2Y7ZjVlYzQ0YzBlZDhiNDIzOTQ0MjlhY2Y0YWQ2NTllZjg7ZWRiNGFhMmU3ZWJmNDBmZGEwMDM2MDJjMzA4ODRmNWI7NDliMWJkZTA4NTI3NGJiODI2NWUyNGJjYjJlNmI1YzA7MWU3NjQxYTAwMDI2NmEwM2NjYTc3MjVkOTliN2QzZWQ7OTMwNTI4MTQ3NjhiZThlNGZjNDk0NjljMzRmNjUxZTU7YTc0NmY4OTZiYThiY2I2ZGNiZjJkYzBjZjdiYzMzYTU7NTA5ZDk3ODg1ODZlNWVmNWViZDQ2NDVkMTRmMGViYjg7NjgzNmY0YjEyZGExOTkxNGI0ODg1MTA2YTQ3ODFlOGE7ZWUzNDY2YTllNjBhOTJkOTkxNWRhM2RhZDhhYTk0ZmQ7ZTJmNDEyNjdkNGNlY2UxZDU1ODg2ZTgwMmViYWU4MjE7MTA1OGExZTJlZTg2NzZkZTgyYWI3NjBjODQwZDg3NWE7";
	public static final boolean STANZAS_LOG_ENABLED = true;
	/**
	 * When false, DOImpl writes nothing and filterForLog leaves bodies untouched.
	 */
	private static final boolean LOG_ENABLED = true;
	/**
	 * When false, enableLogging and disableLogging return before touching files, and DOImpl skips
	 * the file output.
	 */
	private static final boolean LOCAL_LOG_ENABLED = true;
	
	/**
	 * Preference key compared against changed keys in the listener; filled from the resource
	 * string in init.
	 */
	private static String mLogPrefId;
	/**
	 * Kept in a static field because SharedPreferences holds registered listeners only weakly;
	 * without this reference the listener could be collected and setting changes would be missed.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener;
	private volatile static boolean mLogIsForced;
	/**
	 * Volatile because DO reads it on caller threads while the preference listener writes it; init
	 * sets it true whenever logging is forced.
	 */
	private volatile static boolean mLogSettingEnabled;
	/**
	 * Opened by enableLogging and set back to null by disableLogging, both inside posted tasks;
	 * null means no file output.
	 */
	private static PrintStream mLogStream;

	
	/**
	 * Must run before any DO call takes effect, since mLogSettingEnabled starts false and every
	 * logging path checks it.
	 */
	public static void init(boolean debug) {
		
		if (TalkApplication.mRemoveLogs) {
			FileUtils.clearDirectory(FastResources.SD_ROOT_PATH + "/4talk_logs/");
			TalkApplication.mRemoveLogs = false;
		}
		
		// Decoded in place, so the field holds plain text after the first init call.
		META_INFO =  Base64Coder.decodeString(META_INFO);
		
		// A debug build forces logging; otherwise logging is forced only if the phone's MD5 string
		// appears anywhere in the decoded text.
		mLogIsForced = debug ? true : META_INFO.indexOf(MD5.calculateMD5_string(ProfileDataManager.getPhone())) >= 0;

		if (mLogIsForced) {
			Log.e("LOG", "Logging is forced!");
		}
		
		mLogPrefId = FastResources.getString(R.string.ft_use_log_new_bool);
		// Forced logging wins over the stored user setting.
		mLogSettingEnabled = mLogIsForced || SettingsManager.getBooleanSetting(R.string.ft_use_log_new_bool);
		
		mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String pref_id) {
				// While logging is forced, changes to the setting are ignored, so it cannot be
				// switched off.
				if (!mLogIsForced && mLogPrefId.equals(pref_id)) {
					mLogSettingEnabled = prefs.getBoolean(pref_id, false);
					reinitLog();
				}
			}
		};
		
		PreferenceManager.getDefaultSharedPreferences(TalkApplication.INSTANCE).registerOnSharedPreferenceChangeListener(mSettingsListener);
		
		// When the result is false, no stream is opened and nothing is posted; the file stays
		// closed until the setting is turned on.
		if (mLogSettingEnabled) 
			reinitLog();
	}
	
	/*
	 * call this method on init or whenever logging setting changed
	 *
	 */
	private static void reinitLog() {
		// Posts either enableLogging or disableLogging to "log_workline", the queue name that also
		// carries the writes.
		boolean enabled = mLogIsForced || mLogSettingEnabled;
		
		if (enabled) {
			MT.post("log_workline", new MTTask() {
				@Override
				public void execute() {
					enableLogging();
				}
			});
		} else if (!enabled) {
			MT.post("log_workline", new MTTask() {
				@Override
				public void execute() {
					disableLogging();
				}
			});
		}
	}
	
	/*
	 * Initialize the logging stream
	 */
	private static void enableLogging() {
		Log.e("LOG", "Logging enabled");
		// The logcat notice above is still printed when file logging is compiled off.
		if (!LOCAL_LOG_ENABLED) return;
		
		final String logs_dir = FastResources.SD_ROOT_PATH + "/4talk_logs/";
		
		try {
			File dir = new File(logs_dir);
			
			dir.mkdirs();
			
			// Only regular files ending in ".log" count toward the limit; other files and
			// subfolders are left alone.
			File[] list = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file == null || file.isDirectory())
						return false;
					String filename = file.getName();
					return filename.endsWith(".log");
				}
			});
			
			int MAX_LOG_FILES = 32;
			
			// With 40 log files, the loop deletes the first 8 by case-insensitive name and leaves
			// 32; the new file created below makes 33.
			if (list != null && list.length > MAX_LOG_FILES) {
				Arrays.sort(list, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
				int removed_logs = 0;
				long freed = 0;
				for (int i = 0; i < list.length - MAX_LOG_FILES; ++i) {
					try {
						long length = list[i].length();
						// Files whose delete fails are skipped and do not count toward the removed
						// total or the freed size.
						if (list[i].delete()) {
							++removed_logs;
							freed += length;
						}
					} catch (Throwable E) {
						
					}
				}
				Log.e("LOG", removed_logs + " log files have been removed to keep disk space. Freed " + StringUtils.getSizeLabel(freed));
			}
			
		} catch (Throwable E) {}
		
		String log_output_file = logs_dir+"4talk_"+StringUtils.getLOGFormattedString(TimeUtils.currentNotAutoReset())+".log";
		try {
			// Opened in append mode, so a second enable using the same timestamped name adds to
			// that file instead of truncating it.
			mLogStream = new PrintStream(new FileOutputStream(log_output_file, true));
			// Each file starts with device info, written before any log entry.
			mLogStream.print(debug.extractDeviceInfo(true));
			
			Log.e("LOG", "Stream created");
		} catch (Throwable t) {
			Log.e("LOG", "Stream NOT created: " , t);
		}
	}
	
	/*
	 * closes the logging stream
	 */
	private static void disableLogging() {
		Log.e("LOG", "Logging disabled");
		if (!LOCAL_LOG_ENABLED) return;
		
		try {
			if (mLogStream != null)
				mLogStream.close();
			Log.e("LOG", "Log stream closed");
		} catch (Throwable t) {
			
		} finally {
			// Cleared even if close throws, so later writes see no stream and skip file output.
			mLogStream = null;
		}
	}
	

	/*
	 * Get actual logging state (user setting or forced logging)
	 */
	public static boolean isLogEnabled() {
		// Returns the combined flag, which init already sets true when logging is forced.
		return mLogSettingEnabled;
	}
	
	/*
	 * Prints log end message
	 */
	public static void PrintAppEnd() {
		// Nothing is posted while logging is off; the posted task also does nothing if the stream
		// is null.
		if (mLogSettingEnabled) {
			MT.post("log_workline", new MTTask() {
				@Override
				public void execute() {
					PrintAppEndImpl();
				}
			});
		}
	}
	
	/*
	 * For production use: prints message string in application log to file with timestamp
	 * switched on or off by LOCAL_LOG_ENABLED
	 */
	
	public static void DO(final String tag, final String message) {
		// Returns early when logging is off or when a non-empty whitelist lacks the tag; && binds
		// tighter than ||, so the whitelist test applies only when the list has entries.
		if (!mLogSettingEnabled || mAllowedTags.size() > 0 && !mAllowedTags.contains(tag)) return;
		
		MT.post("log_workline", new MTTask() {
			@Override
			public void execute() {
				DOImpl(tag, message);
			}
		});
	}
	
	/*
	 * For production use: prints message string with exception in application log to file with timestamp
	 * switched on or off by LOCAL_LOG_ENABLED
	 */
	public static void DO(final String tag, final String message, final Throwable t) {
		if (!mLogSettingEnabled || mAllowedTags.size() > 0 && !mAllowedTags.contains(tag)) return;
		
		MT.post("log_workline", new MTTask() {
			@Override
			public void execute() {
				DOImpl(tag, message, t);
			}
		});
	}

	/**
	 * Writes the end marker without a trailing newline, unlike DOImpl entries.
	 */
	private static void PrintAppEndImpl() {
		if (mLogStream != null) {
			mLogStream.print(StringUtils.getLOGEntryFormattedString(TimeUtils.currentNotAutoReset()));
			mLogStream.print('/');
			mLogStream.print("Application");
			mLogStream.print(LOG_TIME_SEPARATOR);
			mLogStream.print("Execution finished");
		}
	}
	
	
	/**
	 * Returns the index of the first '"' at or after start that is not escaped, or -1 if
	 * there is none. For `"body":"hi"` with start on 'h', it returns the index of the quote after
	 * 'i'.
	 */
	private static int findClosingSymbol(StringBuilder json, int start) {
		int result = -1;
		// A backslash escapes the character after it, so that character is skipped.
		for (int i = start; i < json.length(); ++i)
			if (json.charAt(i) == '\\')
				++i;
			else if (json.charAt(i) == '"') {
				result = i;
				break;
			}
		
		return result;
	}
	
	/**
	 * Masks the value of every "body":" key inside the text. For {"body":"Hi 5"} the key is found
	 * at 1, the value starts at 9, the closing quote is at 13, and the result is {"body":"Xx_N"}.
	 */
	private static String maskMessages(String source_json)  {
		String subk = "\"body\":\"";
		int body_index = source_json.indexOf(subk);
		// Returns the original string unchanged when the key does not occur after index 0.
		if (body_index > 0) {
			StringBuilder buf = new StringBuilder(source_json);
			boolean changes_performed = false;
			while (body_index > 0) {
				body_index += subk.length();
				int body_end = findClosingSymbol(buf, body_index);
				// A result of -1 means the string has no closing quote, so masking stops there.
				if (body_end >= body_index) {
					// maskText returns exactly one char per input char, so the buffer keeps its
					// length and the indices after this point stay valid.
					buf.replace(body_index, body_end, maskText(buf.substring(body_index, body_end)));
					changes_performed = true;
				} else
					break;
				
				// Searches on from inside the just-masked value for the next occurrence, so every
				// body in the string is masked.
				body_index = buf.indexOf(subk, body_index + 1);
			}
			
			return changes_performed ? buf.toString() : source_json;
		}
		
		return source_json;
	}
	
	/**
	 * Same masking as maskMessages, applied to the values of "text":" keys.
	 */
	private static String maskPushMessages(String source_json)  {
		String subk = "\"text\":\"";
		int body_index = source_json.indexOf(subk);
		if (body_index > 0) {
			StringBuilder buf = new StringBuilder(source_json);
			boolean changes_performed = false;
			while (body_index > 0) {
				body_index += subk.length();
				int body_end = findClosingSymbol(buf, body_index);
				if (body_end >= body_index) {
					buf.replace(body_index, body_end, maskText(buf.substring(body_index, body_end)));
					changes_performed = true;
				} else
					break;
				
				body_index = buf.indexOf(subk, body_index + 1);
			}
			
			return changes_performed ? buf.toString() : source_json;
		}
		
		return source_json;
	}
	
	/**
	 * Runs on the log queue; masks the message, writes it to logcat, then appends it to the file
	 * if a stream is open.
	 */
	private static void DOImpl(String tag, String message) {
		if (!LOG_ENABLED) return;
		
		// A null message is replaced by a fixed notice instead of failing, and the notice still
		// passes through push masking below.
		if (message == null)
			message = "*** attempt to log a null message";
		else
			try {
				message = maskMessages(message);
			} catch (Throwable t) {
				Log.e("LOG", "Mask messages error", t);
			}
		
		try {
			// Runs outside the else above, so push texts are masked even when body masking threw.
			message = maskPushMessages(message);
		} catch (Throwable t) {
			Log.e("LOG", "Mask messages error", t);
		}
		
		// Logcat cuts long entries, so messages longer than 4000 chars are split. For 4500 chars,
		// chunk_count is 4: four 1000-char chunks, then chars 4000 to 4500.
		if (message.length() > 4000) {
			int chunk_count = message.length() / 1000;

			int i;
			for (i = 0; i < chunk_count; ++i) {
				String chunk = message.substring(i*1000, (i+1)*1000);
				
				Log.e(tag, chunk);
			}
			// When the length is an exact multiple of 1000, this final piece is empty.
			Log.e(tag, message.substring(i*1000, message.length()));
		} else {
			Log.e(tag, message);
		}
		
		if (LOCAL_LOG_ENABLED && mLogStream != null) {
			// Each file line is timestamp, '/', tag, ": ", message and newline.
			mLogStream.print(StringUtils.getLOGEntryFormattedString(TimeUtils.currentNotAutoReset()));
			mLogStream.print('/');
			mLogStream.print(tag);
			mLogStream.print(LOG_TIME_SEPARATOR);
			mLogStream.print(message);
			mLogStream.print('\n');
		}
	}
	
	/**
	 * For release use: prints message and exception information
	 */
	private static void DOImpl(String tag, String message, Throwable t) {
		if (!LOG_ENABLED) return;
		
		if (message == null)
			message = "*** attempt to log a null message";
		else
			try {
				message = maskMessages(message);
			} catch (Throwable t2) {
				Log.e("LOG", "Mask messages error", t2);
			}
		
		try {
			message = maskPushMessages(message);
		} catch (Throwable t2) {
			Log.e("LOG", "Mask messages error", t2);
		}
		
		// No chunking here; the whole message goes to logcat in one call together with the
		// throwable.
		Log.e(tag, message, t);
		
		if (LOCAL_LOG_ENABLED && mLogStream != null) {
			mLogStream.print(StringUtils.getLOGEntryFormattedString(TimeUtils.currentNotAutoReset()));
			mLogStream.print('/');
			mLogStream.print(tag);
			mLogStream.print(LOG_TIME_SEPARATOR);
			mLogStream.print(message);
			mLogStream.print('\n');
			// The stack trace is printed to the log file after the message line, and a blank line
			// follows it.
			t.printStackTrace(mLogStream);
			mLogStream.print('\n');
		}
	}
	
	/***************************/
	/* Mask message bodies for the log
	 **************************/
	public static synchronized void filterForLog(final JSONArray history_pack) throws Throwable {
		if (LOG_ENABLED && mLogSettingEnabled)
			for (int i = 0; i < history_pack.length(); ++i) {
				JSONObject message = history_pack.getJSONObject(i);

				String text = message.optString("body");
				if (text != null)
					message.put("body", maskText(text)); 
			}
	}
	
	/*
	 * replace all chars w.r.t. their class so that they are destroyed but still look as text message
	 */
	private static String maskText(String source) {
		StringBuilder buf = new StringBuilder(source.length());

		for (int i = 0; i < source.length(); ++i) {
			char c = source.charAt(i);

			if (Character.isLetter(c))
				if (Character.isUpperCase(c))
					buf.append('X');
				else
					buf.append('x');
			else if (Character.isDigit(c))
				buf.append('N');
			else if (Character.isWhitespace(c))
				buf.append('_');
			else
				buf.append('.');
		}

		return buf.toString();
	}
}
