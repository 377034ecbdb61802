package localserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.ui.activities.OldVersionWarnActivity;
import com.brarefen.im.ui.activities.UpdateAvailableActivity;

/** Job 70: a newer build on the update host brings the update dialog two days later; a higher minimum build locks the app. */
public class VersionTest extends AppTestCase {
	@Test
	public void aNewBuildIsOfferedAndARequiredOneLocksTheApp() throws Exception {
		TestApp.registerAndLogIn("79990000071", "Anna", "Smith");
		TestApp.open(MainActivity.class);
		TestApp.nextStarted();
		LocalServer server = LocalServer.getCurrent();
		synchronized (server.mLock) {
			server.mFiles.mCurBuild = 2;
		}
		Device.network(true);
		TestApp.waitUntil("build 2 seen", () -> SettingsManager.getInteger("curbuild") == 2);
		Intent[] offer = new Intent[1];
		TestApp.waitUntil("the offer two days later", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
			return (offer[0] = TestApp.nextStarted()) != null;
		});
		assertEquals(UpdateAvailableActivity.class.getName(), offer[0].getComponent().getClassName());
		UpdateAvailableActivity dialog = TestApp.open(offer[0]);
		dialog.findViewById(R.id.ft_dialog_btn2).performClick();
		assertEquals("market://details?id=com.brarefen.im", shadowOf(dialog).getNextStartedActivity().getDataString());

		synchronized (server.mLock) {
			server.mFiles.mMinBuild = 2;
		}
		Device.network(true);
		TestApp.waitUntil("locked", VersionChecker::isAppVersionLocked);
		assertFalse(LongPollConnection.isConnected());
		assertEquals(OldVersionWarnActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
		// Any screen that comes to the front brings the lock back.
		TestApp.open(MainActivity.class);
		assertEquals(OldVersionWarnActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
	}
}
