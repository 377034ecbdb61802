/*
 * Base type for chat list entries. It holds the partner id, direction, UTC creation time, text and
 * two identifiers: a locally generated UUID and a sid. It also supplies text, clipboard, quoting,
 * ordering and debug helpers. Subclasses supply the preview, message type, bubble color and how
 * the entry is written into a history container. The identifier setters interact: injectUUID
 * clears the sid, so a sid injected afterwards survives while one injected before it is lost. A
 * list of filter classes records which message filters have already processed this entry.
 */
package com.brarefen.im.data.messaging.messages;

import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.messaging.MessagesFilters;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.Clipboard;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;

import java.util.ArrayList;
import java.util.UUID;

public abstract class Message implements AdapterRenderable, Comparable<Message> {

	/**
	 * Type codes for the concrete entries. The values are not contiguous, and TYPES_COUNT (41) is
	 * larger than the highest code listed here (38).
	 */
	public static final int TYPE_TEXT                 =  0;
	public static final int TYPE_MORE_HISTORY         =  4;
	public static final int TYPE_DATE_MARKER          =  5;
	public static final int TYPE_OUT_FILE             =  6;
	public static final int TYPE_ONE_EXTRA_FILE       =  7;
	
	public static final int TYPE_MANY_EXTRA_FILES     = 10;	
	public static final int TYPE_MAP                  = 13;
	
	public static final int TYPE_OUT_VOICE            = 22;
	public static final int TYPE_EXTRA_VOICE          = 23;
	public static final int TYPE_OUT_VIDEO            = 26;
	public static final int TYPE_EXTRA_VIDEO          = 27;
	public static final int TYPE_EXTRA_CONTACT        = 30;
	public static final int TYPE_ONE_EXTRA_IMAGE      = 19;
	public static final int TYPE_OUT_IMAGE            = 16;
	public static final int TYPE_FRIEND_JOINED        = 33;
	public static final int TYPE_BOTTOM_PANEL         = 34;
	public static final int TYPE_READED_NOTIFY        = 35;
	public static final int TYPE_DEVICE_INFO          = 36;
	public static final int TYPE_MUC_EVENT            = 37;
	public static final int TYPE_STICKER              = 38;

	public static final int TYPES_COUNT = 41;

	/**
	 * Holds each filter class at most once, so checkFilterIsApplied answers by identity of the
	 * class, not of a filter instance.
	 */
	private final ArrayList<Class<? extends MessagesFilters.MessageFilter>> mAppliedFilters = new ArrayList<Class<? extends MessagesFilters.MessageFilter>>();

	/**
	 * The contains check keeps the list duplicate-free, so marking the same filter twice leaves a
	 * single entry.
	 */
	public final void markFilterAsApplied(Class<? extends MessagesFilters.MessageFilter> filter) {
		if(!mAppliedFilters.contains(filter)) {
			mAppliedFilters.add(filter);
		}
	}
	
	public final boolean checkFilterIsApplied(Class<? extends MessagesFilters.MessageFilter> filter) {
		return (mAppliedFilters.contains(filter));
	}
	
	public final void removeFiltersMarks() {
		mAppliedFilters.clear();
	}

	/**
	 * A standard random UUID string has 36 characters including four dashes, so the result is 32
	 * hex characters.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Replacing the UUID also resets the sid to 0, which makes hasSid false until injectSid is
	 * called again.
	 */
	public final void injectUUID(String uuid) {
		mUUID = uuid;
		mSid = 0;
	}

	/**
	 * A sid of 0 is ignored, so an existing sid is never cleared through this method.
	 */
	public final void injectSid(long sid) {
		if(sid != 0) {
			mSid = sid;
		}
	}

	/**
	 * A time of 0 is ignored and the creation time set by the constructor is kept.
	 */
	public final void injectTimestampUTC(long time) {
		if(time != 0) {
			mTimestamp = time;
		}
	}

	/**
	 * Formats getTimestamp, which is local time, not the stored UTC value.
	 */
	public final String getFormattedTime() {
		return StringUtils.getHMTimeFormattedString(getTimestamp());
	}

	public boolean isUnsupported() {
		return mAsUnsupported;
	}

	/**
	 * Only a strictly positive sid counts, so 0 and negative values both read as missing.
	 */
	public final boolean hasSid() {
		return ((mSid > 0) ? true : false);
	}
	
	public final boolean hasCorrectSid() {
		return (hasSid());
	}

	public final long getSid() {
		return mSid;
	}

	public final String getUUID() {
		return mUUID;
	}


	public final void setForcePostWithoutNotify(boolean value) {
		mForcePutWithoutNotify = value;
	}

	public final boolean isNotifyNeeded() {
		return !mForcePutWithoutNotify;
	}

	public boolean isNeedToStoreInHistory() {
		return false;
	}

	public abstract boolean hasPreview();
	public abstract String getPreview();

	public boolean itHasText() {
		return false;
	};

	public boolean allowFilters() {
		return false;
	}

	/**
	 * Возвращает признак необходимости отображения смайликов
	 * @return true, если требуется преобразование текстовых таблиц смайликов
	 */
	public boolean needSmileys() {
		return false;
	}
	
	/**
	 * Возвращает признак кэширования пузыря, в котором находится сообщение
	 * @return true, если требуется кэшировать пузырь
	 */
	public boolean useCachedBubbleScheme() {
		return false;
	}

	protected String mUUID;
	protected long mSid;
	/**
	 * Public flags that MessagesInflater sets directly. mForcePutWithoutNotify is read back
	 * inverted by isNotifyNeeded.
	 */
	public boolean mForcePutWithoutNotify;
	public boolean mTemporaryPush;

	public int getDirection() {
		return mDirection;
	}

	public String getPartnerId() {
		return mPartnerId;
	}

	/**
	 * Direction 2 is outgoing and 1 is incoming. The constructors leave it at 0, so a fresh entry
	 * is neither until a subclass sets it.
	 */
	public boolean isOutgoing() {
		return (mDirection == 2);
	}

	public boolean isIncoming() {
		return (mDirection == 1);
	}

	public boolean isSent() {
		return false;
	}

	public boolean isDelivered() {
		return false;
	}

	/**
	 * @return message type
	 */
	public abstract int getMessageType();

	public abstract boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container);

	/**
	 * Adds the time zone offset to the stored UTC value. compareTo and getUTCTimestamp work on the
	 * raw UTC value instead.
	 */
	public long getTimestamp() {
		return mTimestamp + TimeUtils.getTimeZoneOffset();
	}

	public long getUTCTimestamp() {
		return mTimestamp;
	}

	public boolean isSpanned() {
		return (mSpannedText != null);
	}

	public void setSpannedText(CharSequence spannable){
		mSpannedText = spannable;

	}

	public String getText() {
		return mText;
	}

	/**
	 * Prefers the parsed spanned text and falls back to the plain text when
	 * StringUtils.isZeroLength reports the spanned text as empty.
	 */
	public CharSequence getAvailableText() {
		return (StringUtils.isZeroLength(mSpannedText) ? mText: mSpannedText);
	}

	public void onMessageClicked() {
	}

	public String copy() {
		String msg_text = getAvailableText().toString();
		Clipboard.put(msg_text);
		return msg_text;
	}

	/**
	 * Prefixes every line with a guillemet and a space, so "a\nb" becomes "» a\n» b".
	 */
	public CharSequence quote() {
		String quoted_text = getAvailableText().toString();
		return "\u00BB " + quoted_text.replace("\n","\n\u00BB ");
	}

	public abstract int getBubbleColor();

	@Override
	public int compareTo(Message another) {
		if (mTimestamp < another.mTimestamp) {
			return -1;
		} else if (mTimestamp > another.mTimestamp) {
			return 1;
		}

		return 0;
	}
	
	/**
	 * Debug summary that reports only the text length, never its content, and ends with a dashed
	 * separator.
	 */
	public String generateInfo() {
		StringBuilder buf = new StringBuilder();

		buf.append("Class: ").append(getClass().getName()).append('\n');
		buf.append("Partner: ").append(mPartnerId).append('\n');
		buf.append("Hash: ").append(this.hashCode()).append('\n');
		
		if(mText != null) {
			buf.append("Text: [string with length ").append(mText.length()).append(" chars]").append('\n');
		}
		
		buf.append("Direction: ").append(getDirection()).append('\n');
		
		buf.append("Sid: ").append(mSid).append('\n');
		buf.append("-----");
		
		return buf.toString();
	}

	protected String mPartnerId; 	// контакт, которому адресовано сообщение/от которого пришло
	protected int mDirection;		// направление сообщения: входящее/исходящее
	protected long mTimestamp; 		// время создания
	protected String mText;			// текст сообщения, если требуется
	protected CharSequence mSpannedText;// разобранный текст
	protected boolean mAsUnsupported; // признак неподдерживаемого мессаджа

	/**
	 * Stamps the current UTC time and a fresh UUID. The sid stays 0 and the direction 0 until they
	 * are set or injected.
	 */
	protected Message(String partner_id){
		mPartnerId = partner_id;
		mDirection = 0;
		mTimestamp = TimeUtils.currentUTC();
		mUUID = generateUUID();
	}

	protected Message(String partner_id, long custom_timestamp) {
		mPartnerId = partner_id;
		mDirection = 0;
		mTimestamp = custom_timestamp;
		mUUID = generateUUID();
	}
}
