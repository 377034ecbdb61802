package com.brarefen.im.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest that MD5 wraps: 16 bytes of a buffer's hash.
 */
class PureMD5 {
	static byte[] calculateMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
