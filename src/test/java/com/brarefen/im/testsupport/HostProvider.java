package com.brarefen.im.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** Base of the host's providers the tests stand in for: they answer queries (and files) only. */
abstract class HostProvider extends ContentProvider {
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
