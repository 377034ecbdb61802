package com.brarefen.im.main.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;

/** Job 73: each task given to AlarmSheduler runs once when the system's alarm for it fires; a cancelled one does not. */
public class AlarmTest extends AppTestCase {
	@Test
	public void eachScheduledTaskRunsWhenItsAlarmFires() {
		ShadowAlarmManager.setAutoSchedule(true);
		List<String> ran = new ArrayList<>();
		AlarmSheduler.addTask("first", () -> ran.add("first"), 60000, true);
		AlarmSheduler.addTask("second", () -> ran.add("second"), 120000, true);
		AlarmSheduler.addTask("cancelled", () -> ran.add("cancelled"), 90000, true);
		AlarmSheduler.cancelTask("cancelled");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		TestApp.idle();
		assertEquals(List.of("first", "second"), ran);
	}
}
