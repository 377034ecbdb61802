/*
 * Holds one chat event (a message, deletion, edit or join) and builds it from the JSON forms it
 * arrives in: history entries, realtime events and push payloads. Each static parse method fills
 * the public fields and sets mDirection from the sender or from a sync marker. For plain or
 * conference text it then runs one content-detection chain: an explicit "extra" block wins, and
 * otherwise sticker, file count, location, voice, contact and video are checked in that order,
 * with the first match kept. Conference text is also searched for a mention of the own JID from
 * ProfileDataManager. Instances sort by mSID only.
 */
package com.brarefen.im.data.messaging;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;

import org.json.JSONObject;

public class MessageInfo implements Comparable<MessageInfo> {
	
	/**
	 * The numeric values matter beyond this file's branches: when a payload carries an "extra"
	 * block, its integer "type" is stored directly into mMessageType and is then read against
	 * these constants.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_SMS = 1;
	public static final int TYPE_MUC = 2;
	public static final int TYPE_DELETE = 3;
	public static final int TYPE_EDIT = 4;
	public static final int TYPE_OUT_FILE = 5;
	public static final int TYPE_ONE_EXTRA_FILE = 6;
	public static final int TYPE_MANY_EXTRA_FILES = 7;
	public static final int TYPE_MAP = 8;
	public static final int TYPE_OUT_VOICE = 9;
	public static final int TYPE_EXTRA_VOICE = 10;
	public static final int TYPE_OUT_VIDEO = 11;
	public static final int TYPE_EXTRA_VIDEO = 12;
	public static final int TYPE_EXTRA_CONTACT = 13;
	public static final int TYPE_FRIEND_JOINED = 14;
	public static final int TYPE_MUC_EVENT = 15;
	public static final int TYPE_STICKER = 16;
	
	public static final int DIRECTION_UNSPECIFIED = 0;
	public static final int DIRECTION_IN = 1;
	public static final int DIRECTION_OUT = 2;
	
	/**
	 * The client-side local id when the payload supplies one; otherwise "" (history, realtime and
	 * push parsers all start from "").
	 */
	public String mUUID;
	/**
	 * Server sequence number parsed from "sid"; it is the only key compareTo uses.
	 */
	public long mSID;
	public long mUnixTime;
	public String mTalker;
	public String mInMucName;
	public String mText;
	/**
	 * History delete and edit entries copy their body here. Realtime and push parsers set it to
	 * "", and parsePushDeleteMessage leaves it null.
	 */
	public String mArgSID;
	/**
	 * Either one of the TYPE_ constants or an integer taken verbatim from an "extra" block.
	 */
	public int mMessageType;
	public String mDeviceInfo;
	/**
	 * Set only for conference messages whose text contains the own-JID user tag checked by
	 * checkForHighlight.
	 */
	public boolean mItIsHighlight;
	public boolean mItIsDeletedRange;
	public int mDirection;
	/**
	 * True only on results of parsePushTextMessage.
	 */
	public boolean mItIsPushTemporary;
	
	/**
	 * True for 12 of the 17 types. SMS, DELETE, EDIT, FRIEND_JOINED and MUC_EVENT give false, as
	 * does any extra-block type outside the constants.
	 */
	public boolean itIsRegularMessage() {
		return (mMessageType == TYPE_NORMAL) || (mMessageType == TYPE_MUC)
				|| (mMessageType == TYPE_OUT_FILE) || (mMessageType == TYPE_ONE_EXTRA_FILE)
				|| (mMessageType == TYPE_MANY_EXTRA_FILES) || (mMessageType == TYPE_MAP)
				|| (mMessageType == TYPE_OUT_VOICE) || (mMessageType == TYPE_EXTRA_VOICE)
				|| (mMessageType == TYPE_OUT_VIDEO) || (mMessageType == TYPE_EXTRA_VIDEO)
				|| (mMessageType == TYPE_EXTRA_CONTACT) || (mMessageType == TYPE_STICKER);
	}
	
	/**
	 * These are the incoming counterparts of the three OUT_ types tested by
	 * itIsOutgoingContentMessage.
	 */
	public boolean itIsContentMessage() {
		return (mMessageType == TYPE_ONE_EXTRA_FILE)
				|| (mMessageType == TYPE_EXTRA_VOICE)
				|| (mMessageType == TYPE_EXTRA_VIDEO);
	}
	
	/**
	 * Static form taking a long, so a stored type value can be tested without an instance; it
	 * checks the same three types as the instance method.
	 */
	public static boolean itIsContentMessage(long message_type) {
		return (message_type == TYPE_ONE_EXTRA_FILE)
				|| (message_type == TYPE_EXTRA_VOICE)
				|| (message_type == TYPE_EXTRA_VIDEO);
	}
	
	public static boolean itIsOutgoingContentMessage(long message_type) {
		return (message_type == TYPE_OUT_FILE)
				|| (message_type == TYPE_OUT_VOICE)
				|| (message_type == TYPE_OUT_VIDEO);
	}
	
	/**
	 * A subset of itIsContentMessage with voice left out.
	 */
	public static boolean itIsMessageWithPreview(long message_type) {
		return (message_type == TYPE_ONE_EXTRA_FILE)
				|| (message_type == TYPE_EXTRA_VIDEO);
	}
	
	/**
	 * Uses the current time from TimeUtils, not a payload timestamp. optString returns "" for
	 * absent keys, so a missing "sid" makes Long.parseLong throw NumberFormatException. mInMucName
	 * stays null.
	 */
	public static MessageInfo parsePushDeleteMessage(JSONObject message) {
		MessageInfo info = new MessageInfo();
		String from = message.optString("from");
		info.mMessageType = TYPE_DELETE;
		info.mUUID = "";
		info.mSID = Long.parseLong(message.optString("sid"));
		info.mUnixTime = TimeUtils.currentUTCNotAutoReset();
		info.mTalker = from;
		info.mDirection = DIRECTION_UNSPECIFIED;
		info.mText = message.optString("text");
		info.mDeviceInfo = "";
		return info;
	}
	
	/**
	 * getString and getLong throw for a missing "type", "sid", "stime", "talker" or "body". The
	 * keys "local-id", "muc-user", "device-type" and "direction" are optional.
	 */
	public static MessageInfo parseHistoryEntry(JSONObject entry)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		
		// An unrecognised type string matches no branch and leaves the default 0, so it is treated
		// as TYPE_NORMAL and goes through content detection below.
		String type = entry.getString("type");
		if (type.equals("message")) {
			info.mMessageType = TYPE_NORMAL;
		} else if (type.equals("muc-message")) {
			info.mMessageType = TYPE_MUC;
		} else if (type.equals("sms")) {
			info.mMessageType = TYPE_SMS;
		} else if (type.equals("deleted")) {
			info.mMessageType = TYPE_DELETE;
		} else if (type.equals("deleted-range")) {
			info.mMessageType = TYPE_DELETE;
			info.mItIsDeletedRange = true;
		} else if (type.equals("edited")) {
			info.mMessageType = TYPE_EDIT;
		} else if (type.equals("joined")) {
			info.mMessageType = TYPE_FRIEND_JOINED;
		}
		
		info.mUUID = "";
		info.mSID = Long.parseLong(entry.getString("sid"));
		
		// A missing "local-id" leaves mUUID as the "" set just above.
		try {
			info.mUUID = entry.getString("local-id");
		} catch (Throwable ex) {
			// empty
		}
		
		info.mUnixTime = entry.getLong("stime");
		info.mTalker = entry.getString("talker");
		info.mInMucName = entry.optString("muc-user");
		info.mText = entry.getString("body");
		info.mDeviceInfo = entry.optString("device-type");
		// For delete and edit entries the body is copied to mArgSID while mText also keeps it.
		if ((info.mMessageType == TYPE_DELETE)
				|| (info.mMessageType == TYPE_EDIT)) {
			info.mArgSID = info.mText;
		}
		
		// optString yields "" when the key is absent, so only the exact value "from" marks a
		// message as incoming; anything else, including a missing key, is outgoing.
		String direction = entry.optString("direction");
		if (info.mMessageType == TYPE_MUC) {
			// In a conference, the own message is recognised by the sender name equalling the own
			// JID; the "direction" key is ignored.
			if (info.mInMucName.equals(ProfileDataManager.getJID())) {
				info.mDirection = DIRECTION_OUT;
			} else {
				info.mDirection = DIRECTION_IN;
			}
			
			if (checkForHighlight(info.mText)) {
				info.mItIsHighlight = true;
			}
			if (LOG.isLogEnabled())
				LOG.DO("MessageInfo",
						"Found MUC message. Has highlight: "
								+ info.mItIsHighlight);
		} else if (info.mMessageType == TYPE_FRIEND_JOINED) {
			info.mDirection = DIRECTION_UNSPECIFIED;
		} else if (direction.equals("from")) {
			info.mDirection = DIRECTION_IN;
		} else {
			info.mDirection = DIRECTION_OUT;
		}
		
		// Only plain and conference texts are reclassified; SMS, delete, edit and join entries
		// keep their type.
		if ((info.mMessageType == TYPE_NORMAL)
				|| (info.mMessageType == TYPE_MUC)) {
			if (entry.has("extra")) {
				JSONObject extra = entry.getJSONObject("extra");
				// Throws if "type" is not a numeric string. The parsed integer replaces
				// mMessageType directly, and mText becomes the serialized data.
				int extra_type = Integer.parseInt(extra.getString("type"));
				String extra_data;
				// "data" may be a JSON array or an object. The array read is tried first, and its
				// failure falls back to the object read, which throws if "data" is neither.
				try {
					extra_data = extra.getJSONArray("data").toString();
				} catch (Throwable ex1) {
					extra_data = extra.getJSONObject("data").toString();
				}
				info.mMessageType = extra_type;
				info.mText = extra_data;
			} else if (FilesProcessor.detectStickerInMessage(info.mText)) {
				info.mMessageType = TYPE_STICKER;
			} else {
				int files_found = FilesProcessor
						.detectFilesCountInMessage(info.mText);
				// Zero falls through to the remaining detectors; if none match, the type stays
				// TYPE_NORMAL or TYPE_MUC.
				if (files_found == 1) {
					info.mMessageType = TYPE_ONE_EXTRA_FILE;
				} else if (files_found > 1) {
					info.mMessageType = TYPE_MANY_EXTRA_FILES;
				} else {
					if (MapMessage.itIsLocationMessage(info.mText)) {
						info.mMessageType = TYPE_MAP;
					} else if (FilesProcessor.detectVoiceMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VOICE;
					} else if (ContactMessage.detectContactMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_CONTACT;
					} else if (FilesProcessor.detectVideoMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VIDEO;
					}
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Every string field is set to "" so none is null. The "ts" value must be a numeric string, or
	 * parseLong throws.
	 */
	public static MessageInfo parseJoinedRealtimeMessage(JSONObject message)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		info.mMessageType = TYPE_FRIEND_JOINED;
		info.mArgSID = "";
		info.mUUID = "";
		info.mInMucName = "";
		info.mDeviceInfo = "";
		info.mText = "";
		
		info.mTalker = message.getString("from");
		info.mSID = Long.parseLong(message.getString("sid"));
		info.mUnixTime = Long.parseLong(message.getString("ts"));
		info.mDirection = DIRECTION_UNSPECIFIED;
		
		return info;
	}
	
	/**
	 * "with" names the chat and "deleted" goes into mText, while mArgSID stays "", unlike the
	 * history form.
	 */
	public static MessageInfo parseRealtimeDeleteMessage(JSONObject message)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		info.mTalker = message.getString("with");
		info.mMessageType = TYPE_DELETE;
		info.mArgSID = "";
		info.mUUID = "";
		
		info.mSID = Long.parseLong(message.getString("sid"));
		info.mUnixTime = Long.parseLong(message.getString("ts"));
		info.mInMucName = "";
		info.mDeviceInfo = "";
		info.mText = message.getString("deleted");
		
		// e.g. a "deleted" value of "5;9" sets the flag to true, while "5" sets it to false.
		info.mItIsDeletedRange = (info.mText.indexOf(';') >= 0);
		
		// Only the presence of "from_global_id" is checked; its value is not read. Its presence
		// makes the event outgoing.
		boolean it_is_sync = message.has("from_global_id");
		if (it_is_sync) {
			info.mDirection = DIRECTION_OUT;
		} else {
			info.mDirection = DIRECTION_IN;
		}
		
		return info;
	}
	
	public static MessageInfo parseRealtimeTextMessage(JSONObject message)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		
		info.mTalker = message.getString("with");
		// Conference versus direct is decided from "with" by JID.itIsConference; the sender inside
		// a conference comes from "from".
		info.mMessageType = JID.itIsConference(info.mTalker) ? TYPE_MUC
				: TYPE_NORMAL;
		info.mArgSID = "";
		info.mUUID = "";
		
		info.mSID = Long.parseLong(message.getString("sid"));
		info.mUnixTime = Long.parseLong(message.getString("ts"));
		info.mInMucName = message.optString("from");
		info.mDeviceInfo = message.optString("deviceType");
		info.mText = message.getString("body");
		
		boolean it_is_sync = message.has("from_global_id");
		
		try {
			info.mUUID = message.getString("localId");
		} catch (Throwable ex) {
			// empty
		}
		
		if (info.mMessageType == TYPE_MUC) {
			// A synced event counts as outgoing even when "from" differs from the own JID.
			if (info.mInMucName.equals(ProfileDataManager.getJID()) || it_is_sync) {
				info.mDirection = DIRECTION_OUT;
			} else {
				info.mDirection = DIRECTION_IN;
			}
			
			if (checkForHighlight(info.mText)) {
				info.mItIsHighlight = true;
			}
			if (LOG.isLogEnabled())
				LOG.DO("MessageInfo",
						"Found MUC message. Has highlight: "
								+ info.mItIsHighlight);
		} else if (info.mMessageType == TYPE_FRIEND_JOINED) {
			info.mDirection = DIRECTION_UNSPECIFIED;
		} else if (it_is_sync) {
			info.mDirection = DIRECTION_OUT;
		} else {
			info.mDirection = DIRECTION_IN;
		}
		
		if ((info.mMessageType == TYPE_NORMAL)
				|| (info.mMessageType == TYPE_MUC)) {
			// Extra handling and the detector chain match parseHistoryEntry; only the sticker
			// logging is added.
			if (message.has("extra")) {
				JSONObject extra = message.getJSONObject("extra");
				int extra_type = Integer.parseInt(extra.getString("type"));
				String extra_data;
				try {
					extra_data = extra.getJSONArray("data").toString();
				} catch (Throwable ex1) {
					extra_data = extra.getJSONObject("data").toString();
				}
				info.mMessageType = extra_type;
				info.mText = extra_data;
			} else if (FilesProcessor.detectStickerInMessage(info.mText)) {
				info.mMessageType = TYPE_STICKER;
				if (LOG.isLogEnabled())
					LOG.DO("Stickers", "Sticker detected in " + info.mTalker);
			} else {
				if (LOG.isLogEnabled())
					LOG.DO("Stickers", "Sticker not detected in "
							+ info.mTalker);
				int files_found = FilesProcessor
						.detectFilesCountInMessage(info.mText);
				if (files_found == 1) {
					info.mMessageType = TYPE_ONE_EXTRA_FILE;
				} else if (files_found > 1) {
					info.mMessageType = TYPE_MANY_EXTRA_FILES;
				} else {
					if (MapMessage.itIsLocationMessage(info.mText)) {
						info.mMessageType = TYPE_MAP;
					} else if (FilesProcessor.detectVoiceMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VOICE;
					} else if (ContactMessage.detectContactMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_CONTACT;
					} else if (FilesProcessor.detectVideoMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VIDEO;
					}
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Any "with" key makes this throw RuntimeException. The timestamp key here is "time", not the
	 * "ts" used by the realtime parser.
	 */
	public static MessageInfo parsePushJoinedRealtimeMessage(JSONObject message)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		info.mMessageType = TYPE_FRIEND_JOINED;
		
		boolean it_is_sync = message.has("with");
		if (it_is_sync) {
			throw new RuntimeException(
					"Joined message can not be sync");
		}
		
		info.mArgSID = "";
		info.mUUID = "";
		info.mInMucName = "";
		info.mDeviceInfo = "";
		info.mText = "";
		
		info.mTalker = message.getString("from");
		info.mSID = Long.parseLong(message.getString("sid"));
		info.mUnixTime = Long.parseLong(message.getString("time"));
		info.mDirection = DIRECTION_UNSPECIFIED;
		
		return info;
	}
	
	/**
	 * Uses different keys from the realtime form: "with" marks a sync and supplies the talker
	 * (otherwise "from" does), and time, text, sender and device come from "time", "text",
	 * "muc-user" and "device".
	 */
	public static MessageInfo parsePushTextMessage(JSONObject message)
			throws Throwable {
		
		MessageInfo info = new MessageInfo();
		
		boolean it_is_sync = message.has("with");
		
		info.mTalker = it_is_sync ? message.getString("with") : message
				.getString("from");
		info.mMessageType = JID.itIsConference(info.mTalker) ? TYPE_MUC
				: TYPE_NORMAL;
		info.mArgSID = "";
		info.mUUID = "";
		info.mSID = Long.parseLong(message.getString("sid"));
		info.mUnixTime = Long.parseLong(message.getString("time"));
		info.mInMucName = message.optString("muc-user");
		info.mDeviceInfo = message.optString("device");
		info.mText = message.getString("text");
		
		if (info.mMessageType == TYPE_MUC) {
			if (info.mInMucName.equals(ProfileDataManager.getJID()) || it_is_sync) {
				info.mDirection = DIRECTION_OUT;
			} else {
				info.mDirection = DIRECTION_IN;
			}
			
			if (checkForHighlight(info.mText)) {
				info.mItIsHighlight = true;
			}
			
			if (LOG.isLogEnabled())
				LOG.DO("MessageInfo",
						"Found MUC message. Has highlight: "
								+ info.mItIsHighlight);
		} else {
			if (it_is_sync) {
				info.mDirection = DIRECTION_OUT;
			} else {
				info.mDirection = DIRECTION_IN;
			}
		}
		
		if ((info.mMessageType == TYPE_NORMAL)
				|| (info.mMessageType == TYPE_MUC)) {
			if (message.has("extra")) {
				JSONObject extra = message.getJSONObject("extra");
				int extra_type = Integer.parseInt(extra.getString("type"));
				String extra_data;
				try {
					extra_data = extra.getJSONArray("data").toString();
				} catch (Throwable ex1) {
					extra_data = extra.getJSONObject("data").toString();
				}
				info.mMessageType = extra_type;
				info.mText = extra_data;
			} else if (FilesProcessor.detectStickerInMessage(info.mText)) {
				info.mMessageType = TYPE_STICKER;
				if (LOG.isLogEnabled())
					LOG.DO("Stickers", "Sticker detected in " + info.mTalker);
			} else {
				if (LOG.isLogEnabled())
					LOG.DO("Stickers", "Sticker not detected in "
							+ info.mTalker);
				int files_found = FilesProcessor
						.detectFilesCountInMessage(info.mText);
				if (files_found == 1) {
					info.mMessageType = TYPE_ONE_EXTRA_FILE;
				} else if (files_found > 1) {
					info.mMessageType = TYPE_MANY_EXTRA_FILES;
				} else {
					if (MapMessage.itIsLocationMessage(info.mText)) {
						info.mMessageType = TYPE_MAP;
					} else if (FilesProcessor.detectVoiceMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VOICE;
					} else if (ContactMessage.detectContactMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_CONTACT;
					} else if (FilesProcessor.detectVideoMessage(info.mText)) {
						info.mMessageType = TYPE_EXTRA_VIDEO;
					} else if (info.mText.startsWith("[extra ver")) {
						return null;
					}
				}
			}
		}
		
		// Set after classification, so only non-null push results carry the flag.
		info.mItIsPushTemporary = true;
		
		return info;
	}
	
	/**
	 * Orders by mSID alone: SIDs 7 and 9 give -1, and equal SIDs give 0 whatever the other fields
	 * hold.
	 */
	@Override
	public int compareTo(MessageInfo another) {
		if (this.mSID < another.mSID) {
			return -1;
		}
		if (this.mSID > another.mSID) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Null or empty text gives false. Otherwise it looks anywhere in the text for [user="<own
	 * JID>"], reading ProfileDataManager.getJID() on each call.
	 */
	public static boolean checkForHighlight(String muc_text) {
		return StringUtils.isEmpty(muc_text) ? false
				: muc_text.indexOf("[user=\""
						+ ProfileDataManager.getJID() + "\"]") >= 0;
	}

}
