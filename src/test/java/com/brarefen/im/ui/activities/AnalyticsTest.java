package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.brarefen.im.testsupport.AppTestCase;
import com.devtodev.core.DevToDev;

/** Job 76: a screen in front is an analytics session, and the update dialog's answer is an event. */
public class AnalyticsTest extends AppTestCase {
	@Test
	public void aScreenIsASessionAndTheAnswerAnEvent() {
		DevToDev.clear();
		ActivityController<UpdateAvailableActivity> dialog = Robolectric.buildActivity(UpdateAvailableActivity.class).setup();
		assertTrue(DevToDev.isSessionOpen());
		dialog.get().onBackPressed();
		dialog.pause().stop().destroy();
		assertFalse(DevToDev.isSessionOpen());
		List<DevToDev.Event> events = DevToDev.getEvents();
		assertEquals(1, events.size());
		assertEquals("Update available dialog", events.get(0).name);
		assertEquals(Map.of("ButtonInfo", "btn_Later"), events.get(0).params);
	}
}
