package com.brarefen.im.utils.media;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.brarefen.im.utils.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for handing files to other apps through the app's FileProvider and for reading the
 * media store.
 */
public class MediaStoreUtils
{
	private static final int COPY_BUFFER_SIZE = 8192;

	/**
	 * A content URI for the file, served by utils.FileProvider under the file's own name. Other
	 * apps may write to it only when writeable is true and they were granted write access.
	 */
	public static Uri wrapToContentProvider(File file, boolean writeable)
	{
		return FileProvider.addFile(file, file.getName(), writeable);
	}

	public static void grantUriReadPermission(Intent intent, Uri uri)
	{
		grantUriPermissions(intent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	public static void grantUriReadWritePermissions(Intent intent, Uri uri)
	{
		grantUriPermissions(intent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * The flags cover the intent's data; a URI passed as an extra (EXTRA_OUTPUT, EXTRA_STREAM) is
	 * covered only when it is also the intent's ClipData, so it is set there when none is present.
	 */
	private static void grantUriPermissions(Intent intent, Uri uri, int flags)
	{
		intent.addFlags(flags);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() == null) {
			intent.setClipData(ClipData.newRawUri("", uri));
		}
	}

	/**
	 * The media store's mini thumbnail of the image, or null when it has none.
	 */
	public static Bitmap getThumbnail(ContentResolver resolver, long imageId, BitmapFactory.Options options)
	{
		return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
	}

	/**
	 * Copies until the end of input. Neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
		output.flush();
	}

	/**
	 * Null-safe; errors on close are ignored.
	 */
	public static void closeStream(Closeable stream)
	{
		if (stream == null) return;
		try {
			stream.close();
		}
		catch (Throwable e) {
		}
	}
}
