package com.brarefen.im.ui.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.controls.MessageTextView;
import com.brarefen.im.ui.controls.MessagesView;
import com.brarefen.im.ui.controls.SmileysSelector;
import com.brarefen.im.ui.controls.StickersGridView;
import com.brarefen.im.ui.controls.StickersTabs;
import com.brarefen.im.ui.controls.StickersTabsHolder;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.messaging.messages.StickerMessage;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.ui.activities.ForwardingActivity;
import com.brarefen.im.ui.activities.CreateMucActivity;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.ui.activities.UserInfoActivity;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.smileys.RecentContent;
import com.brarefen.im.utils.smileys.SmileysManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;

/** The one-to-one chat screen (jobs 21-24, 37-40) between the app's user and a Peer. */
public class ChatTest extends AppTestCase {

	private static ChatHolderActivity openChat(Peer peer) {
		return TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", peer.jid));
	}

	/** The texts the message list shows, message bubbles included, in order. */
	private static List<String> shown(ChatHolderActivity chat) {
		TestApp.idle();
		List<String> out = new ArrayList<String>();
		collect(chat.findViewById(R.id.ft_chat_messages), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof MessageTextView)
			out.add(String.valueOf(field(v, "mText")));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of the messages the list holds (on screen or not). */
	private static List<String> listed(ChatHolderActivity chat) {
		TestApp.idle();
		MessagesView list = (MessagesView) chat.findViewById(R.id.ft_chat_messages);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(((Message) list.getItemAtPosition(i)).getText());
		return out;
	}

	static Object field(Object o, String name) {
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

	/** The next events of a type the peer receives (waits for at least one). */
	private static List<JSONObject> events(Peer peer, String type) {
		final List<JSONObject> got = new ArrayList<JSONObject>();
		TestApp.waitUntil(peer.jid + " gets event " + type, () -> {
			try {
				for (JSONObject e : peer.poll())
					if (type.equals(e.optString("type")))
						got.add(e);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !got.isEmpty();
		});
		return got;
	}

	private static Message message(Peer peer, String text) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, peer.jid);
		for (Message m : rows)
			if (text.equals(m.getText()))
				return m;
		return null;
	}

	private static Message last(Peer peer) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, peer.jid);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	private static Message message(Peer peer, long sid) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, peer.jid);
		for (Message m : rows)
			if (m.getSid() == sid)
				return m;
		return null;
	}

	/** The host's part: the system reports the app's task in front (getRunningTasks). */
	private static void inFront(ChatHolderActivity chat) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = chat.getComponentName();
		task.topActivity = chat.getComponentName();
		shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static void type(ChatHolderActivity chat, String text) {
		((TextView) chat.findViewById(R.id.ft_chat_input)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the send button takes one click in 500 ms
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
		TestApp.waitUntil("the last page of the history", () -> ChatManager.getChatFromId(bob.jid) != null && message(bob, sids[30]) != null);
		assertNull(message(bob, sids[10]));

		ChatHolderActivity chat = openChat(bob);
		MessagesView list = (MessagesView) chat.findViewById(R.id.ft_chat_messages);
		assertEquals(Arrays.asList("‹", "Bob Ray", "Online"), TestApp.texts(chat.findViewById(R.id.ft_window_title_up)));
		int unread = (Integer) field(list, "mUnreadSinceIndex");
		assertEquals(sids[26], ((Message) list.getItemAtPosition(unread)).getSid());
		assertTrue(list.getFirstVisiblePosition() <= unread && unread <= list.getLastVisiblePosition());
		assertTrue(shown(chat).contains("m26"));
		// what Ann saw is read: Bob gets the receipt
		assertTrue(events(bob, "406").get(0).getLong("sid") > sids[25]);

		// at the top of the list the older pages come from the server
		TestApp.waitUntil("the whole history", () -> {
			list.setSelection(0);
			return message(bob, sids[1]) != null;
		});
		assertTrue(shown(chat).contains("m1"));

		bob.ok("message/notifyTyping", new JSONObject().put("to", annElsewhere.jid));
		TestApp.waitUntil("Bob typing", () -> (Boolean) field(list, "mComposing"));
		bob.ok("message/notifyTyping", new JSONObject().put("to", annElsewhere.jid).put("finished", "1"));
		TestApp.waitUntil("Bob stopped typing", () -> !(Boolean) field(list, "mComposing"));

		bob.ok("changeStatus", new JSONObject().put("status", "7").put("textStatus", "At lunch"));
		TestApp.waitUntil("Bob away", () -> TestApp.texts(chat.findViewById(R.id.ft_window_title_up)).contains("At lunch"));

		// Bob reads Ann's answer: a "read" row follows it
		type(chat, "See you");
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		long mine = events(bob, "401").get(0).getLong("sid");
		bob.ok("message/notifyRead", new JSONObject().put("jid", annElsewhere.jid).put("sid", String.valueOf(mine)));
		TestApp.waitUntil("read row", () -> {
			list.setSelection(list.getCount() - 1);
			List<String> rows = shown(chat);
			return rows.indexOf("See you") >= 0 && rows.indexOf("See you") < rows.size() - 1 && rows.get(rows.size() - 1).startsWith("Read");
		});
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
		TestApp.registerAndLogIn("70000002301", "Ann", "Lee");
		Peer bob = Peer.register("70000002302", "Bob", "Ray");
		TestApp.befriend(bob);
		ChatHolderActivity chat = openChat(bob);
		bob.poll();
		TextView input = (TextView) chat.findViewById(R.id.ft_chat_input);

		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.settle(300);
		assertTrue(chat.findViewById(R.id.ft_smileys_tabs).isShown());
		tapSmiley(SmileysManager.mPreloadedCategorySmiley, 9); // the tongue-out face
		tapSmiley(SmileysManager.mPreloadedCategorySmiley, 0); // the smiling face
		assertEquals("\uD83D\uDE1C\u263a", input.getText().toString());
		TestApp.settle(600);
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		assertEquals("\uD83D\uDE1C\u263a", events(bob, "401").get(0).getString("body"));

		// the recent page lists them, newest first, and gives them again
		chat.findViewById(R.id.ft_smileys_tab_recent).performClick();
		TestApp.waitUntil("recent smileys", () -> ((SmileysSelector) SmileysManager.mPreloadedCategoryRecent).getChildCount() > 0);
		TestApp.settle(300);
		assertEquals(Arrays.asList("\u263a", "\uD83D\uDE1C"), RecentContent.getRecentSmileys());
		tapSmiley(SmileysManager.mPreloadedCategoryRecent, 1);
		assertEquals("\uD83D\uDE1C", input.getText().toString());
	}

	/** Job 24: a sticker from the stickers panel goes to the partner, then to the recent page. */
	@Test
	public void sendSticker() throws Exception {
		TestApp.registerAndLogIn("70000002401", "Ann", "Lee");
		Peer bob = Peer.register("70000002402", "Bob", "Ray");
		TestApp.befriend(bob);
		TestApp.waitUntil("the default sticker gallery", () -> !Galleries.getGalleriesForUse().isEmpty());
		ChatHolderActivity chat = openChat(bob);
		bob.poll();

		chat.findViewById(R.id.ft_chat_add_stickers_btn).performClick();
		TestApp.settle(300);
		ViewGroup pages = find(chat.findViewById(R.id.ft_chat_panel), StickersTabsHolder.class);
		StickersGridView gallery = (StickersGridView) pages.getChildAt(1);
		assertTrue(gallery.isShown());
		TestApp.waitUntil("stickers shown", () -> gallery.getChildCount() > 0);
		gallery.getChildAt(1).performClick();
		String body = events(bob, "401").get(0).getString("body");
		assertTrue(body, body.contains("\"sticker_id\":102"));
		TestApp.waitUntil("the sticker in the chat", () -> {
			ArrayList<Message> rows = new ArrayList<Message>();
			ChatManager.getMessages(rows, bob.jid);
			return rows.get(rows.size() - 1) instanceof StickerMessage && rows.get(rows.size() - 1).hasSid();
		});

		StickersGridView recent = (StickersGridView) pages.getChildAt(0);
		((ViewGroup) find(chat.findViewById(R.id.ft_chat_panel), StickersTabs.class).getChildAt(0)).getChildAt(0).performClick();
		TestApp.waitUntil("recent stickers", () -> recent.getChildCount() == 1);
		assertEquals((1L << 32) | 102, RecentContent.getRecentStickers()[0]);
		TestApp.settle(300);
		recent.getChildAt(0).performClick();
		assertTrue(events(bob, "401").get(0).getString("body").contains("\"sticker_id\":102"));
	}

	/** Long-presses the message row (a Message of the list) whose text is given. */
	private static void longPress(ChatHolderActivity chat, String text) {
		MessagesView list = (MessagesView) chat.findViewById(R.id.ft_chat_messages);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((Message) list.getItemAtPosition(i)).getText())) {
				list.setSelection(i);
				TestApp.idle();
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
				TestApp.idle();
				return;
			}
		fail("no row " + text);
	}

	/** The items of the dialog on top (a menu), in order. */
	private static ListView menu(ChatHolderActivity chat) {
		TestApp.idle();
		List<Fragment> fragments = chat.getSupportFragmentManager().getFragments();
		DialogFragment dialog = (DialogFragment) fragments.get(fragments.size() - 1);
		return find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
	}

	private static List<String> items(ChatHolderActivity chat) {
		ListView items = menu(chat);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			out.addAll(TestApp.texts(items.getAdapter().getView(i, null, items)));
		return out;
	}

	/** Picks the item of the menu on top that shows the label. */
	private static void pick(ChatHolderActivity chat, String label) {
		ListView items = menu(chat);
		for (int i = 0; i < items.getCount(); i++)
			if (TestApp.texts(items.getAdapter().getView(i, null, items)).contains(label)) {
				items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
				TestApp.idle();
				return;
			}
		fail("no item " + label);
	}

	private static String clipboard() {
		return String.valueOf(((ClipboardManager) TalkApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
	}

	/** Job 37: the message menu copies, quotes, forwards, deletes, shares and copies a link. */
	@Test
	public void messageMenu() throws Exception {
		TestApp.registerAndLogIn("70000003701", "Ann", "Lee");
		Peer bob = Peer.register("70000003702", "Bob", "Ray");
		TestApp.befriend(bob);
		ChatHolderActivity chat = openChat(bob);
		bob.send(ProfileDataManager.getJID(), "Hi Ann");
		type(chat, "Hello Bob");
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		TestApp.waitUntil("both messages", () -> shown(chat).containsAll(Arrays.asList("Hi Ann", "Hello Bob")) && message(bob, "Hello Bob").hasSid());
		bob.poll();

		longPress(chat, "Hi Ann");
		assertEquals(Arrays.asList("Copy", "Quote", "Forward"), items(chat));
		pick(chat, "Copy");
		assertEquals("Hi Ann", clipboard());

		longPress(chat, "Hi Ann");
		pick(chat, "Quote");
		String quoted = ((TextView) chat.findViewById(R.id.ft_chat_input)).getText().toString();
		assertTrue(quoted, quoted.matches("\\[\\d\\d:\\d\\d.*\\] Bob Ray\nHi Ann\n"));

		longPress(chat, "Hi Ann");
		pick(chat, "Forward");
		assertEquals(ForwardingActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

		// my message: deleting it takes it from both sides
		long sid = message(bob, "Hello Bob").getSid();
		longPress(chat, "Hello Bob");
		assertEquals(Arrays.asList("Copy", "Quote", "Forward", "Delete"), items(chat));
		pick(chat, "Delete");
		TestApp.waitUntil("deleted here", () -> !shown(chat).contains("Hello Bob"));
		assertEquals(String.valueOf(sid), events(bob, "403").get(0).getString("deleted"));
		assertFalse(bob.ok("message/history", new JSONObject().put("talker", ProfileDataManager.getJID())).toString().contains("Hello Bob"));

		// a file I sent: its public link is shared, or copied
		File file = File.createTempFile("notes", ".txt");
		Files.write(file.toPath(), "some notes".getBytes());
		FilesProcessor.sendFile(file.getPath(), bob.jid);
		TestApp.waitUntil("file sent", () -> last(bob) instanceof OneExtraFileMessage && last(bob).hasSid()
				&& !((OneExtraFileMessage) last(bob)).hasUploader());
		longPress(chat, last(bob).getText());
		assertEquals(Arrays.asList("Forward", "Share", "Copy link", "Delete"), items(chat));
		pick(chat, "Copy link");
		TestApp.waitUntil("link copied", () -> clipboard().contains("notes"));
		String link = clipboard();
		assertTrue(link, link.startsWith("https://www."));
		longPress(chat, last(bob).getText());
		pick(chat, "Share");
		Intent share = TestApp.nextStarted();
		for (int i = 0; share == null && i < 100; i++) {
			TestApp.settle(100);
			share = TestApp.nextStarted();
		}
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).contains("notes"));
	}

	/** Clicks the view under root that shows the text. */
	private static void click(View root, String text) {
		TestApp.idle();
		View found = findText(root, text);
		assertNotNull("no " + text, found);
		found.performClick();
		TestApp.idle();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static View topDialog(TalkActivity activity) {
		TestApp.idle();
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		return ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog().getWindow().getDecorView();
	}

	/** Picks the row of the list showing the name and confirms the forward. */
	private static void forwardTo(ForwardingActivity forwarding, SectionListView list, String name) {
		TestApp.waitUntil(name + " listed", () -> findText(list, name) != null);
		View row = findText(list, name);
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		click(topDialog(forwarding), "OK");
	}

	/** Job 38: a message goes on to a chat from the chats page, a file to a contact of the online page. */
	@Test
	public void forwardMessage() throws Exception {
		TestApp.registerAndLogIn("70000003801", "Ann", "Lee");
		Peer bob = Peer.register("70000003802", "Bob", "Ray");
		Peer carl = Peer.register("70000003803", "Carl", "Fox");
		Peer dave = Peer.register("70000003804", "Dave", "Kim");
		TestApp.befriend(bob);
		TestApp.befriend(carl);
		TestApp.befriend(dave);
		carl.send(ProfileDataManager.getJID(), "Hi from Carl");
		bob.send(ProfileDataManager.getJID(), "Pass it on");
		ChatHolderActivity chat = openChat(bob);
		TestApp.waitUntil("Bob's message", () -> shown(chat).contains("Pass it on"));
		carl.poll();

		longPress(chat, "Pass it on");
		pick(chat, "Forward");
		ForwardingActivity forwarding = TestApp.openNext(ForwardingActivity.class);
		forwardTo(forwarding, (SectionListView) ((ViewGroup) forwarding.findViewById(R.id.ft_pager)).getChildAt(0), "Carl Fox");
		assertEquals("Pass it on", events(carl, "401").get(0).getString("body"));
		Intent main = TestApp.nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(carl.jid, main.getStringExtra("partner_id"));
		assertTrue(forwarding.isFinishing());

		// a file: Dave gets a message with a link he may read
		File file = File.createTempFile("plan", ".txt");
		Files.write(file.toPath(), "the plan".getBytes());
		FilesProcessor.sendFile(file.getPath(), bob.jid);
		TestApp.waitUntil("file sent", () -> last(bob) instanceof OneExtraFileMessage && last(bob).hasSid()
				&& !((OneExtraFileMessage) last(bob)).hasUploader());
		dave.poll();
		longPress(chat, last(bob).getText());
		pick(chat, "Forward");
		forwarding = TestApp.openNext(ForwardingActivity.class);
		forwardTo(forwarding, (SectionListView) ((ViewGroup) forwarding.findViewById(R.id.ft_pager)).getChildAt(1), "Dave Kim");
		String body = events(dave, "401").get(0).getString("body");
		Matcher link = Pattern.compile("\"link\":\"([^\"]+)\"").matcher(body);
		assertTrue(body, link.find());
		assertEquals("the plan", dave.get(link.group(1).replace("\\/", "/")));
	}

	/** Taps the message row whose text is given. */
	private static void tap(ChatHolderActivity chat, String text) {
		MessagesView list = (MessagesView) chat.findViewById(R.id.ft_chat_messages);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((Message) list.getItemAtPosition(i)).getText())) {
				list.performItemClick(null, i, i);
				TestApp.idle();
				return;
			}
		fail("no row " + text);
	}

	/** Job 39: several of my messages picked in the edit mode leave both sides at once. */
	@Test
	public void deleteSeveral() throws Exception {
		TestApp.registerAndLogIn("70000003901", "Ann", "Lee");
		Peer bob = Peer.register("70000003902", "Bob", "Ray");
		TestApp.befriend(bob);
		ChatHolderActivity chat = openChat(bob);
		for (String text : new String[] { "one", "two", "three" }) {
			type(chat, text);
			chat.findViewById(R.id.ft_chat_send_btn).performClick();
		}
		bob.send(ProfileDataManager.getJID(), "reply");
		TestApp.waitUntil("all sent", () -> message(bob, "reply") != null && message(bob, "three") != null && message(bob, "three").hasSid());
		long one = message(bob, "one").getSid(), three = message(bob, "three").getSid();
		bob.poll();

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Delete messages");
		View confirm = chat.findViewById(R.id.ft_chat_edit_confirm);
		assertTrue(confirm.isShown());
		assertFalse(chat.findViewById(R.id.ft_chat_input).isShown());
		tap(chat, "one");
		tap(chat, "three");
		tap(chat, "reply"); // only my messages can be picked
		tap(chat, "two");
		tap(chat, "two");
		assertEquals("Delete (2)", ((TextView) confirm).getText().toString());
		confirm.performClick();
		TestApp.idle();
		assertTrue(chat.findViewById(R.id.ft_chat_input).isShown());
		List<String> rows = listed(chat);
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("two", "reply")) && !rows.contains("one") && !rows.contains("three"));
		TestApp.waitUntil("Bob loses both", () -> {
			try {
				String history = bob.ok("message/history", new JSONObject().put("talker", ProfileDataManager.getJID())).toString();
				return history.contains("two") && !history.contains("\"one\"") && !history.contains("three");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		List<JSONObject> deletes = new ArrayList<JSONObject>(events(bob, "403"));
		TestApp.settle(300);
		for (JSONObject event : bob.poll())
			if ("403".equals(event.getString("type")))
				deletes.add(event);
		assertEquals(2, deletes.size());
		assertEquals(one, deletes.get(0).getLong("deleted"));
		assertEquals(three, deletes.get(1).getLong("deleted"));
	}

	/**
	 * The host's phone book (the system's contacts provider) holding one person: Bob, under the
	 * name Robert Phonebook, with the lookup key "bob".
	 */
	public static class PhoneBook extends ContentProvider {
		static String sPhone;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put(ContactsContract.Contacts.LOOKUP_KEY, "bob");
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + sPhone);
				row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			} else if (uri.equals(ContactsContract.Data.CONTENT_URI) && args != null
					&& ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[0])) {
				row.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Robert");
				row.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Phonebook");
				row.put(ContactsContract.Data._ID, 7L);
			} else {
				return cursor;
			}
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Job 40: the chat's header menu. */
	@Test
	public void chatMenu() throws Exception {
		TestApp.registerAndLogIn("70000004001", "Ann", "Lee");
		Peer bob = Peer.register("70000004002", "Bob", "Ray");
		TestApp.befriend(bob);
		// Bob is in the phone book; a photo Ann sent him is the chat's media
		PhoneBook.sPhone = bob.phone;
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// what the app's phone-book observer runs on a change; the host gives each test a new
		// content resolver, which the observer the app registered once does not watch
		PhoneBookCache.fillCache();
		TestApp.waitUntil("Bob in the phone book", () -> PhoneBookCache.getContactByPhone(bob.phone) != null);
		File photo = File.createTempFile("photo", ".png");
		Files.copy(new File("src/main/res/drawable-nodpi/ft_emoji_mdpi_1.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FilesProcessor.sendFile(photo.getPath(), bob.jid);
		TestApp.waitUntil("photo sent", () -> ChatManager.getChatFromId(bob.jid) != null && last(bob) instanceof OneExtraFileMessage
				&& last(bob).hasSid() && !((OneExtraFileMessage) last(bob)).hasUploader());
		ChatHolderActivity chat = openChat(bob);

		chat.findViewById(R.id.ft_menu_btn).performClick();
		assertEquals(Arrays.asList("Contact info", "Edit contact", "Media in this chat", "Show my status", "Block", "Invite to group chat",
				"Delete messages", "Delete chat"), items(chat));
		pick(chat, "Contact info");
		Intent next = TestApp.nextStarted();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Edit contact");
		next = TestApp.nextStarted();
		assertEquals(Intent.ACTION_EDIT, next.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(7, "bob"), next.getData());

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Media in this chat");
		assertEquals(InChatViewer.class.getName(), TestApp.nextStarted().getComponent().getClassName());

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Invite to group chat");
		assertEquals(CreateMucActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Show my status");
		TestApp.waitUntil("in the visible list", () -> TalkContacts.isVisible(bob.jid));
		chat.findViewById(R.id.ft_menu_btn).performClick();
		assertTrue(items(chat).contains("Hide my status"));
		pick(chat, "Hide my status");
		TestApp.waitUntil("out of the visible list", () -> !TalkContacts.isVisible(bob.jid));

		chat.findViewById(R.id.ft_menu_btn).performClick();
		pick(chat, "Block");
		assertTrue(chat.isFinishing());
		TestApp.waitUntil("Bob ignored", () -> TalkContacts.isIgnored(bob.jid));
		bob.send(ProfileDataManager.getJID(), "Still there?");
		TestApp.settle(1000);
		assertNull(message(bob, "Still there?"));
	}

	/** Job 22: button and Enter send, blanks send nothing, offline messages go when back. */
	@Test
	public void sendAndReceiveText() throws Exception {
		TestApp.registerAndLogIn("70000002201", "Ann", "Lee");
		Peer bob = Peer.register("70000002202", "Bob", "Ray");
		TestApp.befriend(bob);
		SettingsManager.putBoolean(R.string.ft_send_by_enter_bool, true);
		ChatHolderActivity chat = openChat(bob);
		bob.poll();

		type(chat, "Hello Bob");
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		JSONObject got = events(bob, "401").get(0);
		assertEquals("Hello Bob", got.getString("body"));
		long sid = got.getLong("sid");
		TestApp.waitUntil("sid of the sent message", () -> message(bob, sid) != null);
		assertEquals(got.getLong("ts"), message(bob, sid).getUTCTimestamp());
		assertTrue(shown(chat).contains("Hello Bob"));
		assertEquals("", ((TextView) chat.findViewById(R.id.ft_chat_input)).getText().toString());

		type(chat, "   ");
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		type(chat, "By Enter");
		chat.findViewById(R.id.ft_chat_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		List<JSONObject> next = events(bob, "401");
		assertEquals("By Enter", next.get(0).getString("body"));

		long his = bob.send(ProfileDataManager.getJID(), "Hi Ann");
		TestApp.waitUntil("Ann sees Bob's message", () -> shown(chat).contains("Hi Ann"));
		Message received = message(bob, his);
		assertEquals("Hi Ann", received.getText());
		assertTrue(received.isIncoming());

		events(bob, "406");
		// the connection drops; what is sent meanwhile goes when the network is back
		LongPollConnection.disconnect();
		TestApp.idle();
		type(chat, "Sent offline");
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		TestApp.settle(1000);
		assertTrue(bob.poll().isEmpty());
		assertTrue(shown(chat).contains("Sent offline"));
		inFront(chat);
		TalkApplication.INSTANCE.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("Sent offline", events(bob, "401").get(0).getString("body"));
	}
}
