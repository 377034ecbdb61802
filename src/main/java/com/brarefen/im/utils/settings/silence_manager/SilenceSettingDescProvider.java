/*
 * Builds the summary text for the silent-mode setting: a disabled message unless the stored flag
 * is exactly 1, otherwise an enabled message with the start and end times filled into its format.
 */
package com.brarefen.im.utils.settings.silence_manager;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.SilenceSettingsActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.settings.SettingDescriptionProvider;

public class SilenceSettingDescProvider extends SettingDescriptionProvider
{
    public SilenceSettingDescProvider(String setting_id)
    {
        super(setting_id);
    }

    @Override
    public String getDescription()
    {
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        int enabled = SilenceSettingsActivity.extractSettingValue(current_setting, 0);
        String local_desc;
        if(enabled != 1)
        {
            local_desc = FastResources.getString(R.string.ft_silence_setting_disabled);
        }
        else
        {
            // Start hour and minute are fields 1 and 2 and the end time is fields 3 and 4; both
            // are formatted by the same helper with identical extra arguments, so the two times
            // match in style.
            String time_start = StringUtils.buildHMSysSettingsBasedString(SilenceSettingsActivity.extractSettingValue(current_setting, 1), SilenceSettingsActivity.extractSettingValue(current_setting, 2), -1, true);
            String time_end = StringUtils.buildHMSysSettingsBasedString(SilenceSettingsActivity.extractSettingValue(current_setting, 3), SilenceSettingsActivity.extractSettingValue(current_setting, 4), -1, true);
            local_desc = FastResources.getString(R.string.ft_silence_setting_enabled, time_start, time_end);
        }
        return local_desc;
    }
}
