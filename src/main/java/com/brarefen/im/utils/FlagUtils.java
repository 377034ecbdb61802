/*
 * Bit-flag helpers for long and int masks: a flag counts as set only when all of its bits are set
 * in the slot, and it is added with OR and removed with AND of its complement.
 */
package com.brarefen.im.utils;

public class FlagUtils {

	/*Long values are 64 bits*/
	public static final boolean checkFlag(long slot, long flag){
		// With multi-bit flags every bit must be present, e.g. slot 0b0101 and flag 0b0110 give
		// 0b0100, which is not equal, so false.
		return (slot & flag) == flag;
	}

	public static final long addFlag(long slot, long flag){
		return slot | flag;
	}

	public static final long removeFlag(long slot, long flag){
		// XOR with all ones is the bitwise complement, the same as ~flag in the int version.
		flag = 0xFFFFFFFFFFFFFFFFl ^ flag;
		return slot & flag;
	}
	
	/*32 bits*/
	public static final boolean checkFlag(int slot, int flag){
		return (slot & flag) == flag;
	}

	public static final int addFlag(int slot, int flag){
		return slot | flag;
	}

	public static final int removeFlag(int slot, int flag){
		return slot & ~flag;
	}

}
