/*
 * Turns the stored LED setting into its display name. It looks up the stored value, or the
 * setting's default when none is stored, in the LED value array and returns the label at the same
 * position.
 */
package com.brarefen.im.utils.settings.led_settings;

import android.content.res.Resources;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.settings.SettingDescriptionProvider;

public class LedSettingDescProvider extends SettingDescriptionProvider {

	public LedSettingDescProvider(String setting_id) {
		super(setting_id);
	}

	@Override
	public String getDescription() {
		Resources res = FastResources.getAppResources();
		String[] names = res.getStringArray(R.array.ft_led_names);
		String[] vals = res.getStringArray(R.array.ft_led_vals);
		String actual_value = SettingsManager.getStringSetting(mSettingId, SettingsManager.getDefaultStringValue(mSettingId));
		
		String desc = null;
		// The first match wins: a match at vals[2] returns names[2], and with no match the result
		// stays null.
		for (int i = 0; i<vals.length; i++) {
			if (vals[i].equals(actual_value)) {
				desc = names[i];
				break;
			}
		}
		
		return desc;
	}

}
