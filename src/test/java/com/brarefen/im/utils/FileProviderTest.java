package com.brarefen.im.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brarefen.im.data.files.ProvidersShadow;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.utils.media.MediaStoreUtils;

/**
 * The app's file provider, as the camera, "open with" and share paths use it: a file's URI serves
 * that file alone, read-only unless handed out writable, for the last 100 files handed out.
 */
@Config(shadows = { ProvidersShadow.class })
public class FileProviderTest extends AppTestCase {
	@Test
	public void aFileIsServedUnderItsUriOnlyAsHandedOut() throws Exception {
		ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();
		File shared = new File(TalkApplication.INSTANCE.getFilesDir(), "plan: v2?.pdf");
		Files.write(shared.toPath(), new byte[] { 1, 2, 3 });
		Uri uri = MediaStoreUtils.wrapToContentProvider(shared, false);
		assertEquals("com.brarefen.im.fileprovider", uri.getAuthority());
		assertEquals("plan_ v2_.pdf", uri.getLastPathSegment());
		assertEquals(uri, MediaStoreUtils.wrapToContentProvider(shared, false));
		try (Cursor about = resolver.query(uri, null, null, null, null)) {
			assertTrue(about.moveToFirst());
			assertEquals("plan: v2?.pdf", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(3, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals("application/pdf", resolver.getType(uri));
		try (InputStream in = resolver.openInputStream(uri)) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		try {
			resolver.openOutputStream(uri);
			fail("a read-only file was opened for writing");
		} catch (SecurityException expected) {
		}

		File shot = new File(TalkApplication.INSTANCE.getFilesDir(), "shot.jpg");
		Uri output = MediaStoreUtils.wrapToContentProvider(shot, true);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
		MediaStoreUtils.grantUriReadWritePermissions(camera, output);
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.getFlags());
		assertEquals(output, camera.getClipData().getItemAt(0).getUri());
		try (OutputStream out = resolver.openOutputStream(output)) {
			out.write(new byte[] { 9, 8 });
		}
		assertArrayEquals(new byte[] { 9, 8 }, Files.readAllBytes(shot.toPath()));

		for (int i = 0; i < 100; i++)
			assertNotEquals(uri, MediaStoreUtils.wrapToContentProvider(new File(TalkApplication.INSTANCE.getFilesDir(), "f" + i), false));
		assertNull(resolver.query(uri, null, null, null, null));
		try {
			resolver.openInputStream(uri);
			fail("a file handed out 101 files ago is still served");
		} catch (FileNotFoundException expected) {
		}
	}
}
