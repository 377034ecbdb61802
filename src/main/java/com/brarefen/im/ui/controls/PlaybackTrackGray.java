/*
 * Gray playback bar, recolored through the color getters the base constructor calls; both return
 * constants.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public class PlaybackTrackGray extends PlaybackTrack {

	public PlaybackTrackGray(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected int getBackgroundColor() {
		return 0xffe2e2e2;
	}

	@Override
	protected int getProgressColor() {
		return 0xff777777;
	}
}
