/*
 * Identifies a thumbnail by a value, such as a URL or file path, and a type. Its UID is a type
 * prefix plus the MD5 of the value, and equality and hashing use only that UID, so it serves as
 * both the cache key and the disk file name in ThumbnailsCache.
 */
package com.brarefen.im.utils.thumbnails;

import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.utils.MD5;

import org.json.JSONObject;

public class ThumbnailSource {
	public static final int TYPE_URL = 0;
	public static final int TYPE_FILE = 1;

	private String mValue;
	private int mType;
	private String mUID;
	
	/**
	 * Expects a type digit, one separator character, then the value. For example,
	 * "1_/sdcard/a.jpg" gives type 1 and value "/sdcard/a.jpg"; only the first character is parsed
	 * as the type, which matches toString for single-digit types.
	 */
	public ThumbnailSource(String serialized) {
		mValue = serialized.substring(2);
		mType = Integer.parseInt(serialized.substring(0, 1));
		mUID = calculateUID();
	}

	public ThumbnailSource(String value, int type) {
		mValue = value;
		mType = type;
		mUID = calculateUID();
	}

	/**
	 * Takes the stored UID instead of recomputing it, so the object must come from asJSON for
	 * equality to hold.
	 */
	public ThumbnailSource(JSONObject object) {
		mValue = object.optString("value");
		mType = object.optInt("type");
		mUID = object.optString("uid");
	}
	
	protected String getUID() {
		return mUID;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getSource() {
		return mValue;
	}
	
	protected boolean needSecuredConnection() {
		return mValue.contains(".messenger.example") || mValue.contains(".messenger-web.example") ||mValue.contains(".mediagroup.example") || mValue.contains(Addresses.getFilesDevHost());
	}
	
	@Override
	public boolean equals(Object another) {
		if(!(another instanceof ThumbnailSource)) {
			return false;
		}
		final ThumbnailSource another_source = (ThumbnailSource) another;
		return mUID.equals(another_source.mUID);
	}
	
	@Override
	public String toString() {
		return "" + mType + "_" + mValue;
	}
	
	@Override
	public int hashCode() {
		return mUID.hashCode();
	}
	
	
	public JSONObject asJSON() {
		try {
			final JSONObject object = new JSONObject();
			object.put("value", mValue);
			object.put("type", mType);
			object.put("uid", mUID);
			return object;
		} catch(Throwable e) {
		}
		return null;
	}

	/**
	 * For example, type 1 yields "file_" plus the MD5 string of the value, and an unknown type 7
	 * yields "type7_" plus the MD5.
	 */
	private String calculateUID() {
		String value;
		switch(mType) {
		case TYPE_FILE:
			value = "file_";
			break;
		case TYPE_URL:
			value = "url_";
			break;
		default:
			value = "type" + mType + "_"; 
		}
		return value + MD5.calculateMD5_string(mValue);
	}
}
