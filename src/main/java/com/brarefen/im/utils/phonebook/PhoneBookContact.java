/*
 * Holds one address-book contact: its names, local and server ids, and separate lists of mobile,
 * home, work, other numbers, emails and JIDs. A contact is filled from a server JSON object, or
 * through addPhone and addEmail, and mergeFrom pulls in another contact's names and lists. asJSON
 * writes the contact as a JSON record, and serializeForDB and deserializeFromDB store it as a Gson
 * string. asInfo copies the data into a ContactInfo, which renders a list row, sorts by name and
 * answers search queries.
 */
package com.brarefen.im.utils.phonebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.CompareBridge;
import com.brarefen.im.data.interfaces.SearchableItem;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.OverlayContainer;
import com.brarefen.im.utils.ArrayUtils;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneBookContact {
	
	/**
	 * Written after every entry by buildSearchHash, including the last one, so the joined string
	 * always ends with it.
	 */
	public static final String SEARCH_HASH_DIVIDER = "/%#$/";
	
	/**
	 * Both Gson instances are created lazily on first use and then shared by all contacts.
	 */
	private static Gson mDeserializer;
	private static Gson mSerializer;
	
	/**
	 * The index of each key must match the case numbers in the JSON constructor's switch, so
	 * reordering this array sends values into the wrong lists.
	 */
	private static final String ARRAYS_HELPER[] = {"mobile", "home", "work", "other", "email", "jid"};

	public String first_name; //имя
	public String last_name;	//фамилия
	public String localId; //идентификатор контакта на телефоне
	public long localRawId; //уникальное id контакта из адресной книги телефона
	public int id; //идентификатор контакта на сервере
	public int deviceId; //источник, с которого получен контакт: телефон, пк, и т.д.
	public ArrayList<String> mobile = new ArrayList<String>(); //номера
	public ArrayList<String> home = new ArrayList<String>();
	public ArrayList<String> work = new ArrayList<String>();
	public ArrayList<String> other = new ArrayList<String>(); //другие номера
	public ArrayList<String> email = new ArrayList<String>(); //емейлы
	public ArrayList<String> jid = new ArrayList<String>();
	/**
	 * Set only by mergeFrom when something changed; asJSON then adds the server id to the record.
	 */
	public boolean mAsModification = false;
	
	/**
	 * Set by the JSON constructor when the record's deviceId differs from the caller's own device
	 * id.
	 */
	public boolean mIsPC = false;
	/**
	 * When true, asJSON writes only the id and a delete flag.
	 */
	public boolean mForRemove = false;
	public boolean mIsUsedInSync = false;
	protected boolean googleAccountFound;
	
	/**
	 * Always written as JSON null by serializeForDB, so it does not survive a round trip through
	 * the database string.
	 */
	protected Uri avatarUri;
	
	public PhoneBookContact() {	
	}
	
	/**
	 * Copies names, localId and mIsPC; the phone and email lists are shared by reference, so later
	 * changes through either contact show in both, while id, deviceId and jid keep their defaults.
	 */
	public PhoneBookContact(PhoneBookContact anotherContact) {
		this.first_name = anotherContact.first_name;
		this.last_name = anotherContact.last_name;
		this.localId = anotherContact.localId;
		this.mobile = anotherContact.mobile;
		this.home = anotherContact.home;
		this.work = anotherContact.work;
		this.other = anotherContact.other;
		this.email = anotherContact.email;
		this.mIsPC = anotherContact.mIsPC;
	}
	
	public PhoneBookContact(JSONObject jc, int myDeviceId) {
		// A legacy single "name" is used as the first name only when "firstName" is missing or
		// empty, and the last name is then cleared.
		String old_name = jc.optString("name", "");
		first_name = jc.optString("firstName", "");
		last_name = jc.optString("lastName", "");
		if (StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(old_name)) {
			first_name = old_name;
			last_name = "";
		}
		// Missing keys fall back to "0" for localId and 0 for id and deviceId.
		localId = jc.optString("localId", "0");
		id = jc.optInt("id", 0);
		deviceId = jc.optInt("deviceId", 0);
		// A deviceId of 0 from a record without that key also counts as foreign unless myDeviceId
		// is 0.
		if (deviceId != myDeviceId) {
			mIsPC = true;
		}
		JSONArray arr = null;
		ArrayList<String> current_container = null;
		// Keys absent from the JSON are skipped, and their lists keep whatever they already hold.
		for (int i = 0; i < ARRAYS_HELPER.length; i++) {
			arr = jc.optJSONArray(ARRAYS_HELPER[i]);
			if (arr == null) {
				continue;
			}
			switch (i) {
			case 0:
				current_container = mobile;
				break;
			case 1:
				current_container = home;
				break;
			case 2:
				current_container = work;
				break;
			case 3:
				current_container = other;
				break;
			case 4:
				current_container = email;
				break;
			case 5:
				current_container = jid;
				break;
			}
			for (int j = 0, a_len = arr.length(); j < a_len; j++) {
				current_container.add(arr.optString(j));
			}
		}
	}
	
	/**
	 * Types other than MOBILE, HOME and WORK go to the other list, and a number that
	 * ArrayUtils.contains finds already present in the chosen list is not added again.
	 */
	protected final void addPhone(String number, PhoneBookCache.Type type) {
		ArrayList<String> arr = null;
		switch (type) {
		case MOBILE:
			arr = mobile;
			break;
		case HOME:
			arr = home;
			break;
		case WORK:
			arr = work;
			break;
		default:
			arr = other;
			break;
		}
		
		if(!ArrayUtils.contains(arr, number)) {
			arr.add(number);
		}
	}
	
	protected final void addEmail(String newEmail) {
		// Uses exact String equality, so emails differing only in case are both kept.
		if(!email.contains(newEmail)) {
			email.add(newEmail);
		}
	}	
	
	/**
	 * Builds the summary string even when logging is off, and only writes it if LOG is enabled;
	 * JIDs are not included.
	 */
	public final void trace() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.first_name).append(' ').append(this.last_name).append("; localId: ").append(localId).append("; mobile: ");
		for (int i = 0; i < mobile.size(); i++) {
			sb.append(mobile.get(i)).append(" ");
		}
		sb.append("; home: ");
		for (int i = 0; i < home.size(); i++) {
			sb.append(home.get(i)).append(" ");
		}
		sb.append("; work: ");
		for (int i = 0; i < work.size(); i++) {
			sb.append(work.get(i)).append(" ");
		}
		sb.append("; other: ");
		for (int i = 0; i < other.size(); i++) {
			sb.append(other.get(i)).append(" ");
		}
		sb.append("; emails: ");
		for (int i = 0; i < email.size(); i++) {
			sb.append(email.get(i)).append(" ");
		}
		sb.append(";");
		if (LOG.isLogEnabled()) {
			LOG.DO(this.getClass().getSimpleName(), sb.toString());
		}
	}
	
	public final boolean hasPhones() {
		return (mobile.size() > 0 || home.size() > 0 || work.size() > 0 || other.size() > 0);
		
	}
	public final boolean hasEmails() {
		return (email.size() > 0);
	}
	
	/**
	 * Searches all four phone lists for an exact string match, so the same number in another
	 * format is not found.
	 */
	public final boolean hasPhone(String number) {
		return mobile.contains(number) || home.contains(number) || work.contains(number) || other.contains(number);
	}
	
	public final boolean hasJid(String number) {
		return jid.contains(number);
	}
	
	/**
	 * Names and each list are replaced only when they differ; lists are cleared and refilled in
	 * place, so code holding a reference to them sees the new contents, and localId, id and jid
	 * are left untouched.
	 */
	public final boolean mergeFrom(PhoneBookContact anotherContact) {
		boolean are_updated = false;
		if (!this.first_name.equals(anotherContact.first_name) || !this.last_name.equals(anotherContact.last_name)) {
			this.first_name = anotherContact.first_name;
			this.last_name = anotherContact.last_name;
			are_updated = true;
		}
		if (!ArrayUtils.isArraysEqual(anotherContact.mobile, this.mobile)) {
			this.mobile.clear();
			this.mobile.addAll(anotherContact.mobile);
			are_updated = true;
		}
		if (!ArrayUtils.isArraysEqual(anotherContact.home, this.home)) {
			this.home.clear();
			this.home.addAll(anotherContact.home);
			are_updated = true;
		}
		if (!ArrayUtils.isArraysEqual(anotherContact.work, this.work)) {
			this.work.clear();
			this.work.addAll(anotherContact.work);
			are_updated = true;
		}
		if (!ArrayUtils.isArraysEqual(anotherContact.other, this.other)) {
			this.other.clear();
			this.other.addAll(anotherContact.other);
			are_updated = true;
		}
		if (!ArrayUtils.isArraysEqual(anotherContact.email, this.email)) {
			this.email.clear();
			this.email.addAll(anotherContact.email);
			are_updated = true;
		}
		
		// A contact that was already marked stays marked even when this merge changes nothing.
		if (are_updated) {
			mAsModification = true;
		}

		return are_updated;
	}
	
	public final void fillJIDs(JSONObject contactData) {
		JSONArray jids = contactData.optJSONArray("jid");
		// A missing or empty "jid" array leaves the current list as it is; otherwise a fresh list
		// replaces it.
		if (jids != null && jids.length() != 0) {
			this.jid = new ArrayList<String>();
			
			for (int i = 0; i < jids.length(); i++) {
				this.jid.add(jids.optString(i));
			}
		}
	}
	
	/**
	 * Phone categories are merged before comparing, so a number stored as mobile here and as work
	 * there still counts, and a shared email alone is enough.
	 */
	public final boolean partialMatch(TransferredContact contact) {
		ArrayList<String> tmpPhones = new ArrayList<String>();
		ArrayList<String> cTmpPhones = new ArrayList<String>();
		tmpPhones.addAll(mobile);
		tmpPhones.addAll(home);
		tmpPhones.addAll(work);
		tmpPhones.addAll(other);
		
		cTmpPhones.addAll(contact.mobile);
		cTmpPhones.addAll(contact.home);
		cTmpPhones.addAll(contact.work);
		cTmpPhones.addAll(contact.other);
		
		boolean phonesFound = ArrayUtils.isArraysEqualInSomePlace(tmpPhones, cTmpPhones);
		boolean emailsFound = ArrayUtils.isArraysEqualInSomePlace(email, contact.email);
		
		return phonesFound || emailsFound;
	}
	
	/**
	 * Unlike partialMatch, both the phone check and the email check must pass.
	 */
	public final boolean fullMatch(TransferredContact contact) {
		ArrayList<String> tmpPhones = new ArrayList<String>();
		ArrayList<String> cTmpPhones = new ArrayList<String>();
		tmpPhones.addAll(mobile);
		tmpPhones.addAll(home);
		tmpPhones.addAll(work);
		tmpPhones.addAll(other);
		
		cTmpPhones.addAll(contact.mobile);
		cTmpPhones.addAll(contact.home);
		cTmpPhones.addAll(contact.work);
		cTmpPhones.addAll(contact.other);
		
		// short numbers are left out of the comparison
		for (int i = 0; i < cTmpPhones.size(); i++) {
			String currPhone = cTmpPhones.get(i);
			if (currPhone.length() <= 7) {
				cTmpPhones.remove(i);
				i--;
			} 
		}
		
		boolean phonesFound = ArrayUtils.isArrayContainsOtherArray(tmpPhones, cTmpPhones);
		boolean emailsFound = ArrayUtils.isArrayContainsOtherArray(email, contact.email);
		
		return phonesFound && emailsFound;
	}
	
	/**
	 * Looks at mobile, home, work and other in that order and returns the first entry of the first
	 * non-empty list, or null when there are no phones at all.
	 */
	public final String getFirstPhone() {
		return mobile != null && mobile.size() > 0 ? mobile.get(0)
				: home != null && home.size() > 0 ? home.get(0)
						: work != null && work.size() > 0 ? work.get(0)
								: other != null && other.size() > 0 ? other.get(0)
										: null;
	}
	
	public final ArrayList<String> getAllPhones() {
		ArrayList<String> allPhones = new ArrayList<String>();
		if (mobile != null && mobile.size() > 0) {
			allPhones.addAll(mobile);
		}
		if (home != null && home.size() > 0) {
			allPhones.addAll(home);
		}
		if (work != null && work.size() > 0) {
			allPhones.addAll(work);
		}
		if (other != null && other.size() > 0) {
			allPhones.addAll(other);
		}
		return allPhones;
	}
	
	/**
	 * Clears the caller's list first, so one buffer can be reused across contacts.
	 */
	public final void getAllPhones(ArrayList<String> allPhones) {
		allPhones.clear();
		if (mobile != null && mobile.size() > 0) {
			allPhones.addAll(mobile);
		}
		if (home != null && home.size() > 0) {
			allPhones.addAll(home);
		}
		if (work != null && work.size() > 0) {
			allPhones.addAll(work);
		}
		if (other != null && other.size() > 0) {
			allPhones.addAll(other);
		}
	}
	
	public final void asJSON(StringBuilder appendTo) throws Throwable {
		// For example, id 42 gives {"id":"42","delete":1}; the id is written as a quoted string.
		if (mForRemove) {
			appendTo.append("{\"id\":\"").append(id).append("\",\"delete\":1}");
		} else {
			// firstName and lastName are always present, while each list key appears only when
			// that list is non-empty.
			appendTo.append("{\"firstName\":\"").append(StringUtils.escapeForJSON(first_name))
				.append("\",").append("\"lastName\":\"").append(StringUtils.escapeForJSON(last_name)).append("\",")
				.append("\"localId\":\"").append(localId).append("\"");
			if (mobile.size() > 0) {
				appendTo.append(",\"mobile\":[");
				int len = mobile.size();
				for (int i = 0; i < len; i++) {
					appendTo.append("\"").append(StringUtils.escapeForJSON(mobile.get(i))).append("\"");
					if (i != len - 1) {
						appendTo.append(",");
					}
				}
				appendTo.append("]");
			}
			if (home.size() > 0) {
				appendTo.append(",\"home\":[");
				int len = home.size();
				for (int i = 0; i < len; i++) {
					appendTo.append("\"").append(StringUtils.escapeForJSON(home.get(i))).append("\"");
					if (i != len - 1) {
						appendTo.append(",");
					}
				}
				appendTo.append("]");
			}
			if (work.size() > 0) {
				appendTo.append(",\"work\":[");
				int len = work.size();
				for (int i = 0; i < len; i++) {
					appendTo.append("\"").append(StringUtils.escapeForJSON(work.get(i))).append("\"");
					if (i != len - 1) {
						appendTo.append(",");
					}
				}
				appendTo.append("]");
			}
			if (other.size() > 0) {
				appendTo.append(",\"other\":[");
				int len = other.size();
				for (int i = 0; i < len; i++) {
					appendTo.append("\"").append(StringUtils.escapeForJSON(other.get(i))).append("\"");
					if (i != len - 1) {
						appendTo.append(",");
					}
				}
				appendTo.append("]");
			}
			if (email.size() > 0) {
				appendTo.append(",\"email\":[");
				int len = email.size();
				for (int i = 0; i < len; i++) {
					appendTo.append("\"").append(StringUtils.escapeForJSON(email.get(i))).append("\"");
					if (i != len - 1) {
						appendTo.append(",");
					}
				}
				appendTo.append("]");
			}
			// JIDs whose name part, as returned by JID.getNameFromFullID, is not among this
			// contact's phones are listed under delete_jid.
			if (jid != null && jid.size() > 0) {
				JSONArray jidsToDelete = new JSONArray();
				for (String jidToCheck : jid) {
					if (!hasPhone(JID.getNameFromFullID(jidToCheck))) {
						jidsToDelete.put(jidToCheck);
					}
				}
				if (jidsToDelete.length() > 0) {
					appendTo.append(",\"delete_jid\":").append(jidsToDelete.toString());
				}
			}
			// New contacts carry no id; only merged ones name the server record they update.
			if (mAsModification) {
				appendTo.append(",\"id\":\"").append(id).append("\"");
			}
			appendTo.append("}");
		}
	}	
	
	public String serializeForDB() throws Throwable {

		// Uri fields go through CustomSerializer, so avatarUri is stored as null.
		if (mSerializer == null) {
			mSerializer = new GsonBuilder()
			.registerTypeAdapter(Uri.class, new CustomSerializer())
			.create();
		}
		String str = mSerializer.toJson(this);
		
		return str;		
	}
	
	public static PhoneBookContact deserializeFromDB(String str) throws Throwable {
		if (mDeserializer == null) {
			// A plain Gson is enough here because the stored avatar value is always null.
			mDeserializer = new Gson();
				
		}
		PhoneBookContact pbc = mDeserializer.fromJson(str, PhoneBookContact.class);
		
		return pbc;
	}

	// Uri values are written as JSON null
	private static class CustomSerializer implements JsonSerializer<Uri> {
		public CustomSerializer() {
		}
	
		@Override
		public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
			return JsonNull.INSTANCE;
		}
	}
	
	/**
	 * Builds the display name from the current first and last names on each call.
	 */
	public final String getFullName() {
	  return NameFormatter.getForDisplay(first_name, last_name).toString();
	}
	
   public final String getFirstName() {
      return first_name;
   }
   
   public final String getLastName() {
	 return last_name;
   }
	
	/**
	 * Lists are copied with ArrayList.clone, so later edits to this contact's lists do not change
	 * the snapshot; the phone, sort name and display name are computed once here and do not follow
	 * later renames.
	 */
	public ContactInfo asInfo() {
		ContactInfo ci = new ContactInfo();
		ci.mLocalId = localId;
		ci.mMobile = (ArrayList<String>)mobile.clone();
		ci.mHome = (ArrayList<String>)home.clone();
		ci.mWork = (ArrayList<String>)work.clone();
		ci.mOther = (ArrayList<String>)other.clone();
		ci.mEmail = (ArrayList<String>)email.clone();
		ci.mJids = (ArrayList<String>)jid.clone();
		ci.mPhone = getFirstPhone();
		ci.mName = this.first_name;
      ci.mSurname = this.last_name;
      ci.mSortName = NameFormatter.getForSort(this.first_name, this.last_name);
      ci.mDisplayName = NameFormatter.getForDisplay(this.first_name, this.last_name);
		return ci;
	}	

	/**
	 * Snapshot of a contact used by lists and search: getView draws a row, compareTo orders by
	 * sort name and matches filters by name, phone or email.
	 */
	public static class ContactInfo implements SearchableItem, AdapterRenderable, CompareBridge {

		public String	          mLocalId;
		private String            mPhone;
		private String            mName;
		private String            mSurname;
		/**
		 * Kept as a CharSequence from NameFormatter and turned into a String only when needed.
		 */
		private CharSequence      mDisplayName;
      private String            mSortName;
		public ArrayList<String>  mMobile;
		public ArrayList<String>  mHome;
		public ArrayList<String>  mWork;
		public ArrayList<String>  mOther;
		public ArrayList<String>  mEmail;
		public ArrayList<String>  mJids;

      public String getName() {
			return mName;
		}

      public String getSurname() {
			return mSurname;
		}

		public final boolean hasJid(String jid) {
			return mJids.contains(jid);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			// Assumes a non-empty sort name; an empty one makes charAt(0) throw.
			return getNameForCompare().charAt(0);
		}

		@Override
		public int getItemViewType() {
			return 0;
		}

		@Override
		public View getView(Context context, int position, View convertView,
				View parent, Object obj) {

			View contactView;

			// A recycled row is reused as is; only a newly inflated row gets its drawing cache
			// turned off when FastResources.MAX_AVAILABLE_MEMORY is 64 or less.
			if (convertView != null) {
				contactView = convertView;
			} else {
				contactView = View.inflate(context, R.layout.ft_contact_layout,
						null);
				if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {
					DrawingCacheSwitcher
							.disableDrawingCacheHierarchical(contactView);
				}
			}

			OverlayContainer oc = (OverlayContainer) contactView
					.findViewById(R.id.ft_contact_offline_overlay);
			AvatarViewer av = (AvatarViewer) contactView
					.findViewById(R.id.ft_avatar);
			TextView nameText = (TextView) contactView
					.findViewById(R.id.ft_name_label);
			View statusArea = contactView
					.findViewById(R.id.ft_status_area);
			// Rows are recycled, so every view state is reset here rather than relying on the
			// values it was inflated with.
			oc.setOverlayEnabled(false);
			
			// Without a phone there is nothing to look up, so the placeholder image is shown.
			if (mPhone != null) {
				// A pending friend request takes priority: the avatar shows that partner instead
				// of the phone-book photo.
				String requestJid = TalkContacts.getJidOfFriendRequest(this);
				if (!StringUtils.isEmpty(requestJid)) {
					av.setPartnerId(requestJid, false, false);	
				} else {
					Uri photoUri = PhoneBookCache.getPhotoUriByPhone(mPhone);
					// obj must be the list's BaseAdapter, because the cast fails for anything
					// else.
					Bitmap photo = PhotoLoader.getPhoto(photoUri, (BaseAdapter) obj, null);
					// While the photo is not yet available, the placeholder contact image fills
					// the avatar.
					if (photo == null) {
						photo = DummyImagesCache.DUMMY_CONTACT;
					}
						av.setImageBitmap(photo);
				}
				
			} else {
				av.setImageBitmap(DummyImagesCache.DUMMY_CONTACT);
			}
			
			// Contact rows never show a status line.
			statusArea.setVisibility(View.GONE);
			
			nameText.setText(mDisplayName);
			nameText.setTextColor(FastResources.getColor(R.color.ft_gray_labels));
			
			return contactView;
		}

		@Override
		public int compareTo(CompareBridge another) {
			String name1 = getNameForCompare();
			String name2 = another.getNameForCompare();

			return name1.compareToIgnoreCase(name2);
		}

		public final ArrayList<String> getAllPhones() {
			ArrayList<String> allPhones = new ArrayList<String>();
			if (mMobile != null && mMobile.size() > 0) {
				allPhones.addAll(mMobile);
			}
			if (mHome != null && mHome.size() > 0) {
				allPhones.addAll(mHome);
			}
			if (mWork != null && mWork.size() > 0) {
				allPhones.addAll(mWork);
			}
			if (mOther != null && mOther.size() > 0) {
				allPhones.addAll(mOther);
			}
			return allPhones;
		}

		@Override
		public final String getNameForCompare() {
         return mSortName;
		}

		public String getFullName() {
          return mDisplayName.toString();
      }
		
		@Override
		public final boolean matches(String searchPattern) {
			if (!mDisplayName.toString().toLowerCase().contains(searchPattern)) {
				for (String mobilePhone : mMobile) {
					if (mobilePhone.contains(searchPattern)) {
						return true;
					}
				}
				for (String homePhone : mHome) {
					if (homePhone.contains(searchPattern)) {
						return true;
					}
				}
				for (String workPhone : mWork) {
					if (workPhone.contains(searchPattern)) {
						return true;
					}
				}
				for (String otherPhone : mOther) {
					if (otherPhone.contains(searchPattern)) {
						return true;
					}
				}
				
				for (String email : mEmail) {
					if (email.contains(searchPattern)) {
						return true;
					}
				}
				
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Joins mobile, home, work, other, email and JID entries in that order, then the name, each
	 * followed by SEARCH_HASH_DIVIDER.
	 */
	public String buildSearchHash() {
        StringBuilder searchHash = new StringBuilder();

        if (mobile.size() > 0) {
            for (String data : mobile) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        if (home.size() > 0) {
            for (String data : home) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        if (work.size() > 0) {
            for (String data : work) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        if (other.size() > 0) {
            for (String data : other) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        if (email.size() > 0) {
            for (String data : email) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        if (jid.size() > 0) {
            for (String data : jid) {
                searchHash.append(data).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
            }
        }

        // For example, first name "Ann" with an empty last name and one mobile "123" gives
        // "123/%#$/Ann/%#$/"; when both names are empty, no name part is added.
        boolean isFirstNameEmpty = StringUtils.isEmpty(first_name);
        boolean isLastNameEmpty = StringUtils.isEmpty(last_name);
        if (!isFirstNameEmpty && !isLastNameEmpty) {
            searchHash.append(first_name).append(' ').append(last_name).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
        } else if (!isFirstNameEmpty && isLastNameEmpty) {
            searchHash.append(first_name).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
        } else if (isFirstNameEmpty && !isLastNameEmpty) {
            searchHash.append(last_name).append(PhoneBookContact.SEARCH_HASH_DIVIDER);
        }

        return searchHash.toString();
    }
}
