package com.brarefen.im.data.talkproto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.utils.NameFormatter;

/** Job 64: the long poll stays with the server, and after a network loss the app logs in again and catches up. */
public class ConnectionTest extends AppTestCase {
	@Test
	public void comesBackAfterNetworkLossWithMissedMessagesAndNames() throws Exception {
		TestApp.registerAndLogIn("79990000001", "Anna", "Smith");
		Peer bob = Peer.register("79990000002", "Bob", "Jones");
		TestApp.befriend(bob);
		long first = bob.send(ProfileDataManager.getJID(), "are you there?");
		TestApp.waitUntil("first message by the long poll", () -> sids(bob.jid).contains(first));

		// The network goes: the server cannot be reached and the system says so.
		String server = SettingsManager.getStringSetting("api_host");
		SettingsManager.putString("api_host", "localhost:1");
		network(NetworkInfo.State.DISCONNECTED);
		bob.send(ProfileDataManager.getJID(), "wake the poll");
		TestApp.waitUntil("disconnected", LongPollConnection::isTotalyDisconnected);
		// The reconnect timer's try finds no network and stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		TestApp.waitUntil("reconnect timer done", () -> !Reconnector.isActive());

		long missed = bob.send(ProfileDataManager.getJID(), "while you were away");
		bob.ok("changeName", new JSONObject().put("firstName", "Robert").put("lastName", "Jones"));

		// It comes back while the app's task is in front.
		SettingsManager.putString("api_host", server);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(TalkApplication.INSTANCE, MainActivity.class);
		shadowOf((ActivityManager) TalkApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		network(NetworkInfo.State.CONNECTED);
		TestApp.waitUntil("missed message by the initial sync", () -> LongPollConnection.isConnected() && sids(bob.jid).contains(missed));
		TestApp.waitUntil("new name by the offline events", () -> "Robert Jones".equals(NameFormatter.getForDisplayString(bob.jid)));
	}

	private static void network(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) TalkApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
		TalkApplication.INSTANCE.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.idle();
	}

	private static ArrayList<Long> sids(String jid) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, jid);
		ArrayList<Long> sids = new ArrayList<Long>();
		for (Message m : rows)
			if (m.hasSid())
				sids.add(m.getSid());
		return sids;
	}
}
