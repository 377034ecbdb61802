package com.brarefen.im.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;

/** Job 74: at boot TalkReceiver starts the sticky TalkService under a wake lock, which the service releases. */
public class KeepAliveTest extends AppTestCase {
	@Test
	public void bootStartsTheStickyServiceUnderAWakeLock() {
		shadowOf(TalkApplication.INSTANCE).clearStartedServices();
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.idle();
		Intent start = shadowOf(TalkApplication.INSTANCE).getNextStartedService();
		assertEquals(TalkService.class.getName(), start.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		TalkService service = Robolectric.buildService(TalkService.class, start).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
		assertFalse(lock.isHeld());
	}
}
