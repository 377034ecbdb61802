package com.brarefen.im.data.talkproto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import android.widget.BaseAdapter;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;

/**
 * The rules TalkContacts carries, through its own entry points and the server's events: requests
 * becoming contacts, the ignore list, and the contact lists' order and names by the settings.
 */
public class TalkContactsTest extends AppTestCase {

	@Test
	public void acceptedRequestsMoveIntoTheRoster() throws Exception {
		TestApp.registerAndLogIn("79000000931", "Ann", "Lee");
		Peer bob = Peer.register("79000000932", "Bob", "Ray");
		Peer cid = Peer.register("79000000933", "Cid", "Moe");

		TalkContacts.sendInvite(bob.jid);
		TestApp.waitUntil("request to Bob pending", () -> TalkContacts.hasFriendReqWithJid(bob.jid));
		assertEquals(2, TalkContacts.getFriendRequestsMap().get(bob.jid).getType());
		assertEquals(0, TalkContacts.getIncomingFriendRequestsCount());
		bob.ok("roster/inviteAffirmative", new JSONObject().put("jid", ProfileDataManager.getJID()));
		TestApp.waitUntil("Bob a contact", () -> TalkContacts.hasContactWithJid(bob.jid));
		assertFalse(TalkContacts.hasFriendReqWithJid(bob.jid));
		assertEquals("Bob", TalkContacts.getContactRawName(bob.jid)[0]);

		cid.ok("roster/invite", new JSONObject().put("jid", ProfileDataManager.getJID()));
		TestApp.waitUntil("request from Cid", () -> TalkContacts.checkIsIncomingFriendRequest(cid.jid));
		assertEquals(1, TalkContacts.getIncomingFriendRequestsCount());
		assertNull(TalkContacts.getContact(cid.jid));
		TalkContacts.sendInviteAff(cid.jid);
		TestApp.waitUntil("Cid a contact", () -> TalkContacts.hasContactWithJid(cid.jid));
		assertEquals(0, TalkContacts.getIncomingFriendRequestsCount());
		assertEquals("Cid Moe", TalkContacts.getContactInfo(cid.jid).getDisplayName().toString());
	}

	@Test
	public void anIgnoredContactIsDropped() throws Exception {
		TestApp.registerAndLogIn("79000000941", "Ann", "Lee");
		Peer bob = TestApp.friend("79000000942", "Bob", "Ray");
		bob.send(ProfileDataManager.getJID(), "one");
		TestApp.waitUntil("Bob's chat listed", () -> rows(ChatManager.asAdapter()).contains("Bob Ray"));
		TestApp.waitUntil("Bob in the contacts", () -> rows(Contactlist.asAllContactsMain()).contains("Bob Ray"));

		TalkContacts.setIgnored(bob.jid, "Bob", "Ray");
		TestApp.waitUntil("Bob ignored", () -> TalkContacts.isIgnored(bob.jid));
		TestApp.waitUntil("Bob's chat dropped", () -> !rows(ChatManager.asAdapter()).contains("Bob Ray"));
		TestApp.waitUntil("Bob dropped from the contacts", () -> !rows(Contactlist.asAllContactsMain()).contains("Bob Ray"));
		assertEquals("Bob Ray", TalkContacts.getIgnoredInfos().iterator().next().getDisplayName().toString());
		assertNull(ChatManager.getEldestUnreadedMessage());

		Peer cid = Peer.register("79000000943", "Cid", "Moe");
		TalkContacts.setIgnored(cid.jid, "Cid", "Moe");
		TestApp.waitUntil("Cid ignored", () -> TalkContacts.isIgnored(cid.jid));
		bob.send(ProfileDataManager.getJID(), "two");
		cid.ok("roster/invite", new JSONObject().put("jid", ProfileDataManager.getJID()));
		TestApp.settle(1500);
		assertEquals(1, ChatManager.getChatFromId(bob.jid).mUnreadedCount);
		assertFalse(TalkContacts.hasFriendReqWithJid(cid.jid));

		TalkContacts.setFree(bob.jid);
		TestApp.waitUntil("Bob listed again", () -> rows(ChatManager.asAdapter()).contains("Bob Ray"));
	}

	@Test
	public void listsFollowTheSortingAndNamingSettings() throws Exception {
		TestApp.registerAndLogIn("79000000951", "Ann", "Lee");
		Peer bob = TestApp.friend("79000000952", "Bob", "Young");
		Peer cid = TestApp.friend("79000000953", "Cid", "Able");
		cid.ok("changeStatus", new JSONObject().put("status", "7").put("textStatus", ""));
		TestApp.waitUntil("Cid away", () -> TalkContacts.getContact(cid.jid).getStatus() == 7);
		try {
			expect(Contactlist.asAllContactsMain(), "Bob Young", "Cid Able");
			SettingsManager.putString(R.string.ft_contacts_sorting_int, "1");
			expect(Contactlist.asAllContactsMain(), "Cid Able", "Bob Young");
			SettingsManager.putString(R.string.ft_contacts_naming_int, "1");
			expect(Contactlist.asAllContactsMain(), "Able Cid", "Young Bob");
			// the online list puts presence first: Bob is online, Cid away
			expect(Contactlist.asOnlineContactsMain(), "Young Bob", "Able Cid");
		} finally {
			SettingsManager.putString(R.string.ft_contacts_sorting_int, "0");
			SettingsManager.putString(R.string.ft_contacts_naming_int, "0");
		}
	}

	private static void expect(BaseAdapter list, String... names) {
		TestApp.waitUntil(String.join(", ", names), () -> rows(list).equals(List.of(names)));
	}

	/** The names the list shows, separators left out. */
	private static List<String> rows(BaseAdapter list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItem(i);
			if (item instanceof TalkContacts.TalkContact.TalkContactInfo)
				names.add(((TalkContacts.TalkContact.TalkContactInfo) item).getDisplayName().toString());
			else if (item instanceof ChatManager.ChatPairInfo)
				names.add(((ChatManager.ChatPairInfo) item).getName());
		}
		return names;
	}
}
