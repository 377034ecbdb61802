// Stands in for the vendor's servers (the API, files and update hosts on one local HTTPS port) and the map service's static maps.
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The local server: every host of the client (API, files, update) on one HTTPS port, since their
 * paths never collide. State lives in memory and is guarded by one lock; each area keeps its own
 * part: {@link Accounts} (users, devices, presence, phone book), {@link Messages} (messages, history,
 * event log), {@link Chats} (rooms), {@link Files} (files, avatars, stickers) and {@link Contacts}
 * (roster, friend requests, privacy).
 *
 * Run alone with {@code main [port]} (default 8443); tests and the start use {@link #start(int)} and
 * {@link #stop()}. The app reaches it through the settings "api_host", "files_host" and "new_host"
 * set to {@link #getAddress()}, and the map service through "maps_host" set to {@link #getMapsAddress()}.
 */
public final class LocalServer {
	/** The user domain; rooms live under "conference." of it. The app uses the same. */
	static final String DOMAIN = "im-service.example";
	static final String CONFERENCE = "@conference." + DOMAIN;
	static final int DEFAULT_PORT = 8443;
	private static final String KEYSTORE = "localserver.p12";
	private static final String KEYSTORE_PASSWORD = "localserver";
	/** Each user's event log keeps this many events; a poll from before them gets 4008. */
	private static final int EVENTS_KEPT = 5000;

	private static LocalServer sCurrent;
	private static final Map<String, String> sSmsCodes = new ConcurrentHashMap<>();
	private static final Map<String, String> sMails = new ConcurrentHashMap<>();
	static final SecureRandom RANDOM = new SecureRandom();

	final Object mLock = new Object();
	private long mSid;
	private final HttpsServer mServer;
	/** The map service's host: the app asks it over plain HTTP. */
	private final HttpServer mMaps;
	private final ExecutorService mWorkers;
	private final ScheduledExecutorService mTimer;
	final Accounts mAccounts = new Accounts(this);
	final Messages mMessages = new Messages(this);
	final Chats mChats = new Chats(this);
	final Files mFiles = new Files(this);
	final Contacts mContacts = new Contacts(this);

	public static void main(String[] args) throws Exception {
		LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		log("Listening on https://" + server.getAddress() + "/ (API, files and update hosts), maps on http://" + server.getMapsAddress() + "/");
	}

	/** Starts a server with empty state on the port (0 picks a free one), stopping a running one. */
	public static synchronized LocalServer start(int port) {
		stop();
		try {
			sCurrent = new LocalServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("Local server cannot start on port " + port, e);
		}
		return sCurrent;
	}

	public static synchronized void stop() {
		if (sCurrent != null) {
			sCurrent.mServer.stop(0);
			sCurrent.mMaps.stop(0);
			sCurrent.mWorkers.shutdownNow();
			sCurrent.mTimer.shutdownNow();
			sCurrent = null;
		}
	}

	public static synchronized LocalServer getCurrent() {
		return sCurrent;
	}

	/** The last SMS code made for the phone (digits only), sent by SMS or told in a call, or null. */
	public static String getSmsCode(String phone) {
		return sSmsCodes.get(phone.replaceAll("[^0-9]", ""));
	}

	/** For tests: the push registration (setToken) of each confirmed device of the phone, "token flags". */
	public List<String> getPushRegistrations(String phone) {
		List<String> out = new ArrayList<>();
		synchronized (mLock) {
			Accounts.User user = mAccounts.byJid(phone.replaceAll("[^0-9]", ""));
			if (user != null)
				for (Accounts.Device device : user.mDevices)
					if (device.mConfirmed)
						out.add(device.mToken + " " + device.mFlags);
		}
		return out;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Host and port, the value for the app's host settings. */
	public String getAddress() {
		return "localhost:" + getPort();
	}

	/** Host and port of the plain-HTTP map service, the value for the setting "maps_host". */
	public String getMapsAddress() {
		return "localhost:" + mMaps.getAddress().getPort();
	}

	private LocalServer(int port) throws Exception {
		System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = openKeystore()) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mWorkers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "localserver-worker");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mWorkers);
		mServer.createContext("/", this::handle);
		mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "localserver-presence");
			t.setDaemon(true);
			return t;
		});
		mTimer.scheduleWithFixedDelay(() -> {
			synchronized (mLock) {
				mAccounts.dropIdleDevices();
			}
		}, 10, 10, TimeUnit.SECONDS);
		mFiles.init();
		mServer.start();
		mMaps = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
		mMaps.setExecutor(mWorkers);
		mMaps.createContext("/maps/api/staticmap", this::handle);
		mMaps.start();
	}

	/** From the class path, else the file beside the sources (or the localserver.keystore property). */
	private static InputStream openKeystore() throws Exception {
		InputStream in = LocalServer.class.getResourceAsStream(KEYSTORE);
		if (in != null)
			return in;
		List<File> places = new ArrayList<>();
		String property = System.getProperty("localserver.keystore");
		if (property != null)
			places.add(new File(property));
		places.add(new File("stubs/localserver/" + KEYSTORE));
		try {
			File classes = new File(LocalServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			places.add(new File(classes, "../../stubs/localserver/" + KEYSTORE));
		} catch (Exception e) {
			// no code source
		}
		for (File place : places)
			if (place.isFile())
				return new FileInputStream(place);
		throw new IllegalStateException("No " + KEYSTORE + " on the class path or in " + places);
	}

	static void log(String text) {
		System.out.println("[localserver] " + text);
	}

	/** The last e-mail the server "sent" to the address (an invite), or null. */
	public static String getMail(String address) {
		return sMails.get(address);
	}

	static void recordMail(String address, String text) {
		sMails.put(address, text);
		log("E-mail to " + address + ": " + text);
	}

	static void recordSms(String phone, String code, boolean by_call) {
		sSmsCodes.put(phone, code);
		log((by_call ? "Call to +" : "SMS to +") + phone + ": your confirmation code is " + code);
	}

	// ---- sids and the per-user event log (callers hold mLock)

	long nextSid() {
		return ++mSid;
	}

	long headSid() {
		return mSid;
	}

	/** Appends the event to the user's log under a new sid and wakes waiting polls. */
	void emit(Accounts.User user, Map<String, Object> event) {
		emit(user, nextSid(), event);
	}

	void emit(Accounts.User user, long sid, Map<String, Object> event) {
		user.mEvents.add(new Event(sid, event));
		if (user.mEvents.size() > EVENTS_KEPT)
			user.mTrimmedSid = Math.max(user.mTrimmedSid, user.mEvents.remove(0).mSid);
		mLock.notifyAll();
	}

	/** An item as an event: "type" first, then the item's fields. */
	void emit(Accounts.User user, Map<String, Object> item, String type) {
		Map<String, Object> event = Json.obj("type", type);
		event.putAll(item);
		emit(user, event);
	}

	/** Appends an entry for offlineEvents. */
	void offline(Accounts.User user, Map<String, Object> entry) {
		user.mOffline.add(new Event(nextSid(), entry));
		if (user.mOffline.size() > EVENTS_KEPT)
			user.mOffline.remove(0);
	}

	static final class Event {
		final long mSid;
		final Map<String, Object> mBody;

		Event(long sid, Map<String, Object> body) {
			mSid = sid;
			mBody = body;
		}
	}

	// ---- requests and replies

	/** One request: path without leading '/', decoded query, body, and the Basic-auth user. */
	static final class Call {
		final HttpExchange mExchange;
		final String mPath;
		final String mRawQuery;
		final Map<String, String> mQuery = new LinkedHashMap<>();
		final byte[] mBody;
		Accounts.User mUser;
		Accounts.Device mDevice;
		private Map<String, Object> mJson;

		Call(HttpExchange exchange) throws Exception {
			mExchange = exchange;
			String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
			mPath = path.startsWith("/") ? path.substring(1) : path;
			mRawQuery = exchange.getRequestURI().getRawQuery();
			if (mRawQuery != null) {
				for (String pair : mRawQuery.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					mQuery.put(decode(key), decode(value));
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			mBody = body.toByteArray();
		}

		String q(String key) {
			String value = mQuery.get(key);
			return value == null ? "" : value;
		}

		String header(String name) {
			return mExchange.getRequestHeaders().getFirst(name);
		}

		String text() {
			return new String(mBody, StandardCharsets.UTF_8);
		}

		Map<String, Object> json() {
			if (mJson == null)
				mJson = Json.parseObject(text());
			return mJson;
		}

		String arg(String key) {
			String value = Json.str(json(), key);
			return value == null ? "" : value;
		}
	}

	static final class Reply {
		final int mStatus;
		final String mType;
		final byte[] mBody;
		final Map<String, String> mHeaders = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			mStatus = status;
			mType = type;
			mBody = body;
		}
	}

	/** The API envelope with status "ok". */
	static Reply ok(Object data) {
		return json(200, Json.obj("status", "ok", "statusCode", "200", "data", data));
	}

	/** The API envelope of an error: the client reads the code from "statusCode". */
	static Reply error(int code, String text) {
		return json(code >= 400 && code < 600 ? code : 200, Json.obj("status", "error", "statusCode", String.valueOf(code), "data", text));
	}

	static Reply json(int status, Object value) {
		return new Reply(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Reply bytes(String type, byte[] body) {
		return new Reply(200, type, body);
	}

	private void handle(HttpExchange exchange) {
		Reply reply;
		try {
			Call call = new Call(exchange);
			if ("pollEvents".equals(call.mPath)) {
				reply = mMessages.pollEvents(call);
			} else {
				synchronized (mLock) {
					mAccounts.authenticate(call);
					reply = route(call);
				}
			}
		} catch (Throwable t) {
			log("Error in " + exchange.getRequestURI() + ": " + t);
			reply = text(500, "Internal error: " + t);
		}
		log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + reply.mStatus);
		try {
			for (Map.Entry<String, String> header : reply.mHeaders.entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			exchange.getResponseHeaders().set("Content-Type", reply.mType);
			// one request a connection: the JDK's HTTPS server can lose a request sent on a kept-alive one
			exchange.getResponseHeaders().set("Connection", "close");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(reply.mStatus, head ? -1 : reply.mBody.length == 0 ? -1 : reply.mBody.length);
			if (!head && reply.mBody.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.mBody);
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	private Reply route(Call c) throws Exception {
		switch (c.mPath) {
		// plain pages of the API host that need no login
		case "reg_phone.php": return mAccounts.regPhone(c);
		case "get_time_utc.php": return text(200, String.valueOf(System.currentTimeMillis() / 1000));
		case "get_dev_info.php": return mAccounts.deviceInfo(c);
		case "go_store.php": return mAccounts.goStore(c);
		case "get_invite_text.php": return mAccounts.inviteText(c);
		case "get_post_url.php": return mFiles.postUrl(c);
		// the map service
		case "maps/api/staticmap": return mFiles.staticMap(c);
		// the update host
		case "updand.json": return mFiles.updates();
		default:
		}
		if (c.mPath.startsWith("avatars/"))
			return mFiles.avatar(c);
		if (c.mPath.startsWith("stickers/g/") || c.mPath.startsWith("stickers/j/"))
			return mFiles.stickerImage(c);
		if (c.mPath.startsWith("assets/-/img/stickers/"))
			return mFiles.socialImage(c);
		if (c.mPath.endsWith("/crop/320"))
			return mFiles.thumbnail(c);
		if (c.mUser == null)
			return isMethod(c.mPath) ? error(3001, "Invalid login key") : json(401, Json.obj("status", "error", "code", "3001"));
		switch (c.mPath) {
		// methods: POST with a JSON body, the envelope in reply
		case "logIn": return mAccounts.logIn(c);
		case "logOut": return mAccounts.logOut(c);
		case "devicesInfo": return mAccounts.devicesInfo(c);
		case "changeStatus": return mAccounts.changeStatus(c);
		case "changeName": return mAccounts.changeName(c);
		case "getVcards": return mAccounts.getVcards(c);
		case "setToken": return mAccounts.setToken(c);
		case "execute": return execute(c);
		case "offlineEvents": return mMessages.offlineEvents(c);
		case "message/send": return mMessages.send(c);
		case "message/history": return mMessages.history(c);
		case "message/notifyDelivered": return mMessages.notifyDelivered(c);
		case "message/notifyRead": return mMessages.notifyRead(c);
		case "message/notifyTyping": return mMessages.notifyTyping(c);
		case "message/listened": return mMessages.listened(c);
		case "message/remove": return mMessages.remove(c);
		case "message/removeGroup": return mMessages.removeGroup(c);
		case "chat/create": return mChats.create(c);
		case "chat/modify": return mChats.modify(c);
		case "chat/edit": return mChats.edit(c);
		case "chat/online": return mChats.power(c, true);
		case "chat/offline": return mChats.power(c, false);
		case "roster/invite": return mContacts.invite(c);
		case "roster/inviteAffirmative": return mContacts.inviteAffirmative(c);
		case "roster/inviteNegative": return mContacts.inviteNegative(c);
		case "roster/cancel": return mContacts.cancel(c);
		case "roster/edit": return mContacts.edit(c);
		case "privacy/manage": return mContacts.privacy(c);
		// plain pages that need the login
		case "read_phonebook.php": return mAccounts.readPhonebook(c);
		case "save_phonebook.php": return mAccounts.savePhonebook(c);
		case "invite.php": return mAccounts.invite(c);
		case "stickers/store_list.php": return mFiles.storeList(c);
		case "stickers/resort_gallery.php": return mFiles.resort(c);
		case "stickers/purchase.php": return mFiles.purchase(c);
		case "upload.php": return mFiles.upload(c);
		case "upload_avatar.php": return mFiles.uploadAvatar(c);
		case "set_def_avatar.php": return mFiles.setDefaultAvatar(c);
		case "save_social_info.php": return mFiles.saveSocialInfo(c);
		case "make_link.php": return mFiles.makeLink(c);
		default:
		}
		if (c.mPath.startsWith("stickers/jg/"))
			return mFiles.stickerZip(c);
		return mFiles.download(c);
	}

	private static boolean isMethod(String path) {
		return !path.contains(".") && (path.indexOf('/') < 0 || path.startsWith("message/") || path.startsWith("chat/")
				|| path.startsWith("roster/") || path.startsWith("privacy/"));
	}

	/** The initial data of a login: roster, requests, privacy, rooms and, when asked, vcards. */
	private Reply execute(Call c) {
		List<Object> wanted = Json.list(c.json().get("get-data"));
		Map<String, Object> data = new LinkedHashMap<>();
		boolean avatars = "1".equals(c.arg("withAvatars"));
		data.put("roster", mContacts.roster(c.mUser, avatars));
		data.put("requests", mContacts.requests(c.mUser));
		data.put("privacy", mContacts.privacyList(c.mUser));
		data.put("chats", mChats.roomsOf(c.mUser));
		if (wanted != null && wanted.contains("vcards")) {
			List<Object> vcards = new ArrayList<>();
			for (Accounts.User other : mAccounts.known(c.mUser))
				vcards.add(mAccounts.vcard(other));
			data.put("vcards", vcards);
		}
		return ok(data);
	}

	// ---- small helpers

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		RANDOM.nextBytes(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	static long number(Object text, long fallback) {
		try {
			return Long.parseLong(String.valueOf(text).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static boolean isRoom(String jid) {
		return jid != null && jid.endsWith(CONFERENCE);
	}

	static String basicAuthUser(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		try {
			return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
