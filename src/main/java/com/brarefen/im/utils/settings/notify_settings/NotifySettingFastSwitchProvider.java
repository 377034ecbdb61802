/*
 * Fast switch for notifications: enabling or disabling writes true or false to the boolean setting
 * keyed by the enable-notifications resource id, and isEnabledNow reads that same setting back.
 */
package com.brarefen.im.utils.settings.notify_settings;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.settings.SettingFastSwitchProvider;

public class NotifySettingFastSwitchProvider extends SettingFastSwitchProvider {

	@Override
	public void proceedEnabled() {
		SettingsManager.putBoolean(R.string.ft_enable_notifications_bool, true);
	}

	@Override
	public void proceedDisabled() {
		SettingsManager.putBoolean(R.string.ft_enable_notifications_bool, false);
	}

	@Override
	public boolean isEnabledNow() {
		return SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool);
	}

}
