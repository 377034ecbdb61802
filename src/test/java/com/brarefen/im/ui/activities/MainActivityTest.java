package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.fragments.ProfileFragment;
import com.brarefen.im.utils.FastResources;

/**
 * Jobs 8-20: the main window with its Chats, Contacts and Profile tabs and the screens they open
 * (status, friend requests, devices). Ann runs the app; Bob, Cid... are other users on the local
 * server. The screen is tall enough for every row the tests look for.
 */
@Config(qualifiers = "h1600dp")
public class MainActivityTest extends AppTestCase {

	@Test
	public void job08_tabsAndNotificationTaps() throws Exception {
		TestApp.registerAndLogIn("79000000801", "Ann", "Lee");
		FastResources.setSplashDisplayed();
		Peer bob = TestApp.friend("79000000802", "Bob", "Ray");
		MainActivity.launch();
		MainActivity main = TestApp.openNext(MainActivity.class);
		assertTrue(shows(main, "Recent") && shows(main, "Favorites"));

		bob.send(me(), "hello Ann");
		tap(notice("partner_id", bob.jid));
		assertEquals(bob.jid, TestApp.openNext(ChatHolderActivity.class).getIntent().getStringExtra("partner_id"));

		Peer cid = Peer.register("79000000803", "Cid", "Moe");
		cid.ok("roster/invite", new JSONObject().put("jid", me()));
		tap(notice("open_friends_requests", true));
		TestApp.openNext(FriendsRequestsActivity.class);

		// A profile tab left resumed by an earlier test of this JVM would hold the device notice back.
		ProfileFragment.mIsActive = false;
		Peer.register("79000000801", "Ann", "Lee");
		MainActivity profile = tap(notice("open_profile_tab", true));
		see(profile, "Ann Lee");
		see(profile, "peer");
		assertEquals(DeviceInfoActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

		tab(main, R.id.ft_main_window_contacts_action_btn);
		see(main, "Bob Ray");
		tab(main, R.id.ft_main_window_profile_action_btn);
		see(main, "Ann Lee");
	}

	@Test
	public void job09_chatListAndSearch() throws Exception {
		MainActivity main = ann("79000000811");
		Peer bob = TestApp.friend("79000000812", "Bob", "Ray");
		Peer cid = TestApp.friend("79000000813", "Cid", "Moe");
		bob.send(me(), "hello from Bob");
		cid.send(me(), "hi from Cid");
		see(main, "hello from Bob");
		see(main, "hi from Cid");
		List<String> texts = TestApp.texts(root(main));
		assertTrue(texts.indexOf("Cid Moe") < texts.indexOf("Bob Ray"));
		assertTrue(shows(main, FastResources.getString(R.string.ft_chats_fragment_no_favorites_hint)));
		assertEquals("2", label(main, R.id.ft_main_window_chats_action_btn, R.id.ft_counter_bubble_label));

		search(main, "bob");
		assertTrue(shows(main, "hello from Bob"));
		assertFalse(shows(main, "hi from Cid"));
	}

	@Test
	public void job10_openChatFromListAndContacts() throws Exception {
		MainActivity main = ann("79000000821");
		Peer bob = TestApp.friend("79000000822", "Bob", "Ray");
		Peer cid = TestApp.friend("79000000823", "Cid", "Moe");
		bob.send(me(), "hello from Bob");
		cid.send(me(), "hi from Cid");
		see(main, "hi from Cid");
		search(main, "bob");
		click(root(main), "Bob Ray");
		ChatHolderActivity chat = TestApp.openNext(ChatHolderActivity.class);
		assertEquals(bob.jid, chat.getIntent().getStringExtra("partner_id"));
		assertTrue(shows(chat, "Bob Ray"));

		tab(main, R.id.ft_main_window_contacts_action_btn);
		see(main, "Cid Moe");
		click(root(main), "Cid Moe");
		assertEquals(cid.jid, TestApp.openNext(ChatHolderActivity.class).getIntent().getStringExtra("partner_id"));
	}

	@Test
	public void job11_pinAndUnpin() throws Exception {
		MainActivity main = ann("79000000831");
		Peer bob = TestApp.friend("79000000832", "Bob", "Ray");
		bob.send(me(), "hello from Bob");
		see(main, "hello from Bob");
		longClick(root(main), "Bob Ray");
		click(top(main), "Add to favorites");
		TestApp.waitUntil("Bob in favorites", () -> count(main, "hello from Bob") == 2);
		longClick(root(main), "Bob Ray");
		click(top(main), "Remove from favorites");
		TestApp.waitUntil("Bob out of favorites", () -> count(main, "hello from Bob") == 1);
	}

	@Test
	public void job12_deleteChatAndLeaveGroup() throws Exception {
		MainActivity main = ann("79000000841");
		Peer bob = TestApp.friend("79000000842", "Bob", "Ray");
		bob.send(me(), "hello from Bob");
		bob.ok("chat/create", new JSONObject().put("topic", "Trip").put("userJids", new JSONArray().put(me())));
		see(main, "hello from Bob");
		see(main, "Trip");
		longClick(root(main), "Bob Ray");
		click(top(main), "Delete chat");
		click(top(main), "OK");
		TestApp.waitUntil("chat deleted", () -> !shows(main, "Bob Ray"));
		longClick(root(main), "Trip");
		click(top(main), "Delete group chat");
		assertTrue(TestApp.texts(top(main)).contains("Delete the history of this group chat?"));
		click(top(main), "OK");
		TestApp.waitUntil("group left", () -> !shows(main, "Trip"));
		assertTrue(until(bob, "\"type\":\"203\"").contains(me()));
	}

	@Test
	public void job13_contactsAndSearch() throws Exception {
		MainActivity main = ann("79000000851");
		Peer bob = TestApp.friend("79000000852", "Bob", "Ray");
		TestApp.friend("79000000853", "Cid", "Moe");
		phoneBook(7, "Dan", "Fox", "+79000000859");
		bob.ok("changeStatus", new JSONObject().put("status", "7").put("textStatus", "At lunch"));
		tab(main, R.id.ft_main_window_contacts_action_btn);
		see(main, "Dan Fox");
		see(main, "At lunch");
		assertTrue(shows(main, "Cid Moe"));
		search(main, "dan");
		assertFalse(shows(main, "Bob Ray") || shows(main, "Cid Moe"));
		click(root(main), "Dan Fox");
		assertEquals("7", TestApp.openNext(UserInfoActivity.class).getIntent().getStringExtra("local_id"));
	}

	@Test
	public void job14_addToPhoneBook() throws Exception {
		MainActivity main = ann("79000000861");
		tab(main, R.id.ft_main_window_contacts_action_btn);
		click(root(main), "Add contact");
		Intent insert = TestApp.nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Contacts.People.CONTENT_URI, insert.getData());
		phoneBook(3, "Eve", "Ray", "+79000000869");
		see(main, "Eve Ray");
	}

	@Test
	public void job15_contactMenu() throws Exception {
		MainActivity main = ann("79000000871");
		Peer bob = TestApp.friend("79000000872", "Bob", "Ray");
		phoneBook(2, "Bobby", "Ray", "+79000000872");
		tab(main, R.id.ft_main_window_contacts_action_btn);
		see(main, "Bobby Ray");
		longClick(root(main), "Bobby Ray");
		click(top(main), "Contact info");
		assertEquals(bob.jid, TestApp.openNext(UserInfoActivity.class).getIntent().getStringExtra("jid"));
		longClick(root(main), "Bobby Ray");
		click(top(main), "Edit contact");
		Intent edit = TestApp.nextStarted();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(2, "2"), edit.getData());

		longClick(root(main), "Bobby Ray");
		click(top(main), "Always show my status");
		TestApp.waitUntil("visible list", () -> TalkContacts.isVisible(bob.jid));
		longClick(root(main), "Bobby Ray");
		click(top(main), "Stop always showing my status");
		TestApp.waitUntil("visible list left", () -> !TalkContacts.isVisible(bob.jid));
		longClick(root(main), "Bobby Ray");
		click(top(main), "Block");
		TestApp.waitUntil("Bob blocked", () -> !shows(main, "Bobby Ray"));
		until(bob, "\"status\":\"1\"");
	}

	@Test
	public void job16_profileTab() throws Exception {
		MainActivity main = ann("79000000881");
		Peer.register("79000000881", "Ann", "Lee");
		Peer.register("79000000882", "Cid", "Moe").ok("roster/invite", new JSONObject().put("jid", me()));
		tab(main, R.id.ft_main_window_profile_action_btn);
		see(main, "peer");
		TestApp.waitUntil("request counted", () -> "1".equals(label(main, R.id.ft_main_window_profile_action_btn, R.id.ft_counter_bubble_label_blue)));
		List<String> texts = TestApp.texts(root(main));
		assertTrue(texts.containsAll(List.of("Ann Lee", "+7 900 000-08-81", "Robolectric", "This device")));
		assertEquals("1", ((TextView) main.findViewById(R.id.ft_notification_count_label)).getText().toString());
		click(root(main), "Friend requests");
		TestApp.openNext(FriendsRequestsActivity.class);
	}

	@Test
	public void job17_statusAndStatusText() throws Exception {
		MainActivity main = ann("79000000891");
		Peer bob = TestApp.friend("79000000892", "Bob", "Ray");
		tab(main, R.id.ft_main_window_profile_action_btn);
		see(main, "Available");
		// a long press offers the quick status list alone
		View select = main.findViewById(R.id.ft_select_status_button);
		long down = SystemClock.uptimeMillis();
		select.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		select.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertNull(TestApp.nextStarted());
		Views.answer(main, "Online");
		click(root(main), "Available");
		StatusSelectActivity status = TestApp.openNext(StatusSelectActivity.class);
		click(root(status), "Online");
		click(top(status), "Do not disturb");
		assertTrue(TestApp.texts(top(status)).toString().contains("notifications come without sound"));
		click(top(status), "OK");
		assertTrue(shows(status, "Do not disturb"));
		until(bob, "\"status\":\"8\"");

		click(root(status), "At work");
		until(bob, "\"textStatus\":\"At work\"");
		row(root(status), "Busy").findViewById(R.id.ft_status_item_edit_btn).performClick();
		TestApp.idle();
		((EditText) top(status).findViewById(android.R.id.edit)).setText("On a call");
		click(top(status), "OK");
		click(root(status), "On a call");
		until(bob, "\"textStatus\":\"On a call\"");

		// the edit dialog, restored after the screen turns, still takes 256 characters at most
		ActivityController<StatusSelectActivity> turned = Robolectric.buildActivity(StatusSelectActivity.class).setup();
		row(root(turned.get()), "At work").findViewById(R.id.ft_status_item_edit_btn).performClick();
		TestApp.idle();
		turned.recreate();
		EditText input = (EditText) top(turned.get()).findViewById(android.R.id.edit);
		input.setText(new String(new char[300]).replace('\0', 'a'));
		assertEquals(256, input.length());
	}

	@Test
	public void job18_friendRequests() throws Exception {
		MainActivity main = ann("79000000901");
		Peer cid = Peer.register("79000000902", "Cid", "Moe");
		Peer dan = Peer.register("79000000903", "Dan", "Fox");
		Peer eve = Peer.register("79000000904", "Eve", "Ray");
		cid.ok("roster/invite", new JSONObject().put("jid", me()));
		dan.ok("roster/invite", new JSONObject().put("jid", me()));
		tab(main, R.id.ft_main_window_profile_action_btn);
		click(root(main), "Friend requests");
		FriendsRequestsActivity requests = TestApp.openNext(FriendsRequestsActivity.class);
		see(requests, "Cid Moe");
		see(requests, "Dan Fox");

		click(row(root(requests), "Cid Moe"), "Accept");
		TestApp.waitUntil("Cid a contact", () -> TalkContacts.hasContactWithJid(cid.jid));
		see(requests, "Chat");
		click(row(root(requests), "Cid Moe"), "Chat");
		TestApp.openNext(MainActivity.class);
		assertEquals(cid.jid, TestApp.openNext(ChatHolderActivity.class).getIntent().getStringExtra("partner_id"));

		click(row(root(requests), "Dan Fox"), "Reject");
		until(dan, "\"type\":\"303\"");
		see(requests, "Block");
		click(row(root(requests), "Dan Fox"), "Block");
		TestApp.waitUntil("Dan blocked", () -> TalkContacts.isIgnored(dan.jid) && !shows(requests, "Dan Fox"));

		phoneBook(4, "Evie", "Ray", "+79000000904");
		see(requests, "Evie Ray");
		click(row(root(requests), "Evie Ray"), "Add");
		see(requests, "Request sent");
		until(eve, "\"requestType\":\"1\"");
		click(row(root(requests), "Evie Ray"), "Cancel");
		until(eve, "\"type\":\"305\"");
	}

	@Test
	public void job19_answerFromTheNotice() throws Exception {
		TestApp.registerAndLogIn("79000000911", "Ann", "Lee");
		FastResources.setSplashDisplayed();
		Peer bob = Peer.register("79000000912", "Bob", "Ray");
		Peer cid = Peer.register("79000000913", "Cid", "Moe");
		bob.ok("roster/invite", new JSONObject().put("jid", me()));
		noticeButton(bob, R.id.ft_notification_accept);
		TestApp.waitUntil("Bob a contact", () -> TalkContacts.hasContactWithJid(bob.jid));
		until(bob, "\"type\":\"302\"");
		cid.ok("roster/invite", new JSONObject().put("jid", me()));
		noticeButton(cid, R.id.ft_notification_reject);
		until(cid, "\"type\":\"303\"");
		TestApp.waitUntil("Cid's request gone", () -> !TalkContacts.hasFriendReqWithJid(cid.jid));

		Peer dan = Peer.register("79000000914", "Dan", "Fox");
		dan.ok("roster/invite", new JSONObject().put("jid", me()));
		Notification notice = notice("partner_id", dan.jid);
		LongPollConnection.disconnect();
		button(notice, R.id.ft_notification_accept);
		Intent offline = TestApp.nextStarted();
		assertEquals(MainActivity.ACTION_OPEN_FRIENDS_REQUESTS, offline.getAction());
		TestApp.open(offline);
		TestApp.openNext(FriendsRequestsActivity.class);
		assertTrue(TalkContacts.checkIsIncomingFriendRequest(dan.jid));
	}

	@Test
	public void job20_deviceDetailsAndDeactivation() throws Exception {
		MainActivity main = ann("79000000921");
		Peer tablet = Peer.register("79000000921", "Ann", "Lee");
		tab(main, R.id.ft_main_window_profile_action_btn);
		see(main, "peer");
		click(root(main), "peer");
		DeviceInfoActivity device = TestApp.openNext(DeviceInfoActivity.class);
		assertTrue(shows(device, "peer"));
		click(root(device), "Deactivate");
		click(top(device), "OK");
		TestApp.waitUntil("deactivated", () -> TestApp.texts(top(device)).contains("The device was deactivated."));
		assertEquals("3001", tablet.call("devicesInfo", null).getString("statusCode"));
		click(top(device), "OK");
		assertTrue(device.isFinishing());
		TestApp.waitUntil("device gone", () -> !shows(main, "peer"));
	}

	// ---- the app's user and the others

	private static MainActivity ann(String phone) {
		TestApp.registerAndLogIn(phone, "Ann", "Lee");
		FastResources.setSplashDisplayed();
		return TestApp.open(MainActivity.class);
	}

	private static String me() {
		return ProfileDataManager.getJID();
	}

	/** Polls the peer until an event holding the text arrives; returns what arrived. */
	private static String until(Peer peer, String text) {
		StringBuilder events = new StringBuilder();
		TestApp.waitUntil(peer.jid + " gets " + text, () -> {
			try {
				events.append(peer.poll());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return events.indexOf(text) >= 0;
		});
		return events.toString();
	}

	// ---- notices

	private static Notification notice(String key, Object value) {
		Notification[] found = new Notification[1];
		TestApp.waitUntil("a notice with " + key, () -> {
			for (Notification n : Device.notifications()) {
				Bundle extras = shadowOf(n.contentIntent).getSavedIntent().getExtras();
				if (extras != null && value.equals(extras.get(key)))
					found[0] = n;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static MainActivity tap(Notification notice) {
		return TestApp.open(shadowOf(notice.contentIntent).getSavedIntent());
	}

	private static void noticeButton(Peer requester, int button) {
		button(notice("partner_id", requester.jid), button);
	}

	/** A button of the expanded notice, as the system shows it. */
	private static void button(Notification notice, int button) {
		View big = notice.bigContentView.apply(TalkApplication.INSTANCE, new FrameLayout(TalkApplication.INSTANCE));
		big.findViewById(button).performClick();
		TestApp.idle();
	}

	// ---- screens

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	private static boolean shows(Activity activity, String text) {
		return TestApp.texts(root(activity)).contains(text);
	}

	private static int count(Activity activity, String text) {
		int n = 0;
		for (String shown : TestApp.texts(root(activity)))
			n += shown.equals(text) ? 1 : 0;
		return n;
	}

	private static void see(Activity activity, String text) {
		TestApp.waitUntil(text + " on " + activity.getClass().getSimpleName(), () -> shows(activity, text));
	}

	private static void tab(MainActivity main, int button) {
		main.findViewById(button).performClick();
		TestApp.idle();
	}

	private static String label(Activity activity, int tab, int label) {
		TextView view = (TextView) activity.findViewById(tab).findViewById(label);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static void search(TalkActivity activity, String text) {
		click(root(activity), "Search");
		((EditText) activity.findViewById(R.id.ft_action_search_input)).setText(text);
		TestApp.idle();
	}

	/** The dialog on top, else the window. */
	private static View top(FragmentActivity activity) {
		View dialog = Views.dialog(activity);
		return dialog != null ? dialog : root(activity);
	}

	/** The list row that shows the text. */
	private static View row(View root, String text) {
		View view = Views.find(root, text);
		assertNotNull("nothing shows " + text, view);
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		return view;
	}

	private static void click(View root, String text) {
		assertTrue("nothing shows " + text, Views.click(root, text));
	}

	private static void longClick(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		TestApp.idle();
	}

	/** The system's phone book, holding a person the user saved: the id is the lookup key too. */
	private static void phoneBook(long id, String first, String last, String phone) {
		PhoneBook.install();
		PhoneBook.add(id, String.valueOf(id), first, last, phone, null);
	}
}
