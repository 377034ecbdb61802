package com.brarefen.im.testsupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.robolectric.Robolectric;

import com.brarefen.im.main.TalkApplication;

/**
 * The host's part: the system's contacts provider, which Robolectric lacks. Data rows (names, phones,
 * e-mails) of raw contacts, each with its lookup key; a row's own _ID is not its raw contact's id. None is
 * starred.
 */
public class PhoneBook extends HostProvider {
	private static final List<ContentValues> ROWS = new ArrayList<ContentValues>();
	private static final Map<Long, String> LOOKUPS = new HashMap<Long, String>();
	private static long sRawContacts;
	/** Data rows' ids start here, apart from the raw contacts' ids, as they are in the system. */
	private static final long DATA_IDS = 1000;

	/** An empty phone book in the system. */
	public static void install() {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		ROWS.clear();
		LOOKUPS.clear();
		sRawContacts = 0;
		return true;
	}

	/** Adds a contact as the phone book app would, as the next raw contact; returns its lookup key. */
	public static String add(String first, String last, String phone, String email) {
		long raw = sRawContacts + 1;
		add(raw, "lk" + raw, first, last, phone, email);
		return "lk" + raw;
	}

	/** Adds a contact (its mobile phone and, unless null, its e-mail); the system reports the change. */
	public static void add(long raw, String lookup, String first, String last, String phone, String email) {
		sRawContacts = Math.max(sRawContacts, raw);
		LOOKUPS.put(raw, lookup);
		row(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, first, StructuredName.FAMILY_NAME, last);
		row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
		if (email != null)
			row(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, email);
		TalkApplication.INSTANCE.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	private static void row(long raw, String type, String... columns) {
		ContentValues v = new ContentValues();
		v.put(Data._ID, DATA_IDS + ROWS.size());
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, type);
		for (int i = 0; i < columns.length; i += 2)
			v.put(columns[i], columns[i + 1]);
		ROWS.add(v);
	}

	/** First name, last name, phone and e-mail of the contact with this lookup key. */
	public static List<String> values(String lookup) {
		List<String> values = new ArrayList<String>();
		for (String[] column : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME },
				{ StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME }, { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER }, { Email.CONTENT_ITEM_TYPE, Email.DATA } })
			for (ContentValues row : ROWS)
				if (lookup.equals(LOOKUPS.get(row.getAsLong(Data.RAW_CONTACT_ID))) && column[0].equals(row.getAsString(Data.MIMETYPE)))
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
			String lookup = LOOKUPS.get(row.getAsLong(Data.RAW_CONTACT_ID));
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

	/** The app saves a contact: a raw contact, then its data rows. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().startsWith("/raw_contacts")) {
			LOOKUPS.put(++sRawContacts, "lk" + sRawContacts);
			return ContentUris.withAppendedId(uri, sRawContacts);
		}
		ContentValues row = new ContentValues(values);
		row.put(Data._ID, DATA_IDS + ROWS.size());
		ROWS.add(row);
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, ROWS.size());
	}
}
