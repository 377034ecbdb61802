package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.Plus;
import com.twitter.sdk.android.core.TwitterCore;
import com.vk.sdk.VKSdk;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import javax.imageio.ImageIO;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import org.json.JSONArray;
import org.json.JSONObject;
import com.brarefen.im.data.VCardsBaseA;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.android.internal.telephony.GsmAlphabet;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.MediaStoreProvider;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.ProvidersShadow;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.utils.settings.SettingsAdapter;
import com.brarefen.im.ui.fragments.ChatsFragment;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.cellular.CountryCodes;

import localserver.LocalServer;

/**
 * The start (jobs 1-7 and 63): the launcher's routing, registration by phone and SMS code, the
 * first-run splash, the own profile and its avatar, and the way back to login with an invalid key.
 */
@Config(shadows = ProvidersShadow.class)
public class StartTest extends AppTestCase {
	/** The screens opened so far, bottom to top, as the system stacks them. */
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
	/** Activities the app started, oldest first. */
	private final List<Intent> mStarted = new ArrayList<>();
	private Intent mCodeRequest;
	/** Another user, who looks at the profile. */
	private Peer mViewer;

	@Test
	public void launcherRoutesByProfile() {
		TestApp.pointAtServer();
		launcher(new Intent(Intent.ACTION_MAIN));
		next(LoginFormActivity.class);

		TestApp.registerAndLogIn("15550100001", null, null);
		launcher(new Intent(Intent.ACTION_MAIN));
		ProfileVCardActivity editor = next(ProfileVCardActivity.class);
		((EditText) editor.findViewById(R.id.ft_profile_info_name_input)).setText("Ann");
		((EditText) editor.findViewById(R.id.ft_profile_info_surname_input)).setText("Lee");
		editor.findViewById(R.id.ft_profile_info_done_btn).performClick();
		press(editor, R.string.ft_profile_info_screen_avatar_select_hint_cancel);
		next(MainActivity.class);
		passSplash();

		launcher(new Intent(Intent.ACTION_MAIN));
		next(MainActivity.class);

		launcher(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
		SelectionSendingActivity sending = next(SelectionSendingActivity.class);
		assertFalse(sending.isFinishing());
		assertEquals("shared words", sending.getIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void registersByPhoneAndSmsCode() {
		LoginFormActivity login = openLogin();
		login.findViewById(R.id.login_window_login_btn).performClick();
		assertTrue(dialogTexts(login).contains(text(R.string.ft_error_phone_register_invalid_phone)));
		press(login, R.string.ft_ok);

		login.findViewById(R.id.login_window_countries_button).performClick();
		Intent select = startedIntent(SelectCountryActivity.class);
		SelectCountryActivity countries = open(select);
		ListView list = (ListView) countries.findViewById(R.id.ft_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("gb".equals(((CountryCodes.CountryCode) list.getAdapter().getItem(i)).mISO))
				list.performItemClick(null, i, i);
		returnResult(countries, select);
		assertEquals(CountryCodes.getLocalizedCountry("gb"), ((TextView) login.findViewById(R.id.login_window_countries_button)).getText().toString());

		SmsCatcherActivity sms = askCode(login, null, "7700 900123");
		String code = LocalServer.getSmsCode("447700900123");
		EditText input = (EditText) sms.findViewById(R.id.ft_sms_catcher_input);
		input.setText(code.equals("11111") ? "22222" : "11111");
		sms.findViewById(R.id.ft_sms_catcher_done_btn).performClick();
		TestApp.waitUntil("the wrong-code message", () -> dialogTexts(sms).contains(text(R.string.ft_error_invalid_sms_code)));
		press(sms, R.string.ft_ok);

		// the app is closed and started again: the code screen comes back for the same number
		closeScreens();
		launcher(new Intent(Intent.ACTION_MAIN));
		next(LoginFormActivity.class);
		mCodeRequest = startedIntent(SmsCatcherActivity.class);
		SmsCatcherActivity restored = open(mCodeRequest);
		enterCode(restored, code);
		returnResult(restored, mCodeRequest);
		next(ProfileVCardActivity.class);
		assertEquals("447700900123@im-service.example", ProfileDataManager.getJID());
	}

	@Test
	public void smsFillsTheCodeAndResendOrCallAskTheServerAgain() throws Exception {
		LoginFormActivity login = openLogin();
		SmsCatcherActivity sms = askCode(login, "+1", "202 555 0102");
		View retry = sms.findViewById(R.id.ft_sms_catcher_retry_btn);
		assertEquals(View.GONE, retry.getVisibility());

		// the retry comes after five minutes; the first code went by SMS, so it sends another (the
		// wait starts again only when the server has answered)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertNotEquals(text(R.string.ft_sms_screen_do_call), ((TextView) retry).getText().toString());
		retry.performClick();
		TestApp.waitUntil("the wait restarted", () -> retry.getVisibility() == View.GONE);

		// a code is pending now: asked again, the server offers a call
		sms.onBackPressed();
		returnResult(sms, mCodeRequest);
		SmsCatcherActivity call = askCode(login, null, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		TextView call_me = (TextView) call.findViewById(R.id.ft_sms_catcher_retry_btn);
		assertEquals(text(R.string.ft_sms_screen_do_call), call_me.getText().toString());
		call_me.performClick();
		TestApp.waitUntil("the call asked for", () -> call_me.getVisibility() == View.GONE);
		assertEquals(text(R.string.ft_sms_screen_hint_3), ((TextView) call.findViewById(R.id.ft_sms_catcher_hint)).getText().toString());

		// the SMS with the code arrives: its text begins with the app's name and a colon, the prefix
		// TalkBroadcastListener looks for (the name the settings also keep as the app-sound value)
		receiveSms(SettingsAdapter.NotifySetting.VALUE_4TALK_DEFAULT + ": your code " + LocalServer.getSmsCode("12025550102"));
		TestApp.waitUntil("signed in by the SMS", call::isFinishing);
		assertEquals(LocalServer.getSmsCode("12025550102"), ((EditText) call.findViewById(R.id.ft_sms_catcher_input)).getText().toString());
		returnResult(call, mCodeRequest);
		next(ProfileVCardActivity.class);
	}

	@Test
	public void splashWaitsForTheInitialSyncThenOpensTheChats() throws Exception {
		// the account and its name come from another phone; this one signs in while the network drops
		Peer.register("15550100004", "Ann", "Lee");
		LoginFormActivity login = openLogin();
		enterCode(askCode(login, "+1", "5550100004"), LocalServer.getSmsCode("15550100004"));
		Device.network(false);
		returnResult(front(), mCodeRequest);
		MainActivity main = next(MainActivity.class);
		SplashActivity splash = next(SplashActivity.class);
		TestApp.settle(500);
		assertEquals(View.GONE, splash.findViewById(R.id.ft_splash_continue).getVisibility());

		Device.network(true);
		TestApp.waitUntil("Continue offered", () -> splash.findViewById(R.id.ft_splash_continue).getVisibility() == View.VISIBLE);
		splash.findViewById(R.id.ft_splash_continue_button).performClick();
		tidy();
		assertTrue(FastResources.isSplashDisplayed());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.ft_main_window_fragment) instanceof ChatsFragment);
	}

	@Test
	public void invalidLoginKeyBringsTheLoginScreenWithItsMessage() throws Exception {
		// a profile in use for a while: its first-run splash was shown long ago
		TestApp.registerAndLogIn("15550100005", "Ann", "Lee");
		FastResources.setSplashDisplayed();
		LongPollConnection.disconnect();
		// meanwhile another phone of the same number signs this one out
		Peer other = Peer.register("15550100005", "Ann", "Lee");
		other.get("save_phonebook.php?request=pbkill&phone=15550100005&globalId=" + FastResources.getDeviceUID());

		launcher(new Intent(Intent.ACTION_MAIN));
		next(MainActivity.class);
		next(DataEraseActivity.class);
		next(LaunchActivity.class);
		LoginFormActivity login = next(LoginFormActivity.class);
		assertTrue(dialogTexts(login).contains(text(R.string.ft_error_wrong_auth_key)));
		assertFalse(ProfileDataManager.isProfileDataPresent());
		press(login, R.string.ft_ok);

		// signed in again, the profile has its name: the main window opens
		enterCode(askCode(login, "+1", "5550100005"), LocalServer.getSmsCode("15550100005"));
		returnResult(front(), mCodeRequest);
		next(MainActivity.class);
		assertEquals("Ann", ProfileDataManager.getName());
	}

	@Test
	public void profileEditorSavesNamesAndAnAvatarFromTheCameraOrTheGalleryOverTheFirstLoginPreset() throws Exception {
		// the storage permission was granted before (its prompt is another job's)
		Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TestApp.registerAndLogIn("15550100006", null, null);
		launcher(new Intent(Intent.ACTION_MAIN));
		ProfileVCardActivity editor = next(ProfileVCardActivity.class);
		editor.findViewById(R.id.ft_profile_info_done_btn).performClick();
		assertTrue(dialogTexts(editor).contains(text(R.string.ft_error_user_info_you_must_specify_name_surname)));
		press(editor, R.string.ft_ok);

		// the first login set a random preset avatar (job 7); the menu offers no presets
		assertTrue(VCardsBaseA.retrieveAvatarSync(ProfileDataManager.getJID(), ProfileDataManager.getAvatarId()) != null);
		editor.findViewById(R.id.ft_profile_info_add_photo).performClick();
		assertEquals(List.of(text(R.string.ft_profile_info_screen_avatar_services_title_1), text(R.string.ft_profile_info_screen_avatar_service_1),
				text(R.string.ft_profile_info_screen_avatar_service_2)), dialogTexts(editor));

		// a photo from the camera: the camera app writes it where the intent says
		press(editor, R.string.ft_profile_info_screen_avatar_service_1);
		Intent capture = startedIntent(MediaStore.ACTION_IMAGE_CAPTURE);
		try (OutputStream out = editor.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(picture(0x2040C0), "jpg", out);
		}
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		((EditText) editor.findViewById(R.id.ft_profile_info_name_input)).setText("Ann");
		((EditText) editor.findViewById(R.id.ft_profile_info_surname_input)).setText("Lee");
		editor.findViewById(R.id.ft_profile_info_done_btn).performClick();
		MainActivity main = next(MainActivity.class);
		passSplash();
		assertProfileOnServer(editor, "Ann", "Lee", 0x2040C0);

		// edited from the profile tab, with a picture from the gallery
		editor = editProfile(main);
		editor.findViewById(R.id.ft_profile_info_add_photo).performClick();
		press(editor, R.string.ft_profile_info_screen_avatar_service_2);
		Intent pick = startedIntent(Intent.ACTION_PICK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture(0xC02020), "png", png);
		MediaStoreProvider.install();
		MediaStoreProvider.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7, "Pictures", "gallery.png", png.toByteArray());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		((EditText) editor.findViewById(R.id.ft_profile_info_surname_input)).setText("Hill 2");
		editor.findViewById(R.id.ft_profile_info_done_btn).performClick();
		assertTrue(dialogTexts(editor).contains(text(R.string.ft_profile_info_screen_name_invalid_symbols)));
		press(editor, R.string.ft_ok);
		((EditText) editor.findViewById(R.id.ft_profile_info_surname_input)).setText("Hill");
		editor.findViewById(R.id.ft_profile_info_done_btn).performClick();
		assertProfileOnServer(editor, "Ann", "Hill", 0xC02020);
	}

	@Test
	public void profileFilledFromSocialNetworks() throws Exception {
		// INTERNET is granted at install on a device; Robolectric grants no permission by itself
		Device.grant(Manifest.permission.INTERNET);
		HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pictures.createContext("/", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(picture(Integer.parseInt(exchange.getRequestURI().getPath().substring(1, 7), 16)), "png", png);
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		pictures.start();
		String host = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/";
		try {
			TestApp.registerAndLogIn("15550100007", null, null);
			launcher(new Intent(Intent.ACTION_MAIN));
			ProfileVCardActivity editor = next(ProfileVCardActivity.class);

			// Facebook: its sign-in page cannot load on this host (the WebView reports it)
			editor.findViewById(R.id.ft_profile_info_facebook_button).performClick();
			Intent sign_in = startedIntent("com.facebook.LoginActivity");
			Activity facebook = open(sign_in);
			WebView page = null;
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown instanceof WebDialog)
					page = Views.find(shown.getWindow().getDecorView(), WebView.class);
			shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
					shadowOf(page).getLastLoadedUrl());
			returnResult(facebook, sign_in);
			assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
			assertFalse(editor.isFinishing());

			// Twitter, then Google+ and VK from the profile tab, each with a signed-in user
			TwitterCore.setSignedInUser(7, "Tom Hill", "tomhill", host + "2040C0.png");
			editor.findViewById(R.id.ft_profile_info_twitter_button).performClick();
			MainActivity main = next(MainActivity.class);
			passSplash();
			assertProfileOnServer(editor, "Tom", "Hill", 0x2040C0);

			Plus.setSignedInUser("Gus", "Page", host + "20C040.png", "gus@example.com");
			editor = editProfile(main);
			editor.findViewById(R.id.ft_profile_info_google_button).performClick();
			assertProfileOnServer(editor, "Gus", "Page", 0x20C040);

			VKSdk.setSignedInUser(5, "Val", "Kay", host + "C02020.png");
			editor = editProfile(main);
			editor.findViewById(R.id.ft_profile_info_vk_button).performClick();
			assertProfileOnServer(editor, "Val", "Kay", 0xC02020);
		} finally {
			pictures.stop(0);
			TwitterCore.setSignedInUser(0, null, null, null);
			Plus.setSignedInUser(null, null, null, null);
			VKSdk.setSignedInUser(0, null, null, null);
		}
	}

	// ---- the app's screens

	private LoginFormActivity openLogin() {
		TestApp.pointAtServer();
		launcher(new Intent(Intent.ACTION_MAIN));
		return next(LoginFormActivity.class);
	}

	/** Types the number (a null keeps the field), confirms it and opens the code screen that comes. */
	private SmsCatcherActivity askCode(LoginFormActivity login, String country_code, String number) {
		if (country_code != null)
			((EditText) login.findViewById(R.id.login_window_country_code)).setText(country_code);
		if (number != null)
			((EditText) login.findViewById(R.id.login_window_phone_number)).setText(number);
		login.findViewById(R.id.login_window_login_btn).performClick();
		String typed = ((EditText) login.findViewById(R.id.login_window_country_code)).getText() + ""
				+ ((EditText) login.findViewById(R.id.login_window_phone_number)).getText();
		assertTrue(String.join("", dialogTexts(login)).replaceAll("[^0-9]", "").endsWith(typed.replaceAll("[^0-9]", "")));
		press(login, R.string.ft_login_screen_phone_confirmation_ok);
		mCodeRequest = startedIntent(SmsCatcherActivity.class);
		return open(mCodeRequest);
	}

	/** The profile editor, opened from the main window's profile tab. */
	private ProfileVCardActivity editProfile(MainActivity main) {
		main.findViewById(R.id.ft_main_window_profile_action_btn).performClick();
		TestApp.idle();
		main.findViewById(R.id.ft_profile_edit_button).performClick();
		return next(ProfileVCardActivity.class);
	}

	/** The editor closes; then another user sees the name, and the server holds an avatar of the colour. */
	private void assertProfileOnServer(ProfileVCardActivity editor, String first, String last, int rgb) throws Exception {
		TestApp.waitUntil("the editor closed", editor::isFinishing);
		tidy();
		if (mViewer == null)
			mViewer = Peer.register(ProfileDataManager.getPhone() + "9", "Bob", "Ray");
		JSONObject card = mViewer.ok("getVcards", new JSONObject().put("userJids", new JSONArray().put(ProfileDataManager.getJID())))
				.getJSONArray("data").getJSONObject(0);
		assertEquals(first + " " + last, card.getString("firstName") + " " + card.getString("lastName"));
		assertAvatarColor(rgb);
	}

	/** The first-run splash: its Continue comes once the initial sync is done. */
	private void passSplash() {
		SplashActivity splash = next(SplashActivity.class);
		TestApp.waitUntil("Continue offered", () -> splash.findViewById(R.id.ft_splash_continue).getVisibility() == View.VISIBLE);
		splash.findViewById(R.id.ft_splash_continue_button).performClick();
		tidy();
	}

	/** Types the code and waits until the code screen has signed in and closed. */
	private static void enterCode(SmsCatcherActivity sms, String code) {
		((EditText) sms.findViewById(R.id.ft_sms_catcher_input)).setText(code);
		sms.findViewById(R.id.ft_sms_catcher_done_btn).performClick();
		TestApp.waitUntil("the code screen closed", sms::isFinishing);
	}

	// ---- the host's part

	/** The screens still open are closed, as the system does when the app's process ends. */
	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> screen : mScreens)
			screen.get().finish();
		tidy();
	}

	/** The launcher (or a share) starts LaunchActivity; the app's task is in front. */
	private Activity launcher(Intent intent) {
		Device.appInFront();
		intent.setClass(TalkApplication.INSTANCE, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Intent.ACTION_MAIN.equals(intent.getAction()))
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) {
		if (!mScreens.isEmpty() && !front().isFinishing())
			mScreens.get(mScreens.size() - 1).pause();
		try {
			ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			if (!mScreens.isEmpty())
				shadowOf(screen.get()).setCallingActivity(front().getComponentName());
			mScreens.add(screen);
			screen.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		TestApp.idle();
		return (T) front();
	}

	private Activity front() {
		return mScreens.get(mScreens.size() - 1).get();
	}

	/** Finished screens are destroyed and the one that comes to the front resumes. */
	private void tidy() {
		TestApp.idle();
		boolean closed = false;
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			if (mScreens.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> screen = mScreens.remove(i);
				if (i == mScreens.size())
					screen.pause();
				screen.stop().destroy();
				closed |= i == mScreens.size();
			}
		}
		if (closed && !mScreens.isEmpty())
			mScreens.get(mScreens.size() - 1).resume();
		TestApp.idle();
	}

	/** Waits until the app starts an activity of the type, then opens it. */
	private <T extends Activity> T next(Class<T> type) {
		return open(startedIntent(type));
	}

	private Intent startedIntent(Class<? extends Activity> type) {
		return startedIntent(type.getName());
	}

	/** Waits until the app starts an activity, named by its class or its action. */
	private Intent startedIntent(String what) {
		TestApp.waitUntil(what + " started", () -> {
			tidy();
			int end = mStarted.size();
			for (Intent started; (started = shadowOf(TalkApplication.INSTANCE).getNextStartedActivity()) != null;)
				mStarted.add(end, started);
			return !mStarted.isEmpty();
		});
		Intent started = mStarted.remove(0);
		assertEquals(what, started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
		return started;
	}

	/** The finished activity's result goes to the one that asked for it. */
	private void returnResult(Activity finished, Intent request) {
		assertTrue(finished.isFinishing());
		Activity caller = mScreens.get(mScreens.size() - 2).get();
		tidy();
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		TestApp.idle();
	}

	/** An SMS reaches the phone: the system's SMS_RECEIVED broadcast with the message's PDU. */
	private static void receiveSms(String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no SMSC, SMS-DELIVER, sender "12345", protocol 0, GSM 7-bit, a time stamp, then the text
		pdu.writeBytes(new byte[] {0, 4, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
		pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
		TalkApplication.INSTANCE.sendOrderedBroadcast(sms, null);
		TestApp.idle();
	}

	/** A plain picture of one colour, as a camera or a gallery would hold it. */
	private static BufferedImage picture(int rgb) {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++)
			for (int y = 0; y < 240; y++)
				image.setRGB(x, y, rgb);
		return image;
	}

	/** The own avatar the server holds is of the colour (give or take what JPEG changes). */
	private static void assertAvatarColor(int rgb) {
		Bitmap avatar = VCardsBaseA.retrieveAvatarSync(ProfileDataManager.getJID(), ProfileDataManager.getAvatarId());
		int pixel = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(pixel), (rgb >> shift) & 0xFF, (pixel >> shift) & 0xFF, 4);
	}

	private static String text(int id) {
		return TalkApplication.INSTANCE.getString(id);
	}

	/** The texts of the dialog the activity shows, or none. */
	private static List<String> dialogTexts(FragmentActivity activity) {
		View shown = Views.dialog(activity);
		return shown == null ? List.of() : TestApp.texts(shown);
	}

	/** Presses the button (or the list row) with the text in the dialog the activity shows. */
	private static void press(FragmentActivity activity, int text_id) {
		Views.answer(activity, text(text_id));
	}
}
