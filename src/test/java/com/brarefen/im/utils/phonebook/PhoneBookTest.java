package com.brarefen.im.utils.phonebook;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;

/** Job 68: a number added to the phone book is uploaded and comes back as a user of the service, also after a new login. */
public class PhoneBookTest extends AppTestCase {
	@Test
	public void anAddedContactIsUploadedAndDiscovered() throws Exception {
		Device.grant(Manifest.permission.READ_CONTACTS);
		PhoneBook.install();
		Peer bob = Peer.register("79990000052", "Bob", "Jones");
		TestApp.registerAndLogIn("79990000051", "Anna", "Smith");

		PhoneBook.add(1, "lookup-bob", "Bobby", "Phonebook", "+7 999 000-00-52", null);
		TestApp.waitUntil("Bob found through the phone book", () -> PhoneBookManager.getContactWithJid(bob.jid) != null);
		assertEquals("Bobby", PhoneBookManager.getContactWithJid(bob.jid).first_name);

		// After a log-out and a new login the book is still followed.
		Peer carol = Peer.register("79990000053", "Carol", "White");
		TalkApplication.handleProfileDeleted();
		TestApp.waitUntil("data erased", () -> !ProfileDataManager.isProfileDataPresent() && TalkApplication.checkIsAppCleanCompleted());
		TestApp.registerAndLogIn("79990000051", "Anna", "Smith");
		PhoneBook.add(2, "lookup-carol", "Caroline", "", "+7 999 000-00-53", null);
		TestApp.waitUntil("Carol found through the phone book", () -> PhoneBookManager.getContactWithJid(carol.jid) != null);
		assertEquals("Bobby", PhoneBookManager.getContactWithJid(bob.jid).first_name);
	}
}
