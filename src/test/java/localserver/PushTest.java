package localserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.utils.FastResources;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** Job 67: push registration at login (setToken) and a push message while the app has no connection. */
public class PushTest extends AppTestCase {
	@Test
	public void registersItsTokenAndTakesAPushedMessageWhileDisconnected() throws Exception {
		TestApp.registerAndLogIn("79990000021", "Anna", "Smith");
		Peer bob = Peer.register("79990000022", "Bob", "Jones");
		TestApp.befriend(bob);
		String token = GoogleCloudMessaging.getInstance(TalkApplication.INSTANCE).register("sender");
		Accounts.Device device = LocalServer.getCurrent().mAccounts.byJid(ProfileDataManager.getJID()).device(FastResources.getDeviceUID());
		TestApp.waitUntil("token on the server", () -> token.equals(device.mToken));
		assertEquals("261", device.mFlags);

		bob.send(ProfileDataManager.getJID(), "first");
		TestApp.waitUntil("first by the long poll", () -> texts(bob.jid).contains("first"));
		TalkApplication.exitApplicationFromActivity(TestApp.open(MainActivity.class));

		long sid = bob.send(ProfileDataManager.getJID(), "pushed");
		JSONObject push = new JSONObject().put("name", "msg").put("from", bob.jid).put("to", ProfileDataManager.getJID())
				.put("sid", String.valueOf(sid)).put("time", String.valueOf(System.currentTimeMillis())).put("text", "pushed");
		TalkApplication.INSTANCE.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarefen.im")
				.putExtra("message", push.toString()));
		TestApp.waitUntil("pushed message in the chat", () -> texts(bob.jid).contains("pushed"));

		// Back online, the history brings the same message (same sid): it stays one row.
		TestApp.open(MainActivity.class);
		TestApp.waitUntil("connected", com.brarefen.im.data.talkproto.LongPollConnection::isConnected);
		TestApp.settle(1000);
		assertEquals(1, texts(bob.jid).stream().filter("pushed"::equals).count());
	}

	private static ArrayList<String> texts(String jid) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, jid);
		ArrayList<String> texts = new ArrayList<String>();
		for (Message m : rows)
			texts.add(m.getText());
		return texts;
	}
}
