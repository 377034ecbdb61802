package com.brarefen.im.testsupport;

import java.io.File;

import android.preference.PreferenceManager;
import android.util.ArrayMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;

/**
 * Base of the tests that run the app: Robolectric creates TalkApplication from the manifest for
 * each test; the app's statics outlive it within the class, so after each test the connection is
 * closed and the app's own data erase runs. The local server lives as long as the JVM (one per
 * test class), so each test uses its own phone numbers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Robolectric empties the platform's shared-preferences cache between tests, while
	 * SettingsManager keeps the first test's instance: put that instance back, so listeners
	 * registered through PreferenceManager hear SettingsManager's writes, as on a device.
	 */
	@Before
	public void keepOneSettingsFile() throws Exception {
		Object kept = ReflectionHelpers.getStaticField(SettingsManager.class, "mSettings");
		Class<?> contextImpl = Class.forName("android.app.ContextImpl");
		ArrayMap<String, ArrayMap<File, Object>> cache = ReflectionHelpers.getStaticField(contextImpl, "sSharedPrefsCache");
		if (cache == null)
			ReflectionHelpers.setStaticField(contextImpl, "sSharedPrefsCache", cache = new ArrayMap<>());
		String name = PreferenceManager.getDefaultSharedPreferencesName(TalkApplication.INSTANCE);
		cache.computeIfAbsent(TalkApplication.INSTANCE.getPackageName(), k -> new ArrayMap<>())
				.put(TalkApplication.INSTANCE.getSharedPreferencesPath(name), kept);
	}

	@After
	public void eraseAppData() {
		LongPollConnection.disconnect();
		TalkApplication.performCleanSync();
		TestApp.idle();
	}
}
