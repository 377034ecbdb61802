package com.brarefen.im.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.brarefen.im.data.files.ChatSteps;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.ProvidersShadow;
import com.brarefen.im.utils.media.MediaStoreUtils;

/**
 * The app's file provider as the camera, "open with" and share paths use it: a file's URI serves
 * that file alone (the camera's is writable, see SendMediaTest), for the last 100 files handed out.
 */
@Config(shadows = { ProvidersShadow.class })
public class FileProviderTest extends AppTestCase {
	@Test
	public void aFileIsServedUnderItsUriReadOnlyWhileRecent() throws Exception {
		ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();
		File shared = new File(TalkApplication.INSTANCE.getFilesDir(), "plan: v2?.pdf");
		Files.write(shared.toPath(), new byte[] { 1, 2, 3 });
		Uri uri = MediaStoreUtils.wrapToContentProvider(shared, false);
		assertEquals("content://com.brarefen.im.fileprovider/", uri.toString().substring(0, 39));
		assertEquals("plan_ v2_.pdf", uri.getLastPathSegment());
		assertEquals(uri, MediaStoreUtils.wrapToContentProvider(shared, false));
		try (Cursor about = resolver.query(uri, null, null, null, null)) {
			about.moveToFirst();
			assertEquals("plan: v2?.pdf", about.getString(0));
			assertEquals(3, about.getLong(1));
		}
		assertEquals("application/pdf", resolver.getType(uri));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ChatSteps.read(uri));
		try {
			resolver.openOutputStream(uri);
			fail("a read-only file opened for writing");
		} catch (SecurityException expected) {
		}

		for (int i = 0; i < 100; i++)
			MediaStoreUtils.wrapToContentProvider(new File(TalkApplication.INSTANCE.getFilesDir(), "f" + i), false);
		assertNull(resolver.query(uri, null, null, null, null));
		try {
			resolver.openInputStream(uri);
			fail("a file handed out 100 files ago is still served");
		} catch (FileNotFoundException expected) {
		}
	}
}
