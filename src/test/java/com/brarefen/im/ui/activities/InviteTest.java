package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.utils.InviteHelper;

import localserver.LocalServer;

/** Jobs 49 and 50: inviting friends through other apps, SMS and e-mail, with the server's invite texts. */
public class InviteTest extends AppTestCase {
	private static final String SMS_TEXT = "Let's talk in the messenger: https://www.messenger.example/";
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

	@Test
	public void inviteContactsBySmsAndMail() throws Exception {
		TestApp.registerAndLogIn("70000005001", "Ann", "Lee");
		InviteHelper.updateInvites();
		TestApp.waitUntil("invite texts", () -> SMS_TEXT.equals(InviteHelper.getInviteTextForSMS()));
		// the phone's contacts: Jane (mobile and e-mail) and Tom (mobile)
		PhoneBook.install();
		PhoneBook.add(1, "jane", "Jane", "Smith", "+1 555 010 0101", "jane@example.com");
		PhoneBook.add(2, "tom", "Tom", "Brown", "+1 555 010 0102", null);
		InviteContactsActivity screen = TestApp.open(InviteContactsActivity.class);
		ListView list = screen.findViewById(R.id.ft_list);
		TestApp.waitUntil("the phone book listed", () -> list.getAdapter().getCount() == 5);
		assertEquals("[J, Jane Smith, Mobile, +1 (555) 010-0101, Jane Smith, E-mail, jane@example.com, T, Tom Brown, Mobile, +1 (555) 010-0102]",
				TestApp.texts(list).toString());
		for (int row : new int[] { 1, 2, 4 })
			list.performItemClick(null, row, row);
		assertEquals("Invite (3)", ((TextView) screen.findViewById(R.id.ft_invite_button)).getText().toString());
		screen.findViewById(R.id.ft_invite_button).performClick();
		TestApp.idle();
		// SMS may cost: the user is warned first
		assertTrue(Views.answer(screen, "OK").contains("The SMS goes through your mobile operator and may be charged."));
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
		assertEquals(new HashSet<String>(Arrays.asList("+15550100101", "+15550100102")),
				new HashSet<String>(Arrays.asList(sms.getData().getSchemeSpecificPart().split(","))));
		assertEquals(SMS_TEXT, sms.getStringExtra("sms_body"));
		assertTrue(screen.isFinishing());
		TestApp.waitUntil("Jane's e-mail", () -> LocalServer.getMail("jane@example.com") != null);
		assertTrue(LocalServer.getMail("jane@example.com"), LocalServer.getMail("jane@example.com").startsWith("Dear Jane Smith, +70000005001 invites you"));

		// the warning is shown once
		screen = TestApp.open(InviteContactsActivity.class);
		ListView again = screen.findViewById(R.id.ft_list);
		again.performItemClick(null, 4, 4);
		screen.findViewById(R.id.ft_invite_button).performClick();
		TestApp.idle();
		assertEquals("smsto:+15550100102", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	private static Intent started(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
