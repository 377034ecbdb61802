package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

/**
 * Shown once the user picks status 8 ("occupied"): while it is set, SilenceManager keeps
 * notifications silent (no sound, vibration or light), and this hint says so. It has a single OK
 * button and reports to no listener.
 */
public class StatusChangeHintDialog extends BaseSimpleDialog<Object> {

	public static void show(TalkActivity parent) {
		new StatusChangeHintDialog().show(parent.getSupportFragmentManager(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context ctx = getActivity();

		View hint = View.inflate(ctx, R.layout.ft_status_change_hint_dialog, null);

		// The OK label goes in the second label slot, which DialogsHelper shows as the only
		// button, without separators.
		return DialogsHelper.createDialogLayout(ctx, Status.toLocalizedString(TalkStatus.SRV_STATUS_OCCUPIED), hint,
				null, FastResources.getString(R.string.ft_ok), null,
				null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismissing after the state is saved would throw, so the click waits.
						if (!((TalkActivity) getActivity()).isSavingState()) {
							dismiss();
						}
					}
				}, null);
	}
}
