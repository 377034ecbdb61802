package com.brarefen.im.ui.activities;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.brarefen.im.data.files.ChatSteps;

/**
 * Host part: the system's contacts provider, which Robolectric lacks. Data rows (names, phones,
 * e-mails) of raw contacts, whose lookup key is "lk" and the raw contact's id.
 */
public class PhoneBook extends ChatSteps.HostProvider {
	static final List<ContentValues> ROWS = new ArrayList<ContentValues>();
	static int sRawContacts;

	@Override
	public boolean onCreate() {
		ROWS.clear();
		sRawContacts = 0;
		return true;
	}

	/** Adds a contact as the phone book app would; returns its lookup key. */
	static String add(String first, String last, String phone, String email) {
		long raw = ++sRawContacts;
		row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last);
		row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		row(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, email);
		return "lk" + raw;
	}

	private static void row(long raw, String type, String... columns) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, type);
		for (int i = 0; i < columns.length; i += 2)
			v.put(columns[i], columns[i + 1]);
		ROWS.add(v);
		v.put(Data._ID, ROWS.size());
	}

	/** First name, last name, phone and e-mail of the contact with this lookup key. */
	static List<String> values(String lookup) {
		List<String> values = new ArrayList<String>();
		for (String[] column : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME },
				{ StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME }, { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER }, { Email.CONTENT_ITEM_TYPE, Email.DATA } })
			for (ContentValues row : ROWS)
				if (lookup.equals("lk" + row.getAsLong(Data.RAW_CONTACT_ID)) && column[0].equals(row.getAsString(Data.MIMETYPE)))
					values.add(row.getAsString(column[1]));
		return values;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String path = uri.getPath();
		String type = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE
				: selection != null && selection.startsWith(Data.MIMETYPE) ? args[0] : null;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : ROWS) {
			String lookup = "lk" + row.getAsLong(Data.RAW_CONTACT_ID);
			if (path.startsWith("/contacts") || type != null && !type.equals(row.getAsString(Data.MIMETYPE))
					|| selection != null && selection.startsWith(Data.LOOKUP_KEY) && !lookup.equals(args[0]))
				continue; // no starred contacts; other kinds; other contacts
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = projection[i].equals(Data.LOOKUP_KEY) ? lookup : row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().startsWith("/raw_contacts"))
			return ContentUris.withAppendedId(uri, ++sRawContacts);
		ROWS.add(new ContentValues(values));
		ROWS.get(ROWS.size() - 1).put(Data._ID, ROWS.size());
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, ROWS.size());
	}
}
