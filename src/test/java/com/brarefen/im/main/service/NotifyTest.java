package com.brarefen.im.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.FastMessagesActivity;

/** Job 65: a message while the app is in the background: sound, vibration, LED, badge, the popup and the way into the chat. */
public class NotifyTest extends AppTestCase {
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

	@Test
	public void messageInBackgroundNotifiesAndThePopupLeadsIntoTheChat() throws Exception {
		TestApp.registerAndLogIn("79990000011", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000012", "Bob", "Jones");
		Activity splash = startAll(TalkApplication.INSTANCE.getPackageManager().getLaunchIntentForPackage("com.brarefen.im"));
		TestApp.waitUntil("splash done", () -> splash.findViewById(R.id.ft_splash_continue).getVisibility() == 0);
		splash.findViewById(R.id.ft_splash_continue_button).performClick();
		for (ActivityController<? extends Activity> screen : mScreens)
			if (screen.get().isFinishing())
				screen.pause().stop().destroy();
			else
				screen.pause().stop();
		TestApp.settle(1500);

		List<DataSource> sounds = new ArrayList<>();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		bob.send(ProfileDataManager.getJID(), "hello there");

		TestApp.waitUntil("notification", () -> Device.notifications().size() == 1);
		Notification notification = Device.notifications().get(0);
		assertEquals(0xff00ff00, notification.ledARGB);
		assertEquals(bob.jid, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("partner_id"));
		TestApp.waitUntil("sound and vibration", () -> sounds.size() == 1);
		long offset = TalkApplication.INSTANCE.getAssets().openFd("Sounds/ft_inc_msg.ogg").getStartOffset();
		assertEquals(DataSource.toDataSource("asset@" + offset), sounds.get(0));
		assertEquals(200, shadowOf((Vibrator) TalkApplication.INSTANCE.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Intent badge = shadowOf(TalkApplication.INSTANCE).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
		assertEquals(1, badge.getIntExtra("badge_count", 0));

		Intent popup = TestApp.nextStarted();
		assertEquals(FastMessagesActivity.class.getName(), popup.getComponent().getClassName());
		Activity fast = start(popup);
		assertTrue(TestApp.texts(fast.getWindow().getDecorView()).containsAll(List.of("Bob Jones", "hello there")));
		fast.findViewById(R.id.ft_fast_message_header).performClick();
		Activity chat = startAll(TestApp.nextStarted());
		assertEquals(ChatHolderActivity.class, chat.getClass());
		assertEquals(bob.jid, chat.getIntent().getStringExtra("partner_id"));
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) throws Exception {
		ActivityController<? extends Activity> screen = Robolectric
				.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		mScreens.add(screen);
		TestApp.idle();
		return screen.get();
	}

	private Activity startAll(Intent intent) throws Exception {
		Activity front = start(intent);
		for (Intent next; (next = TestApp.nextStarted()) != null;)
			front = start(next);
		return front;
	}
}
