/*
 * Lets the user tick phone numbers and e-mail addresses from the cached phone book and invite them
 * in one batch. ListAdapter flattens each contact into one row per unique number or address and
 * sorts favourites first. It then builds the visible list with letter and Favorites separator rows
 * and an optional search filter. The checked set is keyed by raw number or address and is kept
 * across recreation through the saved state. Pressing Invite splits the checked values into phones
 * and e-mails. Phones may first pass through a one-time SMS warning dialog before an SMS compose
 * screen opens, e-mails go to InviteBuffer, and the screen finishes.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.InviteBuffer;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the dialog listener so that OK on the SMS warning hands the pending invite lists back
 * through onOk.
 */
public class InviteContactsActivity extends TalkActivity implements OkCancelDialog.OnDialogActionListener
{
	private static final String TAG = "InviteContactsActivity";
	
	/**
	 * Ties the SMS warning dialog to onOk; any other request code is ignored there.
	 */
	private static final int REQUEST_SEND_INVITE = 8753;
	
	private static final String BUNDLE_EMAILS = "emails";
	private static final String BUNDLE_PHONES = "phones";
	
	/**
	 * Stays true until the user confirms the warning once; after that, SMS invites go straight
	 * through.
	 */
	private static final String SMS_WARN_SETTINGS_KEY = "contacts_invite_sms_warn";
		
	private ListAdapter mAdapter;
	
	public static void launch(Activity parent_sa)
	{
		Intent i = new Intent(parent_sa, InviteContactsActivity.class);
		parent_sa.startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle st)
	{
		// Subscribes to phone book cache updates so onSignal can rebuild the rows while the screen
		// is open.
		super.onCreate(st, new int[]{Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED});
		
		setContentView(R.layout.ft_invite_contacts_window);
		
		SectionListView lv = (SectionListView)findViewById(R.id.ft_list);
		lv.setUseFloatingCategories(true);
		
		findViewById(R.id.ft_invite_check_all).setVisibility(View.GONE);
		
		// выбор по нажатию на всю строку
		mAdapter = new ListAdapter(this, st == null);
		// Starred contacts are pre-checked only on a fresh start with no saved state. On
		// recreation the saved checked set is restored in onRestoreInstanceState instead.
		lv.setAdapter(mAdapter);
		
		lv.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					// Toggles by raw number or address rather than by position. The button label
					// is refreshed after every toggle.
					ListAdapter.Item item = mAdapter.getItemAt(pos);
					if (mAdapter.isChecked(item.mRawData))
					{
						mAdapter.setUnchecked(item.mRawData);
					}
					else
					{
						mAdapter.setChecked(item.mRawData);
					}
										
					updateInviteButton();
				}
			}
		);
		
		// On recreation the button is updated in onRestoreInstanceState, after the checked set is
		// back.
		if (st == null)
		{
			updateInviteButton();
		}
		
		findViewById(R.id.ft_invite_button).setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ListAdapter adapter = mAdapter;
					
					int count = adapter.getCheckedCount();
					// Does nothing when no entry is checked; updateInviteButton keeps the button
					// disabled in that state.
					if (count != 0)
					{
						String[] check_array = adapter.getChecked();
						
						List<InviteBuffer.Info> phones = new ArrayList<InviteBuffer.Info>();
						List<InviteBuffer.Info> emails = new ArrayList<InviteBuffer.Info>();
						for (String data : check_array)
						{
							if (StringUtils.isAllDigits(data))
							{
								phones.add(new InviteBuffer.Info(adapter.mItemsNames.get(data), data));
							}
							else
							{
								emails.add(new InviteBuffer.Info(adapter.mItemsNames.get(data), data));
							}
						}
						
						if (LOG.isLogEnabled()) LOG.DO(TAG, "Invite data is " + phones.size() + " phones and " + emails.size() + " emails");
						
						// The warning appears only when at least one phone is selected; with only
						// e-mails the invite proceeds at once.
						if (SettingsManager.getBooleanSetting(SMS_WARN_SETTINGS_KEY, true) && phones.size() > 0)
						{
							// списки возвращаются в onOk() через payload диалога
							Bundle invite_data = new Bundle();
							invite_data.putParcelableArrayList(BUNDLE_PHONES, (ArrayList)phones);
							invite_data.putParcelableArrayList(BUNDLE_EMAILS, (ArrayList)emails);
							new OkCancelDialog.Builder(InviteContactsActivity.this, true)
								.setTitle(R.string.ft_warning_dialog_title)
								.setMessage(R.string.ft_send_sms_warning)
								.setRequestCode(REQUEST_SEND_INVITE)
								.setPayload(invite_data)
								.show();
						}
						else
						{
							proceedInvite(phones, emails);
						}
					}
				}
			}
		);
	}
	
	@Override
	public void onSaveInstanceState(Bundle st) 
	{
	    super.onSaveInstanceState(st);

	    // save checked items
	    st.putStringArray("checked", mAdapter.getChecked());
	}

	@Override
	public void onRestoreInstanceState(Bundle st) 
	{
	    super.onRestoreInstanceState(st);

	    // Saved values are merged into the set left by fill(false), which pre-checked nothing on
	    // recreation.
	    mAdapter.restoreChecked(st.getStringArray("checked"));
	    updateInviteButton();
	}

	@Override
	protected void onSearch(String filter_s)
	{
		// Filtering rebuilds only the visible list; the sorted item list and the checked set stay
		// untouched.
		mAdapter.setFilter(filter_s);
	}
	
	@Override
	protected void onSearchStop()
	{
		mAdapter.setFilter(null);
	}
	
	/**
	 * With anything checked the button is enabled and shows a count suffix, for example 3 checked
	 * gives the label followed by ' (3)'. Otherwise it is disabled, shows the plain label and
	 * switches text colour.
	 */
	private void updateInviteButton()
	{
		Button btn = (Button)findViewById(R.id.ft_invite_button);
		
		int count = mAdapter.getCheckedCount();
		
		if (count > 0)
		{
			btn.setEnabled(true);
			btn.setTextColor(0xFFFFFFFF);
			btn.setText(FastResources.getString(R.string.ft_invite_window_invite_btn) + " (" + StringUtils.intToString(count) + ")");
		}
		else
		{
			btn.setEnabled(false);
			btn.setTextColor(0xFF33B5E5);
			btn.setText(FastResources.getString(R.string.ft_invite_window_invite_btn));
		}
	}
	
	@Override
	public void onSignal(int signal, Object... args)
	{
		switch (signal)
		{
			case Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED:
			{
				if (mAdapter != null)
				{
					// Rebuilds the rows from the fresh cache without default checking, and keeps
					// the user's current checked set.
					mAdapter.fill(false);
				}
				
				break;
			}
		}
	}

	/**
	 * Keeps three layers. mItems holds all rows, sorted. mFinalItems holds the filtered rows plus
	 * separator labels, and is what the list shows. mChecked holds the selected raw values and is
	 * read by every row.
	 */
	private static class ListAdapter extends BaseAdapter implements SectionListView.SectionProvider
	{
		private class Item implements Comparable<Item>, AdapterRenderable
		{
			private static final int TYPE_MOBILE = 0;
			private static final int TYPE_HOME = 1;
			private static final int TYPE_WORK = 2;
			private static final int TYPE_OTHER = 3;
			private static final int TYPE_EMAIL = 4;
			
			private String mName;
			private String mRawData;
			private String mDisplayData;
			private int mType;
			private String mSearchData;
			private boolean mStarred;
			
			/**
			 * Phone numbers get a formatted display string, while e-mails are shown as they are.
			 * The search key is the name plus the raw value, in lower case.
			 */
			private Item(String name_s, String data_s, int type, boolean starred)
			{
				mName = name_s;
				mRawData = data_s;
				mType = type;
				mStarred = starred;
				
				if (type != TYPE_EMAIL)
				{
					mDisplayData = PhoneFormatter.formatPhone(data_s);
				}
				else
				{
					mDisplayData = data_s;
				}
				
				mSearchData = mName + mRawData;
				mSearchData = mSearchData.toLowerCase();
			}
			
			/**
			 * Starred rows sort before unstarred ones. Ties break by name, then by display data,
			 * both case-insensitive. Example: starred 'Zed' comes before unstarred 'Amy', and two
			 * 'Amy' rows are ordered by their formatted numbers.
			 */
			@Override
			public int compareTo(Item item2)
			{
				int result;
				if (mStarred && !item2.mStarred)
				{
					result = -1;
				}
				else if (!mStarred && item2.mStarred)
				{
					result = 1;
				}
				else
				{
					result = mName.compareToIgnoreCase(item2.mName);
					if (result == 0)
					{
						result = mDisplayData.compareToIgnoreCase(item2.mDisplayData);
					}
				}
				
				return result;
			}
			
			@Override
			public boolean isEnabled(int position)
			{
				return true;
			}
			
			/**
			 * Supplies the letter for section labels; a first character that is not a letter maps
			 * to '#'. The name must be non-empty, or charAt(0) throws.
			 */
			@Override
			public char firstCharOfName()
			{
				char c = mName.charAt(0);
				if (!Character.isLetter(c))
				{
					c = '#';
				}
				
				return c;
			}
			
			@Override
			public int getItemViewType()
			{
				return 0;
			}

			@Override
			public View getView(Context context, int position, View view, View parent, Object adapter)
			{
				if (view == null)
				{
					// Inflates with the adapter's stored context, not the context argument; a
					// recycled view is reused as passed in.
					view = View.inflate(mContext, R.layout.ft_invite_contacts_item, null);
				}
								
				TextView tv;
				CheckBox check;
				
				tv = (TextView)view.findViewById(R.id.ft_name);
				tv.setText(mName);
				
				tv = (TextView)view.findViewById(R.id.ft_phone);
				tv.setText(mDisplayData);
				
				tv = (TextView)view.findViewById(R.id.ft_type);
				String s = null;
				switch(mType)
				{
					case Item.TYPE_MOBILE:
					{
						s = FastResources.getString(R.string.ft_user_info_screen_phone_type_mobile);
						break;
					}
					case Item.TYPE_HOME:
					{
						s = FastResources.getString(R.string.ft_user_info_screen_phone_type_home);
						break;
					}
					case Item.TYPE_WORK:
					{
						s = FastResources.getString(R.string.ft_user_info_screen_phone_type_work);
						break;
					}
					case Item.TYPE_OTHER:
					{
						s = FastResources.getString(R.string.ft_user_info_screen_phone_type_other);
						break;
					}
					case Item.TYPE_EMAIL:
					{
						s = "E-mail";
						break;
					}
				}
				tv.setText(s);
				
				check = (CheckBox)view.findViewById(R.id.ft_check);
				// The checkbox is read from the checked set on every bind, so changing the set and
				// calling notifyDataSetChanged is enough to redraw it.
				check.setChecked(mChecked.contains(mRawData));
				
				return view;
			}
		}
		
		/**
		 * Maps each raw number or address to the contact's display name; the Invite handler uses
		 * it to build its entries.
		 */
		private Map<String, String> mItemsNames = new HashMap<String, String>();
		private List<Item> mItems = new ArrayList<Item>();
		private List<AdapterRenderable> mFinalItems = new ArrayList<AdapterRenderable>();
		/**
		 * Keys are raw numbers or addresses, not row positions, so they stay valid across
		 * filtering, sorting and refills.
		 */
		private Set<String> mChecked = new HashSet<String>();
		private Context mContext;
		private String mFilter;
		
		private ListAdapter(Context context, boolean set_default_checked)
		{
			mContext = context;
			fill(set_default_checked);
		}
		
		private void setFilter(String filter_s)
		{
			mFilter = filter_s;
			fillFinal();
		}
		
		public int getCheckedCount()
		{
			return mChecked.size();
		}
		
		public String[] getChecked()
		{
			return mChecked.toArray(new String[mChecked.size()]);
		}
		
		public void restoreChecked(String[] info_ids)
		{
			Collections.addAll(mChecked, info_ids); 
		}
		
		/**
		 * Rebuilds mItems and mItemsNames from PhoneBookCache but never clears mChecked, so
		 * selections survive a refill.
		 */
		private void fill(boolean set_default_checked)
		{
			List<Item> items = mItems;
			Map<String, String> items_names = mItemsNames;
			Set<String> checked = mChecked;
			
			// Shared across all contacts and all types, so a number or address listed twice yields
			// one row, owned by the first contact and type seen. Example: if two contacts both
			// list 123, only the first gets a row.
			Set<String> deduplicate_helper = new HashSet<String>();
			
			Set<String> starred_lookups = PhoneBookCache.getStarred();
						
			items.clear();
			items_names.clear();
			
			List<PhoneBookContact> contacts = PhoneBookCache.getAll();
				
			int starred_count = 0;
			for (PhoneBookContact contact : contacts)
			{
				String name = NameFormatter.getForDisplayString(contact.first_name, contact.last_name);
				List<String> mobile = contact.mobile;
				List<String> home = contact.home;
				List<String> work = contact.work;
				List<String> other = contact.other;
				List<String> emails = contact.email;
				
				boolean starred = starred_lookups.contains(contact.localId);
				// Default checking applies only when requested and only to starred contacts, and
				// then marks every one of their numbers and addresses.
				boolean check = set_default_checked && starred;
				
				if (starred)
				{
					starred_count++;
				}
				
				for (String s : mobile)
				{
					if (!deduplicate_helper.contains(s))
					{
						deduplicate_helper.add(s);
						items.add(new Item(name, s, Item.TYPE_MOBILE, starred));
						items_names.put(s, name);
						if (check)
						{
							checked.add(s);
						}
					}
				}
				for (String s : home)
				{
					if (!deduplicate_helper.contains(s))
					{
						deduplicate_helper.add(s);
						items.add(new Item(name, s, Item.TYPE_HOME, starred));
						items_names.put(s, name);
						if (check)
						{
							checked.add(s);
						}
					}
				}
				for (String s : work)
				{
					if (!deduplicate_helper.contains(s))
					{
						deduplicate_helper.add(s);
						items.add(new Item(name, s, Item.TYPE_WORK, starred));
						items_names.put(s, name);
						if (check)
						{
							checked.add(s);
						}
					}
				}
				for (String s : other)
				{
					if (!deduplicate_helper.contains(s))
					{
						deduplicate_helper.add(s);
						items.add(new Item(name, s, Item.TYPE_OTHER, starred));
						items_names.put(s, name);
						if (check)
						{
							checked.add(s);
						}
					}
				}
				for (String s : emails)
				{
					if (!deduplicate_helper.contains(s))
					{
						deduplicate_helper.add(s);
						items.add(new Item(name, s, Item.TYPE_EMAIL, starred));
						items_names.put(s, name);
						if (check)
						{
							checked.add(s);
						}
					}
				}
			}
			// Sorting puts all starred items at the front, which fillFinal relies on to place the
			// Favorites label.
			Collections.sort(items);
			
			fillFinal();
		}
		
		/**
		 * Copies mItems, then walks the copy, removing rows that fail the filter and inserting
		 * label rows. The index i is adjusted after each removal or insertion so the loop keeps
		 * its place.
		 */
		private void fillFinal()
		{
			String filter = mFilter;
			boolean filter_is_empty = StringUtils.isEmpty(filter);
			
			char last_char = 0;
			
			List<AdapterRenderable> main_items = mFinalItems;
			
			main_items.clear();
			main_items.addAll(mItems);
			
			for (int i = 0; i < main_items.size(); i++)
			{
				AdapterRenderable item = main_items.get(i);
				
				if (item instanceof Item)
				{
					Item main_item = (Item)item;
					
					// filter
					if (!filter_is_empty)
					{
						// Substring match against the lower-cased name plus raw value.
						if (!main_item.mSearchData.contains(filter))
						{							
							main_items.remove(i--);
							continue;
						}
					}
					
					if (main_item.mStarred)
					{
						// Starred rows come first after sorting, so only the first surviving row,
						// if starred, gets the Favorites label. Starred rows never get letter
						// labels.
						if (i == 0)
						{
							main_items.add(i++, new LabelSeparatorPadd(FastResources.getString(R.string.ft_chats_category_favorites)));
						}
						continue;
					}
				}
				
				// section
				char c = Character.toUpperCase(item.firstCharOfName());
				// A letter label is inserted whenever the upper-cased first character changes.
				// Example: Ann, Bea, Bob give [A, Ann, B, Bea, Bob].
				if (c != last_char)
				{
					last_char = c;
					main_items.add(i++, new LabelSeparatorPadd(String.valueOf(c)));
				}
			}
			
			// removing section if no other items in it
			if (main_items.size() == 1)
			{
				main_items.clear();
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Returns false at the first unchecked item; returns true for an empty list.
		 */
		private boolean isAllSelected()
		{
			boolean all_selected = true;
			for (Item item : mItems)
			{
				if (!mChecked.contains(item.mRawData))
				{
					all_selected = false;
					break;
				}
			}
			
			return all_selected;
		}
		
		/**
		 * Replaces the checked set with every item's raw value, including items hidden by the
		 * current filter.
		 */
		private void selectAll()
		{
			Set<String> checked = mChecked;
			checked.clear();
			for (Item item : mItems)
			{
				checked.add(item.mRawData);
			}
			
			notifyDataSetChanged();
		}
		
		private void deselectAll()
		{
			mChecked.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Indexes the visible list; the cast requires the position to hold an item row, not a
		 * label.
		 */
		private Item getItemAt(int position)
		{
			return (Item)mFinalItems.get(position);
		}
		
		private boolean isChecked(String data)
		{
			return mChecked.contains(data);
		}
		
		/**
		 * Notifies only when the set actually changes, so repeated calls do not redraw the list.
		 */
		private void setChecked(String data)
		{
			if (!mChecked.contains(data))
			{
				mChecked.add(data);
				notifyDataSetChanged();
			}
		}
		
		private void setUnchecked(String data)
		{
			if (mChecked.contains(data))
			{
				mChecked.remove(data);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return mFinalItems.size();
		}
		

		@Override
		public AdapterRenderable getItem(int position)
		{
			return mFinalItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			return getItem(position).getView(mContext, position, view, parent, this);
		}

		@Override
		public boolean hasSections()
		{
			return false;
		}

		@Override
		public String getSectionLabel(int position)
		{
			return null;
		}

		/**
		 * Label rows are recognised as the positions that report themselves not enabled.
		 */
		@Override
		public boolean itIsSection(int position)
		{
			return !isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(final int position)
		{
			return getItem(position).isEnabled(position);
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItem(position).getItemViewType();
		}

		@Override
		public int useCategoriesFromAdapter()
		{
			return 0;
		}

		@Override
		public int getCategoryTopOffset()
		{
			return 0;
		}

		@Override
		public View getSectionView(int position, View view, ViewGroup parent)
		{
			return null;
		}
	}
	
	@Override
	public void onOk(int request_code, Bundle payload)
	{
		// Confirming turns the warning off for later invites, then continues with the lists
		// carried in the dialog payload.
		switch (request_code)
		{
			case REQUEST_SEND_INVITE:
			{
				SettingsManager.putBoolean(SMS_WARN_SETTINGS_KEY, false);
				
				// Both keys were filled by the Invite click handler before the dialog was shown.
				List<InviteBuffer.Info> phones = payload.getParcelableArrayList(BUNDLE_PHONES);
				List<InviteBuffer.Info> emails = payload.getParcelableArrayList(BUNDLE_EMAILS);
				proceedInvite(phones, emails);
				
				break;
			}
		}
	}

	@Override
	public void onCancel(int request_code, Bundle payload)
	{
		// nothing to do
	}

	/**
	 * Logs the counts, opens one SMS composer for all phones, queues the e-mails and then finishes
	 * the screen, whether or not an SMS app was found.
	 */
	private void proceedInvite(List<InviteBuffer.Info> phones, List<InviteBuffer.Info> emails)
	{
		CustomEventParams ev_params = new CustomEventParams();
		ev_params.putInteger("PhoneCount", phones.size());
		ev_params.putInteger("MailCount", emails.size());
		DevToDev.customEvent("Invite selected contacts", ev_params);
		
		if (phones.size() > 0)
		{
			StringBuilder buf = new StringBuilder();
	        for (InviteBuffer.Info data : phones)
	        {
	        	// Each number gets a leading plus and a trailing comma, and the last comma is then
	        	// removed. Example: 123 and 456 give '+123,+456'.
	        	buf.append('+').append(data.mData).append(',');
	        }
	        buf.delete(buf.length() - 1, buf.length());
	        
	        Intent i_sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + buf.toString()));
	        
	        String invite_text = InviteHelper.getInviteTextForSMS();
	        
	        // разные SMS-приложения берут текст из разных полей
	        i_sms.putExtra(Intent.EXTRA_TEXT, (CharSequence)invite_text);
	        i_sms.putExtra("android.intent.extra.TEXT", invite_text);
	        i_sms.putExtra("sms_body", invite_text);
			
	        try
	        {
	    		// If no app handles smsto, the phone part is skipped silently and the e-mail part
	    		// still runs.
	    		startActivity(i_sms);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	// no activity can handle this
	        }
		}
		
		if (emails.size() > 0)
		{
			// E-mails are handed to InviteBuffer, and a send is attempted at once.
			InviteBuffer.putData(emails, 1);
			InviteBuffer.tryToSend();
		}
		
		finish();
	}
}
