/*
 * Shows a frameless dialog for editing a room's topic and sending the new one through Rooms.
 * getInstance puts the current topic and room JID into the arguments, and onCreate copies them
 * into fields. onCreateView builds an EditText prefilled with the topic and wraps it in a layout
 * from DialogsHelper. A text watcher turns typed emoticons into smileys while the text grows. The
 * OK button checks the text and the LongPollConnection, sends a topic only when it differs from
 * the current one, and then closes the dialog; Cancel only closes it.
 */
package com.brarefen.im.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.smileys.SmileysManager;

public class MucThemeDialogFragment extends DialogFragment {
	private String mCurrentTheme;
	private String mRoomJid;

	public static interface OnThemeChangedListener {
		public void onThemeChanged(String theme);
	}

	/**
	 * The topic and JID go into the arguments under the keys "theme" and "jid", because onCreate
	 * reads them back from there, including after the system re-creates the fragment.
	 */
	public static MucThemeDialogFragment getInstance(String current_theme, String room_jid) {
		MucThemeDialogFragment fragment = new MucThemeDialogFragment();
		Bundle args = new Bundle();
		args.putString("theme", current_theme);
		args.putString("jid", room_jid);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The system re-creates the fragment through this constructor after the process was killed,
	 * so the topic and room come from the arguments; setRetainInstance keeps the fields across
	 * configuration changes.
	 */
	public MucThemeDialogFragment() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentTheme = getArguments().getString("theme");
		mRoomJid = getArguments().getString("jid");
		setStyle(STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A tap outside the dialog cancels it, the same as pressing Cancel.
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		// Wrap-content sizing lets the frameless style fit the window to the built layout instead
		// of a full-width dialog.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,	WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		final EditText input = new EditText(context);
		// The software layer applies only on API levels 11 through 16; setLayerType exists only
		// from level 11, hence the lower bound and the NewApi suppression.
		if ((android.os.Build.VERSION.SDK_INT < 17) && (android.os.Build.VERSION.SDK_INT >= 11)) {
			input.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		input.setMaxLines(3);

		input.setTextColor(FastResources.getColor(R.color.ft_dark_on_white_labels));
		input.setText(mCurrentTheme);
		input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.addTextChangedListener(new TextWatcher() {
			private String mInputBuffer;

			{
				// The snapshot is taken after setText, so the prefilled topic counts as the
				// starting text and does not look like newly typed content.
				mInputBuffer = input.length() == 0 ? "" : input.getText().toString();

			}
			@Override
			public void afterTextChanged(Editable editable) {
				String new_content;
				if (editable == null) {
					new_content = "";
				} else {
					new_content = editable.toString();
				}
				// An unchanged string since the last callback needs no work.
				if (mInputBuffer == null || mInputBuffer.equals(new_content)) {
					return;
				}

				// Only growth such as typing or pasting triggers detection; for example "hi" to
				// "hi :)" (2 to 5 chars) scans for smileys, while deleting back to "hi" does not.
				// Smiley size is 17 sp converted to pixels.
				if (new_content.length() > mInputBuffer.length()) {
					// trying to replace emoticons
					SmileysManager.detectSmileys(editable, FastResources.intBySP(17));
				}

				mInputBuffer = new_content;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		return DialogsHelper.createDialogLayout(
				context,
				FastResources.getText(R.string.ft_muc_fragment_set_theme).toString(),
				input,
				FastResources.getText(R.string.ft_ok).toString(),
				FastResources.getText(R.string.ft_cancel).toString(),
				null,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An empty topic shows a toast and keeps the dialog open; an unchanged
						// topic closes it without a request; a changed topic while offline shows a
						// toast and keeps the dialog open so the user can retry.
						String typed_text = input.getText().toString();
						if (StringUtils.isEmpty(typed_text)) {
							ToastHelper.showShort(R.string.ft_muc_fragment_set_theme_error);
						} else {
							if (!mCurrentTheme.equals(typed_text)) {
								if (!LongPollConnection.isConnected()) {
									ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
									return;
								}
								Rooms.modifyTopic(mRoomJid, typed_text);
							}
							MucThemeDialogFragment.this.dismiss();
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MucThemeDialogFragment.this.dismiss();
					}
				},
				null
		);
	}
}
