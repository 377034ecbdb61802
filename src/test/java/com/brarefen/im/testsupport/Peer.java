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
		String base = "reg_phone.php?login=" + phone + "&globalId=" + peer.mDeviceUid + "&name=peer&platform=android";
		peer.get(base);
		JSONObject reply = new JSONObject(peer.get(base + "&code=" + LocalServer.getSmsCode(phone)));
		peer.mPassword = reply.getString("password");
		JSONObject login = peer.call("logIn", new JSONObject().put("status", "3").put("textStatus", ""));
		peer.mLastSid = Long.parseLong(login.getJSONObject("data").getString("lastSid"));
		peer.call("changeName", new JSONObject().put("firstName", first).put("lastName", last));
		return peer;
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

	/** Sends a text message; returns its sid. */
	public long send(String to, String text) throws Exception {
		JSONObject message = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", ""))
				.put("to", to).put("body", text);
		JSONObject reply = ok("message/send", new JSONObject().put("messages", new JSONArray().put(message))
				.put("deviceType", "[android]\n" + mDeviceUid + "\npeer"));
		return Long.parseLong(reply.getJSONArray("data").getJSONObject(0).getString("sid"));
	}

	private String request(String path, String body) throws Exception {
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
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(buffer);
		return buffer.toString(StandardCharsets.UTF_8);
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
