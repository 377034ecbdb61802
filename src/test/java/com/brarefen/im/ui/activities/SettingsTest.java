package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.MediaStoreProvider;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.gcm.GCM;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.settings.silence_manager.SilenceManager;

/** Jobs 54-62: the settings and account screens as the user runs them, from the settings list. */
public class SettingsTest extends AppTestCase {

	/** The system's media store holds one notification sound, "Chime" (id 7). */
	@Before
	public void host() throws Exception {
		MediaStoreProvider.install();
		MediaStoreProvider.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 7, "title", "Chime", "title_key", "chime");
	}

	/** Job 54: check options, font size, show images in the gallery, the version row. */
	@Test
	public void settingsScreen() {
		AdvancedSettingsActivity settings = show(AdvancedSettingsActivity.class);
		ListView list = settings.findViewById(R.id.ft_list);
		assertTrue(rowTexts(list, "Notifications").size() > 0);

		// a check option: the row flips the setting and shows it checked
		clickRow(list, "Send with Enter");
		assertTrue(SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool));
		assertTrue(((CheckBox) rowView(list, "Send with Enter").findViewById(R.id.ft_check)).isChecked());

		// font size: the dialog lists the sizes, the choice is stored and shown under the row
		String[] labels = settings.getResources().getStringArray(R.array.ft_font_size_names);
		String[] values = settings.getResources().getStringArray(R.array.ft_font_size_vals);
		clickRow(list, settings.getString(R.string.ft_font_size));
		Views.answer(settings, labels[labels.length - 1]);
		assertEquals(values[values.length - 1], SettingsManager.getStringSetting(R.string.ft_font_size_float));
		assertTrue(rowTexts(list, settings.getString(R.string.ft_font_size)).contains(labels[labels.length - 1]));

		// show images in the gallery (on by default): the downloads folder gets a .nomedia marker, and loses it
		File marker = new File(FastResources.SD_ROOT_DOWNLOADS_PATH, ".nomedia");
		clickRow(list, "Show received images in the gallery");
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_images_show_in_gallery_bool));
		assertTrue(marker.exists());
		clickRow(list, "Show received images in the gallery");
		assertTrue(SettingsManager.getBooleanSetting(R.string.ft_images_show_in_gallery_bool));
		assertFalse(marker.exists());

		// the version row: three taps turn the debug log on, a long press offers to quit
		View version = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		for (int i = 0; i < 3; i++)
			version.performClick();
		TestApp.idle();
		assertEquals("Debug logs: ON", ShadowToast.getTextOfLatestToast());
		assertTrue(SettingsManager.getBooleanSetting(R.string.ft_use_log_new_bool));
		version.performLongClick();
		TestApp.idle();
		assertTrue(Views.answer(settings, settings.getString(R.string.ft_ok)).contains(settings.getString(R.string.ft_quit_dialog_text)));
		assertTrue(settings.isFinishing());
	}

	/** Job 55: notification settings; the push flags on the server follow the toggles. */
	@Test
	public void notificationSettings() {
		String phone = "79005550551";
		TestApp.registerAndLogIn(phone, "Nora", "Tone");
		// contacts 1 | groups 4 | always 256
		waitForPushFlags(phone, "261");

		AdvancedSettingsActivity settings = show(AdvancedSettingsActivity.class);
		clickRow((ListView) settings.findViewById(R.id.ft_list), "Notifications");
		NotifySettingsActivity notify = (NotifySettingsActivity) screens();
		ListView list = notify.findViewById(R.id.ft_list);
		assertTrue(TestApp.texts(notify.getWindow().getDecorView()).contains("Notifications"));

		// the master switch in the title bar dims and blocks the whole list
		CheckBox master = notify.findViewById(R.id.ft_fast_switcher);
		assertTrue(master.isShown() && master.isChecked());
		master.performClick();
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool));
		assertFalse(list.isEnabled());
		master.performClick();
		assertTrue(list.isEnabled());

		// the flags reach the server with the next connection: groups off 0, requests off 512, joined off 1024
		clickRow(list, "Notify about group chat messages");
		clickRow(list, "Friend requests");
		clickRow(list, "A friend joined");
		LongPollConnection.disconnect();
		Device.appInFront();
		Device.network(true);
		waitForPushFlags(phone, "1793");

		// the contacts' sound: the picker lists no sound, the app's, the system's and the ringtones
		clickRow(list, "Sound");
		assertTrue(Views.answer(notify, "Chime").containsAll(Arrays.asList("No sound", "App sound", "System sound", "Chime")));
		Views.answer(notify, notify.getString(R.string.ft_ok));
		assertEquals("content://media/internal/audio/media/7", SettingsManager.getStringSetting(R.string.ft_sound_notify_string));
		assertTrue(rowTexts(list, "Sound").contains("Chime"));

		// vibration and light of contacts' messages, popup and in-chat sound
		clickRow(list, "Vibrate");
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_vibro_notify_bool));
		clickRow(list, "Light");
		Views.answer(notify, "Red");
		assertEquals(0xffff0000, SettingsManager.getHexIntSetting(R.string.ft_contacts_led_notify_int));
		assertTrue(rowTexts(list, "Light").contains("Red"));
		clickRow(list, "Show a popup for new messages");
		assertFalse(SettingsManager.getBooleanSetting("ft_enable_popup_bool", true));
		clickRow(list, "Show the message text in the popup");
		assertTrue(SettingsManager.getBooleanSetting("ft_show_popup_content_bool", true));
		clickRow(list, "Sound in the open chat");
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_enable_notify_in_opened_chat_bool));
	}

	private static void waitForPushFlags(String phone, String flags) {
		TestApp.waitUntil("push flags " + flags, () -> {
			List<String> registrations = TestApp.server().getPushRegistrations(phone);
			return registrations.size() == 1 && !registrations.get(0).startsWith(" ") && registrations.get(0).endsWith(" " + flags);
		});
	}

	/** Job 56: silent hours from the notification settings; a range of no length is refused. */
	@Test
	public void silentHours() {
		NotifySettingsActivity notify = show(NotifySettingsActivity.class);
		ListView list = notify.findViewById(R.id.ft_list);
		assertTrue(rowTexts(list, "Silent hours").contains(notify.getString(R.string.ft_silence_setting_disabled)));
		clickRow(list, "Silent hours");
		SilenceSettingsActivity silence = (SilenceSettingsActivity) screens();

		silence.findViewById(R.id.ft_silence_setting_switcher).performClick();
		// the window around the present hour (the setting holds local wall-clock times)
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		pickTime(silence, R.id.ft_silence_setting_time_start, (hour + 23) % 24, 0);
		pickTime(silence, R.id.ft_silence_setting_time_end, (hour + 23) % 24, 0);
		assertEquals(silence.getString(R.string.ft_silence_setting_invalid_range_notify), ShadowToast.getTextOfLatestToast());
		// a window that starts and ends in one hour wraps past midnight: all but the gap is silent
		pickTime(silence, R.id.ft_silence_setting_time_start, (hour + 1) % 24, 30);
		pickTime(silence, R.id.ft_silence_setting_time_end, (hour + 1) % 24, 0);
		assertFalse(SilenceManager.allowNotifications());
		pickTime(silence, R.id.ft_silence_setting_time_start, (hour + 23) % 24, 0);
		pickTime(silence, R.id.ft_silence_setting_time_end, (hour + 1) % 24, 30);
		assertEquals("1," + (hour + 23) % 24 + ",0," + (hour + 1) % 24 + ",30", SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex));
		String end = StringUtils.buildHMSysSettingsBasedString((hour + 1) % 24, 30, -1, true);
		assertEquals(end, ((TextView) silence.findViewById(R.id.ft_silence_setting_time_end_label)).getText().toString());
		assertFalse(SilenceManager.allowNotifications());

		silence.onBackPressed();
		assertTrue(screens() == notify);
		assertTrue(rowTexts(list, "Silent hours").toString().contains(end));
	}

	/** Job 57: the PIN lock is set, asked after a pause and after screen off, changed and removed. */
	@Test
	public void pinLock() {
		AdvancedSettingsActivity settings = show(AdvancedSettingsActivity.class);
		clickRow((ListView) settings.findViewById(R.id.ft_list), "Privacy");
		PrivacyActivity privacy = (PrivacyActivity) screens();
		TextView state = privacy.findViewById(R.id.ft_desc);
		assertEquals("Never", state.getText().toString());

		// enable: choose the PIN code, enter it, a mismatched repeat starts over, then repeat it
		privacy.findViewById(R.id.ft_clickable).performClick();
		Views.answer(privacy, "PIN code");
		PinCodeActivity pin = (PinCodeActivity) screens();
		typePin(pin, "1234");
		typePin(pin, "1243");
		assertEquals(pin.getString(R.string.ft_lock_codes_dont_match), ShadowToast.getTextOfLatestToast());
		typePin(pin, "1234");
		typePin(pin, "1234");
		assertTrue(screens() == privacy);
		assertEquals("PIN code", state.getText().toString());

		// back after more than 2 s away: the code is asked; a wrong one is refused
		leaveAndReturn(3000);
		pin = (PinCodeActivity) screens();
		assertEquals(pin.getString(R.string.ft_lock_enter_pin_code), ((TextView) pin.findViewById(R.id.headerText)).getText().toString());
		typePin(pin, "4321");
		assertTrue(screens() == pin);
		assertTrue(pin.findViewById(R.id.forgotLink).isShown());
		typePin(pin, "1234");
		assertTrue(screens() == privacy);

		// the screen went off: asked even after a short absence
		TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		leaveAndReturn(100);
		typePin((PinCodeActivity) screens(), "1234");
		assertTrue(screens() == privacy);

		// change: the current code first, then the new one twice
		privacy.findViewById(R.id.ft_clickable).performClick();
		typePin((PinCodeActivity) screens(), "1234");
		Views.answer(privacy, "PIN code");
		typePin((PinCodeActivity) screens(), "5678");
		typePin((PinCodeActivity) screens(), "5678");
		assertEquals("5678", SettingsManager.getStringSetting(PinCodeActivity.PINCODE));

		// disable: the current code, then "Never"
		privacy.findViewById(R.id.ft_clickable).performClick();
		typePin((PinCodeActivity) screens(), "5678");
		Views.answer(privacy, "Never");
		assertEquals("Never", state.getText().toString());
		leaveAndReturn(3000);
		assertTrue(screens() == privacy);
	}

	/** Job 58: the blocked contacts: the list shows the blocked one, who sees the user again once unblocked. */
	@Test
	public void blockedContacts() throws Exception {
		TestApp.registerAndLogIn("79005550581", "Gail", "Block");
		Peer bob = TestApp.friend("79005550582", "Bob", "Stone");
		TalkContacts.setIgnored(bob.jid, "Bob", "Stone");
		TestApp.waitUntil("Bob blocked", () -> TalkContacts.isIgnored(bob.jid));

		AdvancedSettingsActivity settings = show(AdvancedSettingsActivity.class);
		clickRow((ListView) settings.findViewById(R.id.ft_list), "Blocked contacts");
		IgnoredListActivity blocked = (IgnoredListActivity) screens();
		ListView list = blocked.findViewById(R.id.ft_list);
		View row = rowView(list, "Bob Stone");
		assertTrue(TestApp.texts(row).toString(), TestApp.texts(row).contains(PhoneFormatter.formatPhone("79005550582")));
		bob.poll();

		row.findViewById(R.id.ft_remove_button).performClick();
		TestApp.waitUntil("the list emptied", () -> list.getAdapter().getCount() == 0);
		assertFalse(TalkContacts.isIgnored(bob.jid));
		boolean seen = false;
		for (JSONObject event : bob.poll())
			seen |= "101".equals(event.optString("type")) && !"1".equals(event.optString("status"));
		assertTrue("Bob sees the user online again", seen);
	}

	/** Job 59: log out: the server drops the push token, the app erases its data and shows the login form. */
	@Test
	public void logOut() throws Exception {
		String phone = "79005550591";
		TestApp.registerAndLogIn(phone, "Lou", "Out");
		waitForPushFlags(phone, "261");
		AccountManagementActivity account = openAccount();
		assertTrue(TestApp.texts(account.getWindow().getDecorView()).contains(PhoneFormatter.formatPhone(phone)));

		account.findViewById(R.id.ft_account_logout).performClick();
		Views.answer(account, account.getString(R.string.ft_ok));
		waitForLoginForm();
		assertEquals(Arrays.asList(" 0"), TestApp.server().getPushRegistrations(phone));
		assertFalse(ProfileDataManager.isProfileDataPresent());
	}

	/** Job 60: delete the account, confirmed with the check box; the friend loses the contact. */
	@Test
	public void deleteAccount() throws Exception {
		TestApp.registerAndLogIn("79005550601", "Del", "Ete");
		Peer pal = TestApp.friend("79005550602", "Pal", "Friend");
		String jid = ProfileDataManager.getJID();
		pal.poll();

		AccountManagementActivity account = openAccount();
		account.findViewById(R.id.ft_account_remove).performClick();
		Views.answer(account, account.getString(R.string.ft_account_window_delete_account_confirm_check));
		Views.answer(account, account.getString(R.string.ft_ok));
		waitForLoginForm();
		boolean removed = false;
		for (JSONObject event : pal.poll())
			removed |= "304".equals(event.optString("type")) && jid.equals(event.optString("jid"));
		assertTrue("the friend's roster lost the user", removed);
	}

	/** Job 61: remove all message history: the chats and the group chats go. */
	@Test
	public void removeAllHistory() throws Exception {
		TestApp.registerAndLogIn("79005550611", "Hist", "Ory");
		Peer pal = TestApp.friend("79005550612", "Pal", "Talk");
		pal.send(ProfileDataManager.getJID(), "hello");
		pal.ok("chat/create", new JSONObject().put("topic", "Team").put("userJids", new JSONArray().put(ProfileDataManager.getJID())));
		TestApp.waitUntil("the chat and the group", () -> ChatManager.getChatFromId(pal.jid) != null && !Rooms.getRoomsUIInfos().isEmpty());

		AccountManagementActivity account = openAccount();
		account.findViewById(R.id.ft_account_remove_all_history).performClick();
		Views.answer(account, account.getString(R.string.ft_account_window_delete_account_confirm_check));
		Views.answer(account, account.getString(R.string.ft_ok));
		TestApp.waitUntil("no chats", () -> ChatManager.getAllChats().isEmpty() && Rooms.getRoomsUIInfos().isEmpty());
		assertTrue(ProfileDataManager.isProfileDataPresent());
	}

	/**
	 * Job 62: another device of the user deactivates this one (its login key turns invalid), then the
	 * user deactivates the own device: each time every store is erased and the login form comes back.
	 */
	@Test
	public void eraseData() throws Exception {
		String phone = "79005550621";
		TestApp.registerAndLogIn(phone, "Era", "Se");
		Peer pal = TestApp.friend("79005550622", "Pal", "Here");
		pal.send(ProfileDataManager.getJID(), "hi");
		TestApp.waitUntil("the chat", () -> ChatManager.getChatFromId(pal.jid) != null);
		SettingsManager.putBoolean(R.string.ft_send_by_enter_bool, true);
		show(AdvancedSettingsActivity.class);

		Peer.register(phone, "Era", "Se").get("save_phonebook.php?request=pbkill&globalId=" + FastResources.getDeviceUID());
		LoginFormActivity login = waitForLoginForm();
		assertTrue(TestApp.texts(dialogView(login)).contains(login.getString(R.string.ft_error_wrong_auth_key)));
		assertTrue(TalkApplication.checkIsAppCleanCompleted());
		assertFalse(ProfileDataManager.isProfileDataPresent());
		assertTrue(ChatManager.getAllChats().isEmpty());
		assertFalse(TalkContacts.hasContactWithJid(pal.jid));
		assertFalse(SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool));
		assertNull(DevicesManager.getDevice(FastResources.getDeviceUID()));
		assertFalse(GCM.isIdPresent());

		// a new login in the same process watches the phone book again; then the own device is deactivated
		TestApp.registerAndLogIn("79005550623", "Dev", "Ice");
		assertFalse(shadowOf(TalkApplication.INSTANCE.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
		TestApp.waitUntil("the own device listed", () -> DevicesManager.getDevice(FastResources.getDeviceUID()) != null);
		DeviceInfoActivity.launch(screens(), FastResources.getDeviceUID());
		DeviceInfoActivity device = (DeviceInfoActivity) screens();
		device.findViewById(R.id.ft_device_info_deactivate_button).performClick();
		Views.answer(device, device.getString(R.string.ft_ok));
		waitForLoginForm();
		assertFalse(ProfileDataManager.isProfileDataPresent());
	}

	private AccountManagementActivity openAccount() {
		AdvancedSettingsActivity settings = show(AdvancedSettingsActivity.class);
		clickRow((ListView) settings.findViewById(R.id.ft_list), settings.getString(R.string.ft_account_window_account_control));
		return (AccountManagementActivity) screens();
	}

	/** The screens close behind the data-erase screen, which gives way to the login form once the wipe is done. */
	private LoginFormActivity waitForLoginForm() {
		TestApp.waitUntil("the login form", () -> screens() instanceof LoginFormActivity);
		return (LoginFormActivity) screens();
	}

	private void typePin(PinCodeActivity pin, String code) {
		int[] keys = { R.id.ft_btn_zero, R.id.ft_btn_one, R.id.ft_btn_two, R.id.ft_btn_three, R.id.ft_btn_four, R.id.ft_btn_five,
				R.id.ft_btn_six, R.id.ft_btn_seven, R.id.ft_btn_eight, R.id.ft_btn_nine };
		for (char c : code.toCharArray())
			pin.findViewById(keys[c - '0']).performClick();
		screens();
	}

	private void pickTime(SilenceSettingsActivity silence, int button, int hour, int minute) {
		silence.findViewById(button).performClick();
		TestApp.idle();
		TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) silence.getSupportFragmentManager().findFragmentByTag("time_picker")).getDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screens();
	}

	// ---- the system's part: a stack of screens

	private final ArrayDeque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();

	/** The screens of a test close with it, so none of them listens to the next test's settings. */
	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> screen; (screen = mScreens.poll()) != null;)
			screen.pause().stop().destroy();
	}

	private <T extends Activity> T show(Class<T> type) {
		return show(new Intent(TalkApplication.INSTANCE, type));
	}

	/** Opens the screen over the current one, which pauses and stops. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T show(Intent intent) {
		try {
			ActivityController<? extends Activity> top = mScreens.peek();
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (top != null && top.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				top.newIntent(intent);
				return (T) top.get();
			}
			if (top != null)
				top.pause().stop();
			mScreens.push(Robolectric.buildActivity(type, intent).setup());
			TestApp.idle();
			return (T) mScreens.peek().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens what the app started and closes what it finished, resuming the screen below; the front one. */
	private Activity screens() {
		for (boolean changed = true; changed;) {
			changed = false;
			for (Intent next; (next = TestApp.nextStarted()) != null; changed = true)
				show(next);
			while (!mScreens.isEmpty() && mScreens.peek().get().isFinishing()) {
				mScreens.pop().pause().stop().destroy();
				if (!mScreens.isEmpty())
					mScreens.peek().restart().resume();
				TestApp.idle();
				changed = true;
			}
		}
		return mScreens.isEmpty() ? null : mScreens.peek().get();
	}

	/** The user leaves the app (home) and comes back after the given time (the app reads the wall clock). */
	private void leaveAndReturn(long millis) {
		mScreens.peek().pause().stop();
		TestApp.settle(millis);
		mScreens.peek().restart().resume();
		TestApp.idle();
		screens();
	}

	// ---- helpers: rows of a settings list, dialogs

	/** The row of the list with the title (rows off the screen too, as the adapter makes them). */
	private static int rowAt(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (TestApp.texts(list.getAdapter().getView(i, null, list)).contains(title))
				return i;
		fail("no row " + title);
		return -1;
	}

	private static View rowView(ListView list, String title) {
		return list.getAdapter().getView(rowAt(list, title), null, list);
	}

	private static List<String> rowTexts(ListView list, String title) {
		return TestApp.texts(rowView(list, title));
	}

	private static void clickRow(ListView list, String title) {
		int i = rowAt(list, title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		TestApp.idle();
	}

	/** The view of the dialog the activity shows last. */
	private static View dialogView(FragmentActivity activity) {
		View dialog = Views.dialog(activity);
		assertNotNull("no dialog on " + activity.getClass().getSimpleName(), dialog);
		return dialog;
	}
}
