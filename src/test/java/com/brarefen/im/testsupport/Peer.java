package com.brarefen.im.testsupport;

import static org.junit.Assert.assertEquals;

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

import org.json.JSONArray;
import org.json.JSONObject;

import localserver.LocalServer;

/**
 * Another user of the local server, on another phone: speaks the client's protocol over HTTPS
 * directly, so a test can make the data a second person would make (messages, requests, rooms).
 */
public final class Peer {
	public final String phone;
	public final String jid;
	private final String mDeviceUid = UUID.randomUUID().toString().replace("-", "");
	private String mPassword;
	private long mLastSid;
	private static SSLContext sSsl;

	private Peer(String phone) {
		this.phone = phone;
		this.jid = phone + "@im-service.example";
	}

	/** Registers the phone with its SMS code, logs in and sets the name. */
	public static Peer register(String phone, String first, String last) throws Exception {
		Peer peer = new Peer(phone);
		peer.registerDevice("peer");
		JSONObject login = peer.call("logIn", new JSONObject().put("status", "3").put("textStatus", ""));
		peer.mLastSid = Long.parseLong(login.getJSONObject("data").getString("lastSid"));
		peer.call("changeName", new JSONObject().put("firstName", first).put("lastName", last));
		return peer;
	}

	/** Another device of this phone, registered with its own SMS code and not logged in: for file uploads and downloads. */
	public Peer device(String name) throws Exception {
		Peer device = new Peer(phone);
		device.registerDevice(name);
		return device;
	}

	private void registerDevice(String name) throws Exception {
		String base = "reg_phone.php?login=" + phone + "&globalId=" + mDeviceUid + "&name=" + name + "&platform=android";
		get(base);
		mPassword = new JSONObject(get(base + "&code=" + LocalServer.getSmsCode(phone))).getString("password");
	}

	/** Calls an API method; returns the whole reply envelope. */
	public JSONObject call(String method, JSONObject body) throws Exception {
		return new JSONObject(request(method, body == null ? null : body.toString()));
	}

	/** Calls an API method and checks that the server accepted it. */
	public JSONObject ok(String method, JSONObject body) throws Exception {
		JSONObject reply = call(method, body);
		assertEquals(reply.toString(), "ok", reply.optString("status"));
		return reply;
	}

	public String get(String pathAndQuery) throws Exception {
		return request(pathAndQuery, null);
	}

	/** The bytes behind a file message's link. */
	public byte[] download(String link) throws Exception {
		int slash = link.indexOf('/');
		return bytes(connect(link.substring(0, slash + 1) + enc(link.substring(slash + 1)), null, null));
	}

	/** Posts the file as the "userfile" part of a multipart form, as the app's uploads do; returns the reply. */
	public JSONObject upload(String pathAndQuery, String name, byte[] data) throws Exception {
		String boundary = "b" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(bytes(connect(pathAndQuery, "multipart/form-data; boundary=" + boundary, body.toByteArray())), StandardCharsets.UTF_8));
	}

	private static byte[] bytes(HttpsURLConnection c) throws Exception {
		assertEquals(c.getURL().toString(), 200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}

	/** The events that arrived since the last poll (a poll that does not wait). */
	public List<JSONObject> poll() throws Exception {
		JSONObject data = ok("pollEvents", new JSONObject().put("lastSid", String.valueOf(mLastSid)).put("nowait", "1"))
				.getJSONObject("data");
		mLastSid = Long.parseLong(data.getString("lastSid"));
		JSONArray history = data.getJSONArray("history");
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (int i = 0; i < history.length(); i++)
			events.add(history.getJSONObject(i));
		return events;
	}

	/** Polls until this many events of the type came (at least one poll); returns all of that type that came. */
	public List<JSONObject> events(String type, int count) {
		List<JSONObject> events = new ArrayList<JSONObject>();
		TestApp.waitUntil(count + " events " + type + " at " + jid, () -> {
			try {
				for (JSONObject event : poll())
					if (type.equals(event.optString("type")))
						events.add(event);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return events.size() >= count;
		});
		return events;
	}

	/** Sends a text message; returns its sid. */
	public long send(String to, String text) throws Exception {
		return send(to, text, mDeviceUid, "peer");
	}

	/** Sends a message body from the device with this id and name; returns its sid. */
	public long send(String to, String body, String deviceId, String deviceName) throws Exception {
		JSONObject message = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", ""))
				.put("to", to).put("body", body);
		JSONObject reply = ok("message/send", new JSONObject().put("messages", new JSONArray().put(message))
				.put("deviceType", "[android]\n" + deviceId + "\n" + deviceName));
		return Long.parseLong(reply.getJSONArray("data").getJSONObject(0).getString("sid"));
	}

	private String request(String path, String body) throws Exception {
		HttpsURLConnection c = connect(path, "application/json; charset=UTF-8", body == null ? null : body.getBytes(StandardCharsets.UTF_8));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(buffer);
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** A request of this device (a POST when there is a body). */
	private HttpsURLConnection connect(String path, String contentType, byte[] body) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + TestApp.server().getAddress() + "/" + path).openConnection();
		c.setSSLSocketFactory(ssl().getSocketFactory());
		c.setReadTimeout(60000);
		if (mPassword != null) {
			String user = jid + ":" + md5(mPassword + mDeviceUid.toLowerCase());
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		return c;
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Trusts the local server's certificate, as the app does through res/raw/keystore. */
	private static synchronized SSLContext ssl() throws Exception {
		if (sSsl == null) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream("src/main/res/raw/keystore")) {
				store.load(in, "keystore".toCharArray());
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			sSsl = SSLContext.getInstance("TLS");
			sSsl.init(null, factory.getTrustManagers(), null);
		}
		return sSsl;
	}
}
