/*
 * Contract for progress displays: value, maximum, percentage text and shared fill color.
 */
package com.brarefen.im.ui.controls;

public interface ProgressBar {
	int PROGRESS_COLOR = 0xAA5CC0F1;
	
	void setProgress(long value);
	void setMax(long value);
	String asPercentage();
}
