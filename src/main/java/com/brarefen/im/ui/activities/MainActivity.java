package com.brarefen.im.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.NotificationsManager;
import com.brarefen.im.ui.fragments.ChatsFragment;
import com.brarefen.im.ui.fragments.ContactsFragment;
import com.brarefen.im.ui.fragments.ProfileFragment;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.DevicesManager;

import java.util.Set;

/**
 * The main window: the Chats, Contacts and Profile tabs, one fragment at a time in
 * ft_main_window_fragment, with counters on the tabs. Notification taps arrive here (onCreate or
 * onNewIntent) and open the chat, the friend requests or the profile tab they name.
 */
public class MainActivity extends TalkActivity {
	private static final String TAG = "MainActivity";

	public static final String ACTION_OPEN_FRIENDS_REQUESTS = "com.brarefen.im.ACTION_OPEN_FRIENDS_REQUESTS";

	private static final int TAB_CHATS = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_PROFILE = 2;

	private static final String STATE_CURRENT_TAB = "current_tab";

	/**
	 * Set when the splash screen is left; the next resume shows the chats tab built anew, which
	 * runs its unread-chats check on the data the initial sync has brought.
	 */
	public static boolean mRunChatsCheck;

	private int mCurrentTab = -1;

	/**
	 * Opens the main window from any context and thread; the screens above it are closed.
	 */
	public static void launch() {
		TalkApplication.INSTANCE.startActivity(buildIntent());
	}

	/**
	 * Opens the main window, then the chat with partner_id.
	 */
	public static void launch(String partner_id) {
		Intent intent = buildIntent();
		intent.putExtra(NotificationsManager.NOTIFICATION_PARTNER_EXTRA, partner_id);
		TalkApplication.INSTANCE.startActivity(intent);
	}

	private static Intent buildIntent() {
		Intent intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	public void onCreate(Bundle state) {
		// 6/64: unread counts of the chats, 57/70: friend requests
		super.onCreate(state, new int[] {Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, Signals.SIGNAL_CHATS_UNREAD_COUNT_CHANGED, Signals.SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED, Signals.SIGNAL_FRIEND_REQUESTS_UPDATED});
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_main_window_layout);

			findViewById(R.id.ft_main_window_chats_action_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(TAB_CHATS, false);
				}
			});
			findViewById(R.id.ft_main_window_contacts_action_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(TAB_CONTACTS, false);
				}
			});
			findViewById(R.id.ft_main_window_profile_action_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(TAB_PROFILE, false);
				}
			});

			if (state == null) {
				showTab(TAB_CHATS, false);
				if (!FastResources.isSplashDisplayed()) {
					SplashActivity.launch(this);
				} else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					handleIntent(getIntent());
				}
			} else {
				// The fragment manager brings the shown fragment back by itself.
				mCurrentTab = state.getInt(STATE_CURRENT_TAB, TAB_CHATS);
				updateTabButtons();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!mLoadingInterrupted) {
			handleIntent(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt(STATE_CURRENT_TAB, mCurrentTab);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mLoadingInterrupted) {
			if (mRunChatsCheck) {
				mRunChatsCheck = false;
				showTab(TAB_CHATS, true);
			}
			updateCounters();
		}
	}

	@Override
	protected void onSignal(int code, Object... args) {
		switch (code) {
		case Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED:
		case Signals.SIGNAL_CHATS_UNREAD_COUNT_CHANGED:
		case Signals.SIGNAL_INCOMING_FRIENDS_REQ_COUNT_CHANGED:
		case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
			if (!mLoadingInterrupted && !isActivityDestroyed()) {
				updateCounters();
			}
			break;
		}
	}

	/**
	 * Extras of the notifications (NotificationsManager) and the friend-requests action of
	 * TalkBroadcastListener.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Handling intent " + intent);

		if (ACTION_OPEN_FRIENDS_REQUESTS.equals(intent.getAction())
				|| intent.getBooleanExtra(NotificationsManager.NOTIFICATION_OPEN_FRIENDS_REQUESTS_EXTRA, false)) {
			showTab(TAB_PROFILE, false);
			FriendsRequestsActivity.launch(this);
		} else if (intent.getBooleanExtra(NotificationsManager.NOTIFICATION_OPEN_PROFILE_TAB_EXTRA, false)) {
			showTab(TAB_PROFILE, false);
			String device_id = intent.getStringExtra(NotificationsManager.NOTIFICATION_DEVICE_ID_EXTRA);
			if (!StringUtils.isEmpty(device_id) && DevicesManager.getDevice(device_id) != null) {
				DeviceInfoActivity.launch(this, device_id);
			}
		} else if (intent.getBooleanExtra(NotificationsManager.NOTIFICATION_FAST_NOTIFY_EXTRA, false)) {
			showTab(TAB_CHATS, false);
		} else {
			String partner_id = intent.getStringExtra(NotificationsManager.NOTIFICATION_PARTNER_EXTRA);
			if (!StringUtils.isEmpty(partner_id)) {
				showTab(TAB_CHATS, false);
				ChatHolderActivity.launch(this, partner_id);
			}
		}
	}

	/**
	 * Puts the tab's fragment into the container; the old one is destroyed, so the search bar
	 * belongs to the new one (the fragments bind it in their onCreate).
	 */
	private void showTab(int tab, boolean rebuild) {
		if (tab == mCurrentTab && !rebuild) {
			return;
		}
		hideActionSearch();

		Fragment fragment;
		switch (tab) {
		case TAB_CONTACTS:
			fragment = ContactsFragment.getInstance();
			break;
		case TAB_PROFILE:
			fragment = ProfileFragment.getInstance();
			break;
		default:
			fragment = ChatsFragment.getInstance();
			break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.ft_main_window_fragment, fragment).commit();

		mCurrentTab = tab;
		updateTabButtons();
	}

	private void updateTabButtons() {
		findViewById(R.id.ft_main_window_chats_action_btn).setSelected(mCurrentTab == TAB_CHATS);
		findViewById(R.id.ft_main_window_contacts_action_btn).setSelected(mCurrentTab == TAB_CONTACTS);
		findViewById(R.id.ft_main_window_profile_action_btn).setSelected(mCurrentTab == TAB_PROFILE);
	}

	private void updateCounters() {
		// Chats with unread messages; ignored contacts count as the chats list shows them, not at
		// all, while rooms always count.
		int unread_chats = 0;
		Set<String> ignored = TalkContacts.getIgnoredJids();
		for (ChatManager.ChatPair chat : ChatManager.getAllChats()) {
			String partner_id = chat.getPartnerId();
			if (chat.mUnreadedCount > 0 && (JID.itIsConference(partner_id) || !ignored.contains(partner_id))) {
				unread_chats++;
			}
		}
		setCounter((TextView) findViewById(R.id.ft_main_window_chats_action_btn).findViewById(R.id.ft_counter_bubble_label),
				unread_chats);
		setCounter((TextView) findViewById(R.id.ft_main_window_profile_action_btn).findViewById(R.id.ft_counter_bubble_label_blue),
				TalkContacts.getIncomingFriendRequestsCount());
	}

	private static void setCounter(TextView label, int count) {
		if (label != null) {
			if (count > 0) {
				label.setText(String.valueOf(count));
				label.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
			}
		}
	}
}
