package com.brarefen.im.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;

/** Job 71: the open chat follows the minute tick, the time zone and the locale as the system announces them. */
public class TimeTest extends AppTestCase {
	@Test
	public void theChatFollowsTheClockTheZoneAndTheLocale() throws Exception {
		TestApp.registerAndLogIn("79990000101", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000102", "Bob", "Jones");
		bob.send(ProfileDataManager.getJID(), "see you tomorrow");
		bob.ok("logOut", null);
		TestApp.waitUntil("Bob offline", () -> ChatManager.getChatFromId(bob.jid) != null && TalkContacts.getContact(bob.jid).getStatus() == 1);
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, bob.jid);
		long sent = rows.get(rows.size() - 1).getUTCTimestamp();
		ChatHolderActivity chat = TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", bob.jid));
		String time = StringUtils.getHMTimeFormattedString(TimeUtils.toLocal(sent));
		assertTrue(texts(chat).containsAll(List.of("last seen today at " + time, time)));

		// A day later the minute tick moves "today" to "yesterday".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		TestApp.idle();
		assertTrue(texts(chat).contains("last seen yesterday at " + time));

		// Another time zone: the message shows its time there.
		int offset = TimeZone.getDefault().getOffset(sent);
		TimeZone.setDefault(TimeZone.getTimeZone(offset == 19800000 ? "GMT+01:00" : "GMT+05:30"));
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		TestApp.idle();
		String there = StringUtils.getHMTimeFormattedString(sent + TimeZone.getDefault().getOffset(sent));
		assertTrue(texts(chat).contains(there));
		assertFalse(texts(chat).contains(time));

		// Another locale: its clock shows 24 hours.
		RuntimeEnvironment.setQualifiers("de-rDE");
		Locale.setDefault(Locale.GERMANY);
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		TestApp.idle();
		String hours24 = StringUtils.getHMTimeFormattedString(sent + TimeZone.getDefault().getOffset(sent));
		assertFalse(hours24.equals(there));
		assertTrue(texts(chat).contains(hours24));
	}

	private static List<String> texts(ChatHolderActivity chat) {
		return TestApp.texts(chat.getWindow().getDecorView());
	}
}
