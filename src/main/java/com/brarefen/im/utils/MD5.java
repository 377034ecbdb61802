package com.brarefen.im.utils;

import java.security.MessageDigest;

/**
 * Helper class around PureMD5. Provides some syntactic sugar and allows simplified and unified MD5 calculations
 */
public class MD5 {

    /*** stores a single instance of the MD5 */
    private static MessageDigest md5;

    /* initialization block, here code has been moved to be able to catch exceptions */
    static {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch(Exception e) {
        }
    }

    /**
     * Every calculation goes through PureMD5 and is serialized on the class lock.
     */
    public synchronized static final byte[] calculateMD5(byte[] inbuf) {
        return PureMD5.calculateMD5(inbuf);
    }

    public synchronized static final String calculateMD5_string(byte[] inbuf) {
        return StringUtils.convertToHex(PureMD5.calculateMD5(inbuf));
    }

    public synchronized static final String calculateMD5_string(final String source) {
        // null gives an empty string. Bytes use the platform default charset, so the hash of
        // non-ASCII text depends on it.
        return (source == null) ? "" : StringUtils.convertToHex(PureMD5.calculateMD5(source.getBytes()));
    }
}
