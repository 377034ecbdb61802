package localserver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.utils.FastResources;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** Job 67: push registration at login (setToken), and a push message while the app has no connection. */
public class PushTest extends AppTestCase {
	@Test
	public void registersItsTokenAndTakesAPushedMessageWhileDisconnected() throws Exception {
		TestApp.registerAndLogIn("79990000021", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000022", "Bob", "Jones");
		String token = GoogleCloudMessaging.getInstance(TalkApplication.INSTANCE).register("sender");
		Accounts.Device device = LocalServer.getCurrent().mAccounts.byJid(ProfileDataManager.getJID()).device(FastResources.getDeviceUID());
		TestApp.waitUntil("token on the server", () -> token.equals(device.mToken));
		assertEquals("261", device.mFlags);
		long first = bob.send(ProfileDataManager.getJID(), "first");
		TestApp.waitUntil("first by the long poll", () -> ConnectionTest.sids(bob.jid).contains(first));
		TalkApplication.exitApplicationFromActivity(TestApp.open(MainActivity.class));

		// Google's push service brings what the server sent while the app was away.
		long sid = bob.send(ProfileDataManager.getJID(), "pushed");
		JSONObject push = new JSONObject().put("name", "msg").put("from", bob.jid).put("to", ProfileDataManager.getJID())
				.put("sid", String.valueOf(sid)).put("time", String.valueOf(System.currentTimeMillis())).put("text", "pushed");
		TalkApplication.INSTANCE.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarefen.im")
				.putExtra("message", push.toString()));
		TestApp.waitUntil("pushed message in the chat", () -> ConnectionTest.sids(bob.jid).contains(sid));

		// Back online, the history brings the same message again: it stays one row.
		TestApp.open(MainActivity.class);
		TestApp.waitUntil("connected", LongPollConnection::isConnected);
		TestApp.settle(1000);
		assertEquals(1, ConnectionTest.sids(bob.jid).stream().filter(s -> s == sid).count());
	}
}
