package com.brarefen.im.data.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.messages.ChatReadedMessage;
import com.brarefen.im.data.messaging.messages.ChatTimedSeparator;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.PinnedWrapper;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.TimeUtils;

/** The rules ChatManager keeps: unread counts, the rows of a chat, the chat lists, closing. */
public class ChatManagerTest extends AppTestCase {
	private static final long DAY = 24L * 3600 * 1000;

	/** A message as TalkProto hands a 401 (or its own sent one, out) to MessagesProcessor. */
	private static MessageInfo info(String jid, long sid, long time, String text, boolean out) {
		MessageInfo info = new MessageInfo();
		info.mTalker = jid;
		info.mSID = sid;
		info.mUnixTime = time;
		info.mText = text;
		info.mUUID = Message.generateUUID();
		info.mInMucName = "";
		info.mDeviceInfo = "";
		info.mMessageType = MessageInfo.TYPE_NORMAL;
		info.mDirection = out ? MessageInfo.DIRECTION_OUT : MessageInfo.DIRECTION_IN;
		return info;
	}

	private static List<Object> rows(String jid) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, jid);
		List<Object> out = new ArrayList<Object>();
		for (Message m : rows)
			out.add(m instanceof ChatTimedSeparator ? "day" : m instanceof ChatReadedMessage ? "read" : m.getText());
		return out;
	}

	private static List<String> listed(ChatManager.ChatsList list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItem(i) instanceof ChatManager.ChatPairInfo)
				out.add(((ChatManager.ChatPairInfo) list.getItem(i)).getName());
		return out;
	}

	@Test
	public void unreadCountAndRowsOfAChat() throws Exception {
		TestApp.registerAndLogIn("70000005101", "Ann", "Lee");
		Peer bob = TestApp.friend("70000005102", "Bob", "Ray");
		long noon = TimeUtils.toUTC((TimeUtils.currentUTC() / DAY - 2) * DAY + DAY / 2);

		MessagesProcessor.proceedMessage(info(bob.jid, 9001, noon, "first", false));
		MessagesProcessor.proceedMessage(info(bob.jid, 9002, noon + DAY, "second", false));
		MessagesProcessor.proceedMessage(info(bob.jid, 9002, noon + DAY, "second", false)); // again: no new row
		ChatManager.postMessage(MessagesProcessor.infoToMessage(info(bob.jid, 9003, noon + DAY + 60000, "mine", true)));
		ChatManager.ChatPair chat = ChatManager.getChatFromId(bob.jid);
		assertEquals(2, chat.mUnreadedCount);
		assertEquals(9001, ChatManager.getEldestUnreadedMessage().getSid());

		// a day row before each day; the "read" row after the last of mine the partner read
		assertEquals(List.of("day", "first", "day", "second", "mine"), rows(bob.jid));
		MessagesProcessor.proceedMyMessagesReaded(bob.jid, 9003, noon + DAY + 120000);
		assertEquals(List.of("day", "first", "day", "second", "mine", "read"), rows(bob.jid));

		// read marks only move forward; the first unread follows them
		ChatManager.updateUnreadedCoundFromReadSid(bob.jid, 9001, false);
		assertEquals(1, chat.mUnreadedCount);
		assertEquals(9002, ChatManager.getEldestUnreadedMessage().getSid());
		assertEquals(9001, chat.handleChatOpenedInUI());
		chat.handleChatClosedInUI();
		ChatManager.updateUnreadedCoundFromReadSid(bob.jid, 5, false);
		assertEquals(1, chat.mUnreadedCount);
		ChatManager.updateUnreadedCoundFromReadSid(bob.jid, 9003, false);
		assertEquals(0, chat.mUnreadedCount);
		assertNull(ChatManager.getEldestUnreadedMessage());
		MessagesProcessor.proceedMessage(info(bob.jid, 9000, noon, "late", false)); // older than the read mark
		assertEquals(0, chat.mUnreadedCount);
	}

	@Test
	public void favouritesRecentAndClosing() throws Exception {
		TestApp.registerAndLogIn("70000005201", "Ann", "Lee");
		Peer bob = TestApp.friend("70000005202", "Bob", "Ray");
		Peer carl = TestApp.friend("70000005203", "Carl", "Fox");
		ChatManager.ChatsList recent = ChatManager.asAdapter(), favourites = ChatManager.asFavoritesAdapter();

		bob.send(ProfileDataManager.getJID(), "hello");
		TalkProto.setPinned(carl.jid, true);
		TestApp.waitUntil("recent: Bob; favourites: Carl", () -> listed(recent).equals(List.of("Bob Ray")) && listed(favourites).equals(List.of("Carl Fox")));
		TalkProto.setPinned(bob.jid, true);
		TestApp.waitUntil("both pinned, by name", () -> listed(favourites).equals(List.of("Bob Ray", "Carl Fox")));

		// closing with the history drops the chat, its rows and its place in the recent list
		ChatManager.close(bob.jid, true);
		assertNull(ChatManager.getChatFromId(bob.jid));
		TestApp.waitUntil("Bob left the recent list", () -> listed(recent).isEmpty());
		assertEquals(List.of("Bob Ray", "Carl Fox"), listed(favourites));
		ChatManager.open(bob.jid);
		assertTrue(rows(bob.jid).isEmpty());
		assertTrue(PinnedWrapper.isPinned(bob.jid));
	}
}
