package com.brarefen.im.data.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.Manifest;
import android.app.Notification;

import org.junit.Test;

import com.brarefen.im.data.messaging.messages.FriendJoinedMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.phonebook.PhoneBookManager;

/** Job 69: someone from the phone book joins the service: a line in the chat with them and a notification. */
public class FriendJoinedTest extends AppTestCase {
	@Test
	public void aJoinedFriendGetsALineAndANotification() throws Exception {
		Device.grant(Manifest.permission.READ_CONTACTS);
		PhoneBook.install();
		TestApp.registerAndLogIn("79990000061", "Anna", "Smith");
		FastResources.setSplashDisplayed();
		PhoneBook.add(1, "lookup-carol", "Carol", "White", "+7 999 000-00-62", null);
		TestApp.waitUntil("book uploaded", () -> PhoneBookManager.getContacts().size() == 1);

		Peer carol = Peer.register("79990000062", "Carol", "White");
		TestApp.waitUntil("joined line", () -> {
			ArrayList<Message> rows = new ArrayList<Message>();
			ChatManager.getMessages(rows, carol.jid);
			return rows.stream().anyMatch(m -> m instanceof FriendJoinedMessage);
		});
		TestApp.waitUntil("notification", () -> Device.notifications().size() == 1);
		Notification notification = Device.notifications().get(0);
		assertEquals(carol.jid, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("partner_id"));
	}
}
