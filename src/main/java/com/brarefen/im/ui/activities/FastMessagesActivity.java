package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ChatListPreviewBuilder;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessageTypeDetector;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.FriendJoinedMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.StickerMessage;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.StickerView;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.TransferredContact;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Popup with the unread incoming messages of the contacts' chats, eldest first, paged with
 * prev/next. A tap on the sender or the message opens that chat in the main window; close only
 * hides the popup, the messages stay unread.
 */
public class FastMessagesActivity extends TalkActivity {

	private static final String KEY_ENABLE_POPUP = "ft_enable_popup_bool";
	private static final String KEY_SHOW_POPUP_CONTENT = "ft_show_popup_content_bool";

	private static final String STATE_POSITION = "position";

	private final ArrayList<Message> mMessages = new ArrayList<Message>();
	private int mPosition;

	/**
	 * Called by NotificationsManager when the eldest unread message changed. The popup is shown
	 * while no screen of the app is in front; an open popup goes back to the eldest message.
	 */
	public static void launch() {
		if (!SettingsManager.getBooleanSetting(KEY_ENABLE_POPUP, FastResources.getBoolean(R.bool.ft_enable_popup_bool_def))) {
			return;
		}
		final Activity topmost = TalkActivity.getTopmostActivity();
		if (topmost instanceof FastMessagesActivity) {
			topmost.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((FastMessagesActivity) topmost).reload(true);
				}
			});
		} else if (!TalkActivity.hasAnyForeground()) {
			Intent intent = new Intent(TalkApplication.INSTANCE, FastMessagesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TalkApplication.INSTANCE.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		// 6/64: unread counts changed, 8: chat closed, 25: thumbnail loaded
		super.onCreate(state, new int[] {Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED, Signals.SIGNAL_CHATS_UNREAD_COUNT_CHANGED, Signals.SIGNAL_CHAT_CLOSED, Signals.SIGNAL_THUMBNAIL_LOADED});
		if (SettingsManager.getBooleanSetting(R.string.ft_unlock_by_popup_bool)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_fast_messages);

			findViewById(R.id.ft_close).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			View.OnClickListener open_chat = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openChat();
				}
			};
			findViewById(R.id.ft_fast_message_header).setOnClickListener(open_chat);
			findViewById(R.id.ft_fast_message_content).setOnClickListener(open_chat);
			findViewById(R.id.ft_fast_message_prev).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPosition > 0) {
						mPosition--;
						showCurrent();
					}
				}
			});
			findViewById(R.id.ft_fast_message_next).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPosition < mMessages.size() - 1) {
						mPosition++;
						showCurrent();
					}
				}
			});

			if (state != null) {
				mPosition = state.getInt(STATE_POSITION);
			}
			reload(state == null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt(STATE_POSITION, mPosition);
	}

	@Override
	protected void onSignal(int code, Object... args) {
		if (mLoadingInterrupted || isActivityDestroyed()) {
			return;
		}
		switch (code) {
		case Signals.SIGNAL_CHAT_UNREAD_COUNT_CHANGED:
		case Signals.SIGNAL_CHATS_UNREAD_COUNT_CHANGED:
		case Signals.SIGNAL_CHAT_CLOSED:
			reload(false);
			break;
		case Signals.SIGNAL_THUMBNAIL_LOADED:
			showCurrent();
			break;
		}
	}

	/**
	 * Collects the messages again. The message on screen stays on screen while it is still
	 * unread, unless to_eldest; with nothing unread left the popup closes.
	 */
	private void reload(boolean to_eldest) {
		Message shown = mMessages.isEmpty() || mPosition >= mMessages.size() ? null : mMessages.get(mPosition);

		mMessages.clear();
		collectUnreadMessages(mMessages);
		if (mMessages.isEmpty()) {
			finish();
			return;
		}

		if (to_eldest) {
			mPosition = 0;
		} else if (shown != null && mMessages.indexOf(shown) >= 0) {
			mPosition = mMessages.indexOf(shown);
		}
		if (mPosition >= mMessages.size()) {
			mPosition = mMessages.size() - 1;
		}
		showCurrent();
	}

	/**
	 * The last mUnreadedCount incoming messages of each contact chat, leaving out the contacts
	 * whose messages get no notice (ignored, or with a pending friend request), sorted by time.
	 */
	private static void collectUnreadMessages(ArrayList<Message> out) {
		ArrayList<Message> chat_messages = new ArrayList<Message>();
		for (ChatManager.ChatPair chat : ChatManager.getAllChats()) {
			String partner_id = chat.getPartnerId();
			int unread = chat.mUnreadedCount;
			if (unread <= 0 || JID.itIsConference(partner_id)
					|| TalkContacts.isIgnored(partner_id) || TalkContacts.hasFriendReqWithJid(partner_id)) {
				continue;
			}
			chat_messages.clear();
			ChatManager.getMessages(chat_messages, partner_id);
			for (int i = chat_messages.size() - 1; i >= 0 && unread > 0; i--) {
				Message message = chat_messages.get(i);
				if (message instanceof TextMessage && message.isIncoming()) {
					out.add(message);
					unread--;
				}
			}
		}
		Collections.sort(out);
	}

	private void showCurrent() {
		if (mMessages.isEmpty()) {
			return;
		}
		Message message = mMessages.get(mPosition);

		View header = findViewById(R.id.ft_fast_message_header);
		((TextView) header.findViewById(R.id.ft_name)).setText(NameFormatter.getForDisplayString(message.getPartnerId()));
		((TextView) findViewById(R.id.ft_time)).setText(message.getFormattedTime());

		ViewGroup content = (ViewGroup) findViewById(R.id.ft_fast_message_content);
		content.removeAllViews();
		content.addView(buildContent(message));

		int count = mMessages.size();
		((TextView) findViewById(R.id.ft_fast_messages_page_indicator)).setText((mPosition + 1) + "/" + count);
		findViewById(R.id.ft_fast_message_prev).setVisibility(mPosition > 0 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.ft_fast_message_next).setVisibility(mPosition < count - 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.ft_fast_messages_page_indicator).setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * One layout per kind of message; with the content hidden by the settings or the PIN
	 * protection only the "new messages" line is shown.
	 */
	private View buildContent(Message message) {
		String text = message.getText() == null ? "" : message.getText();
		boolean show_content = !PrivacyManager.isProtected() && SettingsManager.getBooleanSetting(KEY_SHOW_POPUP_CONTENT,
				FastResources.getBoolean(R.bool.ft_show_popup_content_bool_def));
		View view;

		if (!show_content) {
			view = inflate(R.layout.ft_fast_message_content_dummy);
			((TextView) view.findViewById(R.id.ft_text)).setText(R.string.ft_you_have_new_messages);
		} else if (message instanceof FriendJoinedMessage) {
			view = inflate(R.layout.ft_fast_message_content_newbie);
			((TextView) view.findViewById(R.id.ft_text)).setText(message.getAvailableText());
		} else if (message instanceof StickerMessage) {
			view = inflate(R.layout.ft_fast_message_content_sticker);
			StickerMessage sticker = (StickerMessage) message;
			((StickerView) view.findViewById(R.id.ft_sticker)).setSticker(sticker.getGalleryId(), sticker.getStickerId());
		} else if (message instanceof ContactMessage) {
			view = inflate(R.layout.ft_fast_message_content_contact);
			TransferredContact contact = ((ContactMessage) message).getContact();
			if (contact != null) {
				((TextView) view.findViewById(R.id.ft_name)).setText((contact.first_name + " " + contact.last_name).trim());
				String phone = contact.getFirstPhone();
				((TextView) view.findViewById(R.id.ft_phone)).setText(phone == null ? "" : phone);
			}
		} else if (message instanceof ExtraVoiceMessage) {
			view = inflate(R.layout.ft_fast_message_content_voice);
			((TextView) view.findViewById(R.id.ft_text)).setText(buildPreview(text));
		} else if (message instanceof ExtraVideoMessage) {
			view = inflate(R.layout.ft_fast_message_content_video);
			setPreview(view, (ContentMessage) message);
		} else if (message instanceof ContentMessage && FilesProcessor.detectImageMessage(text)) {
			view = inflate(R.layout.ft_fast_message_content_image);
			setPreview(view, (ContentMessage) message);
		} else if (MessageTypeDetector.kostyl_detectLocationMessage(text)) {
			view = inflate(R.layout.ft_fast_message_content_map);
			((TextView) view.findViewById(R.id.ft_address)).setText(buildPreview(text));
		} else if (FilesProcessor.detectFilesCountInMessage(text) > 1) {
			view = inflate(R.layout.ft_fast_message_content_files);
			((TextView) view.findViewById(R.id.ft_files_hint_label)).setText(buildPreview(text));
		} else if (message instanceof ContentMessage) {
			view = inflate(R.layout.ft_fast_message_content_file);
			((TextView) view.findViewById(R.id.ft_text)).setText(buildPreview(text));
		} else {
			view = inflate(R.layout.ft_fast_message_content_text);
			((TextView) view.findViewById(R.id.ft_text)).setText(buildPreview(text));
		}
		return view;
	}

	private View inflate(int layout_id) {
		return View.inflate(this, layout_id, null);
	}

	private static CharSequence buildPreview(String text) {
		return ChatListPreviewBuilder.buildChatPreviewForFastNotify(text, null, false);
	}

	/**
	 * The thumbnail if it is in memory; otherwise its load is queued and signal 25 shows it.
	 */
	private static void setPreview(View view, ContentMessage message) {
		ImageView preview = (ImageView) view.findViewById(R.id.ft_preview);
		View progress = view.findViewById(R.id.ft_preview_progress);
		Bitmap bitmap = message.getThumbnailSource() == null ? null : ThumbnailsCache.getThumbnail(message.getThumbnailSource());
		if (bitmap != null) {
			preview.setImageBitmap(bitmap);
		}
		if (progress != null) {
			progress.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
		}
	}

	private void openChat() {
		if (!mMessages.isEmpty()) {
			String partner_id = mMessages.get(mPosition).getPartnerId();
			if (!StringUtils.isEmpty(partner_id)) {
				MainActivity.launch(partner_id);
			}
		}
		finish();
	}
}
