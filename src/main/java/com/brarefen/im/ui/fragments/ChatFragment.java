/*
 * Runs the one-to-one chat screen for a single partner JID. onCreate checks that the contact
 * exists, opens the chat through ChatManager and builds a MessagesAdapter. onCreateView wires the
 * input, send button, message list and menu only when that adapter exists. onSignal routes bus
 * signals into header or message refreshes. The static mLastJid and mActiveChatInstances are
 * shared by all instances: getInstance sets the first, onResume and onPause add and remove from
 * the second, and checkChatIsOpened reads both. The audio recorder and add-content panel survive
 * recreation through onSaveInstanceState and onActivityCreated.
 */
package com.brarefen.im.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.TypedTextCache;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessagesAdapter;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.data.messaging.helperspans.HighlightSpan;
import com.brarefen.im.data.messaging.helperspans.TextFormatter;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.CreateMucActivity;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.activities.UserInfoActivity;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.ChatSendButton;
import com.brarefen.im.ui.controls.CustomEditText;
import com.brarefen.im.ui.controls.MessagesView;
import com.brarefen.im.ui.dialogs.AudioRecorder;
import com.brarefen.im.ui.dialogs.ListPopupDialog;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.ui.dialogs.VoiceFastRecordingNotifyDialog;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.ChatAddContentPanel;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.KeyboardTools;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.smileys.SmileysManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChatFragment extends TalkFragment implements VoiceFastRecordingNotifyDialog.OnDialogActionListener,
																												OkCancelDialog.OnDialogActionListener, MenuDialog.OnMenuDialogListener, ListPopupDialog.OnListPopupDialogListener
{
	/**
	 * Request code given to the OkCancelDialog from menu action 6 and matched again in onOk.
	 */
	private static final int RC_REMOVE_CHAT_HISTORY_WARNING = 0;
	/**
	 * Holds toString() of each resumed fragment, shared across instances. checkChatIsOpened only
	 * tests whether it is non-empty, not which partner an entry belongs to.
	 */
	private static ArrayList<String> mActiveChatInstances = new ArrayList<String>();
	/**
	 * Partner of the most recently created fragment. Nothing here clears it, so it can outlive
	 * that fragment.
	 */
	private static String mLastJid;

	private static final String ARG_JID = "jid";
	private MessagesAdapter mMessagesAdapter;
	private MessagesView mMessages;
	private CustomEditText mInput;
	private ChatSendButton mSendBtn;
	private TextWatcher mTextWatcher;
	private TypingProcessor.TypingSender mTypingSender;
	/**
	 * Sid of the first unread message to scroll to. It comes from handleChatOpenedInUI on first
	 * creation, or from the bundle key "unread_sid_to_scroll" on recreation.
	 */
	private long mUnreadSidToScroll;
	private TextView mWindowTitle;
	private TextView mWindowSubtitle;
	private ImageView mPartnerStatusIcon;
	private AvatarViewer mAvatar;
	private View mEditPanel;
	private Button mEditConfirm;
	private Button mEditCancel;
	private String mJid;
	private String mChatUID;
	private ChatAddContentPanel mAddContentPanel;
	private AudioRecorder mAudioRecordPanel;
	/**
	 * Parsed from a string setting in onCreate and applied to the 18sp base input size, so 1.5
	 * gives 27.
	 */
	private float mFontScale;
	
	/**
	 * The JID goes into the arguments so it survives recreation. mLastJid is also set here, before
	 * the fragment is attached or shown.
	 */
	public static ChatFragment getInstance(String jid)
	{
		Bundle arguments = new Bundle();
		arguments.putString(ARG_JID, jid);
		ChatFragment frag = new ChatFragment();
		frag.setArguments(arguments);
		mLastJid = jid;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mFontScale = Float.parseFloat(SettingsManager.getStringSetting(R.string.ft_font_size_float));
		mJid = getArguments().getString(ARG_JID);
		
		// A saved JID overrides the argument. The recorder is created here only on first creation;
		// on recreation onActivityCreated builds or restores it.
		if (savedInstanceState != null)
			mJid = savedInstanceState.getString(ARG_JID);
		else
			mAudioRecordPanel = new AudioRecorder(mJid);

		// super.onCreate must still run before the early return. Because mMessagesAdapter stays
		// null, onCreateView returns a placeholder view and onDestroy skips its teardown.
		if (!TalkContacts.hasContactWithJid(mJid))
		{
			super.onCreate(savedInstanceState);
			getActivity().finish();
			if (LOG.isLogEnabled())
				LOG.DO("ChatFragment","Contact does not exists");
			return;
		}
		
		ChatManager.ChatPair chat_pair;
		// Opening comes before the lookup so the pair can exist when getChatFromId runs.
		ChatManager.open(mJid);
		chat_pair = ChatManager.getChatFromId(mJid);
		if (chat_pair == null)
		{
			super.onCreate(savedInstanceState);
			getActivity().finish();
			if (LOG.isLogEnabled())
				LOG.DO("ChatFragment","ChatPair is null");
			return;
		}
		
		// handleChatOpenedInUI runs only on first creation, so a recreation reuses the saved sid
		// instead of calling it again.
		if (savedInstanceState == null)
			mUnreadSidToScroll = chat_pair.handleChatOpenedInUI();
		else
			mUnreadSidToScroll = savedInstanceState.getLong("unread_sid_to_scroll");

		Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_JOINED_NOTIFY, mJid);

		mChatUID = chat_pair.mUID;
		mMessagesAdapter = new MessagesAdapter(getActivity(), mJid);

		// A fresh fragment reloads only when the chat pair says so. A recreated one takes its list
		// state from the bundle that saveInstanceState filled.
		if (savedInstanceState == null)
		{
			if (chat_pair.checkIsReloadingNeeded())
				mMessagesAdapter.reloadMessages();
		}
		else
			mMessagesAdapter.restoreInstanceState(savedInstanceState);

		// Subscribes to exactly these signals. Each one reaches onSignal below.
		super.onCreate(savedInstanceState, new int[] { Signals.SIGNAL_DELIVERED_SID_UPDATED, Signals.SIGNAL_SENT_SID_UPDATED, Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED, Signals.SIGNAL_XMPP_CONTACT_UPDATED, Signals.SIGNAL_XMPP_ROSTER_UPDATED, Signals.SIGNAL_PROFILE_STATUS_CHANGED, Signals.SIGNAL_SYSTEM_TIME_TICK, Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, Signals.SIGNAL_CHAT_STACK_CHANGED, Signals.SIGNAL_UPDATE_MESSAGES, Signals.SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK, Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED, Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR, Signals.SIGNAL_CHAT_CLOSED, Signals.SIGNAL_SMILEYS_LOADED, Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED });
	}

	@Override
	public void onSignal(int sig, Object... data)
	{
		switch (sig)
		{
			case Signals.SIGNAL_PROFILE_STATUS_CHANGED:
			case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
			case Signals.SIGNAL_XMPP_CONTACT_UPDATED:
			case Signals.SIGNAL_SYSTEM_TIME_TICK:
			case Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED:
				updateHeader();
				break;
			case Signals.SIGNAL_XMPP_VCARD_UPDATED:
				// data[0] is a JID here. Only this partner's vCard refreshes the bubbles, but the
				// header is refreshed for any vCard.
				if (mJid.equals(data[0])) /*arguments are JID*/
					mMessagesAdapter.refreshDisplayingViewsVcardInfo();
				updateHeader();
				break;
			case Signals.SIGNAL_CHAT_STACK_CHANGED:
				// This signal carries the chat UID, not the JID, so it is compared with mChatUID.
				if (mChatUID.equals(data[0])) /*arguments are UID*/
					mMessagesAdapter.updateMessages(true, sig);
				break;
			case Signals.SIGNAL_UPDATE_MESSAGES:
				mMessagesAdapter.updateMessages(true, sig);
				break;
			case Signals.SIGNAL_CHAT_CLOSED:
				if (mJid.equals(data[0])) /*arguments are JID*/
					getActivity().finish();
				break;
			case Signals.SIGNAL_DELIVERED_SID_UPDATED:
			case Signals.SIGNAL_SENT_SID_UPDATED:
				mMessagesAdapter.refreshDisplayingViewsMessageState();
				break;
			case Signals.SIGNAL_CONTACT_HISTORY_SYNCHRONIZED:
				if (mJid.equals(data[0])) /*arguments are JID*/
					mMessagesAdapter.updateMoreMessagesButton(true);
				break;
			case Signals.SIGNAL_CONTACT_HISTORY_REQUEST_CALLBACK:
				if (mJid.equals(data[0])) /*arguments are JID*/
					mMessagesAdapter.handleHistoryRequestDone();
				break;
			case Signals.SIGNAL_ONLINE_TIME_DB_UPDATED:
			{
				// The header refreshes only when the id is null. Signals that carry a non-null id
				// are ignored.
				String id = (String) data[0];
				if (id == null)
					updateHeader();
				break;
			}
			case Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR:
			{
				String partner_jid = (String) data[0];
				String[] name_and_status = NameTool.getFullNameForChatAbility(partner_jid, true);
				// Falls back to the formatted phone taken from the JID's name part when NameTool
				// returns no name.
				insertNickToInput(partner_jid, (name_and_status == null) ? PhoneFormatter.formatPhone(JID.getNameFromFullID(partner_jid)) : (NameFormatter.getForDisplay(name_and_status)));
				KeyboardTools.showKeyboard(mInput);
				break;
			}
			case Signals.SIGNAL_SMILEYS_LOADED:
			{
				if (mAddContentPanel != null)
					mAddContentPanel.invalidatePanel();
				break;
			}
			case Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED:
			{
				// Payload order is gallery id, sticker id, bitmap. The null check matters because
				// onDestroy nulls the adapter.
				int gallery_id = (Integer) data[0];
				int sticker_id = (Integer) data[1];
				if (mMessagesAdapter != null)
					mMessagesAdapter.updateSticker(gallery_id, sticker_id, (Bitmap) data[2]);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Inserts "nick, " at the caret and marks only the nick with a HighlightSpan carrying the jid.
	 * Example: with text "hi" and the caret at 2, the 'i' before the caret gets a following space,
	 * giving "hi " and cursor 3. Then "hi Ann, " follows with changes_length 5 and a span over
	 * 3..6. The caret ends at 8.
	 */
	private void insertNickToInput(String jid, String nick)
	{
		boolean should_restore_cursor;
		int cursor = mInput.getSelectionStart();
		int changes_length = 0;

		// getSelectionStart is negative when the field has no selection. Insertion then starts at
		// 0 and the caret is left where setText puts it.
		if (cursor >= 0)
			should_restore_cursor = true;
		else
			should_restore_cursor = false;

		if (cursor < 0)
			cursor = 0;

		CharSequence total = mInput.getText();

		// Either branch leaves total as a SpannableStringBuilder, which every cast below relies
		// on.
		if (total instanceof SpannableStringBuilder)
			total = (SpannableStringBuilder) total;
		else
			total = new SpannableStringBuilder(total);

		// If the caret touches an existing highlight, insertion moves to that span's end and past
		// a following comma, so a new nick never splits an earlier one.
		HighlightSpan[] spans = ((SpannableStringBuilder) total).getSpans(cursor, cursor, HighlightSpan.class);

		if (spans.length > 0)
		{
			cursor = ((SpannableStringBuilder) total).getSpanEnd(spans[0]);

			if (cursor < ((SpannableStringBuilder) total).length())
				if (((SpannableStringBuilder) total).charAt(cursor) == ',')
					cursor++;
		}

		// Keeps a space between the preceding text and the new nick.
		if (cursor > 0)
			if (((SpannableStringBuilder) total).charAt(cursor - 1) != ' ')
			{
				((SpannableStringBuilder) total).insert(cursor, " ");
				cursor++;
			}

		((SpannableStringBuilder) total).insert(cursor, nick + ", ");
		changes_length += nick.length() + 2;

		// When at least two characters follow the inserted text, the one at
		// cursor+changes_length+1 is checked. If it is not a space, a space goes in at
		// cursor+changes_length and is counted so the caret lands after it.
		if ((cursor + changes_length) < (((SpannableStringBuilder) total).length() - 1))
			if (((SpannableStringBuilder) total).charAt(cursor + changes_length + 1) != ' ')
			{
				((SpannableStringBuilder) total).insert(cursor + changes_length, " ");
				changes_length++;
			}

		((SpannableStringBuilder) total).setSpan(new HighlightSpan(jid), cursor, cursor + nick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (LOG.isLogEnabled())
			LOG.DO("ChatFragment", "Changes: '" + total + "'     changes_length: " + changes_length + "     src_pos: " + cursor);
		mInput.setText(total);

		// The caret moves past the inserted text only when a selection existed beforehand.
		if (should_restore_cursor)
			mInput.setSelection(cursor + changes_length);

		KeyboardTools.showKeyboard(mInput);
	}

	/**
	 * The saved keys are read back elsewhere. "audio_recorder" is read in onActivityCreated,
	 * "unread_sid_to_scroll" in onCreate, and the adapter state by restoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(ARG_JID, mJid);
		
		// A visible recorder is hidden with false, as on a saving-state destroy. It is stored as
		// an object so onActivityCreated can show it again.
		if (mAudioRecordPanel.isShowing())
		{
			mAudioRecordPanel.hide(false);
			BundleIntentTools.putObject(outState, "audio_recorder", mAudioRecordPanel);
		}

		outState.putParcelable("add_content_panel", mAddContentPanel.saveInstanceState());
		outState.putLong("unread_sid_to_scroll", mMessagesAdapter.mFirstUnreadItemSid);
		mMessagesAdapter.saveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stops typing notifications when the chat leaves the foreground.
		if (mTypingSender != null)
			mTypingSender.forceStop();

		// A showing recorder is cancelled, with a toast, only when TalkActivity reports its task
		// inactive. Otherwise it keeps running.
		if (mAudioRecordPanel != null)
			if (mAudioRecordPanel.isShowing())
				if (!TalkActivity.is4TalkTaskActive())
				{
					mAudioRecordPanel.hide(true);
					ToastHelper.showLong(R.string.ft_audio_recording_canceled);
				}

		// Removal makes checkChatIsOpened stop counting this instance.
		mActiveChatInstances.remove(toString());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Teardown runs only when onCreate finished its setup, because the adapter is the marker
		// for that.
		if (mMessagesAdapter != null)
		{
			TalkActivity a = (TalkActivity) getActivity();
			
			// The chat is reported closed only on a real close. A destroy during state saving
			// keeps it open for the recreated fragment.
			if (!a.isSavingState())
			{
				ChatManager.ChatPair chat_pair = ChatManager.getChatFromId(mJid);
				if (chat_pair != null)
					chat_pair.handleChatClosedInUI();
			}

			mSendBtn.setOnClickListener(null);
			mMessagesAdapter.clear();
			mMessages.setAdapter(null);

			if (mTextWatcher != null)
				mInput.removeTextChangedListener(mTextWatcher);

			// Saves the draft per JID. It must run before mInput is nulled, and onCreateView
			// reloads it with TypedTextCache.load.
			TypedTextCache.save(mJid, mInput.onSaveInstanceState());
			mInput = null;
			mSendBtn = null;
			mMessagesAdapter = null;

			if (mAddContentPanel != null)
				mAddContentPanel.cleanUp();

			// The same saving-state test decides the recorder's fate. It is destroyed on a real
			// close, and only hidden when onSaveInstanceState has stored it.
			if (!((TalkActivity) getActivity()).isSavingState())
			{
				mAudioRecordPanel.hide(true);
				mAudioRecordPanel.destroy();
			}
			else
				mAudioRecordPanel.hide(false);

			mAudioRecordPanel = null;
			mAddContentPanel = null;
			mJid = null;
			mChatUID = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getView() == null)
			return;

		// The content panel is built once, here, because it needs the inflated view. On recreation
		// it then restores its own saved state.
		if (mAddContentPanel == null)
		{
			mAddContentPanel = new ChatAddContentPanel((TalkActivity) getActivity(), mJid, getView());

			if (savedInstanceState != null)
				mAddContentPanel.restoreInstanceState(savedInstanceState.getParcelable("add_content_panel"));
		}
		
		// On recreation a recorder always ends up set. A stored one is shown again and removed
		// from the bundle, and a missing key or null object gives a new one. Without saved state,
		// the one from onCreate is kept.
		if (savedInstanceState != null)
			if (savedInstanceState.containsKey("audio_recorder"))
			{
				mAudioRecordPanel = (AudioRecorder) BundleIntentTools.getObject(savedInstanceState, "audio_recorder");
				if (mAudioRecordPanel == null)
					mAudioRecordPanel = new AudioRecorder(mJid);
				else
				{
					mAudioRecordPanel.show((TalkActivity) getActivity());
					BundleIntentTools.removeObject(savedInstanceState, "audio_recorder");	
				}
			}
			else
				mAudioRecordPanel = new AudioRecorder(mJid);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 37411 only acts on RESULT_OK, passing the latitude, longitude, name and address
		// extras to the panel. Missing coordinates default to 0, and other result codes are
		// ignored.
		switch (requestCode)
		{
			case 37411:
				switch (resultCode)
				{
					case Activity.RESULT_OK:
					{
						if (mAddContentPanel != null)
							mAddContentPanel.onLocationSelected(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("name"), data.getStringExtra("address"));

						break;
					}
				}

				break;
		}
	}

	/**
	 * Returns false while the panel has not been built yet.
	 */
	public boolean isContentPanelVisible()
	{
		return mAddContentPanel != null ? mAddContentPanel.isVisible() : false;
	}

	public void hideContentPanel()
	{
		if (mAddContentPanel != null)
			mAddContentPanel.hide(true);
	}

	/**
	 * Consumes only a back-key ACTION_DOWN while the content panel is visible. Any other key or
	 * action returns false so the caller handles it.
	 */
	@Override
	public boolean dispatchKeyEvent(int key_code, KeyEvent event)
	{
		boolean handled = false;

		if (key_code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mAddContentPanel.isVisible())
		{
			mAddContentPanel.hide(true);
			handled = true;
		}

		return handled;
	}

	/**
	 * Swaps the input for the edit panel while in edit mode. With three messages selected, the
	 * confirm label gets " (3)" appended.
	 */
	private void updateEditLayout()
	{
		boolean in_edit_mode = mMessagesAdapter.getEditHelper().isEditMode();
		mEditPanel.setVisibility(in_edit_mode ? View.VISIBLE : View.GONE);
		mInput.setVisibility(!in_edit_mode ? View.VISIBLE : View.GONE);

		if (in_edit_mode)
		{
			StringBuilder remove_label = new StringBuilder(FastResources.getText(R.string.ft_chat_fragment_edit_history_confirm));

			if (mMessagesAdapter.getEditHelper().hasSids())
				remove_label.append(' ').append('(').append(mMessagesAdapter.getEditHelper().getSelectedCount()).append(')');

			mEditConfirm.setText(remove_label.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root;
		
		// A null adapter means onCreate bailed out, so an empty View stands in for the layout.
		if (mMessagesAdapter == null)
			root = new View(inflater.getContext());
		else
		{
			root = inflater.inflate(R.layout.ft_chat_fragment_layout, null);
			View view_bottom_panel = root.findViewById(R.id.ft_chat_bottom_panel);

			// the service account gets no input panel
			if (mJid.equals("0001@4talk.im"))
				view_bottom_panel.setVisibility(View.GONE);
			else
				view_bottom_panel.setVisibility(View.VISIBLE);
			
			mEditPanel = root.findViewById(R.id.ft_chat_edit_panel);
			mEditCancel = (Button) mEditPanel.findViewById(R.id.ft_chat_edit_cancel);
			mEditConfirm = (Button) mEditPanel.findViewById(R.id.ft_chat_edit_confirm);
			mEditCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mMessagesAdapter.getEditHelper().setEditMode(false);
					updateEditLayout();
				}
			});

			mEditConfirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mMessagesAdapter.getEditHelper().removeSelectedMessages();
					mMessagesAdapter.getEditHelper().setEditMode(false);
					updateEditLayout();
				}
			});

			mAvatar = (AvatarViewer) root.findViewById(R.id.ft_avatar);
			mWindowTitle = (TextView) root.findViewById(R.id.ft_window_title);
			mWindowSubtitle = (TextView) root.findViewById(R.id.ft_window_subtitle);
			mPartnerStatusIcon = (ImageView) root.findViewById(R.id.ft_chat_fragment_status_icon);
			mSendBtn = (ChatSendButton) root.findViewById(R.id.ft_chat_send_btn);
			mInput = (CustomEditText) root.findViewById(R.id.ft_chat_input);
			mInput.setTextSize(18 * mFontScale);

			// Focus is requested on a later MT pass. The null check covers onDestroy running
			// first.
			MT.post(new MTTask()
			{
				@Override
				public void execute()
				{
					if (mInput != null)
						mInput.requestFocusFromTouch();
				}
			});

			mTextWatcher = new TextWatcher()
			{
				// Starts from any text already present. afterTextChanged returns early when the
				// string is unchanged, such as after span-only edits.
				private String mInputBuffer = mInput.length() == 0 ? "" : mInput.getText().toString();

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					String new_content = s == null ? "" : s.toString();
					if ((mInputBuffer == null) || mInputBuffer.equals(new_content))
						return;
					
					// Smileys are scanned only when the text grows, so deletions do not trigger a
					// rescan. The size given is 17sp converted by FastResources.
					if (new_content.length() > mInputBuffer.length())
						SmileysManager.detectSmileys(s, FastResources.intBySP(17));
					
					mInputBuffer = new_content;

					// An empty field puts the button in record mode; any text puts it in send
					// mode.
					if ((s != null) && (s.length() > 0))
						mSendBtn.setTextMode();
					else
						mSendBtn.setRecMode();
				}
			};

			mInput.addTextChangedListener(mTextWatcher);

			// Enter sends only when the setting is on and the button is in text mode, which needs
			// non-empty input.
			if (SettingsManager.getBooleanSetting(R.string.ft_send_by_enter_bool))
				mInput.setOnEnterPressedListener(new CustomEditText.OnEnterPressedListener()
				{
					@Override
					public void onEnterPressed()
					{
						if (mSendBtn != null && mSendBtn.isInTextMode())
							mSendBtn.performClick();
					}
				});

			mTypingSender = new TypingProcessor.TypingSender(mJid, mInput);

			// The draft is restored here, but setRecMode below then forces record mode. onResume
			// switches back to text mode when the input is non-empty.
			Parcelable input_state = TypedTextCache.load(mJid);

			if (input_state != null)
				mInput.onRestoreInstanceState(input_state);

			mSendBtn.setFastRecEnabled(AudioRecorder.isFastRecordingEnabled());
			mSendBtn.setRecMode();

			mSendBtn.setTextSendListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The emptiness test uses trimmed plain text, while the text actually sent
					// comes from TextFormatter.format over the spannable input, then trimmed.
					String typed_text = mInput.getText().toString().trim();

					if (TextFormatter.textIsEmpty(typed_text))
						return;

					NotifyManager.doNotify(1, false, mJid);
					final String text = TextFormatter.format(mInput.getText()).trim();

					if (LOG.isLogEnabled())
						LOG.DO("ChatFragment", "Sending text message manually (Text length: " + text.length() + ")");

					MessagesProcessor.sendTextMessage(mJid, text, true, null);

					// Clearing the field fires the watcher, which returns the button to record
					// mode.
					mInput.setText(null);
				}
			});

			mSendBtn.setRecSendListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mAudioRecordPanel.show((TalkActivity) getActivity(), false);
				}
			});

			mSendBtn.setFastRecSendListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Ignored after state saving, like the long-click and menu handlers, so no
					// dialog or panel opens then.
					if (isSavingState())
						return;

					// The first fast recording shows a one-time dialog. Both of its callbacks set
					// the flag that skips it later.
					if (!SettingsManager.getBooleanSetting("voice_fast_recording_notify_passed"))
						VoiceFastRecordingNotifyDialog.show(ChatFragment.this);
					else
						mAudioRecordPanel.show((TalkActivity) getActivity(), true);
				}
			});

			mMessages = (MessagesView) root.findViewById(R.id.ft_chat_messages);
			mMessages.setPartnerId(mJid);
			mMessages.setAdapter(mMessagesAdapter);
			mMessagesAdapter.setHolder(mMessages);

			// The result is -1 when the sid is not in the list. Scrolling happens only on first
			// creation, so a restored list keeps its own position.
			int pos_to_scroll = mMessagesAdapter.matchReadSidToPosition(mUnreadSidToScroll);

			if (LOG.isLogEnabled())
				LOG.DO("MessagesAdapter", "Sid: " + mUnreadSidToScroll + "   Pos: " + pos_to_scroll);

			if ((savedInstanceState == null) && (pos_to_scroll != -1))
			{
				// The offset is a quarter-ish of the height below the action bar. For 1920 px
				// minus a 168 px bar, 1752 / 4.1 gives 427 px from the top.
				int height = FastResources.getDefaultDisplayMetrics().heightPixels - FastResources.getSize(R.dimen.ft_actionbar_height);
				int offset = (int) (height / 4.1F);

				mMessages.setSelectionFromTop(pos_to_scroll, offset);
			}

			// The menu opens only for TextMessage items, ContentMessage subclasses included unless
			// they have an uploader. Returning false leaves the long press unhandled.
			mMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (isSavingState())
						return false;

					if (mMessagesAdapter.getEditHelper().isEditMode())
						return false;

					Message item = mMessagesAdapter.getItem(position);

					if (item.isUnsupported())
						return false;
					
					if (item instanceof TextMessage)
					{
						if ((item instanceof ContentMessage) && ((ContentMessage) item).hasUploader())
							return false;
						
						ChatManager.showMenu(ChatFragment.this, item);
						return true;
					}
					else
						return false;
				}
			});

			mMessages.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// In edit mode a tap toggles the item's selection instead of opening it.
					if (mMessagesAdapter.getEditHelper().isEditMode())
					{
						mMessagesAdapter.getEditHelper().toggleSid(position);
						updateEditLayout();
						return;
					}

					// Only taps that landed inside a bubble reach the message's own click handler.
					if (mMessages.lastTouchInBubble())
					{
						Message message = (Message) parent.getAdapter().getItem(position);
						message.onMessageClicked();
					}
				}
			});

			root.findViewById(R.id.ft_window_title_up).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().finish();
				}
			});

			View button_for_menu = root.findViewById(R.id.ft_menu_btn);
			if (mJid.equals("0001@4talk.im"))
				button_for_menu.setVisibility(View.GONE);
			else
				button_for_menu.setVisibility(View.VISIBLE);
			
			button_for_menu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isSavingState())
						return;

					// Maps a label resource to an action id handled in onListPopupItemClick.
					// LinkedHashMap keeps insertion order for display, and key -1 with a null
					// value marks the separator.
					LinkedHashMap<Integer, Integer> mDisplayItems = new LinkedHashMap<Integer, Integer>();
		
					mDisplayItems.put(R.string.ft_chat_fragment_user_info, 0);
					PhoneBookContact matched_contact = PhoneBookCache.getContactByPhone(JID.getNameFromFullID(mJid));
					if (matched_contact != null)
						mDisplayItems.put(R.string.ft_edit_contact, 7);

					// The provider is opened under a key made of this class name and the JID, and
					// closed right after counting media.
					HistoryManager.HistoryProvider hp = HistoryManager.getHistoryProvider(mJid, ChatFragment.class.getName() + mJid);
					int mediaEntitiesCount = hp.getVisibleMediaEntities(mJid).size();
					HistoryManager.closeHistoryProvider(hp, ChatFragment.class.getName() + mJid, false);
					if (mediaEntitiesCount > 0)
						mDisplayItems.put(R.string.ft_view_inchat_media, 8);

					boolean proto_connected = LongPollConnection.isConnected();
					
					// A chat with one's own JID gets no visibility, ignore, separator or invite
					// items.
					if (!ProfileDataManager.getJID().equals(mJid))
					{
						if (proto_connected)
						{
							if (TalkContacts.isVisible(mJid))
								mDisplayItems.put(R.string.ft_chat_fragment_from_visible, 3);
							else
								mDisplayItems.put(R.string.ft_chat_fragment_to_visible, 2);
								
							mDisplayItems.put(R.string.ft_contact_operation_add_to_ignore, 4);
						}
		
						// separator
						mDisplayItems.put(-1, null);
						if (proto_connected)
							mDisplayItems.put(R.string.ft_chat_invite_to_muc, 5);
					}
					
					mDisplayItems.put(R.string.ft_chat_fragment_edit_history, 1);

					if (proto_connected)
						mDisplayItems.put(R.string.ft_chat_remove_all_data, 6);
					
					ListPopupDialog.show(ChatFragment.this, mDisplayItems);
				}
			});

			updateEditLayout();
		}
		
		return root;
	}

	/**
	 * Each id matches a value put into the menu map in onCreateView.
	 */
	@Override
	public void onListPopupItemClick(long id)
	{
		switch ((int) id)
		{
			case 0:
				UserInfoActivity.launchFromJid(getActivity(), mJid);
				break;
			case 1:
			{
				// The content panel is hidden before edit mode flips, so the two never show
				// together.
				mAddContentPanel.hide(false);
				MessagesAdapter.EditHelper helper = mMessagesAdapter.getEditHelper();
				if (helper.isEditMode())
					helper.setEditMode(false);
				else
					helper.setEditMode(true);
				updateEditLayout();
				break;
			}
			case 2:
				// Connectivity is checked again at click time, since the menu may have been built
				// while connected.
				if (!LongPollConnection.isConnected())
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				else
					TalkContacts.setVisible(mJid);
				break;
			case 3:
				if (!LongPollConnection.isConnected())
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				else
					TalkContacts.setFree(mJid);
				break;
			case 4:
			{
				if (!LongPollConnection.isConnected())
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				else
				{
					// The first two array elements are passed to setIgnored, and the chat screen
					// is then closed.
					String[] full_name = NameTool.getFullNameForChatAbility(mJid);
					TalkContacts.setIgnored(mJid, full_name[0], full_name[1]);
					getActivity().finish();
				}
				
				break;
			}
			case 5:
				if (!LongPollConnection.isConnected())
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
				else
					CreateMucActivity.launch(getActivity(), new String[] { mJid } );
				break;
			case 6:
			{
				// Only asks for confirmation; the removal itself happens in onOk.
				new OkCancelDialog.Builder(this, true).setRequestCode(RC_REMOVE_CHAT_HISTORY_WARNING).setMessage(R.string.ft_remove_chat_history_warning).show();
				break;
			}
			case 7:
			{
				// The contact is looked up again at click time. The edit intent asks the contacts
				// app to finish once saving completes, and a missing handler shows a toast.
				PhoneBookContact matched_contact = PhoneBookCache.getContactByPhone(JID.getNameFromFullID(mJid));
				if (matched_contact != null)
				{
					Uri contacturi = PhoneBookCache.queryActualContactURI(matched_contact.localId); 
					if (contacturi != null)
					{
						Intent contactCardIntent = new Intent(Intent.ACTION_EDIT);
						contactCardIntent.setDataAndType(contacturi, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						contactCardIntent.putExtra("finishActivityOnSaveCompleted", true);
				        try {
				        	TalkActivity.getTopmostActivity().startActivity(contactCardIntent);
				        } catch (ActivityNotFoundException e) {
				        	ToastHelper.showLong(R.string.ft_error_activity_not_found);
				        }
					}
				}
				break;
			}
			case 8:
				// Menu id 8 is only offered when the history provider reported at least one
				// visible media entity.
				InChatViewer.launch(getActivity(), mJid);
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mInput.length() > 0)
			mSendBtn.setTextMode();

		mActiveChatInstances.add(toString());
		
		updateHeader();
	}

	/**
	 * Sets the avatar, title and subtitle. For an offline contact, a non-empty last-seen text
	 * replaces the status text, but only when the last online time is non-zero, and a mobile icon
	 * appears if the last session was mobile. A missing contact closes the activity.
	 */
	private void updateHeader()
	{
		TalkContacts.TalkContact contact = getContact();
		if (contact != null)
		{
			mAvatar.setPartnerId(mJid, false, false);
			mWindowTitle.setText(contact.getDisplayNameString());

			int status = contact.getStatus();
			String status_text = Status.toString(status, contact.getTextStatus());
			
			if (status == TalkStatus.SRV_STATUS_OFFLINE)
			{
				boolean mobile = contact.wasOnlineFromMobile();
				String lastSeenText = contact.getLastOnlineTime() == 0 ?  null :  TalkContacts.getStatusTextForChats(contact.getLastOnlineTime());
				if (!StringUtils.isEmpty(lastSeenText))
					status_text = lastSeenText;

				if (mobile)
					mPartnerStatusIcon.setImageResource(R.drawable.ft_ic_status_offline_mobile);
				else
					mPartnerStatusIcon.setImageDrawable(Status.getStatusIcon(status));
			}
			else
				mPartnerStatusIcon.setImageDrawable(Status.getStatusIcon(contact.getStatus())); 

			mWindowSubtitle.setText(status_text);
		}
		else
			getActivity().finish();
	}

	@Override
	public void onMenuItemClick(long id, Bundle payload)
	{
		// Passes the input along so ChatManager can act on it for the chosen menu action.
		ChatManager.onMenuItemClicked((TalkActivity) getActivity(), (int) id, payload, mInput);
	}

	private TalkContacts.TalkContact getContact()
	{
		return TalkContacts.getContact(mJid);
	}

	@Override
	public void onVoiceRecordingNotifyOk()
	{
		mAudioRecordPanel.show((TalkActivity) getActivity(), true);
		// Both answers set the flag so the dialog is not shown again. Cancel also turns off the
		// fast-voice setting and the button's fast mode.
		SettingsManager.putBoolean("voice_fast_recording_notify_passed", true);
	}

	@Override
	public void onVoiceRecordingNotifyCancel()
	{
		mSendBtn.setFastRecEnabled(false);
		SettingsManager.putBoolean(R.string.ft_fast_voice_bool, false);
		SettingsManager.putBoolean("voice_fast_recording_notify_passed", true);
	}

	@Override
	public void onOk(int requestCode, Bundle payload)
	{
		switch (requestCode)
		{
			case RC_REMOVE_CHAT_HISTORY_WARNING:
				if (!LongPollConnection.isConnected())
				{
					ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
					return;
				}

				// Progress stays visible until the callback. On success the chat is closed through
				// ChatManager, and on failure an error dialog is shown.
				showIndProgress();
				HistoryRequestsManager.performChatAllMessagesRemovalRequest(mJid, new HistoryRequestsManager.RequestCallback()
				{
					@Override
					public void onResult(boolean done, String pattern)
					{
						if (!done)
						{
							hideIndProgress();
							OkCancelDialog.showOkDialog(ChatFragment.this, R.string.ft_history_removal_error);
						}
						else
						{
							ChatManager.close(mJid, true);
							hideIndProgress();
						}
					}
				});
				break;
		}
	}

	@Override
	public void onCancel(int requestCode, Bundle payload)
	{
	}
	
	/**
	 * True when MucFragment reports the id, or when the last created chat is for this partner and
	 * at least one chat fragment is resumed.
	 */
	public static boolean checkChatIsOpened(String partner_id)
	{
		return MucFragment.checkChatIsOpened(partner_id) || (mLastJid != null && mLastJid.equals(partner_id) && mActiveChatInstances.size() > 0);
	}
	
	/**
	 * Returns the JID last passed to getInstance, even after that fragment has closed.
	 */
	public static String getChattingJid()
	{
		return mLastJid;
	}
}
