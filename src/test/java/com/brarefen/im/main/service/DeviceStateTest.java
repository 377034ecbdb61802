package com.brarefen.im.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.PinCodeActivity;
import com.brarefen.im.ui.activities.StatusSelectActivity;
import com.brarefen.im.utils.FastResources;

/** Job 72: a silent or vibrating ringer keeps a message quiet; the screen going off locks the app behind its PIN. */
public class DeviceStateTest extends AppTestCase {
	@Test
	public void ringerModeAndScreenStateAreFollowed() throws Exception {
		TestApp.registerAndLogIn("79990000081", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000082", "Bob", "Jones");
		FastResources.setSplashDisplayed();
		List<Object> sounds = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		Vibrator vibrator = (Vibrator) TalkApplication.INSTANCE.getSystemService(Context.VIBRATOR_SERVICE);

		ringer(AudioManager.RINGER_MODE_SILENT);
		bob.send(ProfileDataManager.getJID(), "quiet please");
		TestApp.waitUntil("notice", () -> Device.notifications().size() == 1);
		TestApp.settle(500);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		bob.send(ProfileDataManager.getJID(), "buzz");
		TestApp.waitUntil("vibration", () -> shadowOf(vibrator).getMilliseconds() == 200);
		assertTrue(sounds.isEmpty());

		// With a PIN, a screen that comes back after the screen was off asks for it; without that, not.
		SettingsManager.putString(R.string.ft_privacy_lock_type_int, "1");
		SettingsManager.putString("PINCODE", "1234");
		ActivityController<StatusSelectActivity> screen = Robolectric.buildActivity(StatusSelectActivity.class).setup();
		while (TestApp.nextStarted() != null)
			; // the popups of the messages and the PIN of this first start
		screen.pause().resume();
		assertNull(TestApp.nextStarted());
		screen.pause();
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestApp.idle();
		screen.resume();
		assertEquals(PinCodeActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
	}

	private static void ringer(int mode) {
		TalkApplication.INSTANCE.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
		TestApp.idle();
	}
}
