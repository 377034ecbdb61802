package com.brarefen.im.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.brarefen.im.main.TalkApplication;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands app files to other apps as content://<authority>/<uuid>/<name> URIs. Only files added
 * through addFile are served; the URI to file table is the FileProviderRepository, which keeps
 * the last 100 entries. Files added as read-only refuse any write mode.
 */
public class FileProvider extends ContentProvider
{
	private static final String[] DEFAULT_PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	private static FileProviderRepository mRepository;

	/**
	 * The repository is created by the provider itself at start-up, or on first use from the
	 * application context if the provider has not been created yet.
	 */
	private static synchronized FileProviderRepository getRepository(Context context)
	{
		if (mRepository == null) {
			mRepository = new FileProviderRepository(context);
		}
		return mRepository;
	}

	public static Uri addFile(File file, String name, boolean writeable)
	{
		final FileProviderRepository repository = getRepository(TalkApplication.INSTANCE);
		synchronized (repository) {
			return repository.addFile(file, name, writeable);
		}
	}

	private static FileProviderRepository.Entry entryByUri(Uri uri)
	{
		final FileProviderRepository repository = getRepository(TalkApplication.INSTANCE);
		synchronized (repository) {
			return repository.entryByUri(uri);
		}
	}

	@Override
	public boolean onCreate()
	{
		getRepository(getContext());
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		final FileProviderRepository.Entry entry = entryByUri(uri);
		if (entry == null) {
			throw new FileNotFoundException("No file for " + uri);
		}

		final int file_mode = modeToMode(mode);
		if (!entry.writeable && file_mode != ParcelFileDescriptor.MODE_READ_ONLY) {
			throw new SecurityException("File " + uri + " is read only");
		}

		return ParcelFileDescriptor.open(entry.file, file_mode);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		final FileProviderRepository.Entry entry = entryByUri(uri);
		if (entry == null) {
			return null;
		}

		if (projection == null) {
			projection = DEFAULT_PROJECTION;
		}

		// Only the openable columns are answered; other requested columns are left out.
		String[] columns = new String[projection.length];
		Object[] values = new Object[projection.length];
		int count = 0;
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				columns[count] = OpenableColumns.DISPLAY_NAME;
				values[count++] = entry.name;
			} else if (OpenableColumns.SIZE.equals(column)) {
				columns[count] = OpenableColumns.SIZE;
				values[count++] = entry.file.length();
			}
		}

		final String[] result_columns = new String[count];
		final Object[] result_values = new Object[count];
		System.arraycopy(columns, 0, result_columns, 0, count);
		System.arraycopy(values, 0, result_values, 0, count);

		final MatrixCursor cursor = new MatrixCursor(result_columns, 1);
		cursor.addRow(result_values);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		final FileProviderRepository.Entry entry = entryByUri(uri);
		if (entry != null) {
			final String ext = StringUtils.extractFileExt(entry.name);
			if (!StringUtils.isEmpty(ext)) {
				final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
				if (mime != null) {
					return mime;
				}
			}
		}
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * "r", "w", "wt", "wa", "rw" and "rwt" as in ContentResolver.openFileDescriptor.
	 */
	private static int modeToMode(String mode)
	{
		if ("r".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else if ("wa".equals(mode)) {
			return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		}
		throw new IllegalArgumentException("Invalid mode: " + mode);
	}
}
