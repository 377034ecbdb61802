/*
 * Contract for an activity whose swipe-back gesture can be toggled, triggered and inspected.
 */
package com.brarefen.im.utils.swipeback;

public interface SwipeBackActivityBase {
	public void setSwipeBackEnable(boolean enable);

	public void scrollToFinishActivity();

	public SwipeBackLayout getSwipeBackLayout();
}
