package com.brarefen.im.testsupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The host's part: the system's media store, which Robolectric lacks. Items of its collections
 * (content://media/VOLUME/KIND/media), asked for by collection or by item; pictures and videos have
 * their files on the card.
 */
public class MediaStoreProvider extends HostProvider {
	private static final List<String> COLUMNS = Arrays.asList("_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "orientation",
			"_display_name", "title", "title_key");
	private static final List<Map<String, Object>> ITEMS = new ArrayList<Map<String, Object>>();

	/** An empty media store in the system. */
	public static void install() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		ITEMS.clear();
		return true;
	}

	/** Adds an item with these column values (name, value, name, value...) to the collection. */
	public static void add(Uri collection, long id, Object... columns) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("", collection.getPath());
		item.put("_id", id);
		for (int i = 0; i < columns.length; i += 2)
			item.put((String) columns[i], columns[i + 1]);
		ITEMS.add(item);
	}

	/** Writes a picture or video to the card as ALBUM/NAME and adds it to the collection. */
	public static void addFile(Uri collection, long id, String album, String name, byte[] data) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), album + "/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		add(collection, id, "bucket_id", album.hashCode(), "bucket_display_name", album, "_data", file.getPath(), "datetaken", 1000L * id,
				"orientation", 0, "_display_name", name);
	}

	/** The file of the item. */
	public static String path(long id) {
		return (String) ITEMS.stream().filter(item -> item.get("_id").equals(id)).findAny().get().get("_data");
	}

	/** The columns asked for that the store knows (all of them for none), of the collection's items or the one item. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> columns = new ArrayList<String>(projection == null ? COLUMNS : Arrays.asList(projection));
		columns.retainAll(COLUMNS);
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (Map<String, Object> item : ITEMS)
			if (uri.getPath().equals(item.get("")) || uri.getPath().equals(item.get("") + "/" + item.get("_id"))) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = item.get(columns.get(i));
				cursor.addRow(row);
			}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(path(Long.parseLong(uri.getLastPathSegment()))), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
