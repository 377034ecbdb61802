/*
 * Contract for switching one setting on or off and reading its state.
 */
package com.brarefen.im.utils.settings;

public abstract class SettingFastSwitchProvider {
	public abstract void proceedEnabled();
	public abstract void proceedDisabled();
	public abstract boolean isEnabledNow();
}
