/*
 * Reports the app as locked only when the lock type setting parses to 1 and a non-empty PIN is
 * stored.
 */
package com.brarefen.im.utils.settings.privacy_settings;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;

public class PrivacyManager {
	public static boolean isProtected() {
		return Integer.parseInt(SettingsManager.getStringSetting(R.string.ft_privacy_lock_type_int)) == 1 && !SettingsManager.getStringSetting("PINCODE").isEmpty();
	}
}
