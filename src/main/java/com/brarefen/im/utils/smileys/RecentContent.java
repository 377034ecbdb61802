/*
 * Keeps most-recently-used lists of smileys and stickers in memory and persists them in settings.
 * Both lists are loaded together by the first getter or has-call, then kept sorted newest first
 * and capped at 100 smileys and 30 stickers. Each update refreshes or adds one entry and
 * reschedules a single delayed save on the misc_workline queue, so a burst of updates is written
 * once, SAVE_DELAY after the last. The public methods and the save all hold the class lock.
 */
package com.brarefen.im.utils.smileys;

import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentContent {	
	public static final String RECENT_SMILEYS_STORE_KEY = "recent_smileys_v3";
	public static final String RECENT_STICKERS_STORE_KEY = "recent_stickers";
	
	
	/**
	 * Stored form: entries are separated by ';' and fields by ','; smileys are chars,timestamp and
	 * stickers are gallery,sticker,timestamp, so smiley text must not contain either delimiter.
	 */
	private static final String MAIN_DELIMITER = ";";
	private static final String PARAM_DELIMITER = ",";
	
	private static final long SAVE_DELAY = 500;
	
	private static final int LIMIT_SMILEYS = 100;
	private static final int LIMIT_STICKERS = 30;
	
	/**
	 * Null until the first load; every init site creates both lists together, so when one is
	 * non-null the other is too.
	 */
	private static ArrayList<RecentSmileyEntry> mRecentSmileys;
	private static ArrayList<RecentStickerEntry> mRecentStickers;
	
	
	/**
	 * Writes the empty strings directly, because saveRecent skips empty lists and would otherwise
	 * leave the old stored values in place.
	 */
	public static synchronized void clear()
	{
		SettingsManager.putString(RECENT_SMILEYS_STORE_KEY, "");
		SettingsManager.putString(RECENT_STICKERS_STORE_KEY, "");
		if (mRecentSmileys != null)
		{
			mRecentSmileys.clear();
			mRecentStickers.clear();
		}
	}
	
	public static synchronized List<String> getRecentSmileys()
	{
		if (mRecentSmileys == null)
		{
			mRecentSmileys = new ArrayList<RecentSmileyEntry>();
			mRecentStickers = new ArrayList<RecentStickerEntry>();
			loadRecent();
		}
		
		List<String> list = new ArrayList<String>();
		
		for (RecentSmileyEntry entry : mRecentSmileys)
		{
			list.add(entry.mChars);
		}
		
		return list;
	}
	
	public static synchronized long[] getRecentStickers()
	{
		if (mRecentStickers == null)
		{
			mRecentSmileys = new ArrayList<RecentSmileyEntry>();
			mRecentStickers = new ArrayList<RecentStickerEntry>();
			loadRecent();
		}
		
		// Each sticker is packed into one long, e.g. gallery 2 and sticker 5 give 2<<32 | 5 =
		// 8589934597; the OR keeps the gallery bits intact only while the sticker id is
		// non-negative.
		long[] list = new long[mRecentStickers.size()];
		
		RecentStickerEntry entry;
		
		for (int i = 0; i < list.length; i++)
		{
			entry = mRecentStickers.get(i);
			// gallery id in the high 32 bits, sticker id in the low ones
			list[i] = ((long) entry.mGalleryId << 32) | entry.mStickerId;  
		}
		
		return list;
	}
	
	public static synchronized boolean hasSmileys()
	{
		if (mRecentSmileys == null)
		{
			mRecentSmileys = new ArrayList<RecentSmileyEntry>();
			mRecentStickers = new ArrayList<RecentStickerEntry>();
			loadRecent();
		}
		
		return mRecentSmileys.size() > 0;
	}
	
	public static synchronized boolean hasStickers()
	{
		if (mRecentStickers == null)
		{
			mRecentSmileys = new ArrayList<RecentSmileyEntry>();
			mRecentStickers = new ArrayList<RecentStickerEntry>();
			loadRecent();
		}
		
		return mRecentStickers.size() > 0;
	}
	
	public static synchronized void updateSmiley(String chars)
	{
		if (StringUtils.isEmpty(chars)) return;

		// Cancels any pending save before the list changes; the post at the end reschedules it, so
		// saves are debounced.
		MT.remove("misc_workline", mSaveTask);
		
		boolean updated = false;
		
		for (RecentSmileyEntry rse : mRecentSmileys)
		{
			if (rse.mChars.equals(chars))
			{
				rse.mTimestamp = TimeUtils.currentUTCNotAutoReset();
				updated = true;
				break;
			}
		}
		
		if (!updated)
		{
			RecentSmileyEntry rse = new RecentSmileyEntry(); 
			rse.mChars = chars;
			rse.mTimestamp = TimeUtils.currentUTCNotAutoReset();
			mRecentSmileys.add(rse);
		}
		
		// Sorting moves the touched entry to the front, and Collections.sort is stable, so equal
		// timestamps keep their order; each call adds at most one entry, so removing one from the
		// tail keeps the limit.
		Collections.sort(mRecentSmileys);
		
		if (mRecentSmileys.size() > LIMIT_SMILEYS) mRecentSmileys.remove(mRecentSmileys.size() - 1);
		
		MT.post("misc_workline", mSaveTask, SAVE_DELAY);
	}


	public static synchronized void updateSticker(int galleryId, int stickerId)
	{
		// Rejecting negative ids keeps new stickers valid for the packing in getRecentStickers.
		if (galleryId < 0 || stickerId < 0) return;
		
		MT.remove("misc_workline", mSaveTask);
		
		boolean updated = false;
		
		for (RecentStickerEntry rse : mRecentStickers)
		{
			if (rse.mGalleryId == galleryId && rse.mStickerId == stickerId)
			{
				rse.mTimestamp = TimeUtils.currentUTCNotAutoReset();
				updated = true;
				break;
			}
		}
		
		if (!updated)
		{
			RecentStickerEntry rse = new RecentStickerEntry(); 
			rse.mGalleryId = galleryId;
			rse.mStickerId = stickerId;
			rse.mTimestamp = TimeUtils.currentUTCNotAutoReset();
			mRecentStickers.add(rse);
		}
		
		Collections.sort(mRecentStickers);
		
		if (mRecentStickers.size() > LIMIT_STICKERS) mRecentStickers.remove(mRecentStickers.size() - 1);
		
		MT.post("misc_workline", mSaveTask, SAVE_DELAY);
	}
	
	
	/**
	 * Parses both stored strings into lists that have just been created; it is called only from
	 * synchronized methods. A loop trims here because a stored string may hold more entries than
	 * the limit.
	 */
	private static void loadRecent()
	{
		String saved = SettingsManager.getStringSetting(RECENT_SMILEYS_STORE_KEY);
		
		if (!StringUtils.isEmpty(saved))
		{
			RecentSmileyEntry entry;
			String[] list = StringUtils.split(saved, MAIN_DELIMITER);
			
			for (String item : list)
			{
				String[] params = StringUtils.split(item, PARAM_DELIMITER);
				entry = new RecentSmileyEntry();
				entry.mChars = params[0];
				entry.mTimestamp = Long.parseLong(params[1]);
				mRecentSmileys.add(entry);
			}
			
			Collections.sort(mRecentSmileys);
			while (mRecentSmileys.size() > LIMIT_SMILEYS) mRecentSmileys.remove(mRecentSmileys.size() - 1);
		}
		
		saved = SettingsManager.getStringSetting(RECENT_STICKERS_STORE_KEY);
		
		if (!StringUtils.isEmpty(saved))
		{
			RecentStickerEntry entry;
			String[] list = StringUtils.split(saved, MAIN_DELIMITER);
			
			for (String item : list)
			{
				String[] params = StringUtils.split(item, PARAM_DELIMITER);
				entry = new RecentStickerEntry();
				entry.mGalleryId = Integer.parseInt(params[0]);
				entry.mStickerId = Integer.parseInt(params[1]);
				entry.mTimestamp = Long.parseLong(params[2]);
				mRecentStickers.add(entry);
			}
			
			Collections.sort(mRecentStickers);
			while (mRecentStickers.size() > LIMIT_STICKERS) mRecentStickers.remove(mRecentStickers.size() - 1);
		}
	}


	/**
	 * The same task instance is removed and re-posted by every update, which is what lets the
	 * pending save be cancelled.
	 */
	private static MTTask mSaveTask = new MTTask()
	{
		@Override
		public void execute()
		{
			saveRecent();
		}
	};
	
	private static synchronized void saveRecent()
	{
		StringBuilder buf;
		
		int len = mRecentSmileys.size();
		
		if (len != 0)
		{
			buf = new StringBuilder();
			
			for (RecentSmileyEntry entry : mRecentSmileys)
			{
				buf.append(entry.mChars).append(PARAM_DELIMITER);
				buf.append(entry.mTimestamp).append(MAIN_DELIMITER);
			}
			
			// Drops the trailing ';' left by the last entry, e.g. "a,5;b,3;" becomes "a,5;b,3".
			len = buf.length();
			buf.delete(len - 1, len);
			
			SettingsManager.putString(RECENT_SMILEYS_STORE_KEY, buf.toString());
		}
		
		len = mRecentStickers.size();
		
		if (len != 0)
		{
			buf = new StringBuilder();
			
			for (RecentStickerEntry entry : mRecentStickers)
			{
				buf.append(entry.mGalleryId).append(PARAM_DELIMITER);
				buf.append(entry.mStickerId).append(PARAM_DELIMITER);
				buf.append(entry.mTimestamp).append(MAIN_DELIMITER);
			}
			
			len = buf.length();
			buf.delete(len - 1, len);
			
			SettingsManager.putString(RECENT_STICKERS_STORE_KEY, buf.toString());
		}
	}
	
	
	private static class RecentSmileyEntry implements Comparable<RecentSmileyEntry>
	{
		private String mChars;
		private long mTimestamp;
		
		// newest first
		@Override
		public int compareTo(RecentSmileyEntry entry)
		{
			// Returns 1 when this entry is older, so an ascending sort places newer timestamps
			// first.
			return mTimestamp < entry.mTimestamp ? 1 : (mTimestamp > entry.mTimestamp ? -1 : 0);
		}
	}

	private static class RecentStickerEntry implements Comparable<RecentStickerEntry>
	{
		private int mGalleryId;
		private int mStickerId;
		private long mTimestamp;
		
		// newest first
		@Override
		public int compareTo(RecentStickerEntry entry)
		{
			return mTimestamp < entry.mTimestamp ? 1 : (mTimestamp > entry.mTimestamp ? -1 : 0);
		}
	}
}
