/*
 * Shows a dialog that lists the phone numbers and email addresses of one phonebook contact and
 * reports the tapped entry to a listener. show stores a title resource id and the contact's local
 * id in the fragment arguments. onCreateView resolves the contact through PhoneBookCache, builds
 * the header, and fills the list with an InviteInfo adapter. InviteInfo flattens the contact into
 * rows, putting a disabled divider after each one. A tap dismisses the dialog and passes the
 * InviteEntry to the listener, whose mData holds the raw number or address and whose mIsPhone
 * tells which it is.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;

public class InviteListDialog extends BaseSimpleDialog<InviteListDialog.OnItemClickListener> {

	private static final String ARG_TITLE = "title", ARG_CONTACT_ID = "contact_id";
	
	/**
	 * Only ids are put in the arguments, so the contact is looked up again each time the view is
	 * created. This also happens when the fragment is recreated.
	 */
	public static void show(TalkActivity parent, int title, String contactId) {
		InviteListDialog 	di = new InviteListDialog();
		Bundle				bu = new Bundle();
		
		bu.putInt(ARG_TITLE, title);
		bu.putString(ARG_CONTACT_ID, contactId);
		di.setArguments(bu);
		di.show(parent.getSupportFragmentManager(), null);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Context 		context = getActivity();
		Bundle			args = getArguments();
		PhoneBookContact contact =	PhoneBookCache.getContactByLocalId(args.getString(ARG_CONTACT_ID));
		
		// If the contact is no longer in the cache, the dialog closes itself and supplies no view.
		if (contact == null) {
			dismiss();
			return null;
		}
		
		View			base = View.inflate(context, R.layout.ft_dialog_invite_list, null);
		
		TextView title_label = (TextView)base.findViewById(R.id.ft_dialog_title);		
		String title = FastResources.getString(args.getInt(ARG_TITLE));
		title_label.setText(title);
		// An empty title string hides the title, and the next line gives the title divider the
		// same visibility.
		title_label.setVisibility(StringUtils.isEmpty(title) ? View.GONE :	View.VISIBLE);
		
		base.findViewById(R.id.ft_dialog_title_divider).setVisibility(title_label.getVisibility());
		
		ListView	 list = (ListView)base.findViewById(R.id.ft_user_info_entries);
		
		// The list's own divider is turned off because the adapter inserts its own divider rows.
		list.setDivider(null);
		list.setAdapter	(new InviteInfo(contact));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapter_view, View child, int index, long id) {
				// Skipped while the activity is saving its state, because dismissing a fragment
				// then is not allowed.
				if (!((TalkActivity)getActivity()).isSavingState()) {
					dismiss();
					// The item passed on is an InviteEntry. Divider rows never reach this point
					// because they are disabled.
					getListener().onItemClick(adapter_view.getAdapter().getItem(index));
				}
			}
		});
		
		return base;
	}
	
	public interface OnItemClickListener {
		void onItemClick(Object item);
	}
	
	public static class InviteInfo extends BaseAdapter {

		private ArrayList<AdapterRenderable> mList;
		
		/**
		 * Rows are built in a fixed order: mobile, home, work, other, then emails, each followed
		 * by a divider. For example, one mobile number and one email give four rows: mobile,
		 * divider, email, divider.
		 */
		private InviteInfo(PhoneBookContact contact) {
			mList = new ArrayList<AdapterRenderable>();
			
			// When hasPhones is true, all four phone lists are iterated with no null check, so
			// none of them may be null.
			if (contact.hasPhones()) {								
				ArrayList<String> 	phones =	contact.mobile;
				String 				category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_mobile).toString();
				
				for (int i = 0; i < phones.size(); i++) {
					// The formatted number is shown, and the raw number is kept as the entry's
					// data.
					mList.add(new InviteEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)), phones.get(i)));					
					putDivider();
				}
				
				
				phones =	contact.home;
				category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_home).toString();
				
				for (int i = 0; i <	phones.size(); i++)	{
					mList.add(new InviteEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)), phones.get(i)));					
					putDivider();
				}
				
				
				phones =	contact.work;
				category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_work).toString();
				
				for (int i = 0; i < phones.size(); i++) {
					mList.add(new InviteEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)), phones.get(i)));					
					putDivider();					
				}
				
				
				phones =	contact.other;
				category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_other).toString();
				
				for (int i = 0; i < phones.size(); i++) {
					mList.add(new InviteEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)), phones.get(i)));
					putDivider();
				}
			}
			
			
			if (contact.hasEmails()) {								
				ArrayList<String>	emails = contact.email;
				
				for (int i = 0; i <	emails.size(); i++)	{
					// For email, the same string is both shown and returned. With no name set,
					// getView shows a fixed email label.
					mList.add(new InviteEntry(emails.get(i), emails.get(i)));									
					putDivider();
				}
			}

			
			notifyDataSetChanged();
		}
		
		public void putDivider() {
			mList.add(new InviteEntry());
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each row, which keeps divider rows
		 * from being tapped.
		 */
		@Override public boolean areAllItemsEnabled() {
			return false;
		}

		@Override public boolean isEnabled(int position) {			
			return mList.get(position).isEnabled(position);
		}

		@Override public int getCount() {
			return mList.size();
		}

		@Override public AdapterRenderable getItem(int position) {
			return mList.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}
		
		@Override public int getViewTypeCount() {
			return 3;
		}

		@Override public int getItemViewType(int position) {
			return getItem(position).getItemViewType();
		}
			
		@Override public View getView(int position, View cached_view, ViewGroup parent) {
			// Each entry draws its own row, using the application context.
			return getItem(position).getView(TalkApplication.INSTANCE, position, cached_view, parent, this);
		}
		
		/**
		 * The constructor used decides the kind of row: divider, phone or email. mData and
		 * mIsPhone are public so the listener can read them.
		 */
		public static class InviteEntry implements AdapterRenderable {

			private String mName;
			
			private String mValue;
			
			public String mData;
			
			public boolean mIsPhone;

			private boolean mIsDivider;

		    @Override public boolean isEnabled(int position) {
		    	return !mIsDivider;
		    }

		    @Override public char firstCharOfName() {
		        return 0;
		    }
		    
			@Override public int getItemViewType() {
				return 0;
			}

			private InviteEntry() { //divider
				mIsDivider = true;
			}
			
			private InviteEntry(String name, String value, String data) { //phone entry
				mName = 	name;
				mValue = 	value;
				mData =		data;
				mIsPhone =	true;
				mIsDivider = false;
			}
			
			private InviteEntry(String value, String data) { //mail entry
				mValue = 	value;
				mData =		data;
				mIsPhone =	false;
				mIsDivider = false;
			}
			
			@Override public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
				// Every entry uses the same layout, so any recycled row can be reused. All fields
				// are set again below, so nothing carries over from an earlier divider or entry.
				View 			view = cached_view != null ? cached_view : View.inflate(context, R.layout.ft_user_invite_entry, null);
				LinearLayout	info = (LinearLayout)view.findViewById(R.id.ft_info_layout);
				TextView		name = (TextView)view.findViewById(R.id.ft_name_label);
				TextView		value = (TextView)view.findViewById(R.id.ft_value_label);
				View			divider = view.findViewById(R.id.ft_divider);
				
				// A divider row hides the name and value block and shows only the divider line.
				info.setVisibility(mIsDivider ? View.GONE : 	View.VISIBLE);
				divider.setVisibility(mIsDivider ? View.VISIBLE : 	View.GONE);
				
				name.setText(mName);
				value.setText(mValue);
				
				// Divider rows also reach this branch, but their text is hidden.
				if (!mIsPhone)
					name.setText(FastResources.getString(R.string.ft_invite_email));
				
				return view;
			}
			
		}
		
	}
}
