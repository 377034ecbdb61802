// Stands in for the vendor's servers: the files host (uploads, downloads, avatars, stickers) and updates.
package localserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import localserver.Accounts.User;
import localserver.LocalServer.Call;
import localserver.LocalServer.Reply;

/**
 * Files are kept in memory under 16-hex ids; a link is "id/name". Avatars, thumbnails and sticker
 * art are images the server makes (plain shapes), stickers in the client's JPNG form.
 */
final class Files {
	/**
	 * The update host's answer: the latest build and the lowest build still served (the app's
	 * build is 1). A new release raises them.
	 */
	int mCurBuild = 1, mMinBuild = 1;
	/** make_link's public link: the client drops these 23 characters and keeps "code/name". */
	private static final String PUBLIC_PREFIX = "https://files.localsrv/";

	static final class StoredFile {
		final String mName;
		final byte[] mData;
		final Set<String> mReaders = new HashSet<>();
		boolean mPublic;
		byte[] mThumbnail;

		StoredFile(String name, byte[] data) {
			mName = name;
			mData = data;
		}
	}

	static final class Gallery {
		final long mId;
		final String mName;
		final String mDescription;
		final boolean mFree, mDefault, mFeatured, mPromo, mSocial;
		final List<Long> mStickers = new ArrayList<>();

		Gallery(long id, String name, String description, boolean free, boolean isDefault, boolean featured, boolean promo, boolean social, int count) {
			mId = id;
			mName = name;
			mDescription = description;
			mFree = free;
			mDefault = isDefault;
			mFeatured = featured;
			mPromo = promo;
			mSocial = social;
			for (int i = 1; i <= count; i++)
				mStickers.add(id * 100 + i);
		}
	}

	private final LocalServer mServer;
	private final Map<String, StoredFile> mFiles = new HashMap<>();
	private final Map<Long, Gallery> mGalleries = new LinkedHashMap<>();
	/** Sticker art made so far: it depends on ids and sizes only, so every server of this JVM shares it. */
	private static final Map<String, byte[]> sArt = new ConcurrentHashMap<>();
	private long mCatalogueTime;

	Files(LocalServer server) {
		mServer = server;
	}

	void init() {
		mCatalogueTime = System.currentTimeMillis();
		for (Gallery gallery : new Gallery[] { new Gallery(1, "Shapes", "Plain shapes in many colours", true, true, false, false, false, 8),
				new Gallery(2, "Rings", "Rings and gems", true, false, true, false, false, 6),
				new Gallery(3, "Stars", "Stars for sale", false, false, false, true, false, 6),
				new Gallery(4, "Diamonds", "Diamonds for a post on a social network", false, false, false, false, true, 6) })
			mGalleries.put(gallery.mId, gallery);
	}

	Reply updates() {
		return LocalServer.json(200, Json.obj("curbuild", mCurBuild, "minbuild", mMinBuild));
	}

	// ---- uploads and downloads

	/** The "userfile" part of a multipart body: {file name, bytes}, or null. */
	private static Object[] multipart(Call c) {
		String type = c.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
			return null;
		byte[] body = c.mBody;
		byte[] start = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int part = indexOf(body, start, 0);
		int headers_end = part < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
		if (headers_end < 0)
			return null;
		byte[] end_mark = new byte[start.length + 2];
		end_mark[0] = '\r';
		end_mark[1] = '\n';
		System.arraycopy(start, 0, end_mark, 2, start.length);
		int data_end = indexOf(body, end_mark, headers_end + 4);
		if (data_end < 0)
			return null;
		String headers = new String(body, part, headers_end - part, StandardCharsets.UTF_8);
		int name_at = headers.indexOf("filename=\"");
		String name = name_at < 0 ? "file" : headers.substring(name_at + 10, headers.indexOf('"', name_at + 10));
		byte[] data = new byte[data_end - headers_end - 4];
		System.arraycopy(body, headers_end + 4, data, 0, data.length);
		return new Object[] { name, data };
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Stores the file and sends the file message itself (the client sends none for uploads). */
	Reply upload(Call c) {
		Object[] part = multipart(c);
		String local_id = c.q("local_id"), to = c.q("to_jid");
		if (part == null || local_id.isEmpty() || to.isEmpty())
			return LocalServer.json(400, Json.obj("status", "error", "desc", "userfile, local_id and to_jid are required"));
		byte[] data = (byte[]) part[1];
		if (data.length > Accounts.DISK_SPACE_LIMIT)
			return LocalServer.json(413, Json.obj("status", "error", "desc", "File is too large"));
		String name = ((String) part[0]).replace('/', '_');
		String id = LocalServer.randomHex(8);
		StoredFile file = new StoredFile(name, data);
		file.mReaders.add(c.mUser.mJid);
		file.mReaders.add(to);
		mFiles.put(id, file);
		String type = "1".equals(c.q("sound")) ? "voice" : "1".equals(c.q("video")) ? "video" : "file";
		Map<String, Object> entry = Json.obj("link", id + "/" + name, "name", name, "filesize", data.length);
		if ("voice".equals(type))
			entry.put("duration", amrSeconds(data));
		String body = Messages.extraText(type, Json.obj("data", List.of(entry)));
		Object sent = mServer.mMessages.post(c.mUser, c.mDevice, to, local_id, body, c.q("device_type"));
		if (sent instanceof Reply) {
			mFiles.remove(id);
			return (Reply) sent;
		}
		return LocalServer.json(200, Json.obj("status", "ok", "link", id + "/" + name, "sid", String.valueOf(((Messages.Message) sent).mSid)));
	}

	/** Whole seconds of an AMR-NB recording (20 ms frames), 0 for anything else. */
	private static int amrSeconds(byte[] data) {
		byte[] magic = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
		if (indexOf(data, magic, 0) != 0)
			return 0;
		int[] sizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		int frames = 0;
		for (int pos = magic.length; pos < data.length; frames++)
			pos += 1 + sizes[(data[pos] >> 3) & 0x0f];
		return (frames * 20 + 500) / 1000;
	}

	private StoredFile file(String path) {
		int slash = path.indexOf('/');
		return mFiles.get(slash < 0 ? path : path.substring(0, slash));
	}

	private boolean mayRead(StoredFile file, User user) {
		if (file.mPublic || file.mReaders.contains(user.mJid))
			return true;
		for (String reader : file.mReaders)
			if (LocalServer.isRoom(reader) && mServer.mChats.canPost(reader, user))
				return true;
		return false;
	}

	/** GET "id/name" with an optional "Range: bytes=N-". */
	Reply download(Call c) {
		StoredFile file = file(c.mPath);
		if (file == null)
			return LocalServer.text(404, "Not found: " + c.mPath);
		if (!mayRead(file, c.mUser))
			return LocalServer.text(403, "Forbidden");
		String range = c.header("Range");
		long from = 0;
		if (range != null && range.startsWith("bytes=")) {
			try {
				from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
			} catch (RuntimeException e) {
				from = 0;
			}
		}
		if (from >= file.mData.length && from > 0) {
			Reply reply = LocalServer.text(416, "Range not satisfiable");
			reply.mHeaders.put("Content-Range", "bytes */" + file.mData.length);
			return reply;
		}
		byte[] data = file.mData;
		if (from > 0) {
			data = new byte[(int) (file.mData.length - from)];
			System.arraycopy(file.mData, (int) from, data, 0, data.length);
		}
		Reply reply = new Reply(from > 0 ? 206 : 200, "application/octet-stream", data);
		reply.mHeaders.put("Accept-Ranges", "bytes");
		if (from > 0)
			reply.mHeaders.put("Content-Range", "bytes " + from + "-" + (file.mData.length - 1) + "/" + file.mData.length);
		return reply;
	}

	/** "id/name/crop/320": the image's centre square at 320 px (a plain frame for other files). */
	Reply thumbnail(Call c) {
		StoredFile file = file(c.mPath);
		if (file == null)
			return LocalServer.text(404, "Not found");
		if (file.mThumbnail == null) {
			BufferedImage image = decode(file.mData);
			if (image == null) {
				image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = draw(image);
				g.setColor(new Color(0x37474f));
				g.fillRect(0, 0, 320, 320);
				g.setColor(new Color(0xeceff1));
				g.fillPolygon(new int[] { 125, 125, 215 }, new int[] { 100, 220, 160 }, 3);
				g.dispose();
			}
			file.mThumbnail = encode(square(image, 320), "jpg");
		}
		return LocalServer.bytes("image/jpeg", file.mThumbnail);
	}

	/** An alias of a file the caller may read; to_jid may then read it too (no to_jid: anyone). */
	Reply makeLink(Call c) {
		String url = c.q("filename");
		int host = url.indexOf("://");
		String path = host < 0 ? url : url.substring(Math.max(host + 3, url.indexOf('/', host + 3) + 1));
		StoredFile file = file(path);
		if (file == null || !mayRead(file, c.mUser))
			return LocalServer.json(404, Json.obj("status", "error", "desc", "No such file"));
		if (c.mQuery.containsKey("to_jid"))
			file.mReaders.add(c.q("to_jid"));
		else
			file.mPublic = true;
		String code = LocalServer.randomHex(8);
		mFiles.put(code, file);
		String name = java.net.URLEncoder.encode(file.mName, StandardCharsets.UTF_8).replace("+", "%20");
		return LocalServer.json(200, Json.obj("status", "ok", "public_link", PUBLIC_PREFIX + code + "/" + name));
	}

	// ---- avatars

	/** "avatars/id" or "avatars/id/side" (a square of that side). */
	Reply avatar(Call c) {
		String[] parts = c.mPath.split("/");
		User user = parts.length > 1 ? mServer.mAccounts.byAvatar(parts[1]) : null;
		if (user == null || user.mAvatar == null)
			return LocalServer.text(404, "No avatar");
		if (parts.length > 2) {
			BufferedImage image = decode(user.mAvatar);
			int side = (int) Math.max(16, Math.min(1024, LocalServer.number(parts[2], 128)));
			if (image != null)
				return LocalServer.bytes("image/png", encode(square(image, side), "png"));
		}
		return LocalServer.bytes("image/png", user.mAvatar);
	}

	Reply uploadAvatar(Call c) {
		Object[] part = multipart(c);
		if (part == null || decode((byte[]) part[1]) == null)
			return LocalServer.json(400, Json.obj("status", "error", "desc", "An image is required"));
		mServer.mAccounts.setAvatar(c.mUser, c.mDevice, (byte[]) part[1]);
		return LocalServer.json(200, Json.obj("status", "ok"));
	}

	/** One of the 40 preset avatars, drawn by the server. */
	Reply setDefaultAvatar(Call c) {
		long preset = LocalServer.number(c.q("avatar_id"), -1);
		if (preset < 1 || preset > 40)
			return LocalServer.json(400, Json.obj("status", "error", "desc", "avatar_id is 1..40"));
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = draw(image);
		g.setColor(Color.getHSBColor(preset / 40f, 0.45f, 0.9f));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.getHSBColor(preset / 40f, 0.7f, 0.55f));
		g.fillOval(78, 40, 100, 100);
		g.fillOval(38, 150, 180, 160);
		g.dispose();
		mServer.mAccounts.setAvatar(c.mUser, c.mDevice, encode(image, "png"));
		return LocalServer.json(200, Json.obj("status", "ok"));
	}

	/**
	 * A static map: a plain field of the asked size ("WxH"), the marker a dot at its centre in the
	 * colour its "color:" names (0xRRGGBB or a colour name, red by default).
	 */
	Reply staticMap(Call c) {
		String[] size = c.q("size").split("x");
		int width = (int) LocalServer.number(size[0], 0), height = size.length > 1 ? (int) LocalServer.number(size[1], 0) : 0;
		if (width < 1 || height < 1 || width > 2048 || height > 2048)
			return LocalServer.text(400, "size is WxH, up to 2048x2048");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = draw(image);
		g.setColor(new Color(0xe9e5dc));
		g.fillRect(0, 0, width, height);
		if (!c.q("markers").isEmpty()) {
			Color marker = Color.RED;
			for (String part : c.q("markers").split("\\|")) {
				String name = part.startsWith("color:") ? part.substring(6) : null;
				try {
					if (name != null)
						marker = name.startsWith("0x") ? new Color(Integer.parseInt(name.substring(2), 16)) : (Color) Color.class.getField(name.toLowerCase()).get(null);
				} catch (Exception e) {
					// an unknown colour keeps the default
				}
			}
			int dot = Math.max(6, Math.min(width, height) / 10);
			g.setColor(marker);
			g.fillOval((width - dot) / 2, (height - dot) / 2, dot, dot);
		}
		g.dispose();
		return LocalServer.bytes("image/png", encode(image, "png"));
	}

	/** Names and an avatar from a social profile: the server fetches the picture itself. */
	Reply saveSocialInfo(Call c) {
		String first = c.q("firstName"), last = c.q("lastName"), url = c.q("useravatar");
		if (!first.isEmpty() || !last.isEmpty())
			mServer.mAccounts.setName(c.mUser, c.mDevice, first, last);
		if (url.startsWith("http://") || url.startsWith("https://")) {
			byte[] image = fetch(url);
			if (image != null && decode(image) != null)
				mServer.mAccounts.setAvatar(c.mUser, c.mDevice, image);
		}
		return LocalServer.json(200, Json.obj("status", "ok"));
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				return connection.getResponseCode() == 200 ? in.readAllBytes() : null;
			}
		} catch (Exception e) {
			LocalServer.log("Cannot fetch " + url + ": " + e);
			return null;
		}
	}

	// ---- stickers

	private Gallery galleryOf(long sticker_id) {
		Gallery gallery = mGalleries.get(sticker_id / 100);
		return gallery != null && gallery.mStickers.contains(sticker_id) ? gallery : null;
	}

	/** The body of a sticker message, or null for an unknown sticker. */
	String stickerBody(long sticker_id) {
		Gallery gallery = galleryOf(sticker_id);
		if (gallery == null)
			return null;
		return Messages.extraText("file", Json.obj("data", List.of(Json.obj("gallery_id", gallery.mId, "sticker_id", sticker_id))));
	}

	/** Every user owns the default galleries from the start. */
	private void ownDefaults(User user) {
		for (Gallery gallery : mGalleries.values())
			if (gallery.mDefault && !user.mPurchases.containsKey(gallery.mId)) {
				user.mPurchases.put(gallery.mId, mCatalogueTime);
				user.mGalleries.add(gallery.mId);
			}
	}

	Reply storeList(Call c) {
		User user = c.mUser;
		ownDefaults(user);
		long from = LocalServer.number(c.q("from_ts"), 0);
		List<Object> galleries = new ArrayList<>();
		List<Object> order = new ArrayList<>(), promo = new ArrayList<>(), social = new ArrayList<>();
		for (Gallery gallery : mGalleries.values()) {
			order.add(gallery.mId);
			if (gallery.mPromo)
				promo.add(gallery.mId);
			if (gallery.mSocial)
				social.add(gallery.mId);
			Long bought = user.mPurchases.get(gallery.mId);
			if (Math.max(mCatalogueTime, bought == null ? 0 : bought) < from)
				continue;
			List<Object> stickers = new ArrayList<>();
			for (long id : gallery.mStickers)
				stickers.add(Json.obj("id", id, "filesize", jpng(id, 256).length, "name", gallery.mName + " " + (id % 100)));
			galleries.add(Json.obj("id", gallery.mId, "name", gallery.mName, "description", gallery.mDescription, "author", "Local server",
					"priority", gallery.mId, "purchased", bought == null ? 0 : 1, "purchase_date", bought == null ? 0 : bought / 1000, "name_en", gallery.mName,
					"free", gallery.mFree, "default", gallery.mDefault, "is_featured", gallery.mFeatured, "promo", gallery.mPromo, "stickers", stickers));
		}
		return LocalServer.json(200, Json.obj("my", new ArrayList<Object>(user.mGalleries), "promo_order", promo, "gallery_order", order,
				"social", social, "galleries", galleries, "ts", System.currentTimeMillis()));
	}

	/**
	 * The user's order of the active galleries, e.g. gallery_id=[3,1]; owned galleries left out
	 * are hidden. The user's devices get 502.
	 */
	Reply resort(Call c) {
		Object parsed;
		try {
			parsed = Json.parse(c.q("gallery_id"));
		} catch (RuntimeException e) {
			parsed = null;
		}
		if (!(parsed instanceof List))
			return LocalServer.text(400, "gallery_id must be an array");
		List<Long> order = new ArrayList<>();
		for (Object id : (List<?>) parsed) {
			long gallery = LocalServer.number(id, -1);
			if (c.mUser.mPurchases.containsKey(gallery) && !order.contains(gallery))
				order.add(gallery);
		}
		c.mUser.mGalleries.clear();
		c.mUser.mGalleries.addAll(order);
		mServer.emit(c.mUser, Json.obj("type", "502", "ids", new ArrayList<Object>(order), "ts", System.currentTimeMillis()));
		return LocalServer.json(200, Json.obj("status", "ok"));
	}

	/**
	 * A free gallery is given away, and a social one for a post (is_social); a paid one stays
	 * unpaid (no store here can take payment).
	 */
	Reply purchase(Call c) {
		User user = c.mUser;
		ownDefaults(user);
		Gallery gallery = mGalleries.get(Json.num(c.json(), "gallery_id", -1));
		if (gallery == null)
			return LocalServer.json(404, Json.obj("status", "error", "desc", "No such gallery"));
		if (user.mPurchases.containsKey(gallery.mId))
			return LocalServer.json(200, Json.obj("status", "ok"));
		if (!gallery.mFree && !(gallery.mSocial && "1".equals(Json.str(c.json(), "is_social"))))
			return LocalServer.json(402, Json.obj("status", "error", "desc", "Payment is not verified"));
		long now = System.currentTimeMillis();
		user.mPurchases.put(gallery.mId, now);
		user.mGalleries.add(gallery.mId);
		mServer.emit(user, Json.obj("type", "506", "id", gallery.mId, "ts", now));
		mServer.emit(user, Json.obj("type", "502", "ids", new ArrayList<Object>(user.mGalleries), "ts", now));
		return LocalServer.json(200, Json.obj("status", "ok"));
	}

	/** "stickers/g/G/preview/SIZE" (PNG) and "stickers/j/G/S/SIZE" (one JPNG sticker). */
	Reply stickerImage(Call c) {
		String[] parts = c.mPath.split("/");
		if (parts.length != 5)
			return LocalServer.text(404, "Not found");
		long gallery_id = LocalServer.number(parts[2], -1);
		int size = size(parts[4]);
		if ("g".equals(parts[1]) && "preview".equals(parts[3]) && mGalleries.containsKey(gallery_id)) {
			long first = mGalleries.get(gallery_id).mStickers.get(0);
			return LocalServer.bytes("image/png", art("preview:" + gallery_id + ":" + size, () -> encode(sticker(first, size, true), "png")));
		}
		long sticker_id = LocalServer.number(parts[3], -1);
		Gallery gallery = galleryOf(sticker_id);
		if ("j".equals(parts[1]) && gallery != null && gallery.mId == gallery_id)
			return LocalServer.bytes("application/octet-stream", jpng(sticker_id, size));
		return LocalServer.text(404, "Not found");
	}

	/** The public site's picture of a gallery for posts, "assets/-/img/stickers/G.jpg". */
	Reply socialImage(Call c) {
		String name = c.mPath.substring(c.mPath.lastIndexOf('/') + 1);
		Gallery gallery = name.endsWith(".jpg") ? mGalleries.get(LocalServer.number(name.substring(0, name.length() - 4), -1)) : null;
		if (gallery == null)
			return LocalServer.text(404, "Not found");
		long first = gallery.mStickers.get(0);
		return LocalServer.bytes("image/jpeg", art("social:" + gallery.mId, () -> encode(sticker(first, 512, false), "jpg")));
	}

	/** "stickers/jg/G/zip/SIZE": a gallery the user owns, entries "<sticker id>.jpng" stored. */
	Reply stickerZip(Call c) throws Exception {
		String[] parts = c.mPath.split("/");
		Gallery gallery = parts.length == 5 && "zip".equals(parts[3]) ? mGalleries.get(LocalServer.number(parts[2], -1)) : null;
		if (gallery == null)
			return LocalServer.text(404, "Not found");
		ownDefaults(c.mUser);
		if (!c.mUser.mPurchases.containsKey(gallery.mId))
			return LocalServer.text(402, "The gallery is not purchased");
		int size = size(parts[4]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (long id : gallery.mStickers) {
				byte[] data = jpng(id, size);
				ZipEntry entry = new ZipEntry(id + ".jpng");
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCompressedSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return LocalServer.bytes("application/zip", out.toByteArray());
	}

	Reply postUrl(Call c) {
		String host = c.header("Host") == null ? "localhost" : c.header("Host");
		return LocalServer.json(200, Json.obj("data", "https://" + host + "/stickers/g/" + c.q("id") + "/preview/256"));
	}

	private static int size(String text) {
		return (int) Math.max(16, Math.min(512, LocalServer.number(text, 128)));
	}

	private byte[] art(String key, Supplier<byte[]> maker) {
		return sArt.computeIfAbsent(key, k -> maker.get());
	}

	/** JPNG: JPEG colours, then a PNG mask (red = alpha), then LE int32 lengths of both and 8 zero bytes. */
	private byte[] jpng(long sticker_id, int size) {
		return art("jpng:" + sticker_id + ":" + size, () -> {
			byte[] jpeg = encode(sticker(sticker_id, size, false), "jpg");
			BufferedImage mask = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = draw(mask);
			g.setColor(Color.WHITE);
			g.fill(shape(sticker_id, size));
			g.dispose();
			byte[] png = encode(mask, "png");
			byte[] all = new byte[jpeg.length + png.length + 16];
			System.arraycopy(jpeg, 0, all, 0, jpeg.length);
			System.arraycopy(png, 0, all, jpeg.length, png.length);
			for (int i = 0; i < 4; i++) {
				all[all.length - 16 + i] = (byte) (jpeg.length >>> (8 * i));
				all[all.length - 12 + i] = (byte) (png.length >>> (8 * i));
			}
			return all;
		});
	}

	/** Sticker art: a shape per gallery, a colour per sticker; colours only, or the shape on clear. */
	private static BufferedImage sticker(long sticker_id, int size, boolean with_alpha) {
		BufferedImage image = new BufferedImage(size, size, with_alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = draw(image);
		float hue = (sticker_id % 100) / 9f;
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.5f, 1f), size, size, Color.getHSBColor(hue, 0.9f, 0.7f)));
		if (with_alpha)
			g.fill(shape(sticker_id, size));
		else
			g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor(hue, 0.9f, 0.4f));
		g.setStroke(new BasicStroke(Math.max(1, size / 40f)));
		g.draw(shape(sticker_id, size));
		g.dispose();
		return image;
	}

	private static Shape shape(long sticker_id, int size) {
		double m = size * 0.08, s = size - 2 * m;
		switch ((int) (sticker_id / 100)) {
		case 2: {
			Area ring = new Area(new Ellipse2D.Double(m, m, s, s));
			ring.subtract(new Area(new Ellipse2D.Double(m + s * 0.3, m + s * 0.3, s * 0.4, s * 0.4)));
			return ring;
		}
		case 3: {
			Polygon star = new Polygon();
			for (int i = 0; i < 10; i++) {
				double r = (i % 2 == 0 ? 0.5 : 0.22) * s, a = Math.PI * i / 5 - Math.PI / 2;
				star.addPoint((int) (size / 2 + r * Math.cos(a)), (int) (size / 2 + r * Math.sin(a)));
			}
			return star;
		}
		case 4:
			return new Polygon(new int[] { size / 2, (int) (size - m), size / 2, (int) m }, new int[] { (int) m, size / 2, (int) (size - m), size / 2 }, 4);
		default:
			return sticker_id % 2 == 0 ? new Ellipse2D.Double(m, m, s, s) : new RoundRectangle2D.Double(m, m, s, s, s / 3, s / 3);
		}
	}

	// ---- images

	private static Graphics2D draw(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return g;
	}

	private static BufferedImage decode(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] encode(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, format, out))
				throw new IllegalStateException("No " + format + " writer");
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The centre square of the image scaled to side x side, without alpha. */
	private static BufferedImage square(BufferedImage image, int side) {
		int crop = Math.min(image.getWidth(), image.getHeight());
		BufferedImage result = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = draw(result);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, side, side);
		int x = (image.getWidth() - crop) / 2, y = (image.getHeight() - crop) / 2;
		g.drawImage(image, 0, 0, side, side, x, y, x + crop, y + crop, null);
		g.dispose();
		return result;
	}
}
