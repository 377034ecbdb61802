package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.InviteHelper;

/** Job 49: inviting friends through other apps, with the server's invite texts. */
public class InviteTest extends AppTestCase {
	static final String SMS_TEXT = "Let's talk in the messenger: https://www.messenger.example/";
	private static final String SOCIAL_TEXT = "I talk in the messenger, join me: https://www.messenger.example/";

	@Test
	public void inviteThroughOtherApps() throws Exception {
		TestApp.registerAndLogIn("70000004901", "Ann", "Lee");
		// the app asks for the invite texts when it starts: here that was before it pointed at the local server
		InviteHelper.updateInvites();
		TestApp.waitUntil("invite texts", () -> SMS_TEXT.equals(InviteHelper.getInviteTextForSMS()));
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		twitter.applicationInfo = new ApplicationInfo();
		twitter.applicationInfo.packageName = twitter.packageName;
		shadowOf(TalkApplication.INSTANCE.getPackageManager()).installPackage(twitter);
		InviteActivity invite = TestApp.open(new Intent(TalkApplication.INSTANCE, InviteActivity.class).putExtra("can_go_back", true));
		assertEquals(View.GONE, invite.findViewById(R.id.ft_btn_invite_skip).getVisibility());

		// Twitter's app gets the text; without Facebook's app its web dialog opens
		Intent sent = started(invite, R.id.ft_btn_invite_twitter);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals(SOCIAL_TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
		sent = started(invite, R.id.ft_btn_invite_facebook);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertTrue(sent.getDataString(), sent.getDataString().startsWith("https://www.facebook.com/dialog/feed?"));
		// other apps: the system's chooser with the e-mail text
		sent = started(invite, R.id.ft_btn_invite_other);
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		assertEquals("Invite friends", sent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT), inner.getStringExtra(Intent.EXTRA_TEXT).startsWith("Let's talk in the messenger: install it"));
		assertEquals(InviteContactsActivity.class.getName(), started(invite, R.id.ft_btn_invite_contacts).getComponent().getClassName());
	}

	private static Intent started(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
