package com.brarefen.im.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.messaging.ContentForwardingQueue;
import com.brarefen.im.data.messaging.messages.ContactMessage;
import com.brarefen.im.data.messaging.messages.ContentMessage;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.activities.ForwardingActivity;
import com.brarefen.im.ui.activities.ShareLinkActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.Clipboard;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.SimpleIconTextAdapter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

import java.util.ArrayList;

public class MessageMenuDialogFragment extends DialogFragment {
	private Message mMessage;
	private EditText mInput;

	/**
	 * The message and input are held in fields, not arguments; setRetainInstance keeps them across
	 * configuration changes.
	 */
	public static final void show(TalkActivity parent, Message message, EditText input) {
		new MessageMenuDialogFragment(message, input).show(parent.getSupportFragmentManager(), null);
	}

	/**
	 * No-argument form for framework re-creation; only show() sets mMessage and mInput.
	 */
	public MessageMenuDialogFragment() {
	}

	private MessageMenuDialogFragment(Message message, EditText input) {
		mMessage = message;
		mInput = input;
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// FLAG_ALT_FOCUSABLE_IM keeps this window from taking the soft keyboard from the chat
		// input underneath.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		// The second argument of put is the item id. It must match the case labels in the click
		// switch below: 0 copy, 1 quote, 2 forward, 3 delete, 4 share, 5 copy link.
		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter();
		// Copy and quote work on text, so content messages never get them.
		if (!(mMessage instanceof ContentMessage)) {
			adapter.put(R.string.ft_message_operation_copy, 0);
			adapter.put(R.string.ft_message_operation_quote, 1);
		}
		if (mMessage.getDirection() == 2) {
			// Content that still has an uploader is not offered for forwarding in this branch; the
			// other branch offers forward unconditionally.
			if (mMessage instanceof ContentMessage) {
				if (!((ContentMessage) mMessage).hasUploader()) {
					adapter.put(R.string.ft_message_operation_forward, 2);
				}
			} else {
				adapter.put(R.string.ft_message_operation_forward, 2);
			}
			// Share and copy-link need a public link, so they appear only for finished video,
			// voice or single-file content.
			if (mMessage instanceof ContentMessage && !((ContentMessage) mMessage).hasUploader()) {
				if (mMessage instanceof ExtraVideoMessage ||
						mMessage instanceof ExtraVoiceMessage ||
						mMessage instanceof OneExtraFileMessage) {
					adapter.put(R.string.ft_share, 4);
					adapter.put(R.string.ft_copy_content_link, 5);
				}
			}
			adapter.put(R.string.ft_message_operation_delete, 3);
		} else {
			adapter.put(R.string.ft_message_operation_forward, 2);
			if (mMessage instanceof ContentMessage && !((ContentMessage) mMessage).hasUploader()) {
				if (mMessage instanceof ExtraVideoMessage ||
						mMessage instanceof ExtraVoiceMessage ||
						mMessage instanceof OneExtraFileMessage) {
					adapter.put(R.string.ft_share, 4);
					adapter.put(R.string.ft_copy_content_link, 5);
				}
			}
		}
		return DialogsHelper.createListDialogLayout(context,
				getMessageType(),
				adapter,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// The menu closes before the action runs, whatever item was picked.
						MessageMenuDialogFragment.this.dismiss();
						switch ((int) id) {
							case 0: {
								mMessage.copy();
							}
							break;

							case 1: {
								String source = mInput.getText().toString();
								// The builder is made from the Editable rather than the String so
								// existing spans in the input survive.
								SpannableStringBuilder buf = new SpannableStringBuilder(mInput.getText());
								// A separator newline is added only after non-empty text that
								// lacks one. For example, "hi" becomes "hi\n" + quote + "\n",
								// while an empty input becomes quote + "\n".
								if (!source.endsWith("\n") && !StringUtils.isEmpty(source)) {
									buf.append("\n");
								}
								CharSequence quote = mMessage.quote();
								buf.append(quote);
								buf.append("\n");
								mInput.setText(buf);
								// Puts the cursor after the appended quote.
								mInput.setSelection(mInput.length());
							}
							break;

							case 2: {
								ForwardingActivity.launch(
										getActivity(),
										mMessage);
							}
							break;

							case 3: {
								ArrayList<Object> id_container = new ArrayList<>();
								id_container.add(mMessage.getSid());
								TalkProto.deleteMessages(mMessage.getPartnerId(), id_container);
							}
							break;

							case 4: {
								// The activity is captured before the async call so the callbacks
								// can hide the progress indicator. If the fragment is already
								// detached, nothing is requested.
								final TalkActivity activity = (TalkActivity) getActivity();
								if (activity != null) {
									activity.showIndProgress();

									ContentForwardingQueue.getPublicLink(mMessage, new ContentForwardingQueue.PublicLinkCallback() {
												@Override
												public void success(String link) {
													activity.hideIndProgress();
													// The link arrives later, so sharing starts from
													// whatever activity is on top at that moment.
													Activity topmost = TalkActivity.getTopmostActivity();
													if (topmost != null) {
														ShareLinkActivity.launchShare(topmost, link);
													}
												}

												@Override
												public void error() {
													activity.hideIndProgress();
													// A network check picks the message: a retry hint
													// when online, the internet error when offline.
													if (Network.isNetworkAvailable()) {
														ToastHelper.showLong(R.string.ft_error_save_data_error_retry);
													} else {
														ToastHelper.showLong(R.string.ft_share_internet_error);
													}
												}
											}
									);
								}
							}
							break;

							case 5: {
								final TalkActivity activity = (TalkActivity) getActivity();
								if (activity != null) {
									activity.showIndProgress();

									ContentForwardingQueue.getPublicLink(mMessage, new ContentForwardingQueue.PublicLinkCallback() {
												@Override
												public void success(String link) {
													activity.hideIndProgress();
													// Unlike share, success here only fills the
													// clipboard and shows no UI.
													Clipboard.put(link);
												}

												@Override
												public void error() {
													activity.hideIndProgress();
													if (Network.isNetworkAvailable()) {
														ToastHelper.showLong(R.string.ft_error_save_data_error_retry);
													} else {
														ToastHelper.showLong(R.string.ft_share_internet_error);
													}
												}
											}
									);
								}
							}
							break;

							case 13: {
								// debug dump of the message text as unicode escapes
								final String text = mMessage.getText();
								StringBuilder raw = new StringBuilder();
								for (int i = 0; i < text.length(); ++i) {
									if (text.charAt(i) == '\n') {
										raw.append('\n');
									} else {
										raw.append("\\u").append(Integer.toHexString(text.charAt(i)));
									}
								}
								LOG.DO("SmileysManager", "TEXT:\n" + text);
								LOG.DO("SmileysManager", "RAW:\n" + raw.toString());
							}
							break;
						}
					}
				}
		);
	}

	/**
	 * Builds the dialog title from the message text. The order of checks decides ties.
	 */
	private String getMessageType() {
		String text = mMessage.getText();
		String result;
		int files_count = FilesProcessor.detectFilesCountInMessage(text);

		// A temporary transfer wins over every other type, and an image wins over the file count.
		if (FilesProcessor.detectTempTransferMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_sending_content);
		} else if (FilesProcessor.detectImageMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_image_hint);
		} else if (files_count == 1) {
			result = FastResources.getString(R.string.ft_transfering_file_hint);
		} else if (files_count > 1) {
			result = FastResources.getString(R.string.ft_transfering_files_hint);
		} else if (FilesProcessor.detectVideoMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_video_hint);
		} else if (FilesProcessor.detectVoiceMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_voice_hint);
		} else if (ContactMessage.detectContactMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_contact_hint);
		} else if (MapMessage.itIsLocationMessage(text)) {
			result = FastResources.getString(R.string.ft_transfering_map_hint);
		} else {
			result = FastResources.getString(R.string.ft_message_type_simple_text);
		}

		return result;
	}

}
