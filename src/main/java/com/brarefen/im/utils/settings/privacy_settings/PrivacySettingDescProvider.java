/*
 * Turns the stored privacy lock setting into its display name. It looks up the stored value, or
 * the setting's default, in the privacy value array and returns the label at the same index.
 */
package com.brarefen.im.utils.settings.privacy_settings;

import android.content.res.Resources;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.settings.SettingDescriptionProvider;

public class PrivacySettingDescProvider extends SettingDescriptionProvider {

	public PrivacySettingDescProvider(String setting_id) {
		super(setting_id);
	}

	@Override
	public String getDescription() {
		Resources res = FastResources.getAppResources();
		String[] names = res.getStringArray(R.array.ft_privacy_names);
		String[] vals = res.getStringArray(R.array.ft_privacy_vals);
		String actual_value = SettingsManager.getStringSetting(mSettingId, SettingsManager.getDefaultStringValue(mSettingId));
		
		String desc = null;
		// The first match wins: if the stored value sits at vals[1], names[1] is returned, and
		// with no match the result is null.
		for (int i = 0; i<vals.length; i++) {
			if (vals[i].equals(actual_value)) {
				desc = names[i];
				break;
			}
		}
		
		return desc;
	}

}
