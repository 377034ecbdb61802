package com.brarefen.im.testsupport;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.MessageTextView;
import com.brarefen.im.utils.cellular.MobileRegUtils;

import localserver.LocalServer;

/**
 * The host's part for tests: the local server, the app pointed at it, the main looper driven
 * while background threads work, and activities started the way the system would start them.
 */
public final class TestApp {
	private static final long TIMEOUT_MS = 60000;

	/** The running local server of this JVM, started on a free port at first use. */
	public static LocalServer server() {
		LocalServer server = LocalServer.getCurrent();
		return server != null ? server : LocalServer.start(0);
	}

	/** Points the app's hosts (Addresses' settings) at the local server and its map service. */
	public static void pointAtServer() {
		String address = server().getAddress();
		SettingsManager.putString("api_host", address);
		SettingsManager.putString("files_host", address);
		SettingsManager.putString("new_host", address);
		SettingsManager.putString("www_host", address);
		SettingsManager.putString("maps_host", server().getMapsAddress());
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drives the main looper and lets the clock run (in small steps, so delayed work of the app's
	 * queues comes due) until the condition holds; fails after 60 s of real time.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for: " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Keeps the main looper and the clock running for a while of real time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Class<T> type) {
		return open(new Intent(TalkApplication.INSTANCE, type));
	}

	/** The next activity the app asked to start (from any context), or null. */
	public static Intent nextStarted() {
		idle();
		return shadowOf(TalkApplication.INSTANCE).getNextStartedActivity();
	}

	/** Opens the next activity the app started, failing when it started none or another one. */
	public static <T extends Activity> T openNext(Class<T> expected) {
		Intent next = nextStarted();
		assertTrue("no activity started, expected " + expected.getSimpleName(), next != null);
		if (!expected.getName().equals(next.getComponent().getClassName()))
			fail("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
		return open(next);
	}

	/** Follows every activity the app starts from here on and returns the front one. */
	public static Activity follow(Activity front) {
		for (Intent next; (next = nextStarted()) != null;)
			front = open(next);
		return front;
	}

	/** The texts of the visible TextViews (and message bubbles) under the view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		CharSequence drawn = v instanceof MessageTextView ? ReflectionHelpers.getField(v, "mText") : null; // draws its text itself
		if (drawn != null && drawn.length() > 0)
			out.add(drawn.toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Registers the phone and logs in through the app's own calls, in the order the login form,
	 * the SMS code screen and the profile editor make them, and waits for the initial sync.
	 */
	public static void registerAndLogIn(String phone, final String first, final String last) {
		pointAtServer();
		assertTrue(MobileRegUtils.executeRegistration(phone, false).mSuccess);
		MobileRegUtils.ExecInfo confirmed = MobileRegUtils.executeSMSConfirmation(phone, LocalServer.getSmsCode(phone));
		assertTrue(confirmed.mSuccess);
		ProfileDataManager.saveTemporaryUsedLogin(phone, confirmed.mPassword);
		assertTrue(LongPollConnection.tryFirstLoginSync());
		ProfileDataManager.saveTemporaryUsedLogin(null, null);
		TalkApplication.performFirstLogin(phone, confirmed.mPassword);
		if (first != null) {
			// the profile editor always uploads an avatar: the preset the first login set
			final boolean[] saved = new boolean[2];
			VCardsBaseA.saveCurrentVCardOnServer(new VCardsBaseA.OnVCardSaveListener() {
				@Override
				public void onVCardSaveResult(boolean success) {
					if (success)
						ProfileDataManager.setProfileData(first, last, null, ProfileDataManager.getAvatarId());
					saved[0] = true;
					saved[1] = success;
				}
			}, first, last, ProfileDataManager.getAvatar());
			waitUntil("profile name saved", () -> saved[0]);
			assertTrue(saved[1]);
		}
		waitUntil("connected", LongPollConnection::isConnected);
	}

	/** A new user who becomes a contact of the app's user (see befriend). */
	public static Peer friend(String phone, String first, String last) throws Exception {
		Peer peer = Peer.register(phone, first, last);
		befriend(peer);
		return peer;
	}

	/**
	 * Makes the peer a contact of the app's user: the peer sends a friend request, the app
	 * accepts it through TalkContacts, and both wait for the server's 302.
	 */
	public static void befriend(final Peer peer) throws Exception {
		peer.ok("roster/invite", new org.json.JSONObject().put("jid", ProfileDataManager.getJID()));
		waitUntil("request from " + peer.jid, () -> TalkContacts.checkIsIncomingFriendRequest(peer.jid));
		TalkContacts.sendInviteAff(peer.jid);
		waitUntil(peer.jid + " in the roster", () -> TalkContacts.hasContactWithJid(peer.jid));
	}
}
