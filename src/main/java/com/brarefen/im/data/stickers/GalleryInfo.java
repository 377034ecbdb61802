/*
 * Builds an in-memory description of a sticker gallery and its stickers from one of three sources:
 * a gallery row looked up by id, the row at the current position of a caller's cursor, or a JSON
 * object. Each path fills the gallery fields, then loads that gallery's stickers (a second query
 * on the stickers table, or the "stickers" JSON array) and sorts them by sticker id. Boolean
 * properties are packed as bits in mFlags and read back through the is...() methods. compareTo
 * orders plain galleries before promo or featured ones.
 */
package com.brarefen.im.data.stickers;

import android.database.Cursor;

import com.brarefen.im.utils.FlagUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryInfo implements Comparable<GalleryInfo> {

	/**
	 * One sticker of a gallery; instances come only from the two private constructors, which the
	 * enclosing gallery calls while it loads its list.
	 */
	public static class StickerInfo implements Comparable<StickerInfo> {

		public final int mId;

		public final int mGalleryId;

		/** If the bitmap is downloaded */
		public final boolean mDownloaded;

		public final String mName;

		/**
		 * Expected file size: cursor column 3, or the JSON "filesize" value, which is 0 when that
		 * key is absent.
		 */
		protected final long mEthalonSize;

		/**
		 * Reads the cursor's current row: column 1 is the id, 2 the gallery id, 3 the size, 4 the
		 * downloaded flag (any non-zero value counts as true) and 5 the name; the cursor must
		 * already be positioned on a row.
		 */
		private StickerInfo(Cursor c) {
			mId = c.getInt(1);
			mGalleryId = c.getInt(2);
			mDownloaded = c.getInt(4) != 0;
			mName = c.getString(5);
			mEthalonSize = c.getLong(3);
		}

		/**
		 * Takes the gallery id from the caller rather than from the JSON; stickers parsed here are
		 * never marked downloaded.
		 */
		private StickerInfo(int gallery_id, JSONObject info) {
			mId = info.optInt("id");
			mGalleryId = gallery_id;
			mDownloaded = false;
			mName = info.optString("name");
			mEthalonSize = info.optLong("filesize");
		}

		@Override
		public int compareTo(StickerInfo another) {
			// Orders by id ascending using comparisons, so ids far apart, such as
			// Integer.MIN_VALUE and 1, cannot overflow the way a subtraction would.
			int result = 0;
			if (mId < another.mId) {
				result = -1;
			} else if (mId > another.mId) {
				result = 1;
			}

			return result;
		}

	}

	/** Unique gallery ID */
	public final int mId;

	public final String mName;

	public final String mDesc;

	public final String mAuthor;

	public final int mPriority;

	public final boolean mPurchased;

	public final int mPurchaseTimeUnix;

	/** If the whole gallery is downloaded */
	public final boolean mDownloaded;

	/**
	 * Bit 0 is free, 1 default, 2 featured, 3 promo and 4 social; the JSON constructor builds it
	 * from booleans, while the cursor constructors copy column 9 as stored.
	 */
	protected long mFlags;

	public final long mInsertionTime;
	
	/**
	 * Apart from mFlags, the only field that is not final; the JSON constructor never assigns it,
	 * so it stays false there.
	 */
	public boolean mNew;
	
	public final List<StickerInfo> mStickers = new ArrayList<StickerInfo>();

	/**
	 * Looks the gallery up by id; when no row matches, the cursor is closed before the
	 * RuntimeException is thrown. Columns 8 and 11 of the row are not read.
	 */
	protected GalleryInfo(int gallery_id) {
		Cursor galleries_c = Galleries.mDB.rawQuery("select * from galleries where id=" + gallery_id, null);
		if (galleries_c.getCount() == 0) {
			galleries_c.close();
			throw new RuntimeException("There is no such gallery in the database (gallery id is " + gallery_id + ")");
		}
		galleries_c.moveToFirst();

		mId = galleries_c.getInt(1);
		mName = galleries_c.getString(2);
		mDesc = galleries_c.getString(3);
		mAuthor = galleries_c.getString(4);
		mPriority = galleries_c.getInt(5);
		mPurchased = galleries_c.getInt(6) != 0;
		mPurchaseTimeUnix = galleries_c.getInt(7);
		// The downloaded state comes from Galleries, not from a column of this row.
		mDownloaded = Galleries.isGalleryDownloaded(mId);
		mFlags = galleries_c.getLong(9);
		mInsertionTime = galleries_c.getLong(10);
		mNew = galleries_c.getInt(12) != 0;

		Cursor stickers_c = Galleries.mDB.rawQuery("select * from stickers where gallery_id=" + mId, null);
		final int count = stickers_c.getCount();
		if (count != 0) {
			stickers_c.moveToFirst();
			for (int i = 0; i < count; ++i) {
				mStickers.add(new StickerInfo(stickers_c));

				stickers_c.moveToNext();
			}
			
			// Sorting makes mStickers ascending by sticker id whatever order the query returned.
			Collections.sort(mStickers);
		}
		stickers_c.close();

		galleries_c.close();
	}

	/**
	 * Uses the same column layout as the id lookup, reading the row at the cursor's current
	 * position; only the stickers cursor opened here is closed, and the given cursor is neither
	 * moved nor closed.
	 */
	protected GalleryInfo(Cursor gallery_c) {
		mId = gallery_c.getInt(1);
		mName = gallery_c.getString(2);
		mDesc = gallery_c.getString(3);
		mAuthor = gallery_c.getString(4);
		mPriority = gallery_c.getInt(5);
		mPurchased = gallery_c.getInt(6) != 0;
		mPurchaseTimeUnix = gallery_c.getInt(7);
		mDownloaded = Galleries.isGalleryDownloaded(mId);
		mFlags = gallery_c.getLong(9);
		mInsertionTime = gallery_c.getLong(10);
		mNew = gallery_c.getInt(12) != 0;

		Cursor stickers_c = Galleries.mDB.rawQuery("select * from stickers where gallery_id=" + mId, null);
		final int count = stickers_c.getCount();
		if (count != 0) {
			stickers_c.moveToFirst();
			for (int i = 0; i < count; ++i) {
				mStickers.add(new StickerInfo(stickers_c));

				stickers_c.moveToNext();
			}
			
			Collections.sort(mStickers);
		}
		stickers_c.close();
	}

	/**
	 * Missing keys fall back to the org.json defaults (0, empty string, false), but a missing
	 * "stickers" array makes getJSONArray throw; mInsertionTime is -1 for galleries built this
	 * way.
	 */
	protected GalleryInfo(JSONObject gallery) throws Throwable {
		mId = gallery.optInt("id");
		mName = gallery.optString("name");
		mDesc = gallery.optString("description");
		mAuthor = gallery.optString("author");
		mPriority = gallery.optInt("priority");
		mPurchased = gallery.optInt("purchased") != 0;
		mPurchaseTimeUnix = gallery.optInt("purchase_date");
		mDownloaded = false;
		mInsertionTime = -1;
		{
			// Example: with "free" and "promo" true this gives 1 | 8 = 9. Bit 4 is never set here,
			// so isSocial() is false for galleries built from JSON.
			long flags = 0;
            if(gallery.optBoolean("free"))
            	flags |= 1 << 0;
            if(gallery.optBoolean("default"))
            	flags |= 1 << 1;
            if(gallery.optBoolean("is_featured"))
            	flags |= 1 << 2;
            if(gallery.optBoolean("promo"))
            	flags |= 1 << 3;
            
            mFlags = flags;
		}
		
		final JSONArray stickers_info_array = gallery.getJSONArray("stickers");

		final int count = stickers_info_array.length();

		if (count != 0) {
			for (int i = 0; i < count; ++i) {
				mStickers.add(new StickerInfo(mId, stickers_info_array.getJSONObject(i)));
			}
			
			Collections.sort(mStickers);
		}
	}
	
	public boolean isFree() {
		return FlagUtils.checkFlag(mFlags, 1 << 0);
	}	

	public boolean isDefault() {
		return FlagUtils.checkFlag(mFlags, 1 << 1);
	}	

	public boolean isPromo() {
		return FlagUtils.checkFlag(mFlags, 1 << 3);
	}

	public boolean isFeatured() {
		return FlagUtils.checkFlag(mFlags, 1 << 2);
	}	
	
	public boolean isSocial() {
		return FlagUtils.checkFlag(mFlags, 1 << 4);
	}
	
	@Override
	public int compareTo(GalleryInfo another) {
		int result = 0;
		
		// Galleries that are neither promo nor featured sort first, and within the same group the
		// ids decide. Example: plain id 9 against featured id 2 gives -1, and featured ids 2 and 5
		// put 2 first.
		if (isPromo() == false && isFeatured() == false && (another.isPromo() || another.isFeatured())) {
			result = -1;
		} else if ((isPromo() || isFeatured()) && another.isPromo() == false && another.isFeatured() == false) {
			result = 1;
		} else {
			if (this.mId < another.mId) {
				result = - 1;
			} else if (this.mId > another.mId) {
				result = 1;
			}
		}
		
		return result;
	}

}
