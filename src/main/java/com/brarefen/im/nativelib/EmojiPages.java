/*
 * Public static wrappers that forward emoji page storage and draw-buffer filling to TalkLib's
 * protected native methods.
 */
package com.brarefen.im.nativelib;

public class EmojiPages {
    public static void putPage(int index, int width, int height, int[] data) {
        TalkLib.saveEmojiPage(index, width, height, data);
    }


    public static void fillDrawingBuffer(int index, int col, int row, int size, int[] buffer) {
        TalkLib.fillEmojiDrawBuffer(index, col, row, size, buffer);
    }

}
