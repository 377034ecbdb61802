/*
 * Progress display that also reports user seek gestures to a listener.
 */
package com.brarefen.im.ui.controls;

public interface PlaybackTrackInterface extends ProgressBar {
	interface SeekListener {
		void onSeek(long progress, long seek, long max);
	}
	
	void setSeekListener(SeekListener listener);
}
