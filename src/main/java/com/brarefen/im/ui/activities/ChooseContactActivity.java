/*
 * Shows the full contact list so the user can pick one contact, and returns it to the caller as a
 * text extra in the result intent. A tap serializes the chosen entry into a JSON object wrapped in
 * a length-tagged "[extra ...]" envelope, then sets RESULT_OK and finishes. When a roster contact
 * also has a phone-book record, the phone-book data is used. Any other exit leaves mCanceled set,
 * so onDestroy reports RESULT_CANCELED. Search callbacks filter the same adapter, and onResume
 * rebuilds the list when the contacts-read permission changes.
 */
package com.brarefen.im.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseContactActivity extends TalkActivity {

	/**
	 * The caller receives RESULT_EXTRA in onActivityResult under request_code.
	 */
	public static void
	launch (TalkActivity parent, int request_code) {
		Intent  i = new Intent(parent, ChooseContactActivity.class);
		parent.startActivityForResult(i, request_code);
	}

	@Override
	public void
	onCreate (Bundle state) {
		super.onCreate(state);

		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_select_contact_window);

			initViews();

			// Remembers the permission state at start so onResume can detect a change.
			hasPermissions = PermissionsDialog.checkPermissions(null, true, Manifest.permission.READ_CONTACTS);
		}
	}

	@Override
	public void
	onDestroy(){
		super.onDestroy();
		if (mCanceled) {
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void
	onResume (){
		super.onResume();

		boolean has_contacts_permission = PermissionsDialog.hasPermission(Manifest.permission.READ_CONTACTS);
		// If READ_CONTACTS was granted or revoked while the screen was away, the phone-book cache
		// is refilled and a new adapter built, so phone-book entries appear or vanish.
		if (hasPermissions != has_contacts_permission) {
			hasPermissions = has_contacts_permission;
			PhoneBookCache.fillCache();
			initViews();
		}
	}

	@Override
	protected void
	onSearchStart() {
	}

	@Override
	protected void
	onSearch (String tag) {
		// A null tag, as sent by onSearchStop, clears the filter.
		mAdapter.performSearch(tag);
	}

	@Override
	protected void
	onSearchStop() {
		mAdapter.performSearch(null);
	}

	private void
	initViews(){
        SectionListView  list = (SectionListView)findViewById(R.id.ft_select_contact_list);

        // Builds a fresh adapter on each call, with service contacts and unread counters hidden;
        // initViews runs again from onResume.
        mAdapter = Contactlist.asNewAllContacts();
        mAdapter.setServiceContactVisibility(false);
        mAdapter.setParamShowUnreaded(false);

        list.setAdapter(mAdapter);
        list.setUseFloatingCategories(true);
        list.setScrollBarEnabled();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void
			onItemClick (AdapterView<?> adapter_view, View child, int index, long id) {
				
				AdapterRenderable object = mAdapter.getItem(index);
				Intent result = new Intent();
				
				result.putExtra(RESULT_EXTRA, buildExtra(object, null));
				setResult(RESULT_OK, result);

				// Clearing mCanceled keeps onDestroy from overwriting the OK result.
				mCanceled = false;
				finish();
			}
		});
	}

	public static final String RESULT_EXTRA = "selected_contact_extra";

	/**
	 * Serializes the chosen contact into a contact extra. The JSON payload may hold
	 * "firstName", "lastName", "avatar" and the arrays "mobile", "home", "work", "other" and "email".
	 * @return if null, error occured.
	 */
	private String
	buildExtra (Object adapter_object, String partner_id_if_present) {
		// A roster contact with a phone-book record under the same JID is serialized from that
		// record through a recursive call, so its names and all phone lists come from the phone
		// book. Any other object type throws.
		String  extra_data = null;
		if (adapter_object instanceof PhoneBookContact.ContactInfo) {
			extra_data = buildExtraFromPhonebookContact((PhoneBookContact.ContactInfo)adapter_object, partner_id_if_present);

		} else if (adapter_object instanceof TalkContacts.TalkContact.TalkContactInfo) {
			TalkContacts.TalkContact.TalkContactInfo  roster_info = (TalkContacts.TalkContact.TalkContactInfo)adapter_object;

			PhoneBookContact  c = PhoneBookManager.getContactWithJid(roster_info.getJID());
			if (c != null) {
				extra_data = buildExtra(c.asInfo(), roster_info.getJID());
			} else {
				extra_data = buildExtraFromRosterContact((TalkContacts.TalkContact.TalkContactInfo)adapter_object);
			}
		} else {
			throw new RuntimeException(adapter_object.getClass().getCanonicalName() + " instances is not supported");
		}
		return extra_data;
	}

	private String
	buildExtraFromRosterContact (TalkContacts.TalkContact.TalkContactInfo roster_info) {
		String  extra_data = null;
		try {
			String  jid = roster_info.getJID();
    		JSONObject  contact_json = new JSONObject();

    		// Raw name index 0 is used as the first name and index 1 as the last name.
    		String[]  full_name = roster_info.getRawName();
    		contact_json.put("firstName", full_name[0]);
    		contact_json.put("lastName",  full_name[1]);

			// The avatar URL is the files host plus "/avatars/" plus the stored path, and it is
			// added only when a path exists.
			String  avatar_path = VCardsBaseA.requestAvatarPath(jid);
			if (!StringUtils.isEmpty(avatar_path)) {
				String  avatar_url = "https://" + Addresses.getFilesDevHost() + "/avatars/" + avatar_path;
				contact_json.put("avatar", avatar_url);

    			prepareThumbnail(avatar_url, jid);
			}

			// Without phone-book data, the single mobile entry is the name part of the JID.
			contact_json.put("mobile", buildArray(JID.getNameFromFullID(jid)));

			String  json = contact_json.toString();
			// len is the JSON's character count: the JSON {"firstName":"A"} is 17 characters and
			// gives [extra ver="1" type="contact" len="17"]{"firstName":"A"}[/extra].
			extra_data = "[extra ver=\"1\" type=\"contact\" len=\"" + json.length() + "\"]" + json + "[/extra]";

		} catch (Throwable e) {
			//NOP, means 'error'
		}
		// Any failure while building, including JSON errors, yields null.
		return extra_data;
	}

	private String
	buildExtraFromPhonebookContact (PhoneBookContact.ContactInfo contact, String partner_id_if_present) {
		String  extra_data = null;
		try {
    		JSONObject  contact_json = new JSONObject();
    		contact_json.put("firstName", contact.getName());
    		contact_json.put("lastName",  contact.getSurname());

			// Only the first JID supplies the avatar.
			if (contact.mJids.size() > 0) {
				String  jid = contact.mJids.get(0);

    			String  avatar_path = VCardsBaseA.requestAvatarPath(jid);
    			if (!StringUtils.isEmpty(avatar_path)) {
    				String  avatar_url = "https://" + Addresses.getFilesDevHost() + "/avatars/" + avatar_path;
    				contact_json.put("avatar", avatar_url);

        			prepareThumbnail(avatar_url, jid);
    			}
			}
			// Each list becomes an array only when it has entries, so empty categories are left
			// out of the JSON.
			if (contact.mMobile.size() > 0) {
				contact_json.put("mobile", buildArray(contact.mMobile));
			}
			if (contact.mHome.size() > 0) {
				contact_json.put("home", buildArray(contact.mHome));
			}
			if (contact.mWork.size() > 0) {
				contact_json.put("work", buildArray(contact.mWork));
			}
			if (contact.mOther.size() > 0) {
				contact_json.put("other", buildArray(contact.mOther));
			}
			if (contact.mEmail.size() > 0) {
				contact_json.put("email", buildArray(contact.mEmail));
			}

			String  json = contact_json.toString();
			extra_data = "[extra ver=\"1\" type=\"contact\" len=\"" + json.length() + "\"]" + json + "[/extra]";
		} catch (Throwable e) {
			//NOP, means 'error'
		}
		return extra_data;
	}

	private void
	prepareThumbnail (String avatar_url, String partner_id) {
		// Caches the locally held avatar of partner_id under the URL source, so a thumbnail lookup
		// by that URL finds it.
		ThumbnailSource  source = new ThumbnailSource(avatar_url, ThumbnailSource.TYPE_URL);
		ThumbnailsCache.insertThumbnail(source, VCardsBaseA.requestAvatar(partner_id));
	}

	/**
	 * Copies values into a JSON array in list order.
	 */
	private JSONArray
	buildArray (ArrayList<String> values) {
		JSONArray  array_json = new JSONArray();
		for (int i = 0; i < values.size(); ++i) {
			array_json.put(values.get(i));
		}
		return array_json;
	}

	/**
	 * Wraps a single value in a one-element array, matching the array form used for the phone-book
	 * lists.
	 */
	private JSONArray
	buildArray (String value) {
		JSONArray  array_json = new JSONArray();
		array_json.put(value);
		return array_json;
	}

	private Contactlist.ContactsAdapter  mAdapter;
	/**
	 * Starts true, so any exit other than a tap counts as cancelled.
	 */
	private boolean            mCanceled = true;
	private boolean            hasPermissions = false;
}
