/*
 * Static text helpers for an Android messaging app: input checks (IDs, phone-like strings, names),
 * hex and UTF-16 conversion, escaping and unescaping, splitting and replacing, file-name parsing,
 * size labels, and timestamp formatting. Every time formatter pins its zone to GMT+0, so output
 * shows the UTC fields of the stamp whatever the device zone is. The 12/24-hour and system-date
 * helpers read device settings through TalkApplication.INSTANCE, so that instance must exist
 * before they run. Several methods reuse static buffers under synchronized blocks; replace keeps
 * one tool per thread id in a locked map.
 */
package com.brarefen.im.utils;

import android.os.Build;

import com.brarefen.im.main.TalkApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class StringUtils {
	
	private static final String mDecimalMask = "%d";
	
	/**
	 * True only for 1 to 31 characters; null, empty and anything of 32 or more characters are
	 * rejected.
	 */
	public static boolean isSid(String sid) {
		return sid != null && sid.length() > 0 && sid.length() < 32;
	}
	
	public static final boolean isZeroLength(final CharSequence string) {
		return string == null || string.length() == 0;
	}

	public static final boolean isZeroLength(final String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * Goes through toString into the String overload, so whitespace-only text counts as empty
	 * here, unlike isZeroLength.
	 */
	public static final boolean isEmpty(final CharSequence string) {
		return (string == null ? true : isEmpty(string.toString()));
	}

	public static final boolean isEmpty(final String string) {
		return string == null || string.trim().length() == 0;
	}
	
	/**
	 * Two nulls compare equal, exactly one null gives false, and otherwise String.equals decides.
	 */
	public static boolean isEqualsSafe(String left, String right) {
		if (left == null && right != null || left != null && right == null) {
			return false;
		}
		
		return left == null || left.equals(right);
	}
	
	/**
	 * An empty string returns true because the loop never runs. Character.isDigit also accepts
	 * non-ASCII Unicode digits.
	 */
	public static boolean isAllDigits(String string) {
		final int length = string.length();
		for (int i = 0; i < length; i++) {
			if (!Character.isDigit(string.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Spaces, dashes, parentheses and any whitespace are skipped, digits are allowed, and at most
	 * one '+' may appear anywhere. For example "+1 (555) 12-34" is true and "1+2+3" fails at the
	 * second plus. An empty string is true.
	 */
	public static boolean isPossiblePhone(String string) {
		boolean plus_found = false;
		
		final int length = string.length();
		for (int i = 0; i < length; i++) {
			final char c = string.charAt(i);
			
			if (c == ' ' || c == '-' || c == '(' || c == ')' || Character.isWhitespace(c)) {
				continue;
			} else if (c == '+') {
				if (plus_found) {
					return false;
				} else {
					plus_found = true;
				}
			} else if (Character.isDigit(c)) {
				continue;
			} else {
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * Keeps only digit characters, e.g. "(555) 12-34" gives "5551234"; null or empty gives "".
	 */
	public static final String extractNumbers(String string) {
		String result = "";
		
		if (string == null || string.length() == 0) {
			return result;
		}
		
		StringBuilder buf = new StringBuilder();
		
		final int length = string.length();
		for (int i = 0; i < length; i++) {
			final char c = string.charAt(i);
			if (Character.isDigit(c)) {
				buf.append(c);
			}
		}
		
		result = buf.toString();
		
		return result; 
	}
	
	/**
	 * Emits two lowercase hex digits per byte, high nibble first. The do-while runs twice: the
	 * first test sees two_halfs 0 (0 < 1), the second sees 1 and stops.
	 */
	public static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// The byte is sign-extended to int before the shift, so the mask is needed: 0xA5 is
			// -91, and after >>> 4 and & 0x0F the result is 10, which prints as 'a'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte  - 10)));
				
				// Loads the low nibble for the second pass; for 0xA5 this is 5, giving "a5".
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	} 
	
	/**
	 * Builds a new SimpleDateFormat per call, so nothing is shared between callers; the pattern
	 * follows the default locale.
	 */
	private static final String formatDate(long stamp, String scheme) {
		@SuppressWarnings("deprecation")
		Date date = new Date(stamp);
		SimpleDateFormat format = new SimpleDateFormat(scheme);
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return format.format(date);
	} 
	
	public static final String getChatOldTimeFormattedString(long stamp) {
		return formatDate(stamp, "EE, d MMM");
	}

	public static final String getSmallDWYTimeFormattedStringSys(long stamp) {
		// Uses the device's chosen short date order through the application context.
		java.text.DateFormat date_format = android.text.format.DateFormat.getDateFormat(TalkApplication.INSTANCE);
		date_format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		Date date = new Date();
		date.setTime(stamp);
		return date_format.format(date);
	}
		
	/**
	 * Joins the hour-minute string and the short date with ", ".
	 */
	public static final String getFastMessageTimeFormattedString(long stamp) {
		return getHMTimeFormattedString(stamp).concat(", ").concat(getDWYTimeFormattedShortString(stamp));	
	}
	
	/**
	 * Passing -1 for seconds makes the builder leave out the ":ss" part.
	 */
	public static final String getHMTimeFormattedString(long stamp) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		c.setTimeInMillis(stamp);
		
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		
		return buildHMSysSettingsBasedString(hours, minutes, -1, false);
	}
	
	public static final String getHMSTimeFormattedString(long stamp) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		c.setTimeInMillis(stamp);
		
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		
		return buildHMSysSettingsBasedString(hours, minutes, seconds, false);
	}
	
	/**
	 * normalized_hours is not used here and false is passed on; include_seconds false maps to -1
	 * so seconds are left out.
	 */
	public static String buildHMSysSettingsBasedString(long millis, boolean normalized_hours, boolean include_seconds) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		c.setTimeInMillis(millis);
		
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		
		return buildHMSysSettingsBasedString(hours, minutes, !include_seconds ? -1 : seconds, false);
	}
	
	/**
	 * Picks 24- or 12-hour output from the device setting, fills a GMT calendar with the given
	 * fields, and formats it with android.text.format.DateFormat. A negative seconds value leaves
	 * out ":ss"; normalized_hours is not read.
	 */
	public static String buildHMSysSettingsBasedString(int hours24, int minutes, int seconds, boolean normalized_hours) {
		String result;
		
		if (android.text.format.DateFormat.is24HourFormat(TalkApplication.INSTANCE)) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			StringBuilder format = new StringBuilder();
			// The hour pattern letter is chosen by API level: "kk" up to 17, "HH" above it.
			if (Build.VERSION.SDK_INT <= 17) {
				format.append("kk");
			} else {
				format.append("HH");
			}
			format.append(":mm");
			c.set(Calendar.HOUR_OF_DAY, hours24);
			c.set(Calendar.MINUTE, minutes);
			
			if (seconds >= 0) {
				c.set(Calendar.SECOND, seconds);
				format.append(":ss");
			}
			
			result = android.text.format.DateFormat.format(format, c).toString();
		} else {
			// The 12-hour value from TimeUtils goes into Calendar.HOUR, and AM_PM is set from
			// TimeUtils.isPM so the calendar matches hours24.
			int hours12 = TimeUtils.hours24To12(hours24);
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			StringBuilder format = new StringBuilder();
			format.append("hh:mm");
			c.set(Calendar.HOUR, hours12);
			c.set(Calendar.MINUTE, minutes);
			c.set(Calendar.AM_PM, TimeUtils.isPM(hours24) ? 1 : 0);
			
			if (seconds >= 0) {
				c.set(Calendar.SECOND, seconds);
				format.append(":ss");
			}
			
			// In RTL layouts the marker comes from the pattern letter A through the formatter;
			// otherwise a literal " AM" or " PM" is appended after formatting.
			if (FastResources.itIsRTL()) {
				format.append(" A");
			}
			
			if (FastResources.itIsRTL()) {
				result = android.text.format.DateFormat.format(format, c).toString();
			} else {
				result = android.text.format.DateFormat.format(format, c).toString()
					+ (TimeUtils.isPM(hours24) ? " PM" : " AM");
			}
		}
		
		return result;
	}
	
	/**
	 * fancy gives the long date, three spaces, then H:M:S; otherwise a pattern with no slashes or
	 * colons, e.g. stamp 0 gives "01-01-1970_00-00-00".
	 */
	public static final String getHMSDWYTimeFormattedString(long stamp, boolean fancy) {
		return fancy ? (
				getDWYTimeFormattedString(stamp) + "   " + getHMSTimeFormattedString(stamp)
			) : formatDate(stamp, "dd-MM-yyyy_HH-mm-ss"
		);
	}
	
	/**
	 * Long date style in the default locale, read in GMT.
	 */
	public static final String getDWYTimeFormattedString(long stamp) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		format.format(new Date(stamp));
		return format.format(new Date(stamp));
	}
	
	public static final String getDWYTimeFormattedShortString(long stamp) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		format.format(new Date(stamp));
		return format.format(new Date(stamp));
	}
	
	public static final String getQuoteTimeFormattedString(long stamp) {
		return "[" + getHMTimeFormattedString(stamp) + "]";
	}
	
	/**
	 * One Date and one formatter are reused on every call, so each call resets the date's time
	 * before formatting.
	 */
	private static final Date mLOGEntry_format_date = new Date();
	private static final SimpleDateFormat mLOGEntry_format = new SimpleDateFormat("[MM-dd HH:mm:ss.SSS]");
	
	public static final String getLOGEntryFormattedString(long stamp) {
		mLOGEntry_format_date.setTime(stamp);
		mLOGEntry_format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return mLOGEntry_format.format(mLOGEntry_format_date);
	}
	
	@SuppressWarnings("unused")
	public static final String getLOGFormattedString(long stamp) {
		// Stamp 0 gives "[1970-01-01_00-00-00.000]".
		return formatDate(stamp, "[yyyy-MM-dd_HH-mm-ss.SSS]");
	}
	
	/**
	 * True only when where equals what in full: same length and the same characters.
	 */
	public static final boolean lightCompare(String what, String where) {
		return advancedLightCompare(what, where, 0, what.length(), 0, where.length());
	}
	
	/**
	 * Matches all of what against where[where_start, where_end); e.g. ("bc", "abcd", 1, 3) is
	 * true.
	 */
	public static final boolean lightCompare(String what, String where, int where_start, int where_end) {
		return advancedLightCompare(what, where, 0, what.length(), where_start, where_end);
	}
	
	public static final boolean lightCompareIgnoreCase(String what, String where) {
		return advancedLightCompareIgnoreCase(what, where, 0, what.length(), 0, where.length());
	}
	
	public static final boolean lightCompareIgnoreCase(String what, String where, int where_start, int where_end) {
		return advancedLightCompareIgnoreCase(what, where, 0, what.length(), where_start, where_end);
	}
	
	/**
	 * Null strings, reversed ranges or ranges of different length give false; otherwise characters
	 * are compared pairwise. Two empty ranges give true. Indices past the string end throw
	 * StringIndexOutOfBoundsException.
	 */
	public static final boolean advancedLightCompare(String what, String where, int what_start, int what_end, 
			int where_start, int where_end) {
		boolean result = true;
		
		if (what == null || where == null || where_end < where_start 
				|| what_end < what_start || (what_end - what_start) != (where_end - where_start)) {
			result = false;
		}
		
		if (result) {
			for (int i = where_start, j = what_start; i < where_end && j < what_end; i++, j++) {
				if (where.charAt(i) != what.charAt(j)) {
					return false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same checks as advancedLightCompare, but each pair of chars is lowercased one at a time with
	 * Character.toLowerCase before comparing.
	 */
	public static final boolean advancedLightCompareIgnoreCase(String what, String where, int what_start, int what_end, 
			int where_start, int where_end) {
		boolean result = true;
		
		if (what == null || where == null || where_end < where_start 
				|| what_end < what_start || (what_end - what_start) != (where_end - where_start)) {
			result = false;
		}
		
		if (result) {
			for (int i = where_start, j = what_start; i < where_end && j < what_end; i++, j++) {
				if (Character.toLowerCase(where.charAt(i)) != Character.toLowerCase(what.charAt(j))) {
					return false;
				}
			}
		}
		
		return result;
	}
	
	/*
	 * Substring replacement working on a reusable buffer, one instance per thread.
	 */
	private static class StringReplaceTool {
		private final StringBuffer buf;
		
		public StringReplaceTool() {
			buf = new StringBuffer();
		}
		
		/**
		 * Scans the buffer left to right; at each index where part matches, it splices in new_part
		 * and jumps past it, so inserted text is never rescanned. For example replace("aaa", "a",
		 * "aa") gives "aaaaaa".
		 */
		private String replace(String source, String part, String new_part) {
			buf.setLength(0);
			buf.append(source);
			for (int i = 0; i < buf.length(); i++) {
				check_pos: {
					for (int j = 0; j < part.length(); j++) {
						// The i + j bound stops a partial match at the end of the buffer from
						// reading past it.
						if (i + j < buf.length() && buf.charAt(i + j) == part.charAt(j)) {
							continue;
						} else {
							break check_pos;
						}
					}
					
					buf.replace(i, part.length() + i, new_part);
					// Minus one offsets the loop's i++, so scanning resumes right after the
					// inserted text.
					i += new_part.length() - 1;
				}
			}
			
			return buf.toString();
		}
	}
	/**
	 * Maps a thread id to its own tool, so that thread's buffer is never shared.
	 */
	private static final Map<Long, StringReplaceTool> mThreadPersonalReplacers = new HashMap<Long, StringReplaceTool>();
	
	/**
	 * Only the map lookup and insert are locked; the replacement itself runs outside the lock on
	 * the calling thread's own tool.
	 */
	public static final String replace(String source, String part, String new_part) {
		final long thread_id = Thread.currentThread().getId();
		StringReplaceTool tool;
		synchronized (mThreadPersonalReplacers) {
			tool = mThreadPersonalReplacers.get(thread_id);
			if (tool == null) {
				tool = new StringReplaceTool();
				mThreadPersonalReplacers.put(thread_id, tool);
			}
		}
		return tool.replace(source, part, new_part);
	}
	
	/**
	 * The int is sign-extended to long, so the upper 32 bits are set only for negative values; the
	 * result is true only when character is negative.
	 */
	public static final boolean isDoubleUnicode32(int character) {
		return (character & (~0xFFFFFFFFL)) != 0L;
	}
	
	/**
	 * Splits the long into four 16-bit chars from high to low and appends only the nonzero ones.
	 * For example 0x0041004200000043 gives "ABC".
	 */
	public static final String fromUnicode64(long characters) {
		char char1 = (char) ((characters & (~0xFFFFFFFFFFFFL)) >> 48);
		char char2 = (char) ((characters & (0xFFFF00000000L)) >> 32);
		char char3 = (char) ((characters & (0xFFFF0000L)) >> 16);
		char char4 = (char) (characters & (0xFFFFL));
		
		StringBuilder buf = new StringBuilder();
		if (char1 > 0) buf.append(String.valueOf(char1));
		if (char2 > 0) buf.append(String.valueOf(char2));
		if (char3 > 0) buf.append(String.valueOf(char3));
		if (char4 > 0) buf.append(String.valueOf(char4));
		
		return buf.toString();
	}
	
	/**
	 * Rejects values above 0x10FFFF (1114111) and the surrogate range. Above 0xFFFF it builds a
	 * UTF-16 pair: 0x1F600 minus 0x10000 is 62976; 62976 / 1024 = 61 gives 0xD83D, and 62976 %
	 * 1024 = 512 gives 0xDE00.
	 */
	public static final String fromUnicode32(int character) {
		if (character > 1114111 || character >= 0xD800 && character <= 0xDFFF) {
			throw new IllegalArgumentException();
		}
		
		if (character < 0x10000) {
			return String.valueOf((char) character);
		} else {
			character -= 0x10000;
			char high_surrogate = (char) (0xD800 + (character / 1024));
			char low_surrogate = (char) (0xDC00 + (character % 1024));
			return String.valueOf(high_surrogate) + String.valueOf(low_surrogate);
		}
	}
	
	/**
	 * States of the unescape reader: copying text, or collecting the four hex characters after a
	 * backslash-u.
	 */
	private static final int READER_MODE_NORMAL = 0;
	private static final int READER_MODE_UNICODE = 1;
	
	public static final String unescapeUnicodeCharacters(String source) {
		StringBuilder buf = new StringBuilder(source.length()); 
		StringBuilder unicode_helper = new StringBuilder(4);
		
		try {
			int source_length = source.length();
			int current_mode = READER_MODE_NORMAL;
			boolean last_is_slash = false;
			int unicode_symbol_index = 0;
			for (int i = 0; i < source_length; i++) {
				final char c = source.charAt(i);
				switch (current_mode) {
					case READER_MODE_NORMAL:
						// The backslash itself is not copied to the output, except as part of an
						// escape whose four characters are not valid hex.
						if (c == '\\') {
							last_is_slash = true;
						} else if (c == 'u' && last_is_slash) {
							current_mode = READER_MODE_UNICODE;
							unicode_helper.setLength(0);
							unicode_symbol_index = 0;
						} else {
							last_is_slash = false;
							buf.append(c);
						}
						break;
					case READER_MODE_UNICODE:
						if (unicode_symbol_index < 4) {
							unicode_helper.append(c);
							unicode_symbol_index++;
							if (unicode_symbol_index == 4) {
								current_mode = READER_MODE_NORMAL;
								last_is_slash = false;
								try {
									final int unicode_symbol = Integer.parseInt(unicode_helper.toString(), 16);
									buf.append((char) unicode_symbol);
								} catch (NumberFormatException e) {
									buf.append("\\u").append(unicode_helper);
								}
							}
						}
						break;
				}
			}
		} catch (Throwable t) {
			//do nothing
		}
		
		return buf.toString();
	}
	
	/**
	 * Shared output buffer for escapeForJSON; it is only touched while synchronized on it.
	 */
	private static final StringBuilder mJSONEscapeBuf = new StringBuilder();
	
	public static final String escapeForJSON(String source) {
		synchronized (mJSONEscapeBuf) {
			mJSONEscapeBuf.setLength(0);
			
			char c;
			for (int i = 0, length = source.length(); i < length; i++) {
				c = source.charAt(i);
				if (c == '\\' || c == '"') {
					mJSONEscapeBuf.append('\\').append(c);
				} else if (c <= ' ') {
					// While this lock is held, normalizeLength takes the buf1 lock, so the two
					// locks are always taken in the same order here.
					mJSONEscapeBuf.append("\\u").append(normalizeLength(Integer.
						toHexString(c), '0', 4, true));
				} else {
					mJSONEscapeBuf.append(c);
				}
			}
			
			return mJSONEscapeBuf.toString();
		}
	}
	
	public static final String escapeUnicodeCharacters(String source) {
		StringBuilder buf = new StringBuilder();
		
		char c;
		for (int i = 0, length = source.length(); i < length; i++) {
			c = source.charAt(i);
			
			if (c >= ' ' && c < 128) {
				buf.append(c);
			} else {
				buf.append("\\u").append(normalizeLength(Integer.
						toHexString(c), '0', 4, true));
			}
		}
		
		return buf.toString();
	}
	
	private static final StringBuilder buf1 = new StringBuilder();
	/**
	 * Pads with c up to desired_length, on the left or right; equal or longer input comes back
	 * unchanged and null gives null. For example ("9", '0', 2, true) gives "09".
	 */
	public static final String normalizeLength(String source, char c, int desired_length, boolean fill_at_left) {
		String result = source;
		
		if (source == null) {
			result = null;
		} else if (source.length() < desired_length) {
			synchronized (buf1) {
				buf1.setLength(0);
				final int fill_count = desired_length - source.length();
				if (!fill_at_left) {
					buf1.append(source);
				}
				for (int i = 0; i < fill_count; i++) {
					buf1.append(c);
				}
				
				if (fill_at_left) {
					buf1.append(source);
				}
				
				result = buf1.toString();
			}
		}
		
		return result;
	}
	
	private static final ArrayList<String> buf2 = new ArrayList<String>();
	
	/**
	 * Without the delimiter the result is just { source }. Empty pieces are dropped, so
	 * split("a,,b,", ",") gives ["a", "b"] and a leading delimiter adds nothing. Items gather in
	 * the shared list under its lock and are copied into a new array before the lock is released.
	 */
	public static final String[] split(String source, String delimiter) {
		String[] result;
		
		synchronized (buf2) {
			if (source.contains(delimiter)) {
				buf2.clear();
				
				String item_text;
				int last_start = 0;		
				check_next: for (int i = 0; i < source.length(); i++) {
					// A match is only tried where the whole delimiter still fits in the source.
					if (i <= source.length() - delimiter.length()) {
						//check INNER:
						for (int j = 0; j < delimiter.length(); j++) {
							if ((i + j) > source.length()) {
								break check_next;
							}
							
							if (source.charAt(i + j) == delimiter.charAt(j)) {
								if (i + j == source.length()) {
									break;
								}
								
								continue;
							} else {
								continue check_next;
							}
						}
					} else {
						break check_next;
					}
					
					if (Math.abs(last_start - i) <= 0) {
						//skip empty
					} else {
						item_text = source.substring(last_start, i);
						buf2.add(item_text);
					}
					
					// Moves past the delimiter; minus one offsets the loop's i++.
					last_start = i + delimiter.length();
					i = last_start - 1;
				}//for
				
				if (last_start < source.length()) {
					buf2.add(source.substring(last_start));
				}
				
				result = new String[buf2.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = buf2.get(i);
				}
			} else {
				result = new String[] { source };
			}
		}
		
		return result;
	}
	
	/**
	 * Uses integer division, so values round down: 1536 gives "1 KB" and 5 MB plus one byte gives
	 * "5 MB". Negative sizes fall into the bytes branch.
	 */
	public static String getSizeLabel(long size) {
		String res = "[]";
		long sz = size;
		if (sz < 1024){
			res = StringUtils.longToString(sz) + " B";
			
		} else if (size >= 1024 && size < 1024*1024){
			sz = sz/1024;
			res = StringUtils.longToString(sz) + " KB";
			
		} else if(size >= 1024*1024 && size < 1024*1024*1024) {
			sz = sz/1024/1024;
			res = StringUtils.longToString(sz) + " MB";
			
		} else if(size >= 1024*1024*1024) {
			sz = sz/1024/1024/1024;
			res = StringUtils.longToString(sz) + " GB";
			
		}
		return res;
	}
	
	/**
	 * The last '/' or '\' wins, e.g. "dir\sub/a.txt" gives "a.txt"; a trailing separator gives ""
	 * and null gives "".
	 */
	public static String getFileNameFromPath(String file) {
		if (file == null) {
			file = "";
		} else {
			int slash_idx = -1;
			char c;
			for (int i = 0, length = file.length(); i < length; i++) {
				c = file.charAt(i);
				
				if (c == '/' || c == '\\') {
					slash_idx = i;
				}
			}
			
			if (slash_idx >= 0) {
				file = file.substring(slash_idx + 1);
			}
		}
		
		return file;
	}
	
	/**
	 * Works on the file name only and scans from the end, so the last dot counts:
	 * "/x/Photo.Tar.GZ" gives "gz". With no dot the bare file name is returned unchanged and not
	 * lowercased.
	 */
	public static String extractFileExt(String file) {
		String result;
		
		if (file != null) {
			file = getFileNameFromPath(file);
			
			int first_dot_idx = -1;
			for (int i = file.length() - 1; i >= 0; i--) {
				final char c = file.charAt(i);
				if (c == '.') {
					first_dot_idx = i;
					break;
				}
			}
			
			if (first_dot_idx >= 0) {
				file = file.substring(first_dot_idx + 1);
				file = file.toLowerCase();
			}
			
			result = file;
		} else {
			result = "";
		}
		
		return result;
	}
		
	/**
	 * Minutes are not folded into hours: 125 gives "02:05" and 3725 gives "62:05".
	 */
	public static String secondsToString(int seconds) {
		StringBuilder buf = new StringBuilder();
		
		final int m = seconds / 60;
		final int s = seconds % 60;
		
		buf.append(normalizeLength(String.valueOf(m), '0', 2, true))
			.append(":").append(normalizeLength(String.valueOf(s), '0', 2, true));
		
		return buf.toString();
	}
	
	/**
	 * Allows letters, space, hyphen, apostrophe, double quote and period; "O'Neil-Smith Jr."
	 * passes, "Anne2" fails, and empty passes.
	 */
	public static boolean verifyNameFamily(String value) {
		boolean result = true;
		
		final int length = value.length();
		for (int i = 0; i < length; i++) {
			char charr = value.charAt (i);
			
			if (!Character.isLetter (charr) && charr != ' ' && charr != '-'
					&& charr != '\'' && charr != '"' && charr != '.') {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * String.format uses the default locale, so digits may not be ASCII in some locales.
	 */
	public static String intToString(int value) {
		return String.format("%d", value);
	}
	
	public static String longToString(long value) {
		return String.format("%d", value);
	}
	
	public static String floatToString(float value) {
		return String.format("%f", value);
	}
		
	/**
	 * Counts positions where both strings hold the same char, up to the shorter length; ("abcd",
	 * "abxd") gives 3.
	 */
	public static int getCountOfAInB(String sa, String sb) {
		int count = 0;
		for(int i = 0; (i < sa.length() && i < sb.length()); i++) {
			if(sa.charAt(i) == sb.charAt(i)) {
				++count;
			}
		}
		return count;
	}
	
}
