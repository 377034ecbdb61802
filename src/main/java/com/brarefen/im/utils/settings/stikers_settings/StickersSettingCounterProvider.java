/*
 * Reads and writes the stickers counter as an integer setting whose key is the text of a string
 * resource, looked up again on each call.
 */
package com.brarefen.im.utils.settings.stikers_settings;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.settings.SettingStickersCounterProvider;

public class StickersSettingCounterProvider extends SettingStickersCounterProvider
{
    @Override
    public int getValue()
    {
        return SettingsManager.getInteger(FastResources.getString(R.string.ft_stickers_counter_int));
    }

    @Override
    public void setValue(int value)
    {
        SettingsManager.putInteger(FastResources.getString(R.string.ft_stickers_counter_int), value);
    }
}
