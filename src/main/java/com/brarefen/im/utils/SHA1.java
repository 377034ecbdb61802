package com.brarefen.im.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lowercase hex, the counterpart of MD5.calculateMD5_string.
 */
public class SHA1 {

	/**
	 * A new digest per call, so threads need no lock. "" only if the platform lacks SHA-1.
	 */
	public static String getSha1HashString(byte[] data) {
		try {
			return StringUtils.convertToHex(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
