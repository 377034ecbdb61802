package com.brarefen.im.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.messaging.messages.StickerMessage;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.CreateMucActivity;
import com.brarefen.im.ui.activities.ForwardingActivity;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.ui.activities.UserInfoActivity;
import com.brarefen.im.ui.controls.MessagesView;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.SmileysSelector;
import com.brarefen.im.ui.controls.StickersGridView;
import com.brarefen.im.ui.controls.StickersTabs;
import com.brarefen.im.ui.controls.StickersTabsHolder;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.smileys.RecentContent;
import com.brarefen.im.utils.smileys.SmileysManager;

/** The one-to-one chat screen (jobs 21-24, 37-40) between the app's user, Ann, and a Peer. */
public class ChatTest extends AppTestCase {

	/** Ann logs in on the app with the first phone; Bob, a Peer with the second, becomes her contact. */
	private static Peer annAndBob(String ann, String bob) throws Exception {
		TestApp.registerAndLogIn(ann, "Ann", "Lee");
		return TestApp.friend(bob, "Bob", "Ray");
	}

	private static ChatHolderActivity openChat(Peer peer) {
		return TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", peer.jid));
	}

	private static MessagesView list(ChatHolderActivity chat) {
		return (MessagesView) chat.findViewById(R.id.ft_chat_messages);
	}

	/** The texts the message list shows on screen, message bubbles included, in order. */
	private static List<String> shown(ChatHolderActivity chat) {
		TestApp.idle();
		return TestApp.texts(list(chat));
	}

	private static Object field(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
			throw new AssertionError(name);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The rows of the chat with the peer, as ChatManager gives them to the message list. */
	private static List<Message> rows(Peer peer) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, peer.jid);
		return rows;
	}

	private static Message message(Peer peer, Predicate<Message> which) {
		for (Message m : rows(peer))
			if (which.test(m))
				return m;
		return null;
	}

	private static Message last(Peer peer) {
		List<Message> rows = rows(peer);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	/** Sends a file as the attach panel does, and waits until it is uploaded and sent. */
	private static void sendFile(Peer peer, File file) {
		FilesProcessor.sendFile(file.getPath(), peer.jid);
		TestApp.waitUntil("file sent", () -> last(peer) instanceof OneExtraFileMessage && last(peer).hasSid()
				&& !((OneExtraFileMessage) last(peer)).hasUploader());
	}

	private static File file(String name, String content) throws Exception {
		File file = File.createTempFile(name, ".txt");
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private static void type(ChatHolderActivity chat, String text) {
		((TextView) chat.findViewById(R.id.ft_chat_input)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the send button takes one click in 500 ms
	}

	private static void say(ChatHolderActivity chat, String text) {
		type(chat, text);
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
	}

	/** The adapter position of the message row showing the text. */
	private static int position(ChatHolderActivity chat, String text) {
		MessagesView list = list(chat);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((Message) list.getItemAtPosition(i)).getText()))
				return i;
		throw new AssertionError("no row " + text);
	}

	private static void longPress(ChatHolderActivity chat, String text) {
		MessagesView list = list(chat);
		int i = position(chat, text);
		list.setSelection(i);
		TestApp.idle();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		TestApp.idle();
	}

	private static void tap(ChatHolderActivity chat, String text) {
		int i = position(chat, text);
		list(chat).performItemClick(null, i, i);
		TestApp.idle();
	}

	/** The labels of the menu on top, in order. */
	private static List<String> items(ChatHolderActivity chat) {
		ListView items = Views.find(Views.dialog(chat), ListView.class);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			out.addAll(TestApp.texts(items.getAdapter().getView(i, null, items)));
		return out;
	}

	/** Picks the item of the chat's header menu. */
	private static void menu(ChatHolderActivity chat, String label) {
		chat.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(chat, label);
	}

	private static String started() {
		return TestApp.nextStarted().getComponent().getClassName();
	}

	private static String clipboard() {
		return String.valueOf(((ClipboardManager) TalkApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	/**
	 * Job 21: the history the server kept opens at the first unread message, older pages come
	 * from the server when the list reaches the top, the header follows the partner's status,
	 * the list shows the partner typing, and read receipts go both ways.
	 */
	@Test
	public void openChatWithHistory() throws Exception {
		// Ann chatted from another phone before: 30 messages from Bob, the first 25 read there
		Peer annElsewhere = Peer.register("70000002101", "Ann", "Lee");
		Peer bob = Peer.register("70000002102", "Bob", "Ray");
		bob.ok("roster/invite", new JSONObject().put("jid", annElsewhere.jid));
		annElsewhere.ok("roster/inviteAffirmative", new JSONObject().put("jid", bob.jid));
		long[] sids = new long[31];
		for (int i = 1; i <= 30; i++)
			sids[i] = bob.send(annElsewhere.jid, "m" + i);
		annElsewhere.ok("message/notifyRead", new JSONObject().put("jid", bob.jid).put("sid", String.valueOf(sids[25])));
		bob.poll();
		TestApp.registerAndLogIn("70000002101", null, null);
		TestApp.waitUntil("the last page of the history", () -> message(bob, m -> m.getSid() == sids[30]) != null);
		assertNull(message(bob, m -> m.getSid() == sids[10]));

		ChatHolderActivity chat = openChat(bob);
		MessagesView list = list(chat);
		assertEquals(Arrays.asList("‹", "Bob Ray", "Online"), TestApp.texts(chat.findViewById(R.id.ft_window_title_up)));
		int unread = (Integer) field(list, "mUnreadSinceIndex");
		assertEquals(sids[26], ((Message) list.getItemAtPosition(unread)).getSid());
		assertTrue(list.getFirstVisiblePosition() <= unread && unread <= list.getLastVisiblePosition());
		assertTrue(shown(chat).contains("m26"));
		// what Ann saw is read: Bob gets the receipt
		assertTrue(bob.events("406", 1).get(0).getLong("sid") > sids[25]);

		// at the top of the list the older pages come from the server
		TestApp.waitUntil("the whole history", () -> {
			list.setSelection(0);
			return message(bob, m -> m.getSid() == sids[1]) != null;
		});
		TestApp.waitUntil("the start of the conversation", () -> {
			list.setSelection(0);
			return shown(chat).containsAll(Arrays.asList("Start of the conversation", "m1"));
		});

		bob.ok("message/notifyTyping", new JSONObject().put("to", annElsewhere.jid));
		TestApp.waitUntil("Bob typing", () -> (Boolean) field(list, "mComposing"));
		bob.ok("message/notifyTyping", new JSONObject().put("to", annElsewhere.jid).put("finished", "1"));
		TestApp.waitUntil("Bob stopped typing", () -> !(Boolean) field(list, "mComposing"));

		bob.ok("changeStatus", new JSONObject().put("status", "7").put("textStatus", "At lunch"));
		TestApp.waitUntil("Bob away", () -> TestApp.texts(chat.findViewById(R.id.ft_window_title_up)).contains("At lunch"));
		bob.ok("logOut", null);
		TestApp.waitUntil("Bob offline", () -> TestApp.texts(chat.findViewById(R.id.ft_window_title_up)).get(2).startsWith("last seen "));

		// Bob reads Ann's answer: a "read" row follows it
		say(chat, "See you");
		long mine = bob.events("401", 1).get(0).getLong("sid");
		bob.ok("message/notifyRead", new JSONObject().put("jid", annElsewhere.jid).put("sid", String.valueOf(mine)));
		TestApp.waitUntil("read row", () -> {
			list.setSelection(list.getCount() - 1);
			List<String> rows = shown(chat);
			int at = rows.indexOf("See you");
			return at >= 0 && at < rows.size() - 1 && rows.get(rows.size() - 1).startsWith("Read at ");
		});
	}

	/** Job 22: button and Enter send, blanks send nothing, offline messages go when back. */
	@Test
	public void sendAndReceiveText() throws Exception {
		Peer bob = annAndBob("70000002201", "70000002202");
		SettingsManager.putBoolean(R.string.ft_send_by_enter_bool, true);
		ChatHolderActivity chat = openChat(bob);
		bob.poll();

		say(chat, "Hello Bob");
		JSONObject got = bob.events("401", 1).get(0);
		assertEquals("Hello Bob", got.getString("body"));
		TestApp.waitUntil("sid of the sent message", () -> message(bob, m -> m.getSid() == got.optLong("sid")) != null);
		assertEquals(got.getLong("ts"), message(bob, m -> m.getSid() == got.optLong("sid")).getUTCTimestamp());
		assertTrue(shown(chat).contains("Hello Bob"));
		assertEquals("", ((TextView) chat.findViewById(R.id.ft_chat_input)).getText().toString());

		say(chat, "   ");
		type(chat, "By Enter");
		chat.findViewById(R.id.ft_chat_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("By Enter", bob.events("401", 1).get(0).getString("body"));

		long his = bob.send(ProfileDataManager.getJID(), "Hi Ann");
		TestApp.waitUntil("Ann sees Bob's message", () -> shown(chat).contains("Hi Ann"));
		assertTrue(message(bob, m -> m.getSid() == his).isIncoming());
		// the contacts' order changes while the chat is open: the chat takes it for no tapped avatar
		SettingsManager.putString(R.string.ft_contacts_sorting_int, "1");
		SettingsManager.putString(R.string.ft_contacts_sorting_int, "0");
		TestApp.idle();
		assertEquals("", ((TextView) chat.findViewById(R.id.ft_chat_input)).getText().toString());
		// a message that ends inside an unfinished tag keeps its end
		bob.send(ProfileDataManager.getJID(), "Back [b]soon[/b] [really");
		TestApp.waitUntil("Ann sees the whole message", () -> shown(chat).contains("Back soon [really"));

		// the connection drops; what is sent meanwhile goes when the network is back
		bob.events("406", 1);
		LongPollConnection.disconnect();
		TestApp.idle();
		say(chat, "Sent offline");
		TestApp.settle(1000);
		assertTrue(bob.poll().isEmpty());
		assertTrue(shown(chat).contains("Sent offline"));
		Device.appInFront();
		Device.network(true);
		assertEquals("Sent offline", bob.events("401", 1).get(0).getString("body"));
	}

	/** Taps the cell of a smiley page (a SmileysGridView) at the given index. */
	private static void tapSmiley(SmileysSelector page, int index) {
		View grid = page.getChildAt(0);
		int columns = (Integer) field(grid, "mColumns"), width = (Integer) field(grid, "mCellWidth");
		int height = SmileysManager.getSmileyHeight();
		float x = (index % columns) * width + width / 2f, y = (index / columns) * height + height / 2f;
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle();
	}

	/** Job 23: an emoji from the smileys panel goes into the input, then into the recent page. */
	@Test
	public void insertEmoji() throws Exception {
		Peer bob = annAndBob("70000002301", "70000002302");
		ChatHolderActivity chat = openChat(bob);
		bob.poll();
		TextView input = (TextView) chat.findViewById(R.id.ft_chat_input);

		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.settle(300);
		assertTrue(chat.findViewById(R.id.ft_smileys_tabs).isShown());
		tapSmiley(SmileysManager.mPreloadedCategorySmiley, 9); // the tongue-out face
		tapSmiley(SmileysManager.mPreloadedCategorySmiley, 0); // the smiling face
		assertEquals("\uD83D\uDE1C\u263a", input.getText().toString());
		say(chat, input.getText().toString());
		assertEquals("\uD83D\uDE1C\u263a", bob.events("401", 1).get(0).getString("body"));

		// the recent page lists them, newest first, and gives them again
		chat.findViewById(R.id.ft_smileys_tab_recent).performClick();
		TestApp.waitUntil("recent smileys", () -> SmileysManager.mPreloadedCategoryRecent.getChildCount() > 0);
		TestApp.settle(300);
		assertEquals(Arrays.asList("\u263a", "\uD83D\uDE1C"), RecentContent.getRecentSmileys());
		tapSmiley(SmileysManager.mPreloadedCategoryRecent, 1);
		assertEquals("\uD83D\uDE1C", input.getText().toString());
	}

	/** Job 24: a sticker from the stickers panel goes to the partner, then to the recent page. */
	@Test
	public void sendSticker() throws Exception {
		Peer bob = annAndBob("70000002401", "70000002402");
		TestApp.waitUntil("the default sticker gallery", () -> !Galleries.getGalleriesForUse().isEmpty());
		ChatHolderActivity chat = openChat(bob);
		bob.poll();

		chat.findViewById(R.id.ft_chat_add_stickers_btn).performClick();
		TestApp.settle(300);
		View panel = chat.findViewById(R.id.ft_chat_panel);
		ViewGroup pages = Views.find(panel, StickersTabsHolder.class);
		StickersGridView gallery = (StickersGridView) pages.getChildAt(1);
		assertTrue(gallery.isShown());
		TestApp.waitUntil("stickers shown", () -> gallery.getChildCount() > 0);
		gallery.getChildAt(1).performClick();
		String body = bob.events("401", 1).get(0).getString("body");
		assertTrue(body, body.contains("\"sticker_id\":102"));
		TestApp.waitUntil("the sticker in the chat", () -> last(bob) instanceof StickerMessage && last(bob).hasSid());

		StickersGridView recent = (StickersGridView) pages.getChildAt(0);
		((ViewGroup) Views.find(panel, StickersTabs.class).getChildAt(0)).getChildAt(0).performClick();
		TestApp.waitUntil("recent stickers", () -> recent.getChildCount() == 1);
		assertEquals((1L << 32) | 102, RecentContent.getRecentStickers()[0]);
		TestApp.settle(300);
		recent.getChildAt(0).performClick();
		assertTrue(bob.events("401", 1).get(0).getString("body").contains("\"sticker_id\":102"));
	}

	/** Job 37: the message menu copies, quotes, forwards, deletes, shares and copies a link. */
	@Test
	public void messageMenu() throws Exception {
		Peer bob = annAndBob("70000003701", "70000003702");
		ChatHolderActivity chat = openChat(bob);
		bob.send(ProfileDataManager.getJID(), "Hi Ann");
		TestApp.waitUntil("Bob's message", () -> shown(chat).contains("Hi Ann"));
		say(chat, "Hello Bob");
		TestApp.waitUntil("both messages", () -> shown(chat).containsAll(Arrays.asList("Hi Ann", "Hello Bob"))
				&& message(bob, m -> "Hello Bob".equals(m.getText())).hasSid());
		bob.poll();

		longPress(chat, "Hi Ann");
		assertEquals(Arrays.asList("Copy", "Quote", "Forward"), items(chat));
		Views.answer(chat, "Copy");
		assertEquals("Hi Ann", clipboard());

		longPress(chat, "Hi Ann");
		Views.answer(chat, "Quote");
		String quoted = ((TextView) chat.findViewById(R.id.ft_chat_input)).getText().toString();
		assertTrue(quoted, quoted.matches("\\[\\d\\d:\\d\\d.*\\] Bob Ray\nHi Ann\n"));

		longPress(chat, "Hi Ann");
		Views.answer(chat, "Forward");
		assertEquals(ForwardingActivity.class.getName(), started());

		// my message: deleting it takes it from both sides
		long sid = message(bob, m -> "Hello Bob".equals(m.getText())).getSid();
		longPress(chat, "Hello Bob");
		assertEquals(Arrays.asList("Copy", "Quote", "Forward", "Delete"), items(chat));
		Views.answer(chat, "Delete");
		TestApp.waitUntil("deleted here", () -> !shown(chat).contains("Hello Bob"));
		assertEquals(sid, bob.events("403", 1).get(0).getLong("deleted"));
		assertFalse(bob.ok("message/history", new JSONObject().put("talker", ProfileDataManager.getJID())).toString().contains("Hello Bob"));

		// a file I sent: its public link is copied, or shared
		sendFile(bob, file("notes", "some notes"));
		longPress(chat, last(bob).getText());
		assertEquals(Arrays.asList("Forward", "Share", "Copy link", "Delete"), items(chat));
		Views.answer(chat, "Copy link");
		TestApp.waitUntil("link copied", () -> clipboard().contains("notes"));
		assertTrue(clipboard(), clipboard().startsWith("https://www."));
		longPress(chat, last(bob).getText());
		Views.answer(chat, "Share");
		Intent[] share = new Intent[1];
		TestApp.waitUntil("share chooser", () -> (share[0] = TestApp.nextStarted()) != null);
		assertEquals(Intent.ACTION_CHOOSER, share[0].getAction());
		String shared = share[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("https://www.") && shared.contains("notes"));
	}

	/** In the forwarding screen: picks the row of the page showing the name, confirms the forward. */
	private static void forwardTo(ForwardingActivity forwarding, int page, String name) {
		SectionListView list = (SectionListView) ((ViewGroup) forwarding.findViewById(R.id.ft_pager)).getChildAt(page);
		TestApp.waitUntil(name + " listed", () -> Views.find(list, name) != null);
		View row = Views.find(list, name);
		while (row.getParent() != list)
			row = (View) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		Views.find(Views.dialog(forwarding), "OK").performClick();
		TestApp.idle();
	}

	/** Job 38: a message goes on to a chat from the chats page, a file to a contact of the online page. */
	@Test
	public void forwardMessage() throws Exception {
		Peer bob = annAndBob("70000003801", "70000003802");
		Peer carl = TestApp.friend("70000003803", "Carl", "Fox");
		Peer dave = TestApp.friend("70000003804", "Dave", "Kim");
		carl.send(ProfileDataManager.getJID(), "Hi from Carl");
		bob.send(ProfileDataManager.getJID(), "Pass it on");
		ChatHolderActivity chat = openChat(bob);
		TestApp.waitUntil("Bob's message", () -> shown(chat).contains("Pass it on"));
		carl.poll();

		longPress(chat, "Pass it on");
		Views.answer(chat, "Forward");
		ForwardingActivity forwarding = TestApp.openNext(ForwardingActivity.class);
		forwardTo(forwarding, 0, "Carl Fox");
		assertEquals("Pass it on", carl.events("401", 1).get(0).getString("body"));
		Intent main = TestApp.nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(carl.jid, main.getStringExtra("partner_id"));
		assertTrue(forwarding.isFinishing());

		// a file: Dave gets a message with a link he may read
		sendFile(bob, file("plan", "the plan"));
		dave.poll();
		longPress(chat, last(bob).getText());
		Views.answer(chat, "Forward");
		forwardTo(TestApp.openNext(ForwardingActivity.class), 1, "Dave Kim");
		String body = dave.events("401", 1).get(0).getString("body");
		Matcher link = Pattern.compile("\"link\":\"([^\"]+)\"").matcher(body);
		assertTrue(body, link.find());
		assertEquals("the plan", dave.get(link.group(1).replace("\\/", "/")));
	}

	/** Job 39: several of my messages picked in the edit mode leave both sides at once. */
	@Test
	public void deleteSeveral() throws Exception {
		Peer bob = annAndBob("70000003901", "70000003902");
		ChatHolderActivity chat = openChat(bob);
		for (String text : new String[] { "one", "two", "three" })
			say(chat, text);
		// the reply comes after Ann's messages have their sids: the app drops a message whose sid
		// is below the newest one it has stored (TalkProto.proceedMessage)
		TestApp.waitUntil("all sent", () -> message(bob, m -> "three".equals(m.getText()) && m.hasSid()) != null);
		bob.send(ProfileDataManager.getJID(), "reply");
		TestApp.waitUntil("the reply", () -> message(bob, m -> "reply".equals(m.getText())) != null);
		long one = message(bob, m -> "one".equals(m.getText())).getSid(), three = message(bob, m -> "three".equals(m.getText())).getSid();
		bob.poll();

		menu(chat, "Delete messages");
		TextView confirm = (TextView) chat.findViewById(R.id.ft_chat_edit_confirm);
		assertTrue(confirm.isShown());
		assertFalse(chat.findViewById(R.id.ft_chat_input).isShown());
		tap(chat, "one");
		tap(chat, "three");
		tap(chat, "reply"); // only my messages can be picked
		tap(chat, "two");
		tap(chat, "two");
		assertEquals("Delete (2)", confirm.getText().toString());
		confirm.performClick();
		TestApp.idle();
		assertTrue(chat.findViewById(R.id.ft_chat_input).isShown());
		List<String> texts = new ArrayList<String>();
		for (Message m : rows(bob))
			texts.add(m.getText());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("two", "reply")) && !texts.contains("one") && !texts.contains("three"));
		List<Long> deleted = new ArrayList<Long>();
		TestApp.waitUntil("Bob loses both", () -> {
			for (JSONObject e : bob.events("403", 1))
				deleted.add(e.optLong("deleted"));
			return deleted.size() >= 2;
		});
		assertEquals(Arrays.asList(one, three), deleted);
		String history = bob.ok("message/history", new JSONObject().put("talker", ProfileDataManager.getJID())).toString();
		assertTrue(history, history.contains("two") && !history.contains("\"one\"") && !history.contains("three"));
	}

	/** Job 40: the chat's header menu. */
	@Test
	public void chatMenu() throws Exception {
		Peer bob = annAndBob("70000004001", "70000004002");
		// Bob is in the phone book (as Robert Phonebook); a photo Ann sent him is the chat's media
		PhoneBook.install();
		PhoneBook.add(7, "bob", "Robert", "Phonebook", "+" + bob.phone, null);
		TestApp.waitUntil("Bob in the phone book", () -> PhoneBookCache.getContactByPhone(bob.phone) != null);
		File photo = File.createTempFile("photo", ".png");
		photo.delete();
		Files.copy(new File("src/main/res/drawable-nodpi/ft_emoji_mdpi_1.png").toPath(), photo.toPath());
		sendFile(bob, photo);
		TestApp.waitUntil("the photo in the chat's stored media", () -> {
			HistoryManager.HistoryProvider history = HistoryManager.getHistoryProvider(bob.jid, "test");
			try {
				return !history.getVisibleMediaEntities(bob.jid).isEmpty();
			} finally {
				HistoryManager.closeHistoryProvider(history, "test", false);
			}
		});
		ChatHolderActivity chat = openChat(bob);

		chat.findViewById(R.id.ft_menu_btn).performClick();
		assertEquals(Arrays.asList("Contact info", "Edit contact", "Media in this chat", "Show my status", "Block", "Invite to group chat",
				"Delete messages", "Delete chat"), items(chat));
		Views.answer(chat, "Contact info");
		assertEquals(UserInfoActivity.class.getName(), started());
		menu(chat, "Edit contact");
		Intent edit = TestApp.nextStarted();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(7, "bob"), edit.getData());
		menu(chat, "Media in this chat");
		assertEquals(InChatViewer.class.getName(), started());
		menu(chat, "Invite to group chat");
		assertEquals(CreateMucActivity.class.getName(), started());

		menu(chat, "Show my status");
		TestApp.waitUntil("in the visible list", () -> TalkContacts.isVisible(bob.jid));
		menu(chat, "Hide my status");
		TestApp.waitUntil("out of the visible list", () -> !TalkContacts.isVisible(bob.jid));

		menu(chat, "Block");
		assertTrue(chat.isFinishing());
		TestApp.waitUntil("Bob ignored", () -> TalkContacts.isIgnored(bob.jid));
		bob.send(ProfileDataManager.getJID(), "Still there?");
		TestApp.settle(1000);
		assertNull(message(bob, m -> "Still there?".equals(m.getText())));
	}
}
