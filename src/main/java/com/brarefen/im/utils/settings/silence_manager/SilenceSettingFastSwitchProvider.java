/*
 * Turns silent mode on or off by rewriting the first character of the stored setting string, and
 * reports it as on when that character is '1'.
 */
package com.brarefen.im.utils.settings.silence_manager;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.settings.SettingFastSwitchProvider;

public class SilenceSettingFastSwitchProvider extends SettingFastSwitchProvider
{
    public SilenceSettingFastSwitchProvider()
    {

    }

    @Override
    public void proceedEnabled()
    {
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        // Only the leading character is replaced, so the stored times survive; the string must be
        // non-empty, because substring(1) throws on an empty one.
        current_setting = "1" + current_setting.substring(1);
        SettingsManager.putString(R.string.ft_silent_mode_settings_complex, current_setting);
    }

    @Override
    public void proceedDisabled()
    {
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        current_setting = "0" + current_setting.substring(1);
        SettingsManager.putString(R.string.ft_silent_mode_settings_complex, current_setting);
    }

    @Override
    public boolean isEnabledNow()
    {
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        return current_setting.startsWith("1");
    }
}
