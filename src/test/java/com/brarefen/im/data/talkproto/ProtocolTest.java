package com.brarefen.im.data.talkproto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.cellular.MobileRegUtils;

import localserver.LocalServer;

/** The protocol rules the jobs rest on, through the app's own client code against the local server. */
public class ProtocolTest extends AppTestCase {
	@Test
	public void aBadPasswordIsRefused() {
		TestApp.pointAtServer();
		String phone = "79990000041";
		MobileRegUtils.executeRegistration(phone, false);
		String password = MobileRegUtils.executeSMSConfirmation(phone, LocalServer.getSmsCode(phone)).mPassword;
		ProfileDataManager.saveTemporaryUsedLogin(phone, password + "x");
		assertEquals(3001, new Method(Addresses.getMethodLogin()).executeSync(true).getStatusCode());
		ProfileDataManager.saveTemporaryUsedLogin(phone, password);
		assertEquals(200, new Method(Addresses.getMethodLogin()).executeSync(true).getStatusCode());
	}

	@Test
	public void aMessageKeepsItsSidAndAResentOneIsNotRepeated() throws Exception {
		TestApp.registerAndLogIn("79990000042", "Anna", "Smith");
		Peer bob = TestApp.friend("79990000043", "Bob", "Jones");
		bob.poll();
		TextMessage sent = MessagesProcessor.sendTextMessage(bob.jid, "one sid for both", true, null);
		TestApp.waitUntil("sid from the server", sent::hasSid);

		// The reply got lost: the same local id goes again and gets the same sid.
		String local_id = UUID.randomUUID().toString().replace("-", "");
		long[] sids = new long[2];
		for (int i = 0; i < 2; i++) {
			Method send = new Method(Addresses.getNewApiAddress() + "message/send");
			send.putArgument("messages", new JSONArray().put(new JSONObject().put("localId", local_id).put("to", bob.jid).put("body", "only once")));
			sids[i] = Long.parseLong(send.executeSync(true).getDataAsArray().getJSONObject(0).getString("sid"));
		}
		assertEquals(sids[0], sids[1]);

		List<JSONObject> events = bob.poll();
		long copies = events.stream().filter(e -> "401".equals(e.optString("type")) && "only once".equals(e.optString("body"))).count();
		assertEquals(1, copies);
		assertTrue(events.stream().anyMatch(e -> "401".equals(e.optString("type")) && e.optString("sid").equals(String.valueOf(sent.getSid()))
				&& "one sid for both".equals(e.optString("body")) && ProfileDataManager.getJID().equals(e.optString("with"))));
	}
}
