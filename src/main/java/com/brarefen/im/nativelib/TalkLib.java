/*
 * Loads the native talk library once, when the class is initialized, and declares the emoji page
 * methods that EmojiPages calls from the same package.
 */
package com.brarefen.im.nativelib;

import com.brarefen.im.main.TalkApplication;

public class TalkLib {

	static {
		// Mostly, load library with its own load way
		try {
			System.loadLibrary("talk");
		} catch (UnsatisfiedLinkError e) {
			// If the standard library lookup fails, libtalk.so is loaded from the lib directory
			// beside the app's files directory.
			System.load(TalkApplication.INSTANCE.getFilesDir().getParent() + "/lib/libtalk.so");
		}
	}

	protected static native void saveEmojiPage(int index, int width, int height, int[] data);


	protected static native void fillEmojiDrawBuffer(int index, int col, int row, int size,
			int[] buffer);
}
