/*
 * Asks the user to confirm sending shared or forwarded content to one partner, and names that
 * partner in the question. show() stores the partner id, display name and share/forward flag in
 * the fragment's arguments, and onCreateView builds the text from them. Each button dismisses the
 * dialog and hands the partner id back through onSendContentConfirmOk or
 * onSendContentConfirmCancel.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class SendContentConfirmDialog extends BaseFocusableDialog<SendContentConfirmDialog.OnDialogActionListener> {
	
	public interface OnDialogActionListener {
		void onSendContentConfirmOk(String partner_id);
		void onSendContentConfirmCancel(String partner_id);
	}
	
	
	private static final String ARG_PARTNER_ID = "partner_id";
	private static final String ARG_NAME = "name";
	private static final String ARG_SHARE_OR_FORWARD = "share_or_forward";
		
	
	/**
	 * name must not be null, because onCreateView calls length() on it.
	 */
	public static void show(FragmentActivity parent, String parter_id, String name, boolean share_or_forward) {
		SendContentConfirmDialog fragment = new SendContentConfirmDialog();
		Bundle args = new Bundle();
		args.putString(ARG_PARTNER_ID, parter_id);
		args.putString(ARG_NAME, name);
		args.putBoolean(ARG_SHARE_OR_FORWARD, share_or_forward);
		fragment.setArguments(args);
		
		fragment.show(parent.getSupportFragmentManager(), null);	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		
		Bundle args = getArguments();
		final String partner_id = args.getString(ARG_PARTNER_ID);
		String name_value = args.getString(ARG_NAME);
		boolean share_or_forward = args.getBoolean(ARG_SHARE_OR_FORWARD);				
		
		View confirm_form = View.inflate(ctx, R.layout.ft_send_content_confirm_dialog, null);
		TextView label = (TextView) confirm_form.findViewById(R.id.ft_label);
		TextView name = (TextView) confirm_form.findViewById(R.id.ft_name);
		// Picks one of four labels: JID.itIsConference chooses the chat or the conversation
		// wording, and share_or_forward chooses share when true and forward when false.
		label.setText(FastResources.getString(
				JID.itIsConference(partner_id) ? 
						(share_or_forward ? R.string.ft_share_content_to_chat : R.string.ft_forward_content_to_chat) : 
							(share_or_forward ? R.string.ft_share_content_to_conversation : R.string.ft_forward_content_to_conversation)));
		// Long names are cut to their first 100 characters plus an ellipsis. For example, a
		// 150-character name shows as 100 characters, the ellipsis and the trailing question mark,
		// while a name of exactly 100 characters is left whole.
		if (name_value.length() > 100) {
			name_value = name_value.substring(0, 100) + "\u2026";
		}
		name.setText(name_value + "?");
        
		return DialogsHelper.createScrollDialogLayout(ctx, null, confirm_form, FastResources.getString(R.string.ft_ok), FastResources.getString(R.string.ft_cancel), 
				null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the host TalkActivity reports that it is saving state;
				// the host must be a TalkActivity for this cast to succeed.
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onSendContentConfirmOk(partner_id);
				}				
			}			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onSendContentConfirmCancel(partner_id);
				}				
			}
		}, null);
	}
	
}
