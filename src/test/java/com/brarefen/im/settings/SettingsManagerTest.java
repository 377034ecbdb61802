package com.brarefen.im.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brarefen.im.R;

/** The resource pipeline: keys are R.string texts, defaults R.bool/R.string "_def" resources. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
	@Test
	public void unsetKeyGivesResourceDefaultThenStoredValue() {
		// ft_send_typing_notify_bool_def is true, ft_send_by_enter_bool_def false
		assertTrue(SettingsManager.getBooleanSetting(R.string.ft_send_typing_notify_bool));
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool));
		SettingsManager.putBoolean(R.string.ft_send_by_enter_bool, true);
		assertTrue(SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool));
		assertTrue(SettingsManager.getBooleanSetting("ft_send_by_enter_bool"));

		assertEquals(0xff00ff00, SettingsManager.getHexIntSetting(R.string.ft_contacts_led_notify_int));
		SettingsManager.putString(R.string.ft_contacts_led_notify_int, "ffff0000");
		assertEquals(0xffff0000, SettingsManager.getHexIntSetting(R.string.ft_contacts_led_notify_int));
	}
}
