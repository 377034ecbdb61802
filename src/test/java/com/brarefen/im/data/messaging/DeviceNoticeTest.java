package com.brarefen.im.data.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;

/** Job 75: the chat names the device a message came from, and that name opens the device's store page. */
public class DeviceNoticeTest extends AppTestCase {
	@Test
	public void theSendersDeviceOpensItsStorePage() throws Exception {
		TestApp.registerAndLogIn("79990000091", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000092", "Bob", "Jones");
		// Bob's phone learns its label as the app does, and sends with it.
		JSONObject device = new JSONObject(bob.get("get_dev_info.php?hardid=pixel7&brand=google&obrand=google"));
		String name = device.getString("name");
		bob.send(ProfileDataManager.getJID(), "from my phone", device.getString("id"), name);
		TestApp.waitUntil("message", () -> ChatManager.getChatFromId(bob.jid) != null);

		ChatHolderActivity chat = TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", bob.jid));
		TestApp.waitUntil("device row", () -> Views.find(chat.getWindow().getDecorView(), name) != null);
		Views.find(chat.getWindow().getDecorView(), name).performClick();
		Intent page = TestApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		String html = bob.get(page.getData().toString().replaceFirst("^https://[^/]+/", ""));
		assertTrue(html, html.contains(name));
	}
}
