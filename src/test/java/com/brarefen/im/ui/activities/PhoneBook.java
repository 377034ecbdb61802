package com.brarefen.im.ui.activities;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Host part: the system's Contacts provider (com.android.contacts), which Robolectric lacks. Raw
 * contacts with their data rows (names, phones, e-mails), answering the queries the app makes.
 */
public class PhoneBook extends ContentProvider {
	/** Data rows; each holds its raw contact's id under raw_contact_id and its own _id. */
	static final List<ContentValues> sRows = new ArrayList<ContentValues>();
	static int sRawContacts;

	@Override
	public boolean onCreate() {
		sRows.clear();
		sRawContacts = 0;
		return true;
	}

	/** Adds a contact the way the Contacts app would; returns its lookup key. */
	static String add(String first, String last, String mobile, String email) {
		long raw = ++sRawContacts;
		row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last);
		if (mobile != null)
			row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobile, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		if (email != null)
			row(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, email);
		return "lk" + raw;
	}

	private static void row(long raw, String type, String... columns) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, type);
		for (int i = 0; i < columns.length; i += 2)
			v.put(columns[i], columns[i + 1]);
		sRows.add(v);
		v.put(ContactsContract.Data._ID, sRows.size());
	}

	/** First name, last name, phone and e-mail of the contact with this lookup key. */
	static List<String> values(String lookup) {
		List<String> values = new ArrayList<String>();
		for (String[] column : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME }, { StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME },
				{ Phone.CONTENT_ITEM_TYPE, Phone.NUMBER }, { Email.CONTENT_ITEM_TYPE, Email.DATA } })
			for (ContentValues row : sRows)
				if (lookup.equals("lk" + row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)) && column[0].equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
					values.add(row.getAsString(column[1]));
		return values;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String path = uri.getPath();
		String type = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE
				: selection != null && selection.startsWith(ContactsContract.Data.MIMETYPE) ? args[0] : null;
		MatrixCursor cursor = new MatrixCursor(projection);
		if (path.startsWith("/contacts"))
			return cursor; // no starred contacts
		for (ContentValues row : sRows) {
			String lookup = "lk" + row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			if (type != null && !type.equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
				continue;
			if (selection != null && selection.startsWith(ContactsContract.Data.LOOKUP_KEY) && !lookup.equals(args[0]))
				continue;
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = projection[i].equals(ContactsContract.Data.LOOKUP_KEY) ? lookup
						: projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? null : row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().startsWith("/raw_contacts"))
			return ContentUris.withAppendedId(uri, ++sRawContacts);
		ContentValues v = new ContentValues(values);
		sRows.add(v);
		v.put(ContactsContract.Data._ID, sRows.size());
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, sRows.size());
	}

	@Override
	public String getType(Uri uri) {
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
