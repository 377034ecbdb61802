package com.brarefen.im.testsupport;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;

/**
 * Base of the tests that run the app: Robolectric creates TalkApplication from the manifest for
 * each test; the app's statics outlive it within the class, so after each test the connection is
 * closed and the app's own data erase runs. The local server lives as long as the JVM (one per
 * test class), so each test uses its own phone numbers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@After
	public void eraseAppData() {
		LongPollConnection.disconnect();
		TalkApplication.performCleanSync();
		TestApp.idle();
	}
}
