/*
 * Holds a contact as plain lists of phone numbers and emails, built from a JSON object, from a JID
 * plus a two-part name, or by copying another instance. removeDublicates strips every phone number
 * already present in a PhoneBookContact, and the remaining methods report on or format what is
 * left.
 */
package com.brarefen.im.utils.phonebook;

import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferredContact {

	public String mAvatarUrl;
	public String first_name;
	public String last_name;
	public ArrayList<String> mobile = new ArrayList<String>();
	public ArrayList<String> home = new ArrayList<String>();
	public ArrayList<String> work = new ArrayList<String>();
	public ArrayList<String> other = new ArrayList<String>();
	public ArrayList<String> email = new ArrayList<String>();
	
	/**
	 * Copies into this instance's own fresh lists, so later changes to either contact's lists do
	 * not affect the other; the String elements themselves are shared.
	 */
	public TransferredContact(TransferredContact another) {
		mAvatarUrl = another.mAvatarUrl;
		
		first_name = another.first_name;
		last_name = another.last_name;
		
		mobile.addAll(another.mobile);
		home.addAll(another.home);
		work.addAll(another.work);
		other.addAll(another.other);
		email.addAll(another.email);
	}
	
	/**
	 * name must have at least two elements; a null last name becomes "". The name part of the JID
	 * taken by JID.getNameFromFullID is stored as the only mobile number.
	 */
	public TransferredContact(final String jid, final String[] name) {
		first_name = name[0];
		last_name = name[1];
		mAvatarUrl = "";
		
		if (last_name == null) last_name = "";
		mobile.add(JID.getNameFromFullID(jid));
	}
	
	public TransferredContact(JSONObject entry) {
		first_name = entry.optString("firstName");
		last_name = entry.optString("lastName");
		// Without an "avatar" key this is "" and hasAvatar returns false.
		mAvatarUrl = entry.optString("avatar");
		
		if (last_name == null) last_name = "";
		appendData(entry.optJSONArray("mobile"), mobile);
		appendData(entry.optJSONArray("home"), home);
		appendData(entry.optJSONArray("work"), work);
		appendData(entry.optJSONArray("other"), other);
		appendData(entry.optJSONArray("email"), email);
	}
	
	/**
	 * Picks the first entry from mobile, then home, then work, then other; email is never
	 * considered, and null means there are no phones at all.
	 */
	public String getFirstPhone() {
		return mobile.size() > 0 ? mobile.get(0) : home.size() > 0 ? 
				home.get(0) : work.size() > 0 ? work.get(0) : other.size() > 0 ? other.get(0) : null;
	}
	
	/**
	 * A null array (key absent) adds nothing; each element is added through optString, so
	 * non-string values are stored as text.
	 */
	private void appendData(final JSONArray array, ArrayList<String> list) {
		if (array != null) {
			final int length = array.length();
			for (int i=0; i<length; i++) {
				list.add(array.optString(i));
			}
		}
	}
	
	/**
	 * Removes from each of this contact's four phone lists every number that also appears in any
	 * of the other contact's four phone lists. Matching is exact string equality, so "+1555" and
	 * "1555" are treated as different.
	 */
	public void removeDublicates(final PhoneBookContact contact) {
		removeDublicates(mobile, contact.mobile);
		removeDublicates(mobile, contact.work);
		removeDublicates(mobile, contact.home);
		removeDublicates(mobile, contact.other);

		removeDublicates(work, contact.mobile);
		removeDublicates(work, contact.work);
		removeDublicates(work, contact.home);
		removeDublicates(work, contact.other);
		
		removeDublicates(home, contact.mobile);
		removeDublicates(home, contact.work);
		removeDublicates(home, contact.home);
		removeDublicates(home, contact.other);

		removeDublicates(other, contact.mobile);
		removeDublicates(other, contact.work);
		removeDublicates(other, contact.home);
		removeDublicates(other, contact.other);
	}
	
	private void removeDublicates(ArrayList<String> in, ArrayList<String> what) {
		String item;
		for (int i=0; i<what.size(); i++) {
			item = what.get(i);
			for (int j=0; j<in.size(); j++) {
				if (in.get(j).equals(item)) {
					// j is decremented because remove shifts the next element into slot j; without
					// this, consecutive duplicates would be skipped, and with it every copy is
					// removed.
					in.remove(j--);
				}
			}
		}
	}
	
	public CharSequence getDisplayName() {
		return NameFormatter.getForDisplay(first_name, last_name);
	}
	
	public String getDisplayNameString() {
		return NameFormatter.getForDisplayString(first_name, last_name);
	}
	
	public boolean hasAvatar() {
		return !StringUtils.isEmpty(mAvatarUrl);
	}
	
	public boolean hasPhones() {
		return mobile.size() > 0 || home.size() > 0 || work.size() > 0 || other.size() > 0;
	}
	
	public boolean hasEmails() {
		return email.size() > 0;
	}
	
	/**
	 * Builds the copy through the copy constructor, so each list is new while the strings are
	 * shared.
	 */
	@Override
	public TransferredContact clone() {
		return new TransferredContact(this);
	}
}
