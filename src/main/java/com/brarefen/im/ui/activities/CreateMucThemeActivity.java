/*
 * Lets the user review the participants of a new group chat, remove some and enter a topic before
 * returning them to the caller. Participants travel as arrays of Bundles under "checked_users", in
 * both the launch intent and the result. WrapContainer.serialize writes each Bundle and its
 * Parcelable constructor reads it back. mUsers is the one list of record: each removal replaces
 * it, rebuilds the List adapter and recomputes the hint, and the result built on Done or Back is
 * taken from it. The default topic hint lists the participants' first names, and that hint becomes
 * the topic when the field is left empty.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.StatusView;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

public class CreateMucThemeActivity extends TalkActivity {

	public static final int  REQUEST_CODE = 12;

	/**
	 * Each participant becomes one Bundle, keeping the order of checked_users.
	 */
	public static final void
	launch (Activity parent, WrapContainer[] checked_users) {
		Intent    intent = new Intent(parent, CreateMucThemeActivity.class);
		Bundle[]  users = new Bundle[checked_users.length];
		int       i = 0;
		for (WrapContainer usr : checked_users) {
			users[i++] = usr.serialize();
		}
		intent.putExtra("checked_users", users);
		parent.startActivityForResult(intent, REQUEST_CODE);
	}


	@Override
	public void
	onCreate (Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.ft_muc_create_theme_window);

		mTopicInput = (EditText)findViewById(R.id.ft_name);
		mParticipantsCount = (TextView)findViewById(R.id.ft_participants_count);
		mUsersList = (ListView)findViewById(R.id.ft_list);

		findViewById(R.id.ft_action_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void
			onClick (View v) {
				// Done is refused while the long-poll connection is down, so the screen stays open
				// with its current list.
				if (!LongPollConnection.isConnected()) {
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				} else {
					bindUsersToResult(RESULT_OK);
					finish();
				}
			}
		});

		// A missing participant array closes the screen at once.
		Parcelable[] extra = getIntent().getParcelableArrayExtra("checked_users");
		if (extra != null) {
			WrapContainer[] usrs = new WrapContainer[extra.length];
			int    i = 0;
			for (Parcelable usr : extra) {
				usrs[i++] = new WrapContainer(usr);
			}
			mUsers = usrs;
			setData();

		} else {
			finish();
		}
	}

	@Override
	public void
	onBackPressed(){
		// Even on cancel the caller gets the current participants and topic, so removals made here
		// can be reflected there.
		bindUsersToResult(RESULT_CANCELED);
		super.onBackPressed();
	}


	private void
	bindUsersToResult (int result_code) {
		Bundle[]  usrs = new Bundle[mUsers.length];
		int       i = 0;
		for (WrapContainer usr : mUsers) {
			usrs[i++] = usr.serialize();
		}


		Intent  data = new Intent();
		data.putExtra("checked_users", usrs);
		// An empty field falls back to the hint, for example the name template filled with "Ann,
		// Bob".
		data.putExtra("topic", mTopicInput.length() > 0 ? mTopicInput.getText().toString() : mTopicInput.getHint().toString());

		setResult(result_code, data);
	}

	private void
	setData() {
		// Each row's remove button carries the user id as its tag, and this shared listener reads
		// the tag to know whom to remove.
		mUsersList.setAdapter(new List(this, mUsers, new View.OnClickListener() {

			@Override
			public void
			onClick (View v) {
				CreateMucThemeActivity.this.proceedUserRemoved((String)v.getTag());
			}
		}));

		updateHint();
	}

	private void
	proceedUserRemoved (String user_id) {
		if (LOG.isLogEnabled()) {
			LOG.DO("CreateMucThemeActivity", "Removing: " + user_id);
		}
		WrapContainer[] old_users = mUsers;
		// The new array is one entry shorter, so user_id is expected to match exactly one
		// participant.
		WrapContainer[] users = new WrapContainer[old_users.length - 1];
		int       i = 0;
		for (WrapContainer usr : old_users) {
			if (!usr.mId.equals(user_id)) {
				users[i++] = usr;
			}
		}
		mUsers = users;

		// Removing the last participant ends the screen as cancelled and returns an empty
		// participant array.
		if (mUsers.length == 0) {
			Intent  data = new Intent();
			data.putExtra("checked_users", new Bundle[0]);
			setResult(RESULT_CANCELED, data);
			finish();

		} else {
			setData();
		}
	}

	private void
	updateHint () {
		StringBuilder  buf = new StringBuilder();
		for (WrapContainer usr : mUsers) {
			buf.append(NameTool.getFirstNameForChatAbility(usr.mId)).append(", ");
		}
		// Removes the trailing ", ", so "Ann, Bob, " becomes "Ann, Bob".
		buf.delete(buf.length() - 2, buf.length());

		mTopicInput.setHint(FastResources.getString(R.string.ft_muc_create_name_template, buf.toString()));
		// The participant count label is filled from mUsers.length.
		mParticipantsCount.setText(FastResources.getString(R.string.ft_create_muc_window_participants_category, StringUtils.intToString(mUsers.length)));
	}


	//Use this for serialize to Bundle!
	public static class WrapContainer {
		public WrapContainer (String id, int status, String status_text, boolean was_online_from_mobile, long last_online_time) {
			mId = id;
			mStatus = status;
			mStatusText = status_text;
			mWasOnlineFromMobile = was_online_from_mobile;
			mLastOnlineTime = last_online_time;
		}

		/**
		 * Reads the keys written by serialize; the two methods must use the same keys and value
		 * types.
		 */
		public WrapContainer (Parcelable p) {
			Bundle  source = (Bundle)p;
			mId = source.getString("id");
			mStatus = source.getInt("status");
			mStatusText = source.getString("status_text");
			mWasOnlineFromMobile = source.getBoolean("was_online_from_mobile");
			mLastOnlineTime = source.getLong("last_online_time");
		}

		public Bundle
		serialize() {
			Bundle b = new Bundle();
			b.putString("id", mId);
			b.putInt("status", mStatus);
			b.putString("status_text", mStatusText);
			b.putBoolean("was_online_from_mobile", mWasOnlineFromMobile);
			b.putLong("last_online_time", mLastOnlineTime);
			return b;
		}

		public String  mId;
		private int    mStatus;
		private String mStatusText;
		private boolean mWasOnlineFromMobile;
		private long mLastOnlineTime;
	}


	/**
	 * Adapter that resolves display and sort names once per participant when it is built, then
	 * renders an avatar, a name, a status and a remove button for each row.
	 */
	private static class List extends BaseAdapter {

		private static class User implements Comparable<User> {
			private CharSequence  mDisplayingName;
			private String        mSortName;
			private String        mId;
			private int           mStatus;
			private String  mStatusText;
			private boolean mWasOnlineFromMobile;
			private long mLastOnlineTime;

			private
			User (CharSequence displaying_name, String sort_name, String id, int status, String status_text, boolean was_online_from_mobile, long last_online_time) {
				mDisplayingName = displaying_name;
				mSortName = sort_name;
				mId = id;
				mStatus = status;
				mStatusText = status_text;
				mWasOnlineFromMobile = was_online_from_mobile;
				mLastOnlineTime = last_online_time;
			}

			@Override
			public int
			compareTo (User another) {
				// Orders users by sort name, ignoring case.
				return mSortName.compareToIgnoreCase(another.mSortName);
			}
		}


		private
		List (Context context, WrapContainer[] users, View.OnClickListener remove_listener) {
			mContext = context;
			mRemoveListener = remove_listener;

			User[]  items = new User[users.length];
			int     i = 0;
			for (WrapContainer c : users) {
				String  id = c.mId;
				items[i++] = new User(NameFormatter.getForDisplay(id), NameFormatter.getForSort(id), id, c.mStatus, c.mStatusText, c.mWasOnlineFromMobile, c.mLastOnlineTime);
			}
			mUsers = items;
		}

		@Override
		public int
		getCount() {
			return mUsers.length;
		}

		@Override
		public User
		getItem (int position) {
			return mUsers[position];
		}

		@Override
		public long
		getItemId (int position) {
			return position;
		}

		@Override
		public View
		getView (int position, View cached_view, ViewGroup parent) {
			View  view = cached_view;
			// A row view is inflated only when no recycled view is given. Blocking descendant
			// focus keeps the remove button from taking focus away from the row.
			if (view == null) {
				view = View.inflate(mContext, R.layout.ft_muc_create_theme_item, null);
				((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			}

			AvatarViewer  avatar = (AvatarViewer)view.findViewById(R.id.ft_avatar);
			TextView      name = (TextView)view.findViewById(R.id.ft_name);
			TextView      status_text = (TextView)view.findViewById(R.id.ft_status_text_label);
			StatusView    status = (StatusView)view.findViewById(R.id.ft_status);
			ImageButton   remove = (ImageButton)view.findViewById(R.id.ft_btn_remove);
			// The listener and tag are set again on every bind, because a recycled row may have
			// shown another user.
			remove.setOnClickListener(mRemoveListener);
			User          user = getItem(position);
			String        id = user.mId;
			
			remove.setTag(id);
	        avatar.setPartnerId(id, false, false);
			name.setText(user.mDisplayingName);
	    	int  user_status = user.mStatus;
	        // For an offline user, a mobile-specific icon is shown if the user was last online
	        // from mobile. The status line uses the last-online text when a time is known and the
	        // text is non-empty; otherwise it shows the localized status name.
	        if (user_status == TalkStatus.SRV_STATUS_OFFLINE) {
	        	boolean  was_online_from_mobile = user.mWasOnlineFromMobile;
	        	// A last-online time of zero means no time is known, so the special text is
	        	// skipped.
	        	String   special_status = user.mLastOnlineTime == 0 ? null : TalkContacts.getStatusTextForContacts(user.mLastOnlineTime);
	        	if (was_online_from_mobile) {
		    		status.setImageResource(R.drawable.ft_ic_status_offline_mobile);
	        	} else {
	        		status.setStatus(user_status);
	        	}

	        	if (StringUtils.isEmpty(special_status)) {
	        		status_text.setText(Status.toLocalizedString(user_status));
	        	} else {
	        		status_text.setText(special_status);
	        	}
	        } else {
	        	status.setStatus(user_status);
	        	status_text.setText(Status.toLocalizedString(user_status));
	        }
			return view;
		}

		private Context           mContext;
		private User[]            mUsers;
		private View.OnClickListener  mRemoveListener;
	}


	private TextView     mParticipantsCount;
	private ListView     mUsersList;
	private EditText     mTopicInput;

	private WrapContainer[]  mUsers;
}
