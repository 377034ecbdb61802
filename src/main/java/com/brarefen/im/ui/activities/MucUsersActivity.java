/*
 * Lets the user edit who belongs to one group chat room, then apply all edits together. A list
 * shows current members and other contacts, each with a button to invite or remove them. The Done
 * button, or Yes in the back dialog, sends the pending invites and removals in one modifyUsers
 * call. Edits are kept as JID lists: mInvited and mKicked hold the pending operations,
 * mBeforeChanges the members at first open and mAfterChanges the edited list, and comparing the
 * last two drives Done and the unsaved-changes prompt. The inner adapter rebuilds its rows from
 * room members and contacts on room and contact signals, filtered by the search text, and all the
 * lists and flags go through the instance state.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.interfaces.Searchable;
import com.brarefen.im.data.interfaces.SearchableItem;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.StatusView;
import com.brarefen.im.ui.dialogs.YesNoCancelDialog;
import com.brarefen.im.utils.ArrayUtils;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MucUsersActivity extends TalkActivity implements YesNoCancelDialog.OnDialogActionListener
{
	/**
	 * Member cap, shown as the subtitle's denominator; adding a new user is refused once the
	 * edited list holds exactly this many.
	 */
	private static final int MAX_USERS_COUNT = 50; 
	
	/**
	 * JIDs to invite when changes are applied; addToUsers moves a JID here from mKicked and
	 * removeFromUsers does the reverse, so the JID acted on ends up in only one of the two.
	 */
	private ArrayList<String> mInvited = new ArrayList<String>();
	private ArrayList<String> mKicked = new ArrayList<String>();
	/**
	 * JIDs with a pending friend request, loaded from TalkContacts and extended when a request is
	 * sent; rows for these JIDs hide the request button.
	 */
	private ArrayList<String> mRequests = new ArrayList<String>();
	/**
	 * Member JIDs when the screen first opened; afterwards it is only reordered by sorting, and
	 * serves as the baseline for checkForChanges.
	 */
	private ArrayList<String> mBeforeChanges = new ArrayList<String>();
	/**
	 * Working member list after local edits; its size feeds the subtitle and the cap check.
	 */
	private ArrayList<String> mAfterChanges = new ArrayList<String>();
	/**
	 * True when mAfterChanges holds exactly MAX_USERS_COUNT entries; recomputed after each edit.
	 */
	private boolean mMaxUsersCountReached;
	
	private String mRoomId;
	private TextView mTitle;
	private TextView mSubTitle;
	private ListView mList;
	
	private List mAdapter;
	private View mDoneButton;
	
	/**
	 * Set by checkForChanges; while true, pressing back asks whether to save instead of leaving.
	 */
	private boolean mUserlistChanged;
	
	/**
	 * Starts the screen for a room whose id travels in the "muc_id" extra, which onCreate reads
	 * back.
	 */
	public static void launch(Activity parent, String muc_id)
	{
		Intent i = new Intent(parent, MucUsersActivity.class);
		i.putExtra("muc_id", muc_id);
		parent.startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		// Registers for the listed signals, which are delivered later to onSignal.
		super.onCreate(icicle, new int[] { Signals.SIGNAL_ROOMS_UPDATED, Signals.SIGNAL_FRIEND_REQUESTS_UPDATED, Signals.SIGNAL_ROOM_MEMBERS_UPDATED, Signals.SIGNAL_TALK_CONTACT_UPDATED, Signals.SIGNAL_XMPP_ROSTER_UPDATED, Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_ONLINE_TIME_DB_UPDATED });
		
		// On recreation the saved lists replace the fresh ones, so the baseline and pending edits
		// carry over and members are not reread.
		if (icicle != null)
		{
			mInvited = icicle.getStringArrayList("invited");
			mKicked = icicle.getStringArrayList("kicked");
			mRequests = icicle.getStringArrayList("requests");
			mMaxUsersCountReached = icicle.getBoolean("max_count_reached");
			mBeforeChanges = icicle.getStringArrayList("before_changes");
			mAfterChanges = icicle.getStringArrayList("after_changes");
			mUserlistChanged = icicle.getBoolean("userlist_changed");
		}
		
		mRoomId = getIntent().getStringExtra("muc_id");
		
		Rooms.Room room = Rooms.getRoom(mRoomId);
		// Without the room there is nothing to edit, so the screen closes before any view is set
		// up.
		if (room == null)
			finish();
		else
		{
			// On a first start both the baseline and the working list begin as the room's current
			// member JIDs, so nothing counts as changed until the user acts.
			if (icicle == null)
			{
				ArrayList<Rooms.Room.Member> members = room.getMembers();
				// Example: a room that opens with 50 members starts with new additions blocked.
				mMaxUsersCountReached = (members.size() == MAX_USERS_COUNT);
				ArrayList<String> before_changes = new ArrayList<String>();
				for (Rooms.Room.Member member : members)
					before_changes.add(member.getJID());
				mBeforeChanges.addAll(before_changes);
				mAfterChanges.addAll(before_changes);
			}
			
			setContentView(R.layout.ft_muc_users);
			findViews();
			updateTitle(room);
			// Runs after findViews so the adapter already exists and is told to redraw with the
			// loaded requests.
			grabFriendRequests();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With unsaved edits a dialog appears: Yes applies and closes, No discards and closes,
		// Cancel keeps the screen open.
		if (mUserlistChanged)
			YesNoCancelDialog.show(this, null, FastResources.getString(R.string.ft_muc_users_save_changes));
		else
			super.onBackPressed();
	}
	
	@Override
	public void onYes()
	{
		applyChanges();
		finish();
	}
	
	@Override
	public void onNo()
	{
		finish();
	}
	
	@Override
	public void onCancel()
	{
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("invited", mInvited);
		outState.putStringArrayList("kicked", mKicked);
		outState.putStringArrayList("requests", mRequests);
		outState.putBoolean("max_count_reached", mMaxUsersCountReached);
		outState.putStringArrayList("before_changes", mBeforeChanges);
		outState.putStringArrayList("after_changes", mAfterChanges);
		outState.putBoolean("userlist_changed", mUserlistChanged);
	}
	
	/**
	 * Wires the search box, title views, list and Done button, then builds and fills the adapter;
	 * Done stays disabled until checkForChanges finds a difference.
	 */
	private void findViews()
	{
		((EditText) findViewById(R.id.ft_muc_users_search)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke rebuilds the rows with the new text as filter.
				if (mAdapter != null)
					mAdapter.performSearch(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		mTitle = (TextView) findViewById(R.id.ft_window_title);
		mSubTitle = (TextView) findViewById(R.id.ft_window_subtitle);
		mList = (ListView) findViewById(R.id.ft_list);
		
		mDoneButton = findViewById(R.id.ft_action_done);
		mDoneButton.setEnabled(false);
		mDoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyChanges();
			}
		});
		
		mAdapter = new List();
		mAdapter.refill();
		mList.setAdapter(mAdapter);
	}
	
	@Override
	protected void onSignal(int signal, Object... params)
	{
		// Room list updates close the screen if the room is gone or disconnected, otherwise
		// refresh the title; member, roster, vCard and contact updates rebuild the rows; friend
		// request updates reload the request set; online-time updates only redraw the rows.
		switch (signal)
		{
		case Signals.SIGNAL_ROOMS_UPDATED:
		{
			Rooms.Room room = Rooms.getRoom(mRoomId);
			if ((room == null) || !room.isConnected())			
				finish();
			else
				updateTitle(room);
			break;
		}
			
		case Signals.SIGNAL_ROOM_MEMBERS_UPDATED:
			// Only changes of this room are relevant
			if (!mRoomId.equals(params[0]))
				return;
			//$FALL-THROUGH$
		case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
		case Signals.SIGNAL_XMPP_VCARD_UPDATED:
		case Signals.SIGNAL_TALK_CONTACT_UPDATED:
			if (mAdapter != null)
				mAdapter.refill();
			break;
			
		case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
			grabFriendRequests();
			break;
			
		case Signals.SIGNAL_ONLINE_TIME_DB_UPDATED:
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * Replaces mRequests with the current set from TalkContacts, so a JID added by
	 * sendFriendRequest that the set lacks is dropped, then redraws.
	 */
	private void grabFriendRequests()
	{
		Set<String> friend_requests = TalkContacts.getFriendRequestsJids();
		mRequests.clear();
		mRequests.addAll(friend_requests);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	private void updateTitle(Rooms.Room room)
	{
		if (mTitle != null)
			mTitle.setText(room.getTopic());
		updateSubtitle();
	}
	
	private void updateSubtitle()
	{
		// Shows the edited member count over the cap; e.g. 7 members after edits reads "7/50".
		if (mSubTitle != null)
			mSubTitle.setText(StringUtils.intToString(mAfterChanges.size()) + "/" + StringUtils.intToString(MAX_USERS_COUNT));
	}
	
	/**
	 * Sorting both lists in place lets an element-by-element compare find any difference
	 * regardless of order. Example: baseline [b, a] and working [a, b] both sort to [a, b], so
	 * adding and then removing the same user returns to no changes and disables Done again.
	 */
	private void checkForChanges()
	{
		Collections.sort(mBeforeChanges);
		Collections.sort(mAfterChanges);
		
		boolean changes_present = false;
		
		if (mBeforeChanges.size() != mAfterChanges.size())
			changes_present = true;
		
		if (!changes_present)
			for (int i = 0; i < mBeforeChanges.size(); i++)
			{
				String jid = mBeforeChanges.get(i);
				if (!jid.equals(mAfterChanges.get(i)))
				{
					changes_present = true;
					break;
				}
			}
		
		mUserlistChanged = changes_present;
		mDoneButton.setEnabled(changes_present);
	}
	
	/**
	 * Sends the pending invites and removals in one modifyUsers call, only when at least one
	 * exists, and closes the screen either way; if the room is gone it closes without sending.
	 */
	private void applyChanges()
	{
		Rooms.Room room = Rooms.getRoom(mRoomId);
		if (room == null)
			finish();
		else
		{
			if ((mInvited.size() > 0) || (mKicked.size() > 0))
				room.modifyUsers(mInvited.toArray(new String[0]), mKicked.toArray(new String[0]));
			finish();
		}
	}
	
	/**
	 * Shows a toast and returns false when the long-poll connection is down; add, remove and
	 * friend request actions call this first and do nothing on false.
	 */
	private boolean checkConnectivity()
	{
		if (!LongPollConnection.isConnected())
		{
			ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The cap is skipped for a JID already in mInvited. Otherwise the JID leaves mKicked and joins
	 * mInvited and the working list, then the change flag, cap flag, subtitle and rows are
	 * refreshed in that order.
	 */
	private void addToUsers(String jid)
	{
		boolean invited_contains = mInvited.contains(jid);
		if (mMaxUsersCountReached && !invited_contains)
			ToastHelper.showLong(R.string.ft_muc_users_limit_reached);
		else
			if (checkConnectivity())
			{
				mKicked.remove(jid);
				if (!mInvited.contains(jid))
					mInvited.add(jid);
				if (!mAfterChanges.contains(jid))
					mAfterChanges.add(jid);
				checkForChanges();
				// Example: 49 working members plus this one gives 50, so the next new add shows
				// the limit toast.
				mMaxUsersCountReached = (mAfterChanges.size() == MAX_USERS_COUNT);
				updateSubtitle();
				mAdapter.refill();
			}
	}
	
	/**
	 * Counterpart of addToUsers with no cap check: the JID leaves mInvited and the working list
	 * and is recorded in mKicked.
	 */
	private void removeFromUsers(String jid)
	{
		if (checkConnectivity())
		{
			mInvited.remove(jid);
			if (!mKicked.contains(jid))
				mKicked.add(jid);
			mAfterChanges.remove(jid);
			checkForChanges();
			// Dropping below the cap clears the flag; e.g. going from 50 to 49 allows adding
			// again.
			mMaxUsersCountReached = (mAfterChanges.size() == MAX_USERS_COUNT);
			updateSubtitle();
			mAdapter.refill();
		}
	}
	
	/**
	 * Records the JID locally so its row hides the request button at once, then answers an
	 * incoming request from that JID with sendInviteAff, or else sends a new one with sendInvite.
	 */
	private void sendFriendRequest(String jid)
	{
		if (checkConnectivity())
		{
			if (!mRequests.contains(jid))
			{
				mRequests.add(jid);
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
			
			if (TalkContacts.checkIsIncomingFriendRequest(jid))
				TalkContacts.sendInviteAff(jid);
			else
				TalkContacts.sendInvite(jid);
			ToastHelper.showLong(R.string.ft_muc_users_request_sent);
		}
	}
	
	/**
	 * Adapter for ListView.
	 */
	private class List extends BaseAdapter implements Searchable
	{
		/**
		 * Rows in display order: an optional label, the room's users, another optional label, then
		 * the other contacts.
		 */
		private ArrayList<AdapterRenderable> mList = new ArrayList<AdapterRenderable>();
		
		/**
		 * Current search text; when empty every row is shown.
		 */
		private String mFilter;
		
		/**
		 * Refill user list.
		 */
		private void refill()
		{
			Rooms.Room room = Rooms.getRoom(mRoomId);
			if (room == null)
				finish();
			else
			{
				// Members are kept only while the working list still holds their JID, so locally
				// removed members move to the contacts section if they are also contacts.
				ArrayList<Rooms.Room.Member> members = room.getMembers();
				Map<String, TalkContacts.TalkContact.TalkContactInfo> contacts = TalkContacts.getContactsMap();
				ArrayList<User> in_muc = new ArrayList<User>();
				ArrayList<User> not_in_muc = new ArrayList<User>();
				
				for (Rooms.Room.Member member : members)
					if (ArrayUtils.contains(mAfterChanges, member.getJID()))					
						in_muc.add(new User(member, true));
				
				for (TalkContacts.TalkContact.TalkContactInfo contact : contacts.values())
				{
					// The user's own JID and one fixed JID are never listed.
					if (contact.getJID().equals(ProfileDataManager.getJID()) || contact.getJID().equals(
							"0001@4talk.im"))					
						continue;
					
					if (ArrayUtils.contains(mAfterChanges, contact.getJID()))
					{
						// A contact who is also a room member already has a row built from member
						// data, so no second row is added; User.equals also accepts a JID string
						// for this kind of match.
						if (!ArrayUtils.contains(in_muc, contact.getJID()))
							in_muc.add(new User(contact, true));
					}
					else
						not_in_muc.add(new User(contact, false));
				}
				
				// Each section is sorted by sort name, ignoring case, before filtering.
				Collections.sort(in_muc);
				Collections.sort(not_in_muc);
				
				if (!StringUtils.isEmpty(mFilter))
				{
					// Removing at i and stepping i back keeps the next element from being skipped;
					// e.g. removing index 2 of [a, b, c, d] shifts d to index 2, which is then
					// checked.
					for (int i = 0; i < in_muc.size(); i++)
						if (!in_muc.get(i).matches(mFilter))
							in_muc.remove(i--);
					
					for (int i = 0; i < not_in_muc.size(); i++)
						if (!not_in_muc.get(i).matches(mFilter))
							not_in_muc.remove(i--);
				}
				
				mList.clear();
				
				// A label is added only when its section has rows, so a search with no hits shows
				// no labels.
				if (in_muc.size() > 0)
					mList.add(new LabelSeparatorPadd(FastResources.getString(R.string.ft_muc_users_users_section)));
				mList.addAll(in_muc);
				
				if (not_in_muc.size() > 0)
					mList.add(new LabelSeparatorPadd(FastResources.getString(R.string.ft_muc_users_contacts_section)));
				mList.addAll(not_in_muc);
				
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void onSearchStart()
		{
		}
		
		@Override
		public void performSearch(String tag)
		{
			mFilter = tag;
			refill();
		}
		
		@Override
		public void onSearchStop()
		{
		}
		
		@Override
		public int getCount()
		{
			return mList.size();
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Section labels cannot be clicked.
			return !(getItem(position) instanceof LabelSeparatorPadd);
		}
		
		@Override
		public AdapterRenderable getItem(int position)
		{
			return mList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Three view types are reported; User rows use type 0.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return getItem(position).getItemViewType();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each row renders itself, using the application context to inflate its layout.
			return getItem(position).getView(TalkApplication.INSTANCE, position, convertView, parent, this);
		}
		
		/**
		 * User info.
		 */
		private class User implements Comparable<User>, AdapterRenderable, SearchableItem
		{
			private String mJid;
			private String mSortName;
			private CharSequence mDisplayName;
			private int mStatus;
			/**
			 * Decides the row's section and what its main button does: remove when true, add when
			 * false.
			 */
			private boolean mInMuc;
			private boolean mWasOnlineFromMobile;
			private long mLastOnlineTime;
			
			/**
			 * Bound only on rows that show the friend request button.
			 */
			private View.OnClickListener mRequestClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendFriendRequest(mJid);
				}
			};
			
			private View.OnClickListener mActionClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mInMuc)
						removeFromUsers(mJid);
					else
						addToUsers(mJid);
				}
			};
			
			/**
			 * Construct User basing on room member data.
			 * 
			 * @param source
			 *            Room member
			 * @param in_muc
			 *            User is in muc or no
			 */
			private User(Rooms.Room.Member source, boolean in_muc)
			{
				mJid = source.getJID();
				String[] vals = source.getDisplayNameStringRaw();
				// The first two entries of the raw name array feed both the sort key and the
				// displayed name.
				mSortName = NameFormatter.getForSort(vals[0], vals[1]);
				mDisplayName = NameFormatter.getForDisplay(vals[0], vals[1]);
				mStatus = source.getStatus();
				mInMuc = in_muc;
				mWasOnlineFromMobile = source.wasOnlineFromMobile();
				mLastOnlineTime = source.getLastOnlineTime();
			}
			
			/**
			 * Construct User basing on contact data.
			 * 
			 * @param contact
			 *            Contact info
			 * @param in_muc
			 *            User is in muc or no
			 */
			private User(TalkContacts.TalkContact.TalkContactInfo contact, boolean in_muc)
			{
				mJid = contact.getJID();
				mSortName = contact.getSortName();
				mDisplayName = contact.getDisplayName();
				mStatus = contact.getStatus();
				mInMuc = in_muc;
				mWasOnlineFromMobile = contact.wasOnlineFromMobile();
				mLastOnlineTime = contact.getLastOnlineTime();
			}
			
			@Override
			public boolean matches(String tag)
			{
				// Case-insensitive substring match on the display name; e.g. filter "an" matches
				// "Anna".
				return mDisplayName.toString().toLowerCase().contains(tag.toLowerCase());
			}
			
			@Override
			public boolean equals(Object another)
			{
				// A String is compared as a JID, which lets a User be matched against a bare JID.
				if (another instanceof String)
					return mJid.equals(another);
				if (!(another instanceof User))
					return false;
				return mJid.equals(((User) another).mJid);
			}
			
			@Override
			public int compareTo(User another)
			{
				return mSortName.compareToIgnoreCase(another.mSortName);
			}
			
			@Override
			public int getItemViewType()
			{
				return 0;
			}
			
			@Override
			public View getView(Context context, int position, View convertView, View parent, Object adapter)
			{
				View v = convertView;
				if (v == null)
					v = View.inflate(context, R.layout.ft_muc_users_item, null);
				
				AvatarViewer avatar = (AvatarViewer) v.findViewById(R.id.ft_avatar);
				StatusView status = (StatusView) v.findViewById(R.id.ft_status);
				TextView name = (TextView) v.findViewById(R.id.ft_name);
				TextView status_text = (TextView) v.findViewById(R.id.ft_status_text_label);
				ImageButton action_1 = (ImageButton) v.findViewById(R.id.ft_muc_user_action_1);
				ImageButton action_2 = (ImageButton) v.findViewById(R.id.ft_muc_user_action_2);
				View actions_divider = v.findViewById(R.id.ft_actions_divider);
				
				avatar.setPartnerId(mJid, false, false);
				
				name.setText(mDisplayName);
				
				int user_status = mStatus;
				
				// An offline user shows the mobile-offline icon if last online from mobile, and a
				// last-seen text when a last-online time is known; a zero time or an empty text
				// falls back to the localized status name.
				if (user_status == TalkStatus.SRV_STATUS_OFFLINE)
				{
					boolean was_online_from_mobile = mWasOnlineFromMobile;
					String special_status = (mLastOnlineTime == 0) ? null : TalkContacts
							.getStatusTextForContacts(mLastOnlineTime);
					
					if (was_online_from_mobile)
						status.setImageResource(R.drawable.ft_ic_status_offline_mobile);
					else
						status.setStatus(user_status);
					
					if (StringUtils.isEmpty(special_status))
						status_text.setText(Status.toLocalizedString(user_status));
					else
						status_text.setText(special_status);
				}
				else
				{
					status.setStatus(user_status);
					status_text.setText(Status.toLocalizedString(user_status));
				}
				
				// The request button shows only in the users section, for users with no pending
				// request who are not already contacts.
				if (mInMuc && !mRequests.contains(mJid) && !TalkContacts.hasContactWithJid(mJid))
				{
					action_1.setOnClickListener(mRequestClickListener);
					action_1.setVisibility(View.VISIBLE);
					actions_divider.setVisibility(View.VISIBLE);
				}
				else
				{
					action_1.setVisibility(View.GONE);
					actions_divider.setVisibility(View.GONE);
				}
				
				action_2.setOnClickListener(mActionClickListener);
				// Icon choice: a user invited in this session gets remove_b, an existing member
				// remove_g, a contact removed in this session invite_g, and any other contact
				// invite_b.
				action_2.setImageResource(mInMuc ? mInvited.contains(mJid) ? R.drawable.ft_ic_muc_users_remove_b
						: R.drawable.ft_ic_muc_users_remove_g : mKicked.contains(mJid) ? R.drawable.ft_ic_muc_users_invite_g
						: R.drawable.ft_ic_muc_users_invite_b);
				
				return v;
			}
			
			@Override
			public boolean isEnabled(int position)
			{
				return true;
			}
			
			@Override
			public char firstCharOfName()
			{
				// Returns the null character, so these rows report no first letter.
				return '\0';
			}
		}
	}
}
