package com.brarefen.im.data.files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;

import localserver.LocalServer;

/** Steps of the media jobs' tests: a chat between the app's user and a peer, as the user drives it. */
public final class ChatSteps {
	/** The app's user logs in, befriends a new peer and opens the chat with them. */
	public static ChatHolderActivity openChat(String phone, Peer[] peer) throws Exception {
		TestApp.registerAndLogIn(phone + "1", "Ann", "Lee");
		peer[0] = Peer.register(phone + "2", "Bob", "Ray");
		TestApp.befriend(peer[0]);
		peer[0].poll();
		return TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", peer[0].jid));
	}

	/** Opens the attach panel under the input and taps the item with this label. */
	public static void attach(ChatHolderActivity chat, int label) {
		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.idle();
		assertTrue(click(chat.findViewById(R.id.ft_attach_panel), chat.getString(label)));
		TestApp.idle();
	}

	/** Clicks the clickable view (or the list row) that holds a text view with this text. */
	public static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
				v = (View) v.getParent();
			if (v.hasOnClickListeners())
				return v.performClick();
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			boolean clicked = list.performItemClick(v, position, list.getItemIdAtPosition(position));
			TestApp.idle();
			return clicked;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	public static ListView messages(ChatHolderActivity chat) {
		return (ListView) chat.findViewById(R.id.ft_chat_messages);
	}

	/** The position of the nth message of this type in the chat, or -1. */
	public static int find(ListView list, Class<?> type, int nth) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (type.isInstance(list.getAdapter().getItem(i)) && nth-- == 0)
				return i;
		return -1;
	}

	/** Taps the bubble of the message at this position, as a finger would. */
	public static void tap(ListView list, int position) {
		assertTrue("no such message", position >= 0);
		list.setSelection(position);
		TestApp.idle();
		View bubble = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.ft_msg_bubble);
		Rect r = new Rect(0, 0, bubble.getWidth(), bubble.getHeight());
		list.offsetDescendantRectToMyCoords(bubble, r);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		TestApp.settle(300);
	}

	/** Waits for the peer to receive this many messages (events 401) and returns them. */
	public static List<JSONObject> received(final Peer peer, final int count) {
		final List<JSONObject> messages = new ArrayList<JSONObject>();
		TestApp.waitUntil(count + " messages at " + peer.jid, () -> {
			try {
				for (JSONObject event : peer.poll())
					if ("401".equals(event.optString("type")))
						messages.add(event);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return messages.size() >= count;
		});
		return messages;
	}

	/** The body of the one message the peer receives next. */
	public static String receivedBody(Peer peer) throws Exception {
		return received(peer, 1).get(0).getString("body");
	}

	/** The JSON of a message's [extra] tag. */
	public static JSONObject extra(String body) throws Exception {
		assertTrue(body, body.startsWith("[extra ver=\"1\""));
		return new JSONObject(body.substring(body.indexOf(']') + 1, body.indexOf("[/extra]")));
	}

	/** The first file entry of an [extra] message. */
	public static JSONObject file(String body) throws Exception {
		return extra(body).getJSONArray("data").getJSONObject(0);
	}

	/**
	 * Another device of a peer's phone (a tablet), for what Peer does not speak: uploads and
	 * downloads of files, byte for byte.
	 */
	public static final class Tablet {
		private final String mUser;

		public Tablet(Peer peer) throws Exception {
			String uid = UUID.randomUUID().toString().replace("-", "");
			String reg = "reg_phone.php?login=" + peer.phone + "&globalId=" + uid + "&name=tablet&platform=android";
			request(null, reg, null, null);
			JSONObject reply = new JSONObject(new String(request(null, reg + "&code=" + LocalServer.getSmsCode(peer.phone), null, null), StandardCharsets.UTF_8));
			mUser = peer.jid + ":" + md5(reply.getString("password") + uid);
		}

		/** The bytes behind a link of a file message. */
		public byte[] download(String link) throws Exception {
			int slash = link.indexOf('/');
			return request(mUser, link.substring(0, slash + 1) + URLEncoder.encode(link.substring(slash + 1), "UTF-8"), null, null);
		}

		/** Sends a file as the app does (kind "pic", "sound", "video" or null); the server makes the message. */
		public JSONObject upload(String name, byte[] data, String kind) throws Exception {
			String boundary = "b" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			String query = "upload.php?local_id=" + UUID.randomUUID().toString().replace("-", "") + "&to_jid="
					+ URLEncoder.encode(ProfileDataManager.getJID(), "UTF-8") + "&device_type=%5Bandroid%5D" + (kind == null ? "" : "&" + kind + "=1");
			JSONObject reply = new JSONObject(new String(request(mUser, query, "multipart/form-data; boundary=" + boundary, body.toByteArray()), StandardCharsets.UTF_8));
			assertNotNull(reply.optString("link", null));
			return reply;
		}

		private static byte[] request(String user, String path, String type, byte[] body) throws Exception {
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + TestApp.server().getAddress() + "/" + path).openConnection();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("src/main/res/raw/keystore")) {
				store.load(in, "keystore".toCharArray());
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			c.setSSLSocketFactory(ssl.getSocketFactory());
			if (user != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			assertTrue(path + ": " + c.getResponseCode(), c.getResponseCode() == 200);
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		}

		private static String md5(String s) throws Exception {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
	}

	/** A message body with an [extra] tag, as the app's own senders build it. */
	public static String extraBody(String type, JSONObject json) {
		return "[extra ver=\"1\" type=\"" + type + "\" len=\"" + json.toString().length() + "\"]" + json + "[/extra]";
	}

	/** The peer sends a message body of its own making (a card, a place, several files). */
	public static void send(Peer peer, String body) throws Exception {
		JSONObject message = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", ""))
				.put("to", ProfileDataManager.getJID()).put("body", body);
		peer.ok("message/send", new JSONObject().put("messages", new JSONArray().put(message)).put("deviceType", "[android]\ntablet\nBob's tablet"));
	}
}
