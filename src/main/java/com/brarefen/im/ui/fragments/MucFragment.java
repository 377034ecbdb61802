/*
 * Shows one multi-user room: it resolves the room by jid, opens its chat session and binds a
 * MessagesAdapter to the message list, with an input field, a send button that switches between
 * text and voice recording, a strip of room members, a header with topic and avatars, and a popup
 * menu of room actions. onCreate must set up the jid, session and adapter before onCreateView
 * binds the adapter to views. onActivityCreated and onStart create the content panel, and
 * onDestroy releases views and saves the typed text per jid. App-wide signals, filtered mostly by
 * jid, keep the header, member strip and messages current. Static state records the last created
 * jid and the resumed instances so checkChatIsOpened can answer without a fragment reference.
 */
package com.brarefen.im.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.TypedTextCache;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessagesAdapter;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.data.messaging.helperspans.HighlightSpan;
import com.brarefen.im.data.messaging.helperspans.TextFormatter;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.ui.activities.MucUsersActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.ChatSendButton;
import com.brarefen.im.ui.controls.CustomEditText;
import com.brarefen.im.ui.controls.MessagesView;
import com.brarefen.im.ui.controls.MucAvatarViewer;
import com.brarefen.im.ui.controls.MucUsersHideView;
import com.brarefen.im.ui.dialogs.AudioRecorder;
import com.brarefen.im.ui.dialogs.ListPopupDialog;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.ui.dialogs.MucThemeDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.ui.dialogs.VoiceFastRecordingNotifyDialog;
import com.brarefen.im.utils.BBTools.BBMessageFilter;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.ChatAddContentPanel;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.KeyboardTools;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.smileys.SmileysManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Implements four dialog listener interfaces, so recording notices, confirmations, message menus
 * and the room menu all call back into this fragment, told apart by request code or item id.
 */
public class MucFragment extends TalkFragment 
implements VoiceFastRecordingNotifyDialog.OnDialogActionListener, OkCancelDialog.OnDialogActionListener, MenuDialog.OnMenuDialogListener, ListPopupDialog.OnListPopupDialogListener {
	
	/**
	 * Argument key for the room jid; onSaveInstanceState writes the same literal key, so onCreate
	 * reads either bundle the same way.
	 */
	private static final String ARG_JID = "jid";
	
	/**
	 * Set only by getInstance and never cleared in this class, so it holds the jid of the most
	 * recently created fragment, not the one on screen.
	 */
	private static String mLastJid = null;
	/**
	 * Holds toString() of each resumed instance: added in onResume, removed in onPause, so a
	 * non-empty list means at least one fragment is between those calls.
	 */
	private static ArrayList<String> mActiveChatInstances = new ArrayList<String>();
	
	/**
	 * Request codes given to OkCancelDialog and matched again in onOk to tell the two
	 * confirmations apart.
	 */
	private static final int REQUEST_REMOVE_MUC_HISTORY = 1;
	private static final int REQUEST_REMOVE_CONFIRMATION = 2;
	
	private MucUsersHideView mMucUsersHider;
	private View mOfflineControlls;
	private View mEditPanel;
	private Button mEditCancel;
	private Button mEditConfirm;
	private MessagesView mMessages;
	private MessagesAdapter mMessagesAdapter;
	
	private TextWatcher mTextWatcher;
	private String mJid;
	private boolean mItIsReloadDoNotClearChat;
	private ViewGroup mUsersList;
	private View mUsersLayer;
	private TextView mWindowTitle;
	private CustomEditText mInput;
	private String mChatUID;
	private MucAvatarViewer mAvatars;
	private AudioRecorder mAudioRecordPanel;
	private ChatAddContentPanel mAddContentPanel;
	private ImageButton mAddContentBtn;
	
	private TypingProcessor.TypingSender mTypingSender;
	
	/**
	 * Sid of the first unread message: taken from the session on a fresh start, or from the saved
	 * bundle on restore; onCreateView maps it to a list position to scroll to.
	 */
	private long mUnreadSidToScroll;
	
	/**
	 * Parsed from a string setting and multiplied by the base input size, e.g. "1.2" gives 18 *
	 * 1.2 = 21.6.
	 */
	private float mFontScale;

	private ChatSendButton mSendBtn;
	
	/**
	 * Besides building the argument bundle, records the jid statically, which checkChatIsOpened
	 * compares against.
	 */
	public static MucFragment getInstance(String jid) {
		Bundle args = new Bundle();
		args.putString(ARG_JID, jid);

		MucFragment fragment = new MucFragment();
		fragment.setArguments(args);
		
		mLastJid = jid;
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle state) {
		mFontScale = Float.parseFloat(SettingsManager.getStringSetting(R.string.ft_font_size_float));
		
// jid
		mJid = getArguments().getString(ARG_JID);
        // A saved bundle's jid overrides the arguments. The recorder is built here only on a fresh
        // start; on restore onActivityCreated rebuilds or restores it.
        if (state != null)
            mJid = state.getString("jid");
        else
    		mAudioRecordPanel = new AudioRecorder(mJid);
		
		// Without a room there is nothing to show: the superclass onCreate still runs, then the
		// activity is finished and no adapter is created.
		Rooms.Room room = getRoom();
// if room is null, there is nothing to show
		if (room == null) {
			super.onCreate(state);
			
			getActivity().finish();
		} else {			
//chat manager
			ChatManager.open(mJid);
			// open registers the session first, so a null result here means the session could not
			// be made and the activity is finished.
			ChatManager.ChatPair chat_sessions = ChatManager.getChatFromId(mJid);
// if chat manager not exists
			if (chat_sessions == null) {
				super.onCreate(state);
				
				getActivity().finish();
			} else {
// unread sid to scroll
				if(state == null)
					mUnreadSidToScroll = chat_sessions.handleChatOpenedInUI();
				else
					mUnreadSidToScroll = state.getLong("unread_sid_to_scroll");
				
				// Opening the room clears any pending invite notification for the same jid.
				Signals.sendSignal(Signals.SIGNAL_CLEAR_MUC_INVITE_NOTIFY, mJid);
			
// uid
				mChatUID = chat_sessions.mUID;
// messages adapter
				mMessagesAdapter = new MessagesAdapter(getActivity(), mJid);
				// On a fresh start messages are reloaded only when the session asks for it; on
				// restore the adapter reads back the state it wrote in onSaveInstanceState.
				if (state == null) {
					if (chat_sessions.checkIsReloadingNeeded())
						mMessagesAdapter.reloadMessages();
				}
				else
					mMessagesAdapter.restoreInstanceState(state);
				
				// Each signal id listed here has a matching case in onSignal; the room-specific
				// ones are filtered there by comparing data[0] with this fragment's jid or chat
				// UID.
				super.onCreate(state, new int[] {
					Signals.SIGNAL_DELIVERED_SID_UPDATED,
					Signals.SIGNAL_SENT_SID_UPDATED,
					Signals.SIGNAL_CHAT_STACK_CHANGED,
					Signals.SIGNAL_UPDATE_MESSAGES,
					Signals.SIGNAL_ROOMS_UPDATED,
					Signals.SIGNAL_XMPP_VCARD_UPDATED,
					Signals.SIGNAL_ROOM_MEMBERS_UPDATED,
					Signals.SIGNAL_ONLINE_TIME_DB_UPDATED,
					Signals.SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK,
					Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED,
					Signals.SIGNAL_MUC_REMOVED_BY_ANOTHER_RESOURCE,
					Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR,
					Signals.SIGNAL_CHAT_CLOSED,
					Signals.SIGNAL_SMILEYS_LOADED,
					Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED
				});
			}	
		}	
	}

	/**
	 * Routes signals to views: data[0] usually carries a jid, but for the chat stack it is the
	 * chat UID, and for stickers it is the gallery id followed by sticker id and bitmap.
	 */
	@Override
	public void onSignal(int signal, Object ... data) {
		switch (signal) {
			case Signals.SIGNAL_CHAT_STACK_CHANGED:
				// Compared with the chat UID, not the jid, because this signal names chats by UID.
				if (mChatUID.equals(data[0]))
					mMessagesAdapter.updateMessages(true, signal);
				break;
				
			case Signals.SIGNAL_UPDATE_MESSAGES:
				// Not filtered by jid: every message update refreshes this list.
				mMessagesAdapter.updateMessages(true, signal);
				break;
				
			case Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED:
				if (mJid.equals(data[0]))
					mMessagesAdapter.updateMoreMessagesButton(true);
				break;
				
			case Signals.SIGNAL_XMPP_VCARD_UPDATED: 
				String partner_id = (String)data[0];
				// Matches a vcard of the room itself or of any current member; both cases redraw
				// the header, the member strip and the sender info in visible rows.
				if (partner_id != null && (mJid.equals(partner_id) || getRoom().hasMember(partner_id))) {					
					Rooms.Room room = getRoom();
					updateHeader(room);
					buildUsersList(room);
					mMessagesAdapter.refreshDisplayingViewsVcardInfo();
				}
				break;
				
			case Signals.SIGNAL_CHAT_CLOSED:
				if (mJid.equals(data[0]))
					getActivity().finish();
				break;
				
			case Signals.SIGNAL_ROOM_MEMBERS_UPDATED: 
				partner_id = (String)data[0];
				if (partner_id != null && mJid.equals(partner_id)) {
					Rooms.Room room = getRoom();
					updateHeader(room);
					buildUsersList(room);
				}
				break;
				
			// Online times only affect member status icons, so only the strip is rebuilt, not the
			// header.
			case Signals.SIGNAL_ONLINE_TIME_DB_UPDATED:
				partner_id = (String)data[0];
				if (partner_id != null && mJid.equals(partner_id)) {
					Rooms.Room room = getRoom();					
					buildUsersList(room);
				}
				break;
				
			// Not filtered: any room change refreshes header, offline controls and strip for this
			// room.
			case Signals.SIGNAL_ROOMS_UPDATED: {
				Rooms.Room room = getRoom();
				updateHeader(room);
				updateOfflineControlls(room);
				buildUsersList(room);
				break;
			}
				
			case Signals.SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK:
				String uid = (String)data[0];
				if (mJid.equals(uid)) {
					mMessagesAdapter.handleHistoryRequestDone();
				}
				break;
				
			// Both sid signals share one handler that repaints delivery marks of the visible rows.
			case Signals.SIGNAL_DELIVERED_SID_UPDATED:
			case Signals.SIGNAL_SENT_SID_UPDATED:
				mMessagesAdapter.refreshDisplayingViewsMessageState();
				break;
			
			// A tapped avatar's name comes from its vcard, or, when there is none, from the
			// phone-formatted name part of the jid.
			case Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR:
				String jid = (String)data[0];
				String[] vcard_data = NameTool.getFullNameForChatAbility(jid, true);
				insertNickToInput(jid, (vcard_data == null) ? 
					PhoneFormatter.formatPhone(JID.getNameFromFullID(jid)) : NameFormatter.getForDisplay(vcard_data));
				break;
				
			case Signals.SIGNAL_SMILEYS_LOADED:
				if (mAddContentPanel != null)
					mAddContentPanel.invalidatePanel();
				break;
			
			case Signals.SIGNAL_MUC_REMOVED_BY_ANOTHER_RESOURCE:
				if (mJid.equals(data[0]))
					getActivity().finish();
				break;
			
			case Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED:
				int gallery_id = (Integer)data[0];
				int sticker_id = (Integer)data[1];
				if (mMessagesAdapter != null)
					mMessagesAdapter.updateSticker(gallery_id, sticker_id, (Bitmap)data[2]);
				break;
		}
	}
	
	/**
	 * Panel rule: hidden only when the room is not kicked and either autojoins or is not
	 * disconnected. A kicked room always shows it with the kicked button and no connect button; a
	 * non-autojoin disconnected room shows the connect button. The error button is always hidden
	 * here. With no room only the connect button is hidden and panel visibility is left as it was.
	 */
	private void updateOfflineControlls(Rooms.Room room) {
		if (mOfflineControlls != null) {
			View connect_button = mOfflineControlls.findViewById(R.id.ft_muc_connect_btn);
			View kicked_button = mOfflineControlls.findViewById(R.id.ft_muc_kicked_btn);
			View error_button = mOfflineControlls.findViewById(R.id.ft_muc_error_btn);
			
			if (room != null) {
				mOfflineControlls.setVisibility((room.isAutojoin() || !room.isDisconnected()) && !room.isKicked() 
						? View.GONE : View.VISIBLE);
				
				connect_button.setVisibility(room.isKicked() ? View.GONE : View.VISIBLE);
				kicked_button.setVisibility(room.isKicked() ? View.VISIBLE : View.GONE);
				error_button.setVisibility(View.GONE);
			}
			else
				connect_button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The recorder is stored only while showing, which is what onActivityCreated checks for by
	 * key; the adapter's first unread sid is saved so onCreate can restore the scroll target.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
 		
		outState.putString("jid", mJid);
	
		if (mAudioRecordPanel.isShowing()) 	 
			BundleIntentTools.putObject(outState, "audio_recorder", mAudioRecordPanel);

		outState.putParcelable("add_content_panel", mAddContentPanel.saveInstanceState());
		
		outState.putLong("unread_sid_to_scroll", mMessagesAdapter.mFirstUnreadItemSid);
		mMessagesAdapter.saveInstanceState(outState);

		mItIsReloadDoNotClearChat = true;
	}	
	
	/**
	 * Stops typing notifications so the room does not keep seeing this user typing. An open
	 * recording is canceled with a toast, unless TalkActivity reports its task as still active.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(mTypingSender != null)
			mTypingSender.forceStop();
		
		if (mAudioRecordPanel != null && mAudioRecordPanel.isShowing()) {
			if (!TalkActivity.is4TalkTaskActive()) {
				mAudioRecordPanel.hide(true);
				ToastHelper.showLong(R.string.ft_audio_recording_canceled);
			}
		}
		
		mActiveChatInstances.remove(toString());		
	}
	
	/**
	 * onCreateView restores cached text and then forces record mode, so the button is put back
	 * into text mode here when the input already holds text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (mInput.length() > 0) 
			mSendBtn.setTextMode();
		
		// Paired with the removal in onPause; checkChatIsOpened relies on this list being
		// non-empty.
		mActiveChatInstances.add(toString());
		
		Rooms.Room room = getRoom();
		prepareActionBar(room);
		buildUsersList(room);
	}
	
	/**
	 * The session is told the chat is closed and the recorder destroyed only when the activity is
	 * not saving state; during a state save the recorder is just hidden with false. The typed text
	 * is cached by jid before mInput is dropped, and onCreateView loads it back.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		TalkActivity activity = ((TalkActivity)getActivity());
		if(activity.isSavingState() == false){
			// chat manager
			ChatManager.ChatPair chat_sessions = ChatManager.getChatFromId(mJid);
			if(chat_sessions != null){
				chat_sessions.handleChatClosedInUI();
			}
		}
		
		mSendBtn.setOnClickListener(null);
		mMessagesAdapter.clear();
		if(mTextWatcher != null){
			mInput.removeTextChangedListener(mTextWatcher);
		}
		// Must run before mInput is set to null a few steps below.
		TypedTextCache.save(mJid, mInput.onSaveInstanceState());
		
		mAvatars = null;
		mUsersList = null;
		mInput = null;
		mSendBtn = null;
		mAddContentBtn = null;
		mMessagesAdapter = null;
		mMessages.setAdapter(null);
		
		if (mAddContentPanel != null) {
			mAddContentPanel.cleanUp();
		}
		
		if(((TalkActivity) getActivity()).isSavingState() == false){
			mAudioRecordPanel.hide(true);
			mAudioRecordPanel.destroy();
		} else {
			mAudioRecordPanel.hide(false);
		}
		mAudioRecordPanel = null;
		mAddContentPanel = null;
		mJid = null;
		mChatUID = null;
	}
	
	/**
	 * The content panel is built only if still missing and gets back its saved parcelable. A
	 * recorder saved while showing is shown again and its object removed from the bundle; if it
	 * cannot be read, or was not saved, a new one replaces it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getView() != null) {
			if(mAddContentPanel == null) {
	            mAddContentPanel = new ChatAddContentPanel((TalkActivity) getActivity(), mJid, getView());
				if (savedInstanceState != null) 
					mAddContentPanel.restoreInstanceState(savedInstanceState.getParcelable("add_content_panel"));
			}
			
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("audio_recorder")) {	
					mAudioRecordPanel = (AudioRecorder)BundleIntentTools.getObject(savedInstanceState, "audio_recorder");
					if (mAudioRecordPanel == null)
						mAudioRecordPanel = new AudioRecorder(mJid);
					else {
						mAudioRecordPanel.show((TalkActivity)getActivity());
						
						BundleIntentTools.removeObject(savedInstanceState, "audio_recorder");
					}
				}
				else				
					mAudioRecordPanel = new AudioRecorder(mJid);
			}
		}
	}
	
	/**
	 * For this request code only RESULT_OK is handled: the intent's latitude, longitude, name and
	 * address extras go to the content panel, with missing coordinates read as 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 37411:
				switch (resultCode) {
					case Activity.RESULT_OK:
						if (mAddContentPanel != null) 
							mAddContentPanel.onLocationSelected(
									data.getDoubleExtra("latitude", 0), 
									data.getDoubleExtra("longitude", 0),
									data.getStringExtra("name"),
									data.getStringExtra("address"));
						break;						
				}
				break;  
		}		
	}
	
	/**
	 * Reports false while the panel has not been created yet.
	 */
	public boolean isContentPanelVisible() {
		return mAddContentPanel != null ? mAddContentPanel.isVisible() : false;
	}
	
	public void hideContentPanel() {
		if (mAddContentPanel != null)
			mAddContentPanel.hide(true);
	}

	/**
	 * Only a back key press-down consumes the event, and only while the panel is open, by closing
	 * it; every other event returns false so the caller handles it.
	 */
	@Override
	public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
		boolean event_was_processed = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mAddContentPanel.isVisible())
			{
				mAddContentPanel.hide(true);
				event_was_processed = true;
			}
		}
		
		return event_was_processed;
	}
	
	/**
	 * Edit mode swaps the input for the edit panel. When messages are selected the confirm label
	 * gets the count appended, e.g. three selected gives the label text followed by " (3)".
	 */
	private void updateEditLayout() {
		boolean in_edit_mode = mMessagesAdapter.getEditHelper().isEditMode();
		
		mEditPanel.setVisibility(in_edit_mode ? View.VISIBLE : View.GONE);
		mInput.setVisibility(in_edit_mode ? View.GONE : View.VISIBLE);

		if (in_edit_mode) {
			StringBuilder remove_label = new StringBuilder(FastResources.getText(R.string.ft_chat_fragment_edit_history_confirm));
			if (mMessagesAdapter.getEditHelper().hasSids()) 
				remove_label.append(' ').append('(').append(mMessagesAdapter.getEditHelper().getSelectedCount()).append(')');
			
			mEditConfirm.setText(remove_label.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.ft_muc_fragment_layout, null);

		mOfflineControlls = layout.findViewById(R.id.ft_muc_offline_controlls);

		mMucUsersHider = (MucUsersHideView)layout.findViewById(R.id.ft_muc_users_hider);
		
		mEditPanel = layout.findViewById(R.id.ft_chat_edit_panel);
		mEditCancel = (Button)mEditPanel.findViewById(R.id.ft_chat_edit_cancel);
		mEditConfirm = (Button)mEditPanel.findViewById(R.id.ft_chat_edit_confirm);
		// Cancel leaves edit mode without removing anything; confirm first removes the selected
		// messages, then leaves.
		mEditCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMessagesAdapter.getEditHelper().setEditMode(false);
				updateEditLayout();
			}
		});
		mEditConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMessagesAdapter.getEditHelper().removeSelectedMessages();
				mMessagesAdapter.getEditHelper().setEditMode(false);
				updateEditLayout();
			}
		});
		
		mWindowTitle = (TextView)layout.findViewById(R.id.ft_window_title);

		mAvatars = (MucAvatarViewer)layout.findViewById(R.id.ft_avatar);
		
		mUsersList = (ViewGroup) layout.findViewById(R.id.ft_muc_users_list);
		
		mUsersLayer = layout.findViewById(R.id.ft_muc_users_layer);
		
		mSendBtn = ((ChatSendButton)(layout.findViewById(R.id.ft_chat_send_btn)));
		
		// input: set up field
		mInput = (CustomEditText)layout.findViewById(R.id.ft_chat_input);
		mInput.setTextSize(18 * mFontScale);
		
		// Focus is requested in a posted task; the null check covers onDestroy having cleared
		// mInput before the task runs.
		MT.post(new MTTask() {
			
			@Override
			public void execute() {
				if (mInput != null) {
					mInput.requestFocusFromTouch();
				}
			}
		}); 
		// The buffer starts from the input's text at creation time, so only real changes act.
		// Smileys are detected at 17sp only when the text grows, as in typing or pasting, not on
		// deletion. Any non-empty text sets text mode, empty text sets record mode.
		mTextWatcher = new TextWatcher() {			
			private String mInputBuffer = mInput.length() == 0 ? "" : mInput.getText().toString(); 
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable editable) {
  				String new_content = (editable == null) ? "" : editable.toString(); 				

  				if (mInputBuffer != null && !mInputBuffer.equals(new_content)) {
  					if (new_content.length() > mInputBuffer.length()) 
						SmileysManager.detectSmileys(editable, FastResources.intBySP(17));
  					
  					mInputBuffer = new_content;
  					
					if (editable != null && editable.length() > 0)
						mSendBtn.setTextMode();
					else
						mSendBtn.setRecMode();
  				}
			}
		};
		
		// Add listener for changing main button when input changes
		mInput.addTextChangedListener(mTextWatcher);

		// Enter sends only in text mode, which the watcher sets only while the input is non-empty.
		if (SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool)) {
			mInput.setOnEnterPressedListener(new CustomEditText.OnEnterPressedListener() {
				@Override
				public void onEnterPressed() {
					if (mSendBtn.isInTextMode())
						mSendBtn.performClick();
				}	
			});
		}

		mTypingSender = new TypingProcessor.TypingSender(mJid, mInput);
			
		// Restoring here runs the watcher above, which may set text mode, but the button is then
		// forced back to record mode; onResume corrects that.
		Parcelable inputState = TypedTextCache.load(mJid);	
		if (null != inputState) {
			mInput.onRestoreInstanceState(inputState);
		}
		
		mSendBtn.setFastRecEnabled(AudioRecorder.isFastRecordingEnabled());
		
		mSendBtn.setRecMode();
		// Empty or whitespace-only input sends nothing. The sent text is built from the formatted
		// Editable, with its spans, rather than the plain trimmed string; clearing the input
		// afterwards makes the watcher switch back to record mode.
		mSendBtn.setTextSendListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed_text = mInput.getText().toString().trim();
				if (!TextFormatter.textIsEmpty(typed_text)) {
					NotifyManager.doNotify(1, false, mJid);
					
					String text = TextFormatter.format(mInput.getText()).trim();

					if (LOG.isLogEnabled())
						LOG.DO("MucFragment", "Sending text message manually " + "(Text length: " + text.length() + ")");

					MessagesProcessor.sendTextMessage(mJid, text, true, null);
					mInput.setText(null);
				}
			}
		});
		
		mSendBtn.setRecSendListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAudioRecordPanel.show((TalkActivity)getActivity(), false);
			}
		});
		// The first fast recording shows a one-time notice instead; its OK and Cancel callbacks
		// store the passed flag, so later taps go straight to the recorder.
		mSendBtn.setFastRecSendListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if (!isSavingState()) {
					if (!SettingsManager.getBooleanSetting("voice_fast_recording_notify_passed"))
						VoiceFastRecordingNotifyDialog.show(MucFragment.this);
					else 
						mAudioRecordPanel.show((TalkActivity)getActivity(), true);
				}
			}
		});
		
		// set up messages list
		mMessages = (MessagesView)layout.findViewById(R.id.ft_chat_messages);
		mMessages.setPartnerId(mJid);
		
		// The adapter was created in onCreate; this is where it gets its view, so onCreate must
		// have reached that branch.
		mMessagesAdapter.setHolder(mMessages);		
		mMessages.setAdapter(mMessagesAdapter);
		// Scrolls only on a fresh start and only when the sid maps to a position (-1 means none).
		// Offset is a quarter-ish of the area below the action bar, e.g. (1920 - 168) / 4.1 =
		// 427.3, cut to 427 pixels from the top.
		int pos_to_scroll = mMessagesAdapter.matchReadSidToPosition(mUnreadSidToScroll);
		if(LOG.isLogEnabled())
			LOG.DO("ChatFragment", "Sid: "+mUnreadSidToScroll+"   Pos: "+pos_to_scroll);
		if(savedInstanceState == null && pos_to_scroll != -1){
			int height = FastResources.getDefaultDisplayMetrics().heightPixels - FastResources.getSize(R.dimen.ft_actionbar_height);
			int offset = (int)(height / 4.1f);
			mMessages.setSelectionFromTop(pos_to_scroll, offset);
		}
		
		// Set up listener for text messages
		mMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long viewId) {
				if (isSavingState())
					return false;
				
				if (mMessagesAdapter.getEditHelper().isEditMode())
					return false;
				
				Message message = mMessagesAdapter.getItem(position);
				if (message.isUnsupported())
					return false;
				
				if (message instanceof TextMessage) {		
					if (message instanceof ContentMessage && ((ContentMessage)message).hasUploader())
						return false;
					else {
						ChatManager.showMenu(MucFragment.this, message);
						return true;
					}
				} 
				return false;
			}
		});
		
		// In edit mode a tap toggles that row's selection and relabels the confirm button;
		// otherwise only taps that landed inside a bubble reach the message.
		mMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mMessagesAdapter.getEditHelper().isEditMode()) {
					mMessagesAdapter.getEditHelper().toggleSid(position);
					updateEditLayout();
				}
				else
				if (mMessages.lastTouchInBubble()) {
					Message message = (Message)parent.getAdapter().getItem(position);
					message.onMessageClicked();
				}
			}			
		});
				
		layout.findViewById(R.id.ft_muc_connect_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rooms.powerOnRoom(mJid);
			}
		});
					
		// Removal asks first; onOk handles this request code by leaving the room and finishing.
		layout.findViewById(R.id.ft_muc_remove_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OkCancelDialog.Builder(MucFragment.this, true)
					.setMessage(R.string.ft_muc_remove_confirmation)
					.setRequestCode(REQUEST_REMOVE_CONFIRMATION)
					.show();
			}
		});
		
		layout.findViewById(R.id.ft_window_title_up).setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		// Builds string resource to item id pairs; the LinkedHashMap keeps insertion order for
		// display. Ids 0 and 2 to 6 match the cases in onListPopupItemClick; a -1 key mapped to
		// null follows the connected-room items.
		View menu_button = layout.findViewById(R.id.ft_menu_btn);
		menu_button.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				if (isSavingState())
					return;
					
				LinkedHashMap<Integer, Integer> items = new LinkedHashMap<Integer, Integer> ();
				
// get media count
				HistoryManager.HistoryProvider provider = HistoryManager.getHistoryProvider(mJid, MucFragment.class.getName()+mJid);
				int media_count = provider.getVisibleMediaEntities(mJid).size();
				HistoryManager.closeHistoryProvider(provider, MucFragment.class.getName()+mJid, false);
				
				boolean proto_connected = LongPollConnection.isConnected();
				// Room actions (members, theme, leave) appear only when both the connection and
				// the room are connected; the media item depends only on the count. History
				// editing is always offered, and removing all data only while connected.
				if (proto_connected) {
					Rooms.Room muc = getRoom();
					
					if (muc.isConnected()) {
						items.put(R.string.ft_muc_fragment_muc_users, 3);
						if(media_count > 0)
							items.put(R.string.ft_view_inchat_media, 6);
						items.put(R.string.ft_muc_fragment_set_theme, 2);
						items.put(R.string.ft_muc_leave, 4);
						
						items.put(-1, null);
					} else {
						if(media_count > 0)
							items.put(R.string.ft_view_inchat_media, 6);
					}
				} else {
					if(media_count > 0)
						items.put(R.string.ft_view_inchat_media, 6);
				}
				
				items.put(R.string.ft_chat_fragment_edit_history, 0);
				if (proto_connected) 
					items.put(R.string.ft_muc_remove_all_data, 5);
				
				ListPopupDialog.show(MucFragment.this, items);
			}
		});
		
		Rooms.Room room = getRoom();
		updateOfflineControlls(room);
		updateEditLayout();
		
		return layout;
	}

	/**
	 * Dispatches menu ids: 0 toggles edit mode after hiding the content panel, 6 opens the media
	 * viewer, 3, 2 and 4 need a connected room, 5 asks for confirmation. The room is checked again
	 * because its state can change after the menu was built.
	 */
	@Override
	public void onListPopupItemClick(long id) {
        switch ((int) id) {
            case 0:
            	mAddContentPanel.hide(false);
            	MessagesAdapter.EditHelper edit_helper = mMessagesAdapter.getEditHelper();
            	if (edit_helper.isEditMode())
            		edit_helper.setEditMode(false);
            	else
            		edit_helper.setEditMode(true);
            	
            	updateEditLayout();
            	
            	break;
            	
            case 6: {
            	InChatViewer.launch(getActivity(), mJid);
            	break;
            }
            	          	
        	case 3:{
        		Rooms.Room room = getRoom();
        		if (!room.isConnected()) {
        			ToastHelper.showLong(R.string.ft_error_muc_must_be_connected);
        			break;
        		}	
        		
        		MucUsersActivity.launch(getActivity(), mJid);
        		break;
        	}
  
        	case 2: {
        		Rooms.Room room = getRoom();
        		if (!room.isConnected()) {
        			ToastHelper.showLong(R.string.ft_error_muc_must_be_connected);
        			break;
        		}	
            	String topic = room.getTopic();
            	MucThemeDialog.getInstance(topic, mJid).show(getFragmentManager(), null);
            	break;
            }
            case 4: {
            	Rooms.Room room = getRoom();
            	if (!room.isConnected()) {
	    			ToastHelper.showLong(R.string.ft_error_muc_must_be_connected);
	    			break;
	    		}	
    			Rooms.powerOffRoom(mJid);
    			break;
    		}	
    		// Confirmation for removing all data; onOk checks the connection before acting.
    		case 5: {
    			new OkCancelDialog.Builder(this, true)
					.setMessage(R.string.ft_remove_muc_history_warning)
					.setRequestCode(REQUEST_REMOVE_MUC_HISTORY)
					.show();
    			break;
    		}
    		
        }
    }
	
	/**
	 * Creates the content panel when onActivityCreated did not, attached to the window's decor
	 * view instead of the fragment view.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if(getView() != null){
			if(mAddContentPanel == null) {
	            mAddContentPanel = new ChatAddContentPanel((TalkActivity) getActivity(), mJid, getActivity().getWindow().getDecorView());
			}
		}        
    }
	
	/**
	 * Message menu picks go to ChatManager together with the input, which the chosen action
	 * receives as well.
	 */
	@Override
	public void onMenuItemClick(long id, Bundle data) {
		ChatManager.onMenuItemClicked((TalkActivity) getActivity(), (int) id, data, mInput);
	}

	@Override
	public void onVoiceRecordingNotifyOk() {
		mAudioRecordPanel.show((TalkActivity)getActivity(), true);
		SettingsManager.putBoolean("voice_fast_recording_notify_passed", true);
	}

	/**
	 * Declining disables fast recording on the button and in settings, but still marks the notice
	 * as passed so it is not shown again.
	 */
	@Override
	public void onVoiceRecordingNotifyCancel() {
		mSendBtn.setFastRecEnabled(false);
		SettingsManager.putBoolean(R.string.ft_fast_voice_bool, false);
		
		SettingsManager.putBoolean("voice_fast_recording_notify_passed", true);
	}	

	/**
	 * Removing data needs a live connection, otherwise a toast is shown. With no room left the
	 * chat is closed through ChatManager and the activity stays open; with a room it is left and
	 * the activity finishes.
	 */
	@Override
	public void onOk(int requestCode, Bundle data) {
		switch (requestCode) {
			case REQUEST_REMOVE_CONFIRMATION:
				Rooms.leaveRoom(mJid);
				getActivity().finish();
				break;
				
			case REQUEST_REMOVE_MUC_HISTORY:
				if(!LongPollConnection.isConnected()) {
        			ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
					break;
        		}		
				
				Rooms.Room muc = getRoom();
				if (muc == null) {
					ChatManager.close(mJid, true);
				}						
				else {
					Rooms.leaveRoom(mJid);
					getActivity().finish();					
				}
				break;
		}
	}

	@Override
	public void onCancel(int requestCode, Bundle data) {}	
	
	private void prepareActionBar(Rooms.Room room) {
		updateHeader(room);		
	}

	/**
	 * Topics longer than 255 characters are cut with an ellipsis, e.g. 300 characters become 255
	 * plus one, then BB markup is stripped and smileys drawn at 18dp. Avatars are drawn online
	 * only when the room autojoins and is not kicked.
	 */
	private void updateHeader(Rooms.Room room) {
		if (room != null) {
			String topic = room.getTopic();		
			if (topic.length() > 255)
				topic = topic.substring(0, 255) + '\u2026';
			
			mWindowTitle.setText(SmileysManager
					.detectSmileys(BBMessageFilter.clearText(topic), true, FastResources.intByDensity(18)));
			
            boolean avatars_online = !room.isAutojoin() || room.isKicked() ? false : true;
            String [] avatars = room.getMembersAvatars();
            mAvatars.setPartnerIds(avatars_online, avatars);
		}
	}

	/**
	 * One static params object is shared by every member item and every instance; buildUsersList
	 * resets its margins for the text direction on each call.
	 */
	private static LinearLayout.LayoutParams mUsersListItemParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Reuses child views by index and inflates only missing ones, then trims the rest: 5 views and
	 * 3 members reuse views 0 to 2 and remove the last two. A disconnected room gives an empty
	 * list, which removes all items and hides the strip; a null room only clears the views.
	 */
	private void buildUsersList(Rooms.Room room) {
		if (FastResources.itIsRTL()) {
			mUsersListItemParams.leftMargin = 0;
			mUsersListItemParams.rightMargin = FastResources.getSize(R.dimen.ft_normal_content_margin);
		}
		else {
			mUsersListItemParams.leftMargin = FastResources.getSize(R.dimen.ft_normal_content_margin);
			mUsersListItemParams.rightMargin = 0;
		}
			
		if (room == null) {
			mUsersList.removeAllViews();
		}
		else {		
			ArrayList<Rooms.Room.Member> users;

			if(room.isConnected())
				users = room.getMembers();
			else
				users = new ArrayList<Rooms.Room.Member>();			
			
			int views_count = mUsersList.getChildCount();
			int users_count = users.size();
			for (int i = 0; i < users.size(); i++) {
				Rooms.Room.Member user = users.get(i);
				final String user_jid = user.getJID();
				CharSequence displayed_nick = user.getDisplayName();
				
				View user_item;
				boolean is_new_view = false;
				user_item = mUsersList.getChildAt(i);
				if (user_item == null) {
					user_item = View.inflate(getActivity(), R.layout.ft_muc_user_layout, null);
					is_new_view = true;
				}
				ImageView status = (ImageView) user_item.findViewById(R.id.ft_status_icon);
				TextView nick = (TextView) user_item.findViewById(R.id.ft_name_label);
		
				// Differences for added/notadded users
				boolean user_added = TalkContacts.hasContactWithJid(user_jid);
				user_item.setBackgroundResource(user_added ? R.drawable.ft_muc_user_back : R.drawable.ft_muc_user_na_back);
				nick.setTextColor(FastResources.getColor(user_added ? R.color.ft_muc_added_user : R.color.ft_muc_not_added_user));
				
				// base status icon
				if (user.getStatus() == TalkStatus.SRV_STATUS_OFFLINE) {
			        if (user.wasOnlineFromMobile())
			        	status.setImageResource(R.drawable.ft_ic_status_offline_mobile);
			        else
			        	status.setImageDrawable(Status.getStatusIcon(user.getStatus()));
				}
				else 
					status.setImageDrawable(Status.getStatusIcon(user.getStatus()));

				nick.setText(displayed_nick.toString());
				
				if (is_new_view)
					mUsersList.addView(user_item);
				
				// A member tap inserts that member's vcard name, or an empty string when there is
				// none.
				user_item.setOnClickListener(new View.OnClickListener() {

				
					@Override
					public void onClick(View v) {
				    	String [] vcard_data = NameTool.getFullNameForChatAbility(user_jid, true);
				    	String s = (vcard_data == null) ? "" : NameFormatter.getForDisplay(vcard_data);
				    	insertNickToInput(user_jid, s);
					}
				});
				
				// The first item gets no margin params here; every later one gets the start-side
				// margin set above.
				if (i > 0)
					user_item.setLayoutParams(mUsersListItemParams);
			}
			
			// remove all surplus views; the index stays while the tail shrinks
			if (views_count > 0) {
				for (int i = users_count; i < mUsersList.getChildCount(); ) 
					mUsersList.removeViewAt(i);
			}
			
			boolean no_users = users.size() == 0;
			mMucUsersHider.setUsersHidden(no_users);
		}
	}
	
	/**
	 * Inserts "nick, " at the cursor, with a space before it when needed, and highlights the nick
	 * with the jid. E.g. "hi" with the cursor at 2 gets a space, then "Ann, ", giving "hi Ann, ";
	 * the span covers 3 to 6 and the cursor moves to 3 + 5 = 8. Without a cursor (-1) insertion is
	 * at 0 and the cursor is not moved.
	 */
	private void insertNickToInput(String jid, String nick) {
		boolean should_restore_cursor = false;

		int src_pos = mInput.getSelectionStart();
		should_restore_cursor = src_pos >= 0;
		src_pos = src_pos < 0 ? 0 : src_pos;
		CharSequence changes = mInput.getText();
		// Text that is not already a SpannableStringBuilder is copied into one so spans can be
		// read and inserted.
		if (!(changes instanceof SpannableStringBuilder)) 
			changes = new SpannableStringBuilder(changes);
		else
			changes = (SpannableStringBuilder)changes;
		
		int changes_length = 0;
		
		// if cursor is inside a nick span, insert after that span and its comma
		HighlightSpan [] spans = ((SpannableStringBuilder)changes).getSpans(src_pos, src_pos, HighlightSpan.class);
		if (spans.length > 0) {
			int end = ((SpannableStringBuilder)changes).getSpanEnd(spans[0]); 
			src_pos = end;
			// A single comma right after the span is skipped.
			if (src_pos < ((SpannableStringBuilder)changes).length() && ((SpannableStringBuilder)changes).charAt(src_pos) == ',') 
				src_pos++;
		}
		
		if (src_pos > 0 && ((SpannableStringBuilder)changes).charAt(src_pos - 1) != ' ') {
			((SpannableStringBuilder)changes).insert(src_pos, " ");
			src_pos++;
		}
					
		((SpannableStringBuilder)changes).insert(src_pos, nick + ", ");
		// Counts the nick plus the two characters of ", ".
		changes_length += nick.length() + 2;
		
		// correction added nick in the tail of phrase
		if (src_pos + changes_length < ((SpannableStringBuilder)changes).length() - 1 && ((SpannableStringBuilder)changes).charAt(src_pos + changes_length + 1) != ' ') {
			((SpannableStringBuilder)changes).insert(src_pos + changes_length, " ");
			changes_length++;
		}
		
		((SpannableStringBuilder)changes).setSpan(new HighlightSpan(jid), src_pos, src_pos + nick.length(), ((SpannableStringBuilder)changes).SPAN_EXCLUSIVE_EXCLUSIVE);

		if (LOG.isLogEnabled()) {
			LOG.DO("MucFragment", "Changes: '" + changes + "'" + "     changes_length: " + changes_length + "     src_pos: " + src_pos);
		}
		
		mInput.setText(changes);
		if (should_restore_cursor)
			mInput.setSelection(src_pos + changes_length);
		
		KeyboardTools.showKeyboard(mInput);
	}

	/**
	 * Looked up on every call, so it follows room changes; callers in this class check for null in
	 * several places.
	 */
	private Rooms.Room getRoom() {
		return Rooms.getRoom(mJid);
	}
	
	/**
	 * True only when the last created fragment's jid matches and some instance is resumed; the
	 * resumed instance itself is not tied to that jid.
	 */
	public static final boolean checkChatIsOpened(String partner_id) {
		return mLastJid != null && mLastJid.equals(partner_id) && mActiveChatInstances.size() > 0;
	}
	
}
