/*
 * Shows the signed-in user's profile screen: avatar, name, phone, presence status, a badge
 * counting incoming friend requests, and a list of the account's devices with their status.
 * onCreateView inflates the layout, caches its views and wires buttons that open other screens.
 * onResume then fills every part, and while the fragment lives onSignal redraws only the parts a
 * given signal affects. Each update method first checks that its views exist, because signals can
 * arrive before onCreateView has run.
 */
package com.brarefen.im.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.ui.activities.AdvancedSettingsActivity;
import com.brarefen.im.ui.activities.DeviceInfoActivity;
import com.brarefen.im.ui.activities.FriendsRequestsActivity;
import com.brarefen.im.ui.activities.InviteActivity;
import com.brarefen.im.ui.activities.ProfileVCardActivity;
import com.brarefen.im.ui.activities.StatusSelectActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.dialogs.StatusDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;

public class ProfileFragment extends TalkFragment {

	private AvatarViewer mAvatar;
	
	private TextView mName;
	private TextView mPhone;
	private ImageView mStatusIcon;
	private TextView mStatusText;
	private TextView mNotificationsCount;
	/**
	 * Device list container captured in onCreateView so onResume can rebuild it without a lookup
	 * through the root view.
	 */
	private View mDevicesList;
	
	private final static long DEVICES_UPDATE_DELAY = 20*1000; //20 seconds;
	
	/**
	 * True only between onResume and onPause; it is public and static so code outside the fragment
	 * can ask whether a profile screen is resumed, and it is shared by every instance, so the last
	 * onResume or onPause to run wins.
	 */
	public static boolean mIsActive;
	
	public static ProfileFragment getInstance() {
		
		return new ProfileFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
		// Hands the base class the signals this fragment reacts to; each of them has a case in
		// onSignal.
		super.onCreate(savedInstanceState, new int[]{Signals.SIGNAL_USER_STATUS_CHANGED, Signals.SIGNAL_DEVICES_LIST_UPDATED, Signals.SIGNAL_PROFILE_CONNECTED, Signals.SIGNAL_PROFILE_DISCONNECTED, Signals.SIGNAL_PROFILE_STATUS_CHANGED, Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_PHONEBOOK_SYNC_RESULT, Signals.SIGNAL_FRIEND_REQUESTS_UPDATED});
	}

	@Override
	protected void onSignal(int signal, Object... args) {
		
		switch(signal) {

			// A change of the user's own status affects both the own-device row and the status
			// header, so both are redrawn.
			case Signals.SIGNAL_USER_STATUS_CHANGED:
			    updateDevicesList(null);
				updateStatusInfo();
				break;
				
			case Signals.SIGNAL_XMPP_VCARD_UPDATED:
				// The first argument is a JID; only an update for the user's own JID repaints the
				// profile header.
				if (!ProfileDataManager.getJID().equals(args[0]))
					break;
				updateUserInfo(true);
			    break;
			    
			case Signals.SIGNAL_PROFILE_STATUS_CHANGED:
			case Signals.SIGNAL_PROFILE_CONNECTED:
			case Signals.SIGNAL_PROFILE_DISCONNECTED:
				updateStatusInfo();
				updateDevicesList(null);
				break;
				
				
			case Signals.SIGNAL_DEVICES_LIST_UPDATED:			    
				updateDevicesList(null);
				break;
				

			case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
				updateNotificationsLabel();
				break;
				
			case Signals.SIGNAL_PHONEBOOK_SYNC_RESULT:
				// Only a successful phonebook sync refreshes the friend-request badge; any other
				// result is ignored.
				if (args[0] != PhoneBookManager.SYNC_RESULT_SUCCESS)
					break;
					
				updateNotificationsLabel();
			    break;
			    
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		mIsActive = true;

		updateUserInfo(false);
		updateNotificationsLabel();
		updateStatusInfo();
		// Uses the container cached in onCreateView, while signal-driven calls pass null and look
		// it up from the root view.
		updateDevicesList(mDevicesList);
		Signals.sendSignal(Signals.SIGNAL_REMOVE_DEVICES_NOTIFY);
	}
	
	@Override
	public void onPause() {

		super.onPause();
		mIsActive = false;
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Rebuilds the device rows from scratch. The container is the passed view or, when null, a
	 * lookup from the root view, and the method returns quietly if neither exists yet. Each row
	 * opens DeviceInfoActivity for its device, marks the device whose global id equals this
	 * device's UID, and shows a status icon chosen by the long-poll connection state.
	 */
	private void updateDevicesList(View devices_list) {
		
		final String device_global_id = FastResources.getDeviceUID();
		ViewGroup list = (ViewGroup)(devices_list == null ? (ViewGroup)findViewFromRootById(R.id.ft_devices_list) : devices_list) ;
		if (list == null)
			return;
		
		// Rows are inflated anew on every call, so without clearing first each refresh would
		// append a duplicate set.
		list.removeAllViews();
		ArrayList<DevicesManager.Device> devices = DevicesManager.getDevices();
		// Read once, so every row in one rebuild uses the same connection state.
		boolean proto_connected = LongPollConnection.isConnected();
		
		for (int i=0; i< devices.size(); i++ ) {
			DevicesManager.Device device = devices.get(i);
			// Captured as final so the click listener opens the device this row was built for, not
			// the last one in the loop.
			final String global_id = device.getGlobalId();
			
			View view = View.inflate(getActivity(), R.layout.ft_device_item, null);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DeviceInfoActivity.launch(getActivity(), global_id);
				}
			});
			
			ImageView status_icon = (ImageView)view.findViewById(R.id.ft_status_icon);
			TextView name = (TextView)view.findViewById(R.id.ft_name_label);
			
			view.findViewById(R.id.ft_self_device_mark).setVisibility(device_global_id.equals(global_id) ? View.VISIBLE : View.GONE);
			
			// While connected, this device shows the user's current status and other devices their
			// last reported status; while disconnected every row shows offline, e.g. a phone and a
			// tablet both get the offline icon.
			if (proto_connected) {

				if (device.getGlobalId().equals(FastResources.getDeviceUID())) {
					status_icon.setImageResource(Status.getStatusIconResource(StatusManager.getUserStatus()));
				}
				else {
					status_icon.setImageResource(Status.getStatusIconResource(device.getLastStatus()));
				}
			}
			else
				status_icon.setImageResource(Status.getStatusIconResource(TalkStatus.SRV_STATUS_OFFLINE));
			
			name.setText(device.getName());
			
			list.addView(view);
		}
	}
	
	private void updateNotificationsLabel() {
		
		// The badge view is null until onCreateView has run.
		if (mNotificationsCount == null)
			return;
		
		int not_subscribed_count = TalkContacts.getIncomingFriendRequestsCount();
		// A count of zero hides the badge; the text is still set, so it is already current when a
		// later count makes the badge visible.
		mNotificationsCount.setVisibility(not_subscribed_count == 0 ? View.GONE : View.VISIBLE);
		mNotificationsCount.setText(StringUtils.intToString(not_subscribed_count));
	}
	
	private void updateUserInfo(boolean from_signal) {
		
		// The view is null until onCreateView has run, and signals can arrive before that.
		if (getView() == null)
			return;
		
		// from_signal is used only in this log line.
		LOG.DO("ProfileFragment", "Data updated as '"+ProfileDataManager.getFormattedName()+"' from signal="+from_signal);
		// The avatar, name and phone are written only when a vCard name exists, so otherwise they
		// keep whatever they showed before. INVISIBLE rather than GONE keeps the edit button and
		// the wait indicator in the layout, so swapping them does not shift other views.
		if (ProfileDataManager.isVCardNamePresent()) {
			mAvatar.setImageBitmap(ProfileDataManager.getAvatar());
			mName.setText(ProfileDataManager.getFormattedName());
			mPhone.setText(PhoneFormatter.formatPhone(ProfileDataManager.getPhone()));
			getView().findViewById(R.id.ft_profile_edit_button).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ft_profile_empty_wait).setVisibility(View.INVISIBLE);
		} else {
			getView().findViewById(R.id.ft_profile_edit_button).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.ft_profile_empty_wait).setVisibility(View.VISIBLE);
		}
		
	}
	
	private void updateStatusInfo() {
		
		// The status views are null until onCreateView has run, and signals can arrive before that.
		if (mStatusIcon == null || mStatusText == null)
			return;
		
		mStatusIcon.setImageResource(Status.getProfileStatusIconResource(StatusManager.getUserStatus()));
		mStatusText.setText(StatusManager.getUserStatusText(true));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.ft_profile_fragment, null);
				
		// The update methods test these fields for null, which relies on them being set only here.
		mAvatar = (AvatarViewer)layout.findViewById(R.id.ft_avatar);
		mName = (TextView)layout.findViewById(R.id.ft_name);
		mPhone = (TextView)layout.findViewById(R.id.ft_phone);
		mStatusIcon = (ImageView)layout.findViewById(R.id.ft_status_icon);
		mStatusText = (TextView)layout.findViewById(R.id.ft_status_text);
		mNotificationsCount = (TextView)layout.findViewById(R.id.ft_notification_count_label);
		
		layout.findViewById(R.id.ft_menu_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AdvancedSettingsActivity.launch(getActivity());
			}
		});
		
		layout.findViewById(R.id.ft_profile_edit_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ProfileVCardActivity.launch(getActivity(), false);
			}
		});
		
		layout.findViewById(R.id.ft_profile_edit_button).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				
				// Long press on the edit button shows memory use: Max is the VM heap limit, Heap
				// the heap currently reserved and Alloc the part in use, e.g. a 32 MB heap with 12
				// MB free shows Alloc 20 MB.
				Runtime r = Runtime.getRuntime();
				long max = r.maxMemory();
				long heap = r.totalMemory();
				long alloc = heap - r.freeMemory();
				StringBuilder buf = new StringBuilder();
				buf.append("Max: ").append(StringUtils.getSizeLabel(max)).append('\n');
				buf.append("Heap: ").append(StringUtils.getSizeLabel(heap)).append('\n');
				buf.append("Alloc: ").append(StringUtils.getSizeLabel(alloc));
				ToastHelper.showLong(buf.toString());
				// Returning true consumes the press, so the ordinary click does not also open the
				// vCard editor.
				return true;
			}
		});
		
		layout.findViewById(R.id.ft_select_status_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				StatusSelectActivity.launch(getActivity());
			}
		});
		
		layout.findViewById(R.id.ft_select_status_button).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// The dialog is skipped while isSavingState() reports true; the cast requires the
				// host activity to be a TalkActivity.
				if (!isSavingState())
					StatusDialog.show((TalkActivity)getActivity());
				
				// Consumes the long press, so the status screen does not also open on release.
				return true;
			}
		});
		
		layout.findViewById(R.id.ft_open_notifications).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FriendsRequestsActivity.launch(getActivity());
			}
		});
		
		layout.findViewById(R.id.ft_invite_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Records an analytics event tagged with this tab as the button location before
				// the invite screen opens.
				CustomEventParams params = new CustomEventParams();
				
				params.putString("ButtonLocation", "tab_Profile");
				
				
				DevToDev.customEvent("Invite friends button pressed", params);
				
				
				InviteActivity.launch(getActivity(), true);
			}
		});
		
		
		// Kept for onResume, which passes it straight to updateDevicesList.
		mDevicesList = layout.findViewById(R.id.ft_devices_list);

		return layout;
	}
}
