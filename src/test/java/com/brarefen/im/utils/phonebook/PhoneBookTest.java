package com.brarefen.im.utils.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;

/** Job 68: a number added to the phone book is uploaded and comes back as a user of the service, also after a new login. */
public class PhoneBookTest extends AppTestCase {
	@Test
	public void anAddedContactIsUploadedAndDiscovered() throws Exception {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
		Peer bob = Peer.register("79990000052", "Bob", "Jones");
		TestApp.registerAndLogIn("79990000051", "Anna", "Smith");

		Book.ROWS.add(new String[] { "lookup-bob", "Bobby", "Phonebook", "+7 999 000-00-52" });
		TalkApplication.INSTANCE.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		TestApp.waitUntil("Bob found through the phone book", () -> PhoneBookManager.getContactWithJid(bob.jid) != null);
		assertEquals("Bobby", PhoneBookManager.getContactWithJid(bob.jid).first_name);

		// After a log-out and a new login the book is still followed.
		Peer carol = Peer.register("79990000053", "Carol", "White");
		TalkApplication.handleProfileDeleted();
		TestApp.waitUntil("data erased", () -> !ProfileDataManager.isProfileDataPresent() && TalkApplication.checkIsAppCleanCompleted());
		TestApp.registerAndLogIn("79990000051", "Anna", "Smith");
		Book.ROWS.add(new String[] { "lookup-carol", "Caroline", "", "+7 999 000-00-53" });
		TalkApplication.INSTANCE.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		TestApp.waitUntil("Carol found through the phone book", () -> PhoneBookManager.getContactWithJid(carol.jid) != null);
		assertEquals("Bobby", PhoneBookManager.getContactWithJid(bob.jid).first_name);
	}

	/** The system's contacts provider: phones and names of the rows (lookup, given, family, phone), nothing else. */
	public static class Book extends ContentProvider {
		public static final List<String[]> ROWS = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			if (phones || uri.equals(ContactsContract.Data.CONTENT_URI) && selection != null)
				for (int r = 0; r < ROWS.size(); r++) {
					String[] row = ROWS.get(r);
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++)
						switch (projection[i]) {
						case ContactsContract.Contacts.LOOKUP_KEY: values[i] = row[0]; break;
						case ContactsContract.Data._ID: values[i] = r + 1; break;
						case "data1": values[i] = phones ? row[3] : row[1] + " " + row[2]; break;
						case "data2": values[i] = phones ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : row[1]; break;
						case "data3": values[i] = row[2]; break;
						default:
						}
					cursor.addRow(values);
				}
			return cursor;
		}

		// nothing is written by the sync
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
