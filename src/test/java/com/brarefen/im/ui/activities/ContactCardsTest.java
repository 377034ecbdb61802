package com.brarefen.im.ui.activities;

import static com.brarefen.im.testsupport.Device.grant;
import static com.brarefen.im.testsupport.Views.answer;
import static com.brarefen.im.testsupport.Views.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.files.ChatSteps;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.ProvidersShadow;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.phonebook.PhoneBookCache;

/** Jobs 33, 34, 41: contact cards between friends, and a contact's profile. */
@Config(shadows = { ProvidersShadow.class })
public class ContactCardsTest extends AppTestCase {
	private final Peer[] mPeer = new Peer[1];

	@Before
	public void phoneBook() {
		PhoneBook.install();
	}

	/** The user adds a contact in the phone book app while the app runs; the app reads the book again. */
	private static String addToPhoneBook(String first, String last, String phone, String email) {
		PhoneBook.add(first, last, "+" + phone, email);
		TestApp.waitUntil(first + " in the app's phone book", () -> PhoneBookCache.getContactByPhone(phone) != null);
		return PhoneBookCache.getContactByPhone(phone).localId;
	}

	/** Job 33: the first pick asks for the contacts permission, then a phone book contact goes as a card. */
	@Test
	public void sendAContactCard() throws Exception {
		PhoneBook.add("Dan", "Moss", "+79001112233", "dan@example.com");
		ChatHolderActivity chat = ChatSteps.openChat("7103000000", mPeer);
		ChatSteps.attach(chat, R.string.ft_add_content_attach_contact);
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		ActivityController<ChooseContactActivity> picker = Robolectric.buildActivity(ChooseContactActivity.class, pick.intent).setup();
		PermissionsDialog prompt = TestApp.openNext(PermissionsDialog.class);
		picker.pause();
		grant(Manifest.permission.READ_CONTACTS);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, new String[] { Manifest.permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_GRANTED });
		picker.resume();
		ListView contacts = (ListView) picker.get().findViewById(R.id.ft_select_contact_list);
		TestApp.waitUntil("Dan in the list", () -> TestApp.texts(contacts).containsAll(Arrays.asList("Bob Ray", "Dan Moss")));
		assertTrue(click(contacts, "Dan Moss"));
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

		String body = ChatSteps.receivedBody(mPeer[0]);
		assertTrue(ContactMessage.detectContactMessage(body));
		JSONObject card = ChatSteps.extra(body);
		assertEquals(Arrays.asList("Dan", "Moss", "79001112233", "dan@example.com"), Arrays.asList(card.getString("firstName"),
				card.getString("lastName"), card.getJSONArray("mobile").getString(0), card.getJSONArray("email").getString(0)));
	}

	/** Job 34: a received card opens as a profile and is saved into the phone book. */
	@Test
	public void openAReceivedCardAndSaveIt() throws Exception {
		grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ChatHolderActivity chat = ChatSteps.openChat("7103000001", mPeer);
		ChatSteps.send(mPeer[0], ChatSteps.extraBody("contact", new JSONObject().put("firstName", "Eve").put("lastName", "Stone")
				.put("mobile", new JSONArray().put("79005556677")).put("email", new JSONArray().put("eve@example.com"))));
		ListView messages = ChatSteps.messages(chat);
		ChatSteps.tap(messages, ChatSteps.arrived(messages, ContactMessage.class, 0));
		UserInfoActivity profile = TestApp.openNext(UserInfoActivity.class);
		View screen = profile.getWindow().getDecorView();
		assertTrue(TestApp.texts(screen).containsAll(Arrays.asList("Eve Stone", "Add to phone book", "Mobile", "+7 900 555-66-77", "eve@example.com")));
		profile.findViewById(R.id.ft_user_info_add_btn).performClick();
		assertTrue(TestApp.texts(screen).contains("Contact added"));
		TestApp.waitUntil("Eve in the phone book", () -> PhoneBookCache.getContactByPhone("79005556677") != null);
		TestApp.waitUntil("the toast", () -> "Contact added".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Eve", "Stone", "+79005556677", "eve@example.com"), PhoneBook.values(PhoneBookCache.getContactByPhone("79005556677").localId));
	}

	/** Job 41: a friend the phone book lacks is added to it from his profile. */
	@Test
	public void aFriendAddedToThePhoneBook() throws Exception {
		grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		ChatHolderActivity chat = ChatSteps.openChat("7103000004", mPeer);
		chat.findViewById(R.id.ft_menu_btn).performClick();
		answer(chat, chat.getString(R.string.ft_chat_fragment_user_info));
		TestApp.openNext(UserInfoActivity.class).findViewById(R.id.ft_user_info_add_btn).performClick();
		TestApp.waitUntil("Bob in the phone book", () -> PhoneBookCache.getContactByPhone(mPeer[0].phone) != null);
		TestApp.waitUntil("the toast", () -> "Contact added".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 41, a friend's profile from the chat: avatar, the phone book's phone and e-mail, call, SMS, e-mail, edit. */
	@Test
	public void aFriendsProfile() throws Exception {
		grant(Manifest.permission.READ_CONTACTS);
		ChatHolderActivity chat = ChatSteps.openChat("7103000002", mPeer);
		mPeer[0].device("tablet").upload("upload_avatar.php", "persona_non_grata", ChatSteps.picture(Color.MAGENTA, Bitmap.CompressFormat.PNG));
		String phone = mPeer[0].phone, lookup = addToPhoneBook("Bob", "Ray", phone, "bob@example.com");
		chat.findViewById(R.id.ft_menu_btn).performClick();
		answer(chat, chat.getString(R.string.ft_chat_fragment_user_info));
		UserInfoActivity profile = TestApp.openNext(UserInfoActivity.class);
		assertTrue(TestApp.texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("Bob Ray", "Online", "Mobile", "bob@example.com")));
		ImageView avatar = (ImageView) profile.findViewById(R.id.ft_user_info_avatar);
		TestApp.waitUntil("Bob's avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != DummyImagesCache.DUMMY_CONTACT);

		ListView entries = (ListView) profile.findViewById(R.id.ft_user_info_entries);
		View phone_row = entries.getChildAt(1);
		assertTrue(TestApp.texts(phone_row).contains("Mobile"));
		phone_row.findViewById(R.id.ft_call_btn).performClick();
		answer(profile, profile.getString(R.string.ft_ok));
		assertEquals("tel:+" + phone, TestApp.nextStarted().getDataString());
		phone_row.findViewById(R.id.ft_send_email_btn).performClick();
		answer(profile, profile.getString(R.string.ft_ok));
		assertEquals("sms:%2B" + phone, TestApp.nextStarted().getDataString());
		assertTrue(click(entries, "bob@example.com"));
		assertEquals("mailto:bob@example.com", ((Intent) TestApp.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		profile.findViewById(R.id.ft_edit_btn).performClick();
		Intent edit = TestApp.nextStarted();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContactsContract.Contacts.getLookupUri(PhoneBookCache.getContactRawIdByLookup(lookup), lookup), edit.getData());
	}

	/**
	 * Job 41, phone book people: one not on the service is invited by SMS; one on it (found through
	 * the phone book) is asked to be a friend, and the request is taken back.
	 */
	@Test
	public void aPhoneBookContactsProfile() throws Exception {
		grant(Manifest.permission.READ_CONTACTS);
		TestApp.registerAndLogIn("71030000031", "Ann", "Lee");
		Peer carol = Peer.register("71030000033", "Carol", "Dune");
		String dan = addToPhoneBook("Dan", "Moss", "79001112233", "dan@example.com");
		UserInfoActivity profile = TestApp.open(new Intent(TalkApplication.INSTANCE, UserInfoActivity.class).putExtra("local_id", dan));
		profile.findViewById(R.id.ft_user_info_invite_btn).performClick();
		answer(profile, "+7 900 111-22-33");
		answer(profile, profile.getString(R.string.ft_ok));
		Intent invite = TestApp.nextStarted();
		assertEquals("sms:%2B79001112233", invite.getDataString());
		assertTrue(invite.getStringExtra("sms_body").length() > 0);
		String carols = addToPhoneBook("Carol", "Dune", carol.phone, "carol@example.com");
		TestApp.waitUntil("Carol found on the service", () -> TalkContacts.getFriendRequestsMap().containsKey(carol.jid));
		View screen = TestApp.open(new Intent(TalkApplication.INSTANCE, UserInfoActivity.class).putExtra("local_id", carols)).getWindow().getDecorView();
		screen.findViewById(R.id.ft_btn_add_friend).performClick();
		assertEquals(ProfileDataManager.getJID(), carol.events("301", 1).get(0).getString("jid"));
		TestApp.waitUntil("Cancel request", () -> screen.findViewById(R.id.ft_btn_cancel_request).isShown());
		screen.findViewById(R.id.ft_btn_cancel_request).performClick();
		assertEquals(ProfileDataManager.getJID(), carol.events("305", 1).get(0).getString("jid"));
		TestApp.waitUntil("Add friend again", () -> screen.findViewById(R.id.ft_btn_add_friend).isShown());
	}
}
