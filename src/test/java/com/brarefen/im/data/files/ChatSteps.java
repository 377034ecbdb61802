package com.brarefen.im.data.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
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

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

/** Steps of the media jobs' tests: a chat between the app's user and a friend, as the user drives it. */
public final class ChatSteps {
	/** The user (phone + "1") logs in, befriends a new peer (phone + "2") and opens their chat. */
	public static ChatHolderActivity openChat(String phone, Peer[] peer) throws Exception {
		TestApp.registerAndLogIn(phone + "1", "Ann", "Lee");
		peer[0] = Peer.register(phone + "2", "Bob", "Ray");
		TestApp.befriend(peer[0]);
		peer[0].poll();
		return TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", peer[0].jid));
	}

	public static void grant(String... permissions) {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(permissions);
	}

	/** Opens the attach panel under the input and taps the item with this label. */
	public static void attach(ChatHolderActivity chat, int label) {
		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.idle();
		assertTrue(click(chat.findViewById(R.id.ft_attach_panel), chat.getString(label)));
	}

	/** Clicks the clickable view, or the list row, that holds a text view with this text. */
	public static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
				v = (View) v.getParent();
			boolean clicked;
			if (v.hasOnClickListeners())
				clicked = v.performClick();
			else {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				clicked = list.performItemClick(v, position, list.getItemIdAtPosition(position));
			}
			TestApp.idle();
			return clicked;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Clicks the button with this label in the dialog the activity shows; returns the dialog's texts. */
	public static List<String> answer(FragmentActivity activity, String button) {
		TestApp.idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			List<String> texts = f.getView() == null ? null : TestApp.texts(f.getView());
			if (f instanceof DialogFragment && f.isAdded() && click(f.getView(), button))
				return texts;
		}
		throw new AssertionError("no dialog with " + button);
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

	/** Waits for the nth message of the type in the chat; returns its position. */
	public static int arrived(ListView list, Class<?> type, int nth) {
		TestApp.waitUntil(type.getSimpleName() + " in the chat", () -> find(list, type, nth) >= 0);
		return find(list, type, nth);
	}

	/** Taps the bubble of the message at this position, as a finger would. */
	public static void tap(ListView list, int position) {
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

	/** Collects the peer's events until this many of the type came; returns them. */
	public static List<JSONObject> events(Peer peer, String type, int count) {
		List<JSONObject> events = new ArrayList<JSONObject>();
		TestApp.waitUntil(count + " events " + type + " at " + peer.jid, () -> {
			try {
				for (JSONObject event : peer.poll())
					if (type.equals(event.optString("type")))
						events.add(event);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return events.size() >= count;
		});
		return events;
	}

	/** The body of the one message the peer receives next. */
	public static String receivedBody(Peer peer) throws Exception {
		return events(peer, "401", 1).get(0).getString("body");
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

	/** A message body with an [extra] tag, as the app's own senders build it. */
	public static String extraBody(String type, JSONObject json) {
		return "[extra ver=\"1\" type=\"" + type + "\" len=\"" + json.toString().length() + "\"]" + json + "[/extra]";
	}

	/** The peer sends a message body of its own making (a card, a place, several files). */
	public static void send(Peer peer, String body) throws Exception {
		JSONObject message = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", ""))
				.put("to", ProfileDataManager.getJID()).put("body", body);
		peer.ok("message/send", new JSONObject().put("messages", new JSONArray().put(message)).put("deviceType", "[android]\ntablet\ntablet"));
	}

	public static byte[] picture(int color, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** An AMR-NB recording of this many 20 ms frames. */
	public static byte[] amr(int frames) {
		byte[] data = new byte[6 + frames * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		for (int i = 6; i < data.length; i++)
			data[i] = (byte) ((i - 6) % 32 == 0 ? 0x3c : i);
		return data;
	}

	public static byte[] read(Uri uri) throws Exception {
		try (InputStream in = TalkApplication.INSTANCE.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** Base of the host's providers the tests stand in for: they answer queries and files only. */
	public abstract static class HostProvider extends ContentProvider {
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Another device (a tablet) of a peer's phone, for what Peer does not speak: file uploads and downloads. */
	public static final class Tablet {
		private final String mUser;

		public Tablet(Peer peer) throws Exception {
			String uid = UUID.randomUUID().toString().replace("-", "");
			String reg = "reg_phone.php?login=" + peer.phone + "&globalId=" + uid + "&name=tablet&platform=android";
			request(null, reg, null, null);
			String password = new JSONObject(new String(request(null, reg + "&code=" + LocalServer.getSmsCode(peer.phone), null, null))).getString("password");
			mUser = peer.jid + ":" + md5(password + uid);
		}

		/** The bytes behind a file message's link. */
		public byte[] download(String link) throws Exception {
			int slash = link.indexOf('/');
			return request(mUser, link.substring(0, slash + 1) + URLEncoder.encode(link.substring(slash + 1), "UTF-8"), null, null);
		}

		/** Sends a file to the app's user as the app does (kind "pic", "sound", "video" or null); the server makes the message. */
		public JSONObject upload(String name, byte[] data, String kind) throws Exception {
			return post("upload.php?local_id=" + UUID.randomUUID().toString().replace("-", "") + "&to_jid=" + URLEncoder.encode(ProfileDataManager.getJID(), "UTF-8")
					+ "&device_type=%5Bandroid%5D" + (kind == null ? "" : "&" + kind + "=1"), name, data);
		}

		/** Sends the file as the "userfile" part of a multipart POST, as the app's uploads do. */
		public JSONObject post(String query, String name, byte[] data) throws Exception {
			String boundary = "b" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(data);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new String(request(mUser, query, boundary, body.toByteArray()), StandardCharsets.UTF_8));
		}

		private static byte[] request(String user, String path, String boundary, byte[] body) throws Exception {
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + TestApp.server().getAddress() + "/" + path).openConnection();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream("src/main/res/raw/keystore"), "keystore".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, trust.getTrustManagers(), null);
			c.setSSLSocketFactory(ssl.getSocketFactory());
			if (user != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				c.getOutputStream().write(body);
			}
			assertTrue(path + ": " + c.getResponseCode(), c.getResponseCode() == 200);
			return c.getInputStream().readAllBytes();
		}

		private static String md5(String s) throws Exception {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
	}
}
