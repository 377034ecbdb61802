/*
 * Contract for writing and reading a single integer counter value.
 */
package com.brarefen.im.utils.settings;

public abstract class SettingStickersCounterProvider {
	public abstract void setValue (int value);
	public abstract int getValue ();
}
