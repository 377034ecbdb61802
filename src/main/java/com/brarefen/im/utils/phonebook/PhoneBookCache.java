/*
 * Keeps an in-memory copy of the device's contacts, built from the Android contacts provider and
 * held in static collections guarded by mSync. init registers a ContentObserver on Contacts. Each
 * change re-posts a delayed task, which calls fillCache, which runs fillCacheImpl as a task posted
 * under the name "phonebook_workline". fillCacheImpl reads phones, emails, names and starred flags
 * into local collections, then swaps them into the shared ones in one locked block. A rolling hash
 * of the rows read decides whether the book changed; if so, the entries are saved through
 * PhoneBookCached, a signal is sent and fillCache then starts PhoneBookManager.performSync.
 */
package com.brarefen.im.utils.phonebook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.cellular.MobileRegUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state; the shared collections are read and replaced only while holding mSync.
 */
public class PhoneBookCache {
	
	/**
	 * Non-null while an observer exists: init creates it only when this is null, and clean
	 * unregisters it and sets it back to null.
	 */
	private static ContentObserver mContentObserver;

	public static synchronized void init() {
		if (mContentObserver == null) {
			mContentObserver = new ContentObserver(null) {
				@Override
				public boolean deliverSelfNotifications() {
					return false;
				}
				
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					// Changes reported as made by this process itself are not turned into a
					// refresh.
					if (!selfChange) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "PhoneBook database changed!");
						}

						// Removing the pending task before posting it again makes a burst of
						// changes produce one refresh, run DELICATE_UPDATE_DELAY after the last
						// change rather than one per change.
						MT.remove(mDelicateUpdater);
						MT.post(mDelicateUpdater, DELICATE_UPDATE_DELAY);
					}
				};
			};

			// If registration throws, the error is only printed and mContentObserver stays set, so
			// later init calls do nothing until clean runs.
			try {
				TalkApplication.INSTANCE.getContentResolver()
						.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
								mContentObserver);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
	
	
	private final static String TAG = "AddrBookCache";

	private static final long DELICATE_UPDATE_DELAY = 3000;

	/**
	 * getContactPhoto reads this single column as column 0 of the photo cursor.
	 */
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };

	private static final String[] RAW_ID_PROJECTION = new String[] {
		ContactsContract.Data.RAW_CONTACT_ID
	};

	/**
	 * Hash of the last completed fill; it starts at 0, so any first fill whose hash differs from 0
	 * counts as a new book.
	 */
	private static int mLastBookHash;
	
	/**
	 * Set inside fillCacheImpl under mSync, then read and cleared by the task posted in fillCache.
	 */
	private static boolean mNewBookDetected;

	private static final Object mSync = new Object();

	/**
	 * Contacts keyed by lookup key, one entry per key.
	 */
	private static Map<String, PhoneBookContact> mEntriesLookupMap = new HashMap<String, PhoneBookContact>();

	/**
	 * Contacts keyed by normalized phone; one contact can sit under several numbers, and when two
	 * contacts share a number the one inserted last wins.
	 */
	private static Map<String, PhoneBookContact> mEntriesPhoneMap = new HashMap<String, PhoneBookContact>();

	/**
	 * Contacts in the order their first phone row was read.
	 */
	private static ArrayList<PhoneBookContact> mEntries = new ArrayList<PhoneBookContact>();
	
	private static Set<String> mStarred = new HashSet<String>();
	
	/**
	 * A single shared instance, so MT.remove in the observer can cancel the copy that is still
	 * waiting.
	 */
	private final static MTTask mDelicateUpdater = new MTTask() {
		
		@Override
		public void execute() {
			onPhoneBookChanged();
		}
	};
	
	/**
	 * mContentObserver is cleared after this, so a later init() registers again.
	 */
	public final static void clean() {
		// Only the two maps and the list are emptied; mStarred and mLastBookHash keep their
		// values.
		synchronized (mSync) {
			mEntriesLookupMap.clear();
			mEntriesPhoneMap.clear();
			mEntries.clear();		
			
			if (mContentObserver != null) {
				TalkApplication.INSTANCE.getContentResolver().unregisterContentObserver(mContentObserver);
				mContentObserver = null;
			}			
		}
	}
	
	public static Set<String> getStarred() {
		// Callers get a copy, so they can iterate it without holding mSync.
		Set<String> traffic = new HashSet<String>();
		synchronized (mSync) {
			traffic.addAll(mStarred);
			return traffic;
		}
	}
	
	public static boolean checkIsContactStarred(String lookup) {
		synchronized (mSync) {
			return mStarred.contains(lookup);
		}		
	}
	
	public final static PhoneBookContact checkIsPartialDataPresent(TransferredContact ct) {
		// The list is copied under the lock and scanned outside it; the first match in list order
		// is returned, or null when nothing matches or the cache is empty.
		ArrayList<PhoneBookContact> entries = new ArrayList<PhoneBookContact>();	
		synchronized (mSync) {
			entries.addAll(mEntries);
		}
		
		PhoneBookContact contact;
		int count = entries.size();
		for (int i = 0; i < count; ++i) {
			contact = entries.get(i);
			if (contact.partialMatch(ct)) {
				return contact;
			}
		}
		
		return null;
	}
	
	public final static PhoneBookContact checkIsAllDataPresent(TransferredContact ct) {
		// Same snapshot-and-scan as checkIsPartialDataPresent, but with fullMatch.
		ArrayList<PhoneBookContact> entries = new ArrayList<PhoneBookContact>();	
		synchronized (mSync) {
			entries.addAll(mEntries);
		}
		
		PhoneBookContact contact;
		int count = entries.size();
		for (int i = 0; i < count; ++i) {
			contact = entries.get(i);
			if (contact.fullMatch(ct)) {
				return contact;
			}
		}
		
		return null;
	}

	public static Uri queryActualContactURI(String lookup) {
		PhoneBookContact cont = getContactByLocalId(lookup);
		// localRawId is filled only by insertName, so a contact that no name row reached yields
		// null here.
		if (cont != null && cont.localRawId != 0) {
			return ContactsContract.Contacts.getLookupUri(cont.localRawId, lookup);
		}
		
		return null;
	}
	
	public static PhoneBookContact getContactByLocalId(String local_id) {
		synchronized (mSync) {
			// The key must match exactly; nothing is normalized here.
			return mEntriesLookupMap.get(local_id);
		}
	}
	
	public static PhoneBookContact getContactByPhone(String phone) {
		synchronized (mSync) {
			// Unlike getFirstNameByPhone, the number is not normalized, so the caller must pass it
			// in the stored form.
			return mEntriesPhoneMap.get(phone);
		}
	}

	public static String getFirstNameByPhone(String phone) {
		PhoneBookContact bookEntry;
		synchronized (mSync) {
			bookEntry = getEntryByPhone(mEntriesPhoneMap, phone);
		}
		if (bookEntry == null) {
			return null;
		}

		return bookEntry.first_name;
	}

	public static String getNameByPhone(String phone) {
		PhoneBookContact bookEntry;
		synchronized (mSync) {
			bookEntry = getEntryByPhone(mEntriesPhoneMap, phone);
		}
		if (bookEntry == null) {
			return null;
		}

		// Joined with one space; a contact whose last_name is "" gives a trailing space, e.g. "Ann
		// ".
		return bookEntry.first_name + " " + bookEntry.last_name;
	}

	public static Uri getPhotoUriByLocalId(String local_id) {
		PhoneBookContact bookEntry;
		synchronized (mSync) {
			bookEntry = getEntryByLookup(mEntriesLookupMap,
				local_id);
		}
		if (bookEntry == null) {
			return null;
		}
		return bookEntry.avatarUri;
	}

	public static Uri getPhotoUriByPhone(String phone) {
		PhoneBookContact bookEntry;
		synchronized (mSync) {
			bookEntry = getEntryByPhone(mEntriesPhoneMap, phone);
		}
		if (bookEntry == null) {
			return null;
		}
		return bookEntry.avatarUri;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<PhoneBookContact> getAll() {
		synchronized (mSync) {
			// Shallow copy: the list is new but the contact objects are shared with the cache.
			return (ArrayList<PhoneBookContact>) mEntries.clone();
		}
	}

	private final static void onPhoneBookChanged() {		
		fillCache();
	}

	public static long getContactRawIdByLookup(String lookup) {
        // Any failure, including a lookup key with no Data rows (moveToFirst fails and getLong
        // throws), returns 0.
        long raw_id = 0;
        try {
            ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();
            // Only the first matching Data row is used, so a contact made of several raw contacts
            // yields just one of their ids.
            Cursor rawIdCursor = resolver.query(ContactsContract.Data.CONTENT_URI, RAW_ID_PROJECTION, ContactsContract.Data.LOOKUP_KEY + "=?", new String[] { lookup }, null);
            try {
                rawIdCursor.moveToFirst();
                raw_id = rawIdCursor.getLong(rawIdCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            } finally {
                rawIdCursor.close();
            }
        } catch (Throwable e) {
        	
        }
        
        return raw_id;
    }
	
	public static Bitmap getContactPhoto(Uri contactPhotoUri) {
		byte[] bytes;
		try {
			ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();

			Cursor photoDataCursor = resolver.query(contactPhotoUri,
					PHOTO_BITMAP_PROJECTION, null, null, null);
			try {
				// Only the first row's blob is decoded; no row, a null blob, a failed decode or
				// any exception gives null.
				if (photoDataCursor.moveToFirst())
					bytes = photoDataCursor.getBlob(0);
				else
					return null;
			} finally {
				photoDataCursor.close();
			}

			if (bytes != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		} catch (Throwable ex) {
		}

		return null;
	}

	public static void actualizeLinks() {
		synchronized (mSync) {
			PhoneBookCached.restore();
		}
	}

	public static void fillCache() {
		// The fill runs as a posted task, not on the caller's thread.
		MT.post("phonebook_workline", new MTTask() {

			@Override
			public void execute() {
				try {
					fillCacheImpl();
					if (mNewBookDetected) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "New book detected. Performing sync ...");
						}
						
						// performSync runs only after the new data is already in place in the
						// shared collections.
						PhoneBookManager.performSync(true);
					}
					
					// If fillCacheImpl or performSync throws, this line is skipped and the flag
					// stays true, so the next successful fill syncs even when its hash is
					// unchanged.
					mNewBookDetected = false;
				} catch (Throwable tx) {
					tx.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Runs the four queries on the calling thread. Phone rows create entries; email and name rows
	 * only enrich entries that already exist. So a contact with no usable phone never enters the
	 * cache.
	 */
	public static void fillCacheImpl() {
		long start_time = System.currentTimeMillis();
		Map<String, PhoneBookContact> entriesLookupMap = new HashMap<String, PhoneBookContact>();
		Map<String, PhoneBookContact> entriesPhoneMap = new HashMap<String, PhoneBookContact>();
		ArrayList<PhoneBookContact> entries = new ArrayList<PhoneBookContact>();
		Set<String> starred = new HashSet<String>();
		// Rolling hash over the fields read: each step hashes the string of the previous value
		// followed by the fields. For example, 0, "5551234" and type 2 give
		// "055512342".hashCode(); a null field adds the text "null", and row order changes the
		// result.
		int unique_code_helper = 0;

		ContentResolver resolver = TalkApplication.INSTANCE.getContentResolver();
		// Get all phone numbers from the Phone content provider and save them
		// as  entries
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, null, null,
				null);

		int count = phones.getCount();
		// moveToFirst is called only when there are rows, so an empty result skips the loop
		// cleanly.
		if (count > 0) {
			phones.moveToFirst();
		}

		int idxLookupKey = phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		int idxPhone = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		int idxPhoneType = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		int idxPhotoId = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
		String lookup_key;
		String phone;
		int phone_type;
		String photo_id;  
		
		// Loop over all results
		if (LOG.isLogEnabled()) {
			LOG.DO("PhoneBookCache", "Reading phones");
		}
		
		for (int i = 0; i < count; i++) {
			lookup_key = null;
			phone = null;
			phone_type = -1;
			photo_id = null;
			// Each column is read in its own try, so one unreadable value leaves that field at its
			// default instead of dropping the whole row.
			try {
				lookup_key = phones.getString(idxLookupKey);
			} catch (Throwable tx) {}

			try {
				phone = phones.getString(idxPhone);
			} catch (Throwable tx) {}

			try {
				phone_type = phones.getInt(idxPhoneType);
			} catch (Throwable tx) {}

			try {
				photo_id = phones.getString(idxPhotoId);
			} catch (Throwable tx) {}

			// Rows without a lookup key are skipped before they reach the hash.
			if (StringUtils.isZeroLength(lookup_key)) {
				continue;
			}
			
			unique_code_helper = (unique_code_helper+phone+phone_type).hashCode();
			
			if (phone != null) {
				// Numbers starting with "+" go through MobileRegUtils.formatPhone; the rest go
				// through PhoneFormatter.toUniFormat.
				if (phone.startsWith("+"))
					phone = MobileRegUtils.formatPhone(phone);
				else
					phone = PhoneFormatter.toUniFormat(phone);
			}

			// Numbers that are null or shorter than 7 characters after normalization are dropped,
			// although they were already counted in the hash.
			if (phone != null && phone.length() >= 7) {

				if (photo_id != null) {
					// The photo id is parsed as a long to build a Data row URI; a non-numeric
					// value throws out of fillCacheImpl and is caught by the task in fillCache.
					Uri photo_uri = ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							Long.parseLong(photo_id));
					insertPhone(entriesLookupMap, entriesPhoneMap, entries,
							lookup_key, phone, translatePhoneType(phone_type),
							photo_uri);
				} else {
					insertPhone(entriesLookupMap, entriesPhoneMap, entries,
							lookup_key, phone, translatePhoneType(phone_type),
							null);
				}
			}

			// The isLast check keeps the cursor on the last row instead of moving past it; the
			// loop count alone ends the loop.
			if (!phones.isLast())
				phones.moveToNext();
		}

		phones.close();

		// Query and loop for every email
		phones = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);

		count = phones.getCount();
		if (count > 0) {
			phones.moveToFirst();
		}

		// Fixed indexes matching the email projection; idxPhone now points at the address column.
		idxLookupKey = 0;
		idxPhone = 1;
		String email;
		if (LOG.isLogEnabled()) {
			LOG.DO("PhoneBookCache", "Reading emails");
		}
		
		for (int i = 0; i < count; i++) {
			lookup_key = null;
			email = null;

			try {
				lookup_key = phones.getString(idxLookupKey);
			} catch (Throwable tx) {}

			try {
				email = phones.getString(idxPhone);
			} catch (Throwable tx) {}

			// The cursor advances before the filters below, so a skipped row cannot stall the
			// loop.
			phones.moveToNext();

			// The address needs an '@' after its first character, so "@host" and "name" are both
			// rejected.
			if (StringUtils.isEmpty(email) || email.indexOf('@') <= 0)
				continue;
			
			unique_code_helper = (unique_code_helper+email).hashCode();
			
			// Addresses whose lookup key has no phone entry are ignored inside insertEmail.
			insertEmail(entriesLookupMap, lookup_key, email);
		}

		phones.close();

		// Query and loop for every name
		phones = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.Data.RAW_CONTACT_ID
				}, ContactsContract.Data.MIMETYPE
				+ " = ?", new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
				null);

		// A contact can have several name rows, one per raw contact; each is passed to insertName,
		// which decides which one wins.
		count = phones.getCount();
		if (count > 0) {
			phones.moveToFirst();
		}

		String last_name;
		String first_name;
		String accountType;
		long raw_id = 0;

		// These indexes follow the projection order: account type 0, lookup key 1, given name 2,
		// family name 3, Data.RAW_CONTACT_ID 4. idxPhone is reused for the given name.
		idxLookupKey = 1;
		idxPhone = 2;
		int idxFamilyName = 3;
		int idxAccountType = 0;
		int idxrawId = 4;
		if (LOG.isLogEnabled()) {
			LOG.DO("PhoneBookCache", "Reading names");
		}
		
		for (int i = 0; i < count; i++) {
			lookup_key = null;
			first_name = null;
			last_name = null;
			accountType = null;
			raw_id = 0;

			try {
				accountType = phones.getString(idxAccountType);
			} catch (Throwable tx) {}
			
			try {
				lookup_key = phones.getString(idxLookupKey);
			} catch (Throwable tx) {}

			try {
				first_name = phones.getString(idxPhone);
			} catch (Throwable tx) {}

			try {
				last_name = phones.getString(idxFamilyName);
			} catch (Throwable tx) {}

			try {
				raw_id = phones.getLong(idxrawId);
			} catch (Throwable tx) {}			
			
			// Unlike the phone loop, the hash is updated before the lookup-key check, so rows
			// without a key still change it.
			unique_code_helper = (unique_code_helper+accountType+first_name+last_name).hashCode();
			
			phones.moveToNext();

			if (StringUtils.isZeroLength(lookup_key)) {
				continue;
			}

			insertName(entriesLookupMap, lookup_key, raw_id, first_name, last_name, accountType);
		}

		phones.close();

		phones = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
				ContactsContract.Contacts.LOOKUP_KEY }, 
				ContactsContract.Contacts.STARRED + ">0", null, null);
		count = phones.getCount();
		if (count > 0) {
			phones.moveToFirst();
		}

		idxLookupKey = 0;
		if (LOG.isLogEnabled()) {
			LOG.DO("PhoneBookCache", "Reading starred (" + count + ")");
		}
		
		for (int i = 0; i < count; i++) {
			lookup_key = null;

			try {
				lookup_key = phones.getString(idxLookupKey);
			} catch (Throwable tx) {}

			// Null or empty keys are not added to the starred set.
			if (!StringUtils.isEmpty(lookup_key)) {
				starred.add(lookup_key);
			}
			
			phones.moveToNext();
		}

		phones.close();

		if (LOG.isLogEnabled()) {
			LOG.DO("PhoneBookCache", "Fill time: "
					+ (System.currentTimeMillis() - start_time)
					+ " millis (entries read: " + entriesLookupMap.size() + ")");
		}		
		
		// All clears and refills happen in one locked block, so any reader holding mSync sees
		// either the old book or the complete new one.
		synchronized (mSync) {
			mStarred.clear();
			mStarred.addAll(starred);
			
			mEntriesLookupMap.clear();
			mEntriesPhoneMap.clear();
			mEntries.clear();
			mEntriesLookupMap.putAll(entriesLookupMap);
			mEntriesPhoneMap.putAll(entriesPhoneMap);
			mEntries.addAll(entries);
			
			PhoneBookCached.restore();
			// Only a changed hash sets the flag, saves the entries and sends the update signal;
			// the hash is stored either way.
			if (mLastBookHash != unique_code_helper) {
				mNewBookDetected = true;
				PhoneBookCached.saveCache(entries);
				
				Signals.sendSignal(Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED);
			}
			
			mLastBookHash = unique_code_helper;
		}
	}

	// Adds previously saved entries to the cache
	public static void restoreCache(ArrayList<PhoneBookContact> pb_cache) {
		// Nothing is cleared first: existing map keys are replaced, while the list gains every
		// passed entry again.
		synchronized (mSync) {
			mEntries.addAll(pb_cache);
			for (PhoneBookContact entry : pb_cache) {
				mEntriesLookupMap.put(entry.localId, entry);
				ArrayList<String> phones = entry.getAllPhones();
				for (String phone : phones) {
					mEntriesPhoneMap.put(phone, entry);
				}
			}
		}
	}

	private static PhoneBookContact getEntryByPhone(
			Map<String, PhoneBookContact> map, String phone) {
		// The number is normalized with MobileRegUtils.formatPhone before the lookup; a null map
		// gives null.
		phone = MobileRegUtils.formatPhone(phone);
		return map == null ? null : map.get(phone);
	}

	protected static PhoneBookContact getEntryByLookup(
			Map<String, PhoneBookContact> map, String coord) {
		return map == null ? null : map.get(coord);
	}

	private static void insertName(Map<String, PhoneBookContact> map,
			String coord, long raw_id, String first_name, String last_name, String accountType) {
		// Missing names become "", so the checks below work only on emptiness.
		if (first_name == null) {
			first_name = "";
		}
		if (last_name == null) {
			last_name = "";
		}

		// A lone family name is moved into first_name.
		if (StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(last_name)) {
			first_name = last_name;
			last_name = "";
		}

		// A single name is split at its last space, e.g. "Mary Ann Smith" becomes "Mary Ann" and
		// "Smith"; a space at index 0 only, as in " Bob", causes no split.
		if (!StringUtils.isEmpty(first_name) && StringUtils.isEmpty(last_name)) {
			int idx = -1;
			for (int i = first_name.length() - 1; i >= 0; --i) {
				if (' ' == first_name.charAt(i)) {
					idx = i;
					break;
				}
			}

			if (idx > 0) {
				String name = first_name;
				first_name = name.substring(0, idx).trim();
				last_name = name.substring(idx + 1, name.length()).trim();
			}
		}

		PhoneBookContact entry = getEntryByLookup(map, coord);

		// A row without any name removes an entry that has no phones from the lookup map only;
		// otherwise the entry takes its formatted first phone as its name.
		if (StringUtils.isEmpty(first_name) && StringUtils.isEmpty(last_name)) {
			if (entry != null && !entry.hasPhones()) {
				// If there is neither a name nor phones for the user
				// then we remove it from the addr book
				map.remove(coord);
				if (LOG.isLogEnabled()) {
					LOG.DO("PhoneBookCache", "Removed contact without name and phones");
				}

				return;
			} else if (entry != null) {
				first_name = PhoneFormatter.formatPhone(entry.getFirstPhone());
				if (LOG.isLogEnabled()) {
					LOG.DO("PhoneBookCache", "Detected contact without name (first phone: "+entry.getFirstPhone()+")");
				}
				last_name = "";
			}
		}

		// A row is applied unless a Google-account row already set a non-empty first name. For
		// example, name rows "Bob" (another account), then "Robert" (Google), then "Rob" (another
		// account) leave "Robert", and localRawId comes from that same winning row.
		if (entry != null && (!entry.googleAccountFound || StringUtils.isEmpty(entry.first_name))) {
			// The Google first name/last name is predominant over other
			// phonebooks
			if (accountType != null && accountType.contains("com.google"))
				entry.googleAccountFound = true;

			entry.first_name = first_name;
			entry.last_name = last_name;
			entry.localRawId = raw_id;
		}
	}

	private static void insertPhone(Map<String, PhoneBookContact> map,
			Map<String, PhoneBookContact> phones_map,
			List<PhoneBookContact> entries, String coord, String phone,
			Type phoneType, Uri photo_uri) {
		if (phone != null) {
			// The first phone row for a lookup key creates the entry and fixes its photo URI;
			// later rows for that key only add numbers.
			PhoneBookContact entry = getEntryByLookup(map, coord);

			if (entry == null) {
				entry = new PhoneBookContact();
				// Save the phone just as the user name so in case the name will
				// not be found
				// for the user we will just show the phone
				entry.first_name = PhoneFormatter.formatPhone(phone);
				entry.last_name = "";
				entry.localId = coord;
				entry.avatarUri = photo_uri;
				map.put(coord, entry);
				entries.add(entry);
			}
			// A number shared by two contacts ends up mapped to whichever contact was processed
			// last.
			phones_map.put(phone, entry);
			entry.addPhone(phone, phoneType);

		}
	}

	private static final void insertEmail(
			Map<String, PhoneBookContact> map, String coord, String email) {
		PhoneBookContact entry = getEntryByLookup(map, coord);

		if (entry != null) {
			// An address becomes the display name only when the entry has no first name and no
			// phones.
			if (StringUtils.isEmpty(entry.first_name) && !entry.hasPhones()) {
				entry.first_name = email;
				entry.last_name = "";
			}
			entry.addEmail(email);
		}
	}

	private final static Type translatePhoneType(int type) {
		// Unknown types, and the -1 left when the type column could not be read, all map to OTHER.
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			return Type.HOME;

		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			return Type.MOBILE;

		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			return Type.WORK;

		default:
			return Type.OTHER;
		}
	}

	protected enum Type {
		MOBILE(), HOME(), WORK(), OTHER();
	}
}
