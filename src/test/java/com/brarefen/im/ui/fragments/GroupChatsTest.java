package com.brarefen.im.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.CreateMucActivity;
import com.brarefen.im.ui.activities.CreateMucThemeActivity;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.ui.activities.MucUsersActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

/** Jobs 42-47: group chats among the app's user and two peers on the local server. */
public class GroupChatsTest extends AppTestCase {
	/** The screens a test opened: Robolectric keeps them (and their signal catchers) alive. */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	/**
	 * Robolectric drops what is still queued on background loopers when a test ends, while the
	 * app's shared lists live on: a list build posted by the data erase would be lost and the
	 * list never built again. So the erase's builds run before the test ends.
	 */
	@Rule
	public final ExternalResource mDrainBuilders = new ExternalResource() {
		@Override
		protected void after() {
			for (String queue : new String[] { MT.QUEUE_CHATSLISTS_BUILDERS, MT.QUEUE_CONTACTIST_BUILDERS, MT.QUEUE_ADAPTER_BUILDERS }) {
				AtomicBoolean done = new AtomicBoolean();
				MT.post(queue, new MTTask() {
					@Override
					public void execute() {
						done.set(true);
					}
				});
				TestApp.waitUntil(queue + " drained", done::get);
			}
		}
	};

	@After
	public void closeScreens() {
		for (int i = mScreens.size() - 1; i >= 0; i--)
			if (!mScreens.get(i).get().isDestroyed())
				mScreens.get(i).pause().stop().destroy();
		TestApp.idle();
	}

	/** Job 42: "+" on the chats tab, pick two contacts, set the topic; the room opens for all. */
	@Test
	public void createGroupChat() throws Exception {
		Peer bob = Peer.register("7904200001", "Bob", "Brown");
		Peer carl = Peer.register("7904200002", "Carl", "Clark");
		TestApp.registerAndLogIn("7904200000", "Ann", "Adams");
		TestApp.befriend(bob);
		TestApp.befriend(carl);
		passTour();

		MainActivity main = open(new Intent(TalkApplication.INSTANCE, MainActivity.class));
		main.findViewById(R.id.ft_chats_add_btn).performClick();
		CreateMucActivity create = openNext(CreateMucActivity.class);
		pick(create, "Bob Brown");
		pick(create, "Carl Clark");
		create.findViewById(R.id.ft_action_next).performClick();
		CreateMucThemeActivity theme = openNext(CreateMucThemeActivity.class);
		assertEquals(Arrays.asList("Bob Brown", "Carl Clark"), names(theme.findViewById(R.id.ft_list)));
		((EditText) theme.findViewById(R.id.ft_name)).setText("Weekend trip");
		theme.findViewById(R.id.ft_action_done).performClick();
		assertTrue(theme.isFinishing());
		// the system hands the topic screen's result back to the contacts screen
		create.onActivityResult(CreateMucThemeActivity.REQUEST_CODE, shadowOf(theme).getResultCode(), shadowOf(theme).getResultIntent());

		Activity room = awaitRoom();
		List<String> texts = TestApp.texts(room.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Weekend trip"));
		assertEquals(Arrays.asList("Bob Brown", "Carl Clark"), members(room));
		for (Peer peer : new Peer[] { bob, carl }) {
			JSONObject invite = peer.events("201", 1).get(0);
			assertEquals("Weekend trip", invite.getJSONObject("chat").getString("topic"));
		}
	}

	/**
	 * Job 43: in a room Bob made, Ann types (members see her typing), sends, reads Bob's reply,
	 * sees Bob typing, mentions Carl by tapping him, leaves the room's line and connects again.
	 */
	@Test
	public void chatInGroup() throws Exception {
		Peer bob = Peer.register("7904300001", "Bob", "Brown");
		Peer carl = Peer.register("7904300002", "Carl", "Clark");
		TestApp.registerAndLogIn("7904300000", "Ann", "Adams");
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID(), carl.jid);
		ChatHolderActivity holder = openRoom(room);
		View screen = holder.getWindow().getDecorView();

		EditText input = (EditText) holder.findViewById(R.id.ft_chat_input);
		input.setText("Hello all");
		JSONObject typing = bob.events("407", 1).get(0);
		assertEquals(room, typing.getString("chatJid"));
		assertEquals(ProfileDataManager.getJID(), typing.getString("from"));
		send(holder);
		for (Peer peer : new Peer[] { bob, carl }) {
			JSONObject message = peer.events("401", 1).get(0);
			assertEquals(room, message.getString("with"));
			assertEquals("Hello all", message.getString("body"));
		}

		bob.send(room, "Hi Ann");
		TestApp.waitUntil("Bob's message shown", () -> shown(holder).contains("Hi Ann"));
		bob.ok("message/notifyTyping", new JSONObject().put("to", room));
		TestApp.waitUntil("Bob typing", () -> TypingProcessor.getComposingList(room).contains(room + "/" + bob.jid));

		click(screen, R.id.ft_muc_users_list, "Carl Clark");
		assertEquals("Carl Clark, ", input.getText().toString());
		send(holder);
		assertEquals("[user=\"" + carl.jid + "\"]Carl Clark[/user],", event(carl, "401", ProfileDataManager.getJID()).getString("body"));

		holder.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(holder, "Leave group chat");
		TestApp.waitUntil("room offline", () -> holder.findViewById(R.id.ft_muc_connect_btn).isShown());
		assertEquals(ProfileDataManager.getJID(), bob.events("204", 1).get(0).getString("from"));
		assertEquals(Arrays.asList(), members(holder));
		bob.send(room, "While you were away");
		holder.findViewById(R.id.ft_muc_connect_btn).performClick();
		TestApp.waitUntil("room online", () -> !holder.findViewById(R.id.ft_muc_offline_controlls).isShown());
		assertEquals(ProfileDataManager.getJID(), carl.events("205", 1).get(0).getString("from"));
		assertEquals(Arrays.asList("Bob Brown", "Carl Clark"), members(holder));
		TestApp.waitUntil("missed message fetched", () -> shown(holder).contains("While you were away"));
	}

	/** Job 44: Ann changes the topic from the room's menu; Bob changes it back; all see both. */
	@Test
	public void changeTopic() throws Exception {
		Peer bob = Peer.register("7904400001", "Bob", "Brown");
		Peer carl = Peer.register("7904400002", "Carl", "Clark");
		TestApp.registerAndLogIn("7904400000", "Ann", "Adams");
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID(), carl.jid);
		ChatHolderActivity holder = openRoom(room);
		View screen = holder.getWindow().getDecorView();

		holder.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(holder, "Change topic");
		EditText input = dialogInput(holder);
		assertEquals("Book club", input.getText().toString());
		input.setText("Poetry club");
		Views.answer(holder, "OK");
		for (Peer peer : new Peer[] { bob, carl })
			assertEquals("Poetry club", peer.events("206", 1).get(0).getJSONObject("updated").getString("topic"));
		TestApp.waitUntil("new topic shown", () -> TestApp.texts(screen).contains("Poetry club"));
		assertTrue(shown(holder).toString(), shown(holder).contains("Ann Adams changed the topic to: Poetry club"));

		bob.ok("chat/edit", new JSONObject().put("chatJid", room).put("topic", "Novel club"));
		TestApp.waitUntil("Bob's topic shown", () -> TestApp.texts(screen).contains("Novel club"));
		assertTrue(shown(holder).toString(), shown(holder).contains("Bob Brown changed the topic to: Novel club"));
		assertEquals("Novel club", carl.events("206", 1).get(0).getJSONObject("updated").getString("topic"));

		// the topic dialog, restored after the screen turns, still starts sentences with a capital
		ActivityController<ChatHolderActivity> turned = Robolectric.buildActivity(ChatHolderActivity.class, holder.getIntent()).setup();
		mScreens.add(turned);
		turned.get().findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(turned.get(), "Change topic");
		turned.recreate();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, dialogInput(turned.get()).getInputType());
	}

	/**
	 * Job 45: in the participants screen Ann asks Bob (a member, not a contact) to be her friend,
	 * removes him and invites her contact Carl; Done applies it for everyone.
	 */
	@Test
	public void manageMembers() throws Exception {
		Peer bob = Peer.register("7904500001", "Bob", "Brown");
		Peer carl = Peer.register("7904500002", "Carl", "Clark");
		TestApp.registerAndLogIn("7904500000", "Ann", "Adams");
		TestApp.befriend(carl);
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID());
		ChatHolderActivity holder = openRoom(room);
		holder.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(holder, "Participants");
		Activity users = openNext(MucUsersActivity.class);
		ListView list = users.findViewById(R.id.ft_list);
		assertEquals(Arrays.asList("PARTICIPANTS", "Bob Brown", "CONTACTS", "Carl Clark"), names(list));

		row(list, "Bob Brown").findViewById(R.id.ft_muc_user_action_1).performClick();
		JSONObject request = bob.events("301", 1).get(0);
		assertEquals(ProfileDataManager.getJID(), request.getString("jid"));
		row(list, "Bob Brown").findViewById(R.id.ft_muc_user_action_2).performClick();
		row(list, "Carl Clark").findViewById(R.id.ft_muc_user_action_2).performClick();
		assertEquals(Arrays.asList("PARTICIPANTS", "Carl Clark"), names(list));
		users.findViewById(R.id.ft_action_done).performClick();
		assertTrue(users.isFinishing());

		JSONObject invite = carl.events("201", 1).get(0);
		assertEquals("Book club", invite.getJSONObject("chat").getString("topic"));
		assertEquals(bob.jid, bob.events("203", 1).get(0).getJSONArray("userJids").getString(0));
		TestApp.waitUntil("members changed", () -> members(holder).equals(Arrays.asList("Carl Clark")));
		assertTrue(shown(holder).toString(), shown(holder).containsAll(Arrays.asList(
				"Carl Clark was added by Ann Adams", "Bob Brown was removed by Ann Adams")));
	}

	/**
	 * Job 46: Ann deletes one group from its chat (menu, then confirm) and another from the chat
	 * list (long press, then confirm); the others see her leave.
	 */
	@Test
	public void leaveAndDeleteGroups() throws Exception {
		Peer bob = Peer.register("7904600001", "Bob", "Brown");
		TestApp.registerAndLogIn("7904600000", "Ann", "Adams");
		passTour();
		String first = createRoom(bob, "First", ProfileDataManager.getJID());
		String second = createRoom(bob, "Second", ProfileDataManager.getJID());

		ChatHolderActivity holder = openRoom(first);
		holder.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(holder, "Delete group chat");
		Views.answer(holder, "OK");
		assertTrue(holder.isFinishing());
		TestApp.waitUntil("first room gone", () -> !Rooms.hasRoomWithJid(first));
		JSONObject left = bob.events("203", 1).get(0);
		assertEquals(first, left.getString("chatJid"));
		assertEquals(ProfileDataManager.getJID(), left.getJSONArray("userJids").getString(0));

		MainActivity main = open(new Intent(TalkApplication.INSTANCE, MainActivity.class));
		ListView list = Views.find(main.findViewById(R.id.ft_chats_pager), ListView.class); // the recent chats
		TestApp.waitUntil("rooms listed", () -> names(list).contains("Second") && !names(list).contains("First"));
		int position = names(list).indexOf("Second");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		Views.answer(main, "Delete group chat");
		Views.answer(main, "OK");
		TestApp.waitUntil("second room gone", () -> !Rooms.hasRoomWithJid(second) && !names(list).contains("Second"));
		assertEquals(second, bob.events("203", 1).get(0).getString("chatJid"));
	}

	/** Job 47: Bob invites Ann; the notification tells so and opens the room, then goes away. */
	@Test
	public void invitationNotification() throws Exception {
		Peer bob = Peer.register("7904700001", "Bob", "Brown");
		TestApp.registerAndLogIn("7904700000", "Ann", "Adams");
		passTour();
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID());

		TestApp.waitUntil("invitation shown", () -> Device.notifications().size() == 1);
		Notification notification = Device.notifications().get(0);
		List<String> texts = TestApp.texts(notification.contentView.apply(TalkApplication.INSTANCE, new FrameLayout(TalkApplication.INSTANCE)));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Book club", "Bob invited you to a group chat")));

		Activity front = follow(open(shadowOf(notification.contentIntent).getSavedIntent()));
		assertTrue(front.toString(), front instanceof ChatHolderActivity);
		assertTrue(TestApp.texts(front.getWindow().getDecorView()).contains("Book club"));
		TestApp.waitUntil("invitation gone", () -> Device.notifications().size() == 0);
	}

	/**
	 * Job 42's rules: at most 50 contacts can be picked; on the topic screen a participant can be
	 * taken off, and an empty topic becomes the default name made of the first names.
	 */
	@Test
	public void pickingLimitAndDefaultTopic() throws Exception {
		TestApp.registerAndLogIn("7904210000", "Ann", "Adams");
		List<Peer> peers = new ArrayList<Peer>();
		for (int i = 10; i < 61; i++) {
			Peer peer = Peer.register("79042100" + i, "User" + i, "Test");
			peer.ok("roster/invite", new JSONObject().put("jid", ProfileDataManager.getJID()));
			peers.add(peer);
		}
		TestApp.waitUntil("51 requests", () -> peers.stream().allMatch(p -> TalkContacts.checkIsIncomingFriendRequest(p.jid)));
		for (Peer peer : peers)
			TalkContacts.sendInviteAff(peer.jid);
		TestApp.waitUntil("51 contacts", () -> peers.stream().allMatch(p -> TalkContacts.hasContactWithJid(p.jid)));

		// from a one-to-one chat the partner comes checked
		CreateMucActivity create = open(new Intent(TalkApplication.INSTANCE, CreateMucActivity.class)
				.putExtra("initial_users", new String[] { peers.get(0).jid }));
		TestApp.waitUntil("partner checked", () -> ((TextView) create.findViewById(R.id.ft_window_subtitle)).getText().toString().equals("1/50"));
		for (int i = 11; i < 61; i++)
			pick(create, "User" + i + " Test");
		assertEquals("The group chat has reached its participant limit.", ShadowToast.getTextOfLatestToast());
		assertEquals("50/50", ((TextView) create.findViewById(R.id.ft_window_subtitle)).getText().toString());
		pick(create, "User59 Test");
		assertEquals("49/50", ((TextView) create.findViewById(R.id.ft_window_subtitle)).getText().toString());
		for (int i = 10; i < 57; i++)
			pick(create, "User" + i + " Test");

		create.findViewById(R.id.ft_action_next).performClick();
		CreateMucThemeActivity theme = openNext(CreateMucThemeActivity.class);
		ListView chosen = theme.findViewById(R.id.ft_list);
		row(chosen, "User58 Test").findViewById(R.id.ft_btn_remove).performClick();
		assertEquals("Participants: 1", ((TextView) theme.findViewById(R.id.ft_participants_count)).getText().toString());
		assertEquals("Chat with User57", ((EditText) theme.findViewById(R.id.ft_name)).getHint().toString());
		theme.findViewById(R.id.ft_action_done).performClick();
		create.onActivityResult(CreateMucThemeActivity.REQUEST_CODE, shadowOf(theme).getResultCode(), shadowOf(theme).getResultIntent());

		assertEquals("Chat with User57", peers.get(47).events("201", 1).get(0).getJSONObject("chat").getString("topic"));
		TestApp.settle(300);
		assertTrue(peers.get(48).poll().stream().noneMatch(e -> "201".equals(e.optString("type"))));
	}

	/** Job 43's rule: a member removed by another sees it and the room comes back when re-invited. */
	@Test
	public void kickedAndInvitedBack() throws Exception {
		Peer bob = Peer.register("7904310001", "Bob", "Brown");
		TestApp.registerAndLogIn("7904310000", "Ann", "Adams");
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID());
		ChatHolderActivity holder = openRoom(room);
		assertFalse(holder.findViewById(R.id.ft_muc_offline_controlls).isShown());

		bob.ok("chat/modify", new JSONObject().put("chatJid", room).put("removeJids", new JSONArray().put(ProfileDataManager.getJID())));
		TestApp.waitUntil("removal shown", () -> holder.findViewById(R.id.ft_muc_kicked_btn).isShown());
		assertFalse(holder.findViewById(R.id.ft_muc_connect_btn).isShown());
		assertEquals(Arrays.asList(), members(holder));

		bob.ok("chat/modify", new JSONObject().put("chatJid", room).put("addJids", new JSONArray().put(ProfileDataManager.getJID())));
		TestApp.waitUntil("back in the room", () -> !holder.findViewById(R.id.ft_muc_offline_controlls).isShown()
				&& members(holder).equals(Arrays.asList("Bob Brown")));
	}

	/** Job 45's rule: leaving the participants screen with changes asks; No drops them, Yes saves. */
	@Test
	public void unsavedMemberChangesAskOnBack() throws Exception {
		Peer bob = Peer.register("7904510001", "Bob", "Brown");
		Peer carl = Peer.register("7904510002", "Carl", "Clark");
		TestApp.registerAndLogIn("7904510000", "Ann", "Adams");
		TestApp.befriend(carl);
		String room = createRoom(bob, "Book club", ProfileDataManager.getJID());

		for (String answer : new String[] { "No", "Yes" }) {
			MucUsersActivity users = open(new Intent(TalkApplication.INSTANCE, MucUsersActivity.class).putExtra("muc_id", room));
			ListView list = users.findViewById(R.id.ft_list);
			row(list, "Carl Clark").findViewById(R.id.ft_muc_user_action_2).performClick();
			users.onBackPressed();
			Views.answer(users, answer);
			assertTrue(users.isFinishing());
		}
		JSONObject invite = carl.events("201", 1).get(0);
		assertEquals(room, invite.getJSONObject("chat").getString("jid"));
		assertEquals(1, bob.poll().stream().filter(e -> "202".equals(e.optString("type"))).count());
	}

	/**
	 * Taps the send button. It drops a tap within 500 ms of its last accepted one (or of clock time
	 * 0), and Robolectric's clock starts near 0 with each test, so the clock moves on first.
	 */
	private static void send(Activity holder) {
		TestApp.settle(600);
		holder.findViewById(R.id.ft_chat_send_btn).performClick();
	}

	/** The members the room's screen lists above the messages, by name. */
	private static List<String> members(Activity holder) {
		List<String> names = TestApp.texts(holder.findViewById(R.id.ft_muc_users_list));
		names.sort(null);
		return names;
	}

	/** The texts of the messages the room's list shows (their text views draw it themselves). */
	private static List<String> shown(Activity holder) {
		ListView list = holder.findViewById(R.id.ft_chat_messages);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Message)
				texts.add(((Message) list.getAdapter().getItem(i)).getText());
		return texts;
	}

	/** The names (and section labels) the list shows, in order. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = TestApp.texts(list.getAdapter().getView(i, null, list));
			names.add(texts.isEmpty() ? "" : texts.get(0));
		}
		return names;
	}

	/** The list's row that shows the name. */
	private static View row(ListView list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " not in " + names(list), position >= 0);
		return list.getAdapter().getView(position, null, list);
	}

	/** The peer makes a room with the others; returns its jid once the app has it. */
	private static String createRoom(Peer creator, String topic, String... members) throws Exception {
		String room = creator.ok("chat/create", new JSONObject().put("topic", topic).put("userJids", new JSONArray(members)))
				.getJSONObject("data").getString("chatJid");
		TestApp.waitUntil("room " + topic + " arrived", () -> Rooms.hasRoomWithJid(room));
		return room;
	}

	/** Opens the room as a tap on its chat does. */
	private ChatHolderActivity openRoom(String room) {
		return open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", room));
	}

	/** Clicks the child of the container whose texts hold the text. */
	private static void click(View screen, int container, String text) {
		ViewGroup group = screen.findViewById(container);
		for (int i = 0; i < group.getChildCount(); i++)
			if (TestApp.texts(group.getChildAt(i)).contains(text)) {
				group.getChildAt(i).performClick();
				TestApp.idle();
				return;
			}
		throw new AssertionError(text + " not in " + TestApp.texts(group));
	}

	/** The text field of the dialog the screen shows. */
	private static EditText dialogInput(FragmentActivity activity) {
		View dialog = Views.dialog(activity);
		assertNotNull("no dialog", dialog);
		return dialog.findViewById(android.R.id.edit);
	}

	/**
	 * The user leaves the first-run tour: its Continue shows once the initial sync is done
	 * (SplashActivity.checkForShowingContinue); the main window then opens without it.
	 */
	private static void passTour() {
		TestApp.waitUntil("initial sync", () -> TalkProto.mProtoLoggedInCompletely
				&& SettingsManager.getBooleanSetting("contacts_initial_history_received")
				&& SettingsManager.getBooleanSetting("chats_initial_history_received"));
		FastResources.setSplashDisplayed();
	}

	/** Taps the contact's row in the new-group list. */
	private static void pick(Activity create, String name) {
		ListView list = create.findViewById(R.id.ft_list);
		TestApp.waitUntil(name + " listed", () -> position(list, name) >= 0);
		int position = position(list, name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestApp.idle();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (TestApp.texts(list.getAdapter().getView(i, null, list)).contains(name))
				return i;
		return -1;
	}

	/** Opens the screen as TestApp.open does, keeping it to be closed after the test. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) {
		Class<T> type;
		try {
			type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		mScreens.add(controller);
		controller.setup();
		TestApp.idle();
		return controller.get();
	}

	private <T extends Activity> T openNext(Class<T> expected) {
		Intent next = TestApp.nextStarted();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return open(next);
	}

	private Activity follow(Activity front) {
		for (Intent next; (next = TestApp.nextStarted()) != null;)
			front = open(next);
		return front;
	}

	/** Follows the app to the room it opens (main window, then the chat holder). */
	private Activity awaitRoom() {
		Activity[] front = new Activity[1];
		TestApp.waitUntil("the room opened", () -> {
			Intent next = TestApp.nextStarted();
			if (next != null)
				front[0] = open(next);
			return front[0] instanceof ChatHolderActivity;
		});
		return front[0];
	}

	/** Waits for the peer's next event of the type from the sender (events before it are passed over). */
	private static JSONObject event(Peer peer, String type, String from) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (JSONObject event : peer.poll())
				if (type.equals(event.optString("type")) && from.equals(event.optString("from")))
					return event;
			TestApp.settle(100);
		}
		throw new AssertionError("no event " + type + " for " + peer.jid);
	}
}
