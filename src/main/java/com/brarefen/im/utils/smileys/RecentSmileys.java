/*
 * Keeps a list of recently used smileys, newest first and capped at LIMIT entries, and persists it
 * as one settings string. The list loads lazily from settings on first access, and updateSmiley
 * refreshes or appends an entry, then re-sorts and trims the list. Writes are debounced: each
 * update cancels any pending save task on the "misc_workline" queue and posts it again after
 * SAVE_DELAY.
 */
package com.brarefen.im.utils.smileys;

import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RecentSmileys {
	
	/**
	 * Stored value is entries joined by ";", each written as "chars,timestamp".
	 */
	public static final String RECENT_SMILEYS_STORE_KEY = "recent_smileys_v2";
	private static final long SAVE_DELAY = 500;
	private static final int LIMIT = 100;
	private static final String MAIN_DELIMITER = ";";
	private static final String PARAM_DELIMITER = ",";
	
	/**
	 * Null until the first getRecent, hasSmileys or updateSmiley call loads it; after that it
	 * stays sorted newest first.
	 */
	private static ArrayList<RecentEntry> mRecent;
	
	private static MTTask mSaveTask = new MTTask() {
		
		@Override
		public void execute() {
			saveRecent();
		}
	};
	
	
	public static void clear() {
		
		MT.remove("misc_workline", mSaveTask);
		if (mRecent != null) {
			mRecent.clear();
		}
		SettingsManager.putString(RECENT_SMILEYS_STORE_KEY, "");
		
	}
	
	
	public static List<String> getRecent() {
		
		if (mRecent == null) {
			mRecent = new ArrayList<RecentEntry>();
			loadRecent();
		}
		
		List<String> recent = new ArrayList<String>();
		for (RecentEntry entry : mRecent) {
			recent.add(entry.mChars);
		}
		return recent;
	}
	
	
	public static boolean hasSmileys() {
		
		if (mRecent == null) {
			mRecent = new ArrayList<RecentEntry>();
			loadRecent();
		}
		
		return mRecent.size() > 0;
	}
	
	
	public static void updateSmiley(String smiley) {
		
		if (StringUtils.isEmpty(smiley)) {
			return;
		}
		
		if (mRecent == null) {
			mRecent = new ArrayList<RecentEntry>();
			loadRecent();
		}
		
		// Removing before re-posting means a burst of updates ends in a single save, 500 ms after
		// the last one.
		MT.remove("misc_workline", mSaveTask);
		
		// An existing match only gets a fresh timestamp; a smiley with no match is appended as a
		// new entry.
		Iterator<RecentEntry> iterator = mRecent.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				RecentEntry entry = new RecentEntry();
				entry.mChars = smiley;
				entry.mTimestamp = TimeUtils.currentUTCNotAutoReset();
				mRecent.add(entry);
				break;
			}
			RecentEntry entry = iterator.next();
			if (entry.mChars.equals(smiley)) {
				entry.mTimestamp = TimeUtils.currentUTCNotAutoReset();
				break;
			}
		}
		
		// Sorting moves the touched entry to the front. Only one entry can be added per call, so
		// dropping one tail entry restores the cap: 100 entries plus a new smiley gives 101, and
		// the oldest is removed.
		Collections.sort(mRecent);
		
		if (mRecent.size() > LIMIT) {
			mRecent.remove(mRecent.size() - 1);
		}
		
		MT.post("misc_workline", mSaveTask, SAVE_DELAY);
		
	}
	
	
	private static void loadRecent() {
		
		String store = SettingsManager.getStringSetting(RECENT_SMILEYS_STORE_KEY);
		
		if (StringUtils.isEmpty(store)) {
			return;
		}
		
		String[] entries = StringUtils.split(store, MAIN_DELIMITER);
		for (String entry : entries) {
			
			String[] params = StringUtils.split(entry, PARAM_DELIMITER);
			
			RecentEntry recent_entry = new RecentEntry();
			
			recent_entry.mChars = params[0];
			recent_entry.mTimestamp = Long.parseLong(params[1]);
			
			mRecent.add(recent_entry);
		}
		
		Collections.sort(mRecent);
		// A loop rather than a single removal, since the stored string may hold any number of
		// entries.
		while (mRecent.size() > LIMIT) {
			mRecent.remove(mRecent.size() - 1);
		}
		
	}
	
	
	private static void saveRecent() {
		
		// An empty list writes nothing, so the stored string keeps its earlier value.
		if (mRecent.size() == 0) {
			return;
		}
		
		StringBuilder buf = new StringBuilder();
		
		for (RecentEntry entry : mRecent) {
			buf.append(entry.mChars).append(PARAM_DELIMITER).append(entry.mTimestamp).append(MAIN_DELIMITER);
		}
		
		// drop the trailing delimiter
		int buf_len = buf.length();
		buf.delete(buf_len - 1, buf_len);
		
		SettingsManager.putString(RECENT_SMILEYS_STORE_KEY, buf.toString());
	}
	

	private static class RecentEntry implements Comparable<RecentEntry> {
		
		private String mChars;
		private long mTimestamp;
		
		// newest entries first
		@Override
		public int compareTo(RecentEntry another) {
			// Higher timestamps sort first; equal timestamps keep their order because
			// Collections.sort is stable.
			return mTimestamp < another.mTimestamp? 1 :
				mTimestamp > another.mTimestamp? -1 :
					0;
		}
		
	}

}
