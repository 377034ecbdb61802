/*
 * Normalizes and pretty-prints phone numbers using per-country rules loaded from the JSON asset
 * FormatRules/rules. init parses each country entry into a FormatRule, which holds a code, an
 * optional prefix and up to 20 length/mask pairs. It then sorts the shared static list so that
 * longer codes come first. toUniFormat, formatPhone and verifyPhoneLength scan that list in order
 * and act on the first rule that matches. Until init has run the list is empty, so they fall back
 * to their defaults. The two formatting calls first pass input through MobileRegUtils.formatPhone
 * and match rules against that cleared string.
 */
package com.brarefen.im.utils.phonebook;

import android.os.SystemClock;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.cellular.MobileRegUtils;
import com.brarefen.im.utils.media.MediaStoreUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneFormatter {

	/**
	 * mLength and mMask are parallel arrays: mMask[i] formats numbers whose full length, code
	 * included, is mLength[i]. Unused slots stay 0/null, and the first 0 length ends the scan in
	 * the try methods.
	 */
	private static class FormatRule implements Comparable<FormatRule> {

		private String mCountryLanguage;
		private String mCode;
		private String mPrefix;
		private int mCodeLength;
		private int[] mLength = new int[20];
		private String[] mMask = new String[20];
		
		private FormatRule() {
		}
		
		/**
		 * Scans every slot of mLength and is true on any equal length, with no stop at the first
		 * 0.
		 */
		private boolean checkLength(final String phone) {
			int phone_length = phone.length();
			for (int i=0; i<mLength.length; i++) 
				if (phone_length == mLength[i]) return true;
			return false;
		}
		
		/**
		 * Returns the number rewritten to start with the code, or null. With a prefix, the number
		 * must start with the prefix and be exactly as long as the full form once the code
		 * replaces the prefix. Without a prefix, it must already start with the code and have a
		 * listed length.
		 */
		private String tryConvertToUni(final String cleared) {
			int length, phone_length = cleared.length();
			boolean check_prefix = !StringUtils.isZeroLength(mPrefix);
			for (int i=0; i<mLength.length; i++) {
				length = mLength[i];
				if (length == 0) break;
				if (check_prefix) {
					if (cleared.startsWith(mPrefix)) { 
						// Example: code "44", prefix "0", length 12; an 11-character "0" + 10
						// digits gives 12 - 2 + 1 = 11, so the result is "44" + those 10 digits.
						if (phone_length == length - mCode.length() + mPrefix.length()) {
							return mCode + cleared.substring(mPrefix.length());
						}
					}
				}
				else if (cleared.startsWith(mCode) && phone_length == length) return cleared;
			}
			return null;
		}
		
		/**
		 * Matches exactly as tryConvertToUni does, but applies the mask of the first matching
		 * length slot, so the result is the masked text rather than bare digits.
		 */
		private String tryFormatToUni(final String cleared) {
			String result = null;
			
			int length, phone_length = cleared.length();
			boolean check_prefix = !StringUtils.isZeroLength(mPrefix);
			for (int i=0; i<mLength.length; i++) {
				length = mLength[i];
				if (length == 0) break;
				if (check_prefix) {
					if (cleared.startsWith(mPrefix)) { 
						if (phone_length == length - mCode.length() + mPrefix.length()) {
							result = format(mMask[i], mCode + cleared.substring(mPrefix.length()));
							break;
						}
					}
				}
				else if (cleared.startsWith(mCode) && phone_length == length) {
					result = format(mMask[i], cleared);
					break;
				}
			}
			
			return result;
		}
		
		@Override
		public int compareTo(FormatRule another) {
			// Sorts in descending order of code length, so a rule with code "380" is tried before
			// one with code "3" that would also match the same number.
			if (mCodeLength < another.mCodeLength) return 1;
			else if (mCodeLength > another.mCodeLength) return -1;
			return 0;
		}
	}
	
	/**
	 * Static and shared by every public method; it is filled and sorted only by init and read in
	 * sorted order.
	 */
	private static final ArrayList<FormatRule> mRules = new ArrayList<PhoneFormatter.FormatRule>();
	
	public static void init() {
		long start_ms = SystemClock.elapsedRealtime();
		BufferedReader reader = null;
		
		try {
			StringBuilder buf = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(TalkApplication.INSTANCE.getAssets().open("FormatRules/rules")));
			// Cleared before reading, so a repeated init replaces the rules rather than appending
			// duplicates.
			mRules.clear();
			// Lines are joined with no separator, which leaves the JSON parsable because line
			// breaks there are only whitespace.
			while (reader.ready()) {
				final String line = reader.readLine();
				buf.append(line);
			}
			JSONObject jobj = new JSONObject(buf.toString());
			JSONArray list = jobj.getJSONArray("countries");
			for (int i=0; i<list.length(); i++) {
				try {
					JSONObject entry = list.getJSONObject(i);
					
					FormatRule rule = new FormatRule();
					rule.mCountryLanguage = entry.getString("name");
					rule.mCode = entry.getString("code");
					rule.mCodeLength = rule.mCode.length();
					// optString yields "" when "prefix" is absent, which makes check_prefix false
					// in the try methods.
					rule.mPrefix = entry.optString("prefix");
					rule.mLength[0] = entry.getInt("length");
					rule.mMask[0] = entry.getString("mask");
					
					// Extra pairs use numbered keys length_1/mask_1, length_2/mask_2 and so on;
					// reading stops at the first index where either key is missing.
					for (int j=1; j<255; j++) {
						final String length_key = "length_" + j, mask_key = "mask_" + j;
						if (entry.has(length_key) && entry.has(mask_key)) {
							rule.mLength[j] = entry.getInt(length_key);
							rule.mMask[j] = entry.getString(mask_key);
						}
						else break;
					}
					mRules.add(rule);
				}
				catch (Throwable t) {
					// A malformed entry (for example one missing "code" or "length") is logged and
					// skipped, while the remaining countries still load.
					LOG.DO("PhoneFormatter", "Error occured while reading rules", t);
				}
			}
		}
		catch (Exception e) {
			// A failure to open or parse the file leaves no rules at all rather than a partial
			// list.
			mRules.clear();
			e.printStackTrace();
		}
		finally {
			MediaStoreUtils.closeStream(reader);
		}
		
		// Applies the longest-code-first order from compareTo, which every later scan relies on.
		Collections.sort(mRules);
		
		if (LOG.isLogEnabled()) LOG.DO("PhoneFormatter", "Parse time is "+(SystemClock.elapsedRealtime()-start_ms));
	}

	/**
	 * Checks formatted_phone against the length list of the first rule whose code equals code
	 * without its first character. With no such rule, any phone of at least 7 characters passes.
	 */
	public static boolean verifyPhoneLength(final String code, final String formatted_phone) {
		boolean valid = true;
		// Example: "+44" becomes "44" before it is compared with each rule's mCode.
		final String codeNumber = code.substring(1);
		for (int i=0; i<mRules.size(); i++) {
			FormatRule rule = mRules.get(i);
			if (codeNumber.equals(rule.mCode)) {
				valid = rule.checkLength(formatted_phone);
				return valid;
			}
		}
		
		//Если код страны в формате не найден то в длинне номера считаем допустимым не меньше 7 знаков
		if (formatted_phone.length() < 7) valid = false;
		
		return valid;
	}
	
	/**
	 * Returns the first successful rule conversion, "cleared" digits when no rule matches, and
	 * null for null input.
	 */
	public static String toUniFormat(final String number) {
		if (number != null) {
			String cleared = MobileRegUtils.formatPhone(number);
			for (int i=0; i<mRules.size(); i++) {
				FormatRule rule = mRules.get(i);
				String converted = rule.tryConvertToUni(cleared);
				if (converted != null) return converted;
			}
			// Unlike formatPhone, an unmatched number is returned without a leading "+" being
			// added.
			return cleared;
		}
		return null;
	}
	
	/**
	 * Skips the rules entirely: it only cleans the number and ensures a leading "+"; null yields
	 * the literal text "NULL phone".
	 */
	public static String formatPhoneSimple(final String number) {
		String cleared;
		if (number == null) return "NULL phone";
		else {
			cleared = MobileRegUtils.formatPhone(number);
			if (!cleared.startsWith("+")) {
				cleared = "+" + cleared;
			}
		}
		return cleared;
	}
	
	public static String formatPhone(final String number) {
		if (number != null) {
			String cleared = MobileRegUtils.formatPhone(number);
			String result = null;
			for (int i=0; i<mRules.size(); i++) {
				FormatRule rule = mRules.get(i);
				result = rule.tryFormatToUni(cleared);
				if (result != null) break;
			}
			// When no rule matched, the output matches formatPhoneSimple: the cleared number with
			// a leading "+".
			if (result == null) {
				if (!cleared.startsWith("+")) {
					cleared = "+" + cleared;
				}
				return cleared;
			}
			else return result;
		}
		else return "NULL phone";
	}
	
	/**
	 * Replaces placeholder $k in the mask with the k-th character of source (1-based). Indexes are
	 * visited from highest to lowest so that "$1" is not substituted inside "$10" to "$19" before
	 * those are handled. Example: with source "123", "$3" becomes "3" first and "$1" becomes "1"
	 * last.
	 */
	private static final String format(final String mask, final String source) {
		String out_str = mask;
		for (int i=source.length()-1, j=source.length(); i>=0; i--, j--) 
			out_str = StringUtils.replace(out_str, "$"+j, String.valueOf(source.charAt(i)));
		return out_str;
	}
}
