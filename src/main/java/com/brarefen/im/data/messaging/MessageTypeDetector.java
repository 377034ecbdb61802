/*
 * Classifies raw message text by a fixed prefix: a "[temp]{" marker, or an extra header naming
 * file, video, voice, contact or location. Each check returns false for null or empty text via
 * StringUtils.isEmpty and compares only the start, so nothing after the opening quote of len is
 * read.
 */
package com.brarefen.im.data.messaging;

import com.brarefen.im.utils.StringUtils;

public class MessageTypeDetector {
	
	public static boolean kostyl_detectTempTransferMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text.startsWith("[temp]{");
	}

	/**
	 * The match is exact, including quotes and spacing, so a header with a different ver value or
	 * an extra space returns false.
	 */
	public static boolean kostyl_detectFileMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text
						.startsWith("[extra ver=\"1\" type=\"file\" len=\"");
	}

	public static boolean kostyl_detectVideoMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text
						.startsWith("[extra ver=\"1\" type=\"video\" len=\"");
	}

	public static boolean kostyl_detectVoiceMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text
						.startsWith("[extra ver=\"1\" type=\"voice\" len=\"");
	}

	public static boolean kostyl_detectContactMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text
						.startsWith("[extra ver=\"1\" type=\"contact\" len=\"");
	}

	public static boolean kostyl_detectLocationMessage(String message_text) {
		return StringUtils.isEmpty(message_text) ? false
				: message_text
						.startsWith("[extra ver=\"1\" type=\"location\" len=\"");
	}
	
}
