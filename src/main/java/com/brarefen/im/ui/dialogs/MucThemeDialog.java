/*
 * Lets the user edit a group chat room topic. getInstance puts the current topic and room JID in
 * the arguments, and onCreate copies them into fields, preferring values saved in the instance
 * state. The text field starts with the current topic, and a watcher runs smiley detection
 * whenever the text grows. OK rejects empty input, sends a topic change only when the text differs
 * and the connection is up, then dismisses. Cancel just dismisses.
 */
package com.brarefen.im.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.smileys.SmileysManager;

public class MucThemeDialog extends DialogFragment
{
    private static final String ARG_CURRENT_THEME = "theme";
    private static final String ARG_ROOM_JID = "jid";

    private String mCurrentTheme;
    private String mRoomJid;

    /**
     * Only creates the fragment; the caller still has to show it.
     */
    public static MucThemeDialog getInstance(String current_theme, String room_jid) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CURRENT_THEME, current_theme);
        bundle.putString(ARG_ROOM_JID, room_jid);
        MucThemeDialog fragment = new MucThemeDialog();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CURRENT_THEME, mCurrentTheme);
        outState.putString(ARG_ROOM_JID, mRoomJid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mCurrentTheme = getArguments().getString(ARG_CURRENT_THEME);
        mRoomJid = getArguments().getString(ARG_ROOM_JID);
        // Saved state is applied after the arguments, so values from onSaveInstanceState take
        // precedence.
        if (savedInstanceState != null) {
            mCurrentTheme = savedInstanceState.getString(ARG_CURRENT_THEME);
            mRoomJid = savedInstanceState.getString(ARG_ROOM_JID);
        }
        // Style must be set in onCreate, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A tap outside the dialog cancels it without changing the topic.
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = getActivity();

        final EditText input = new EditText(context);
        // A fixed id lets the framework save and restore the typed text. For that reason the topic
        // is filled in only on first creation, so restored input is not overwritten.
        input.setId(android.R.id.edit);

        if (Build.VERSION.SDK_INT < 17 && Build.VERSION.SDK_INT >= 11)
            input.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        input.setMaxLines(3);
        input.setTextColor(FastResources.getColor(R.color.ft_dark_on_white_labels));
        if (savedInstanceState == null)
            input.setText(mCurrentTheme);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.addTextChangedListener(new TextWatcher() {

            // The buffer starts from whatever text the field holds when the watcher is created,
            // after any prefill.
            private String mInputBuffer = input.length() == 0 ? "" : input.getText().toString();

            @Override
            public void afterTextChanged(Editable editable) {
                String new_content = editable == null ? "" : editable.toString();
                // Detection runs only when the text gets longer, at 17sp. For example, "hi" to
                // "hi:)" scans for smileys, but "hi:)" to "hi:" only updates the buffer.
                if ( mInputBuffer != null && !mInputBuffer.equals(new_content) ) {
                    if ( new_content.length() > mInputBuffer.length() ) {
                        SmileysManager.detectSmileys( editable, FastResources.intBySP( 17 ) );
                    }
                    mInputBuffer = new_content;
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return DialogsHelper.createDialogLayout(context,
                FastResources.getText(R.string.ft_muc_fragment_set_theme).toString(),
                input,
                FastResources.getText(R.string.ft_ok).toString(),
                FastResources.getText(R.string.ft_cancel).toString(),
                null,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!((TalkActivity)getActivity()).isSavingState()) {
                            String typed_text = input.getText().toString();
                            // Empty input shows a short error and leaves the dialog open.
                            if ( StringUtils.isEmpty( typed_text ) ) {
                                ToastHelper.showShort(R.string.ft_muc_fragment_set_theme_error);

                            } else {
                                // An unchanged topic sends nothing and just closes the dialog.
                                if ( !mCurrentTheme.equals( typed_text ) ) {
                                    // When offline, the dialog stays open after the error so the
                                    // user can retry.
                                    if ( !LongPollConnection.isConnected() ) {
                                        ToastHelper.showLong( R.string.ft_error_internet_is_unavailable );
                                        return;
                                    }
                                    Rooms.modifyTopic( mRoomJid, typed_text );
                                }

                                dismiss();
                            }
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!((TalkActivity)getActivity()).isSavingState()) {
                           dismiss();
                        }
                    }
                }, null);
    }
}
