package com.brarefen.im.data.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;

/** Job 75: the chat names the device a message came from, and that name opens the device's store page. */
public class DeviceNoticeTest extends AppTestCase {
	@Test
	public void theSendersDeviceOpensItsStorePage() throws Exception {
		TestApp.registerAndLogIn("79990000091", "Anna", "Smith");
		Peer bob = Peer.register("79990000092", "Bob", "Jones");
		TestApp.befriend(bob);
		// Bob's phone learns its label as the app does, and sends with it.
		JSONObject device = new JSONObject(bob.get("get_dev_info.php?hardid=pixel7&brand=google&obrand=google"));
		String name = device.getString("name");
		JSONObject message = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", "")).put("to", ProfileDataManager.getJID())
				.put("body", "from my phone");
		bob.ok("message/send", new JSONObject().put("messages", new JSONArray().put(message))
				.put("deviceType", "[android]\n" + device.getString("id") + "\n" + name));
		TestApp.waitUntil("message", () -> ChatManager.getChatFromId(bob.jid) != null);

		ChatHolderActivity chat = TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", bob.jid));
		TestApp.waitUntil("device row", () -> find(chat.getWindow().getDecorView(), name) != null);
		find(chat.getWindow().getDecorView(), name).performClick();
		Intent page = TestApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		String html = bob.get(page.getData().toString().replaceFirst("^https://[^/]+/", ""));
		assertTrue(html, html.contains(name));
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
