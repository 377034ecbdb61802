/*
 * Asks the user to confirm removing the history, and blocks the ft_dialog_btn2 button until the
 * check box in the ft_remove_history_dialog layout is ticked. The choice reaches the listener from
 * getListener() as onRemoveHistoryOk or onRemoveHistoryCancel, always after the dialog has
 * dismissed itself.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class RemoveHistoryDialog extends BaseFocusableDialog<RemoveHistoryDialog.OnDialogActionListener> {
	
	public interface OnDialogActionListener {
		void onRemoveHistoryOk();
		void onRemoveHistoryCancel();
	}
	
	
	/**
	 * The fragment is created without arguments, so rebuilding its view needs nothing but the
	 * layout.
	 */
	public static void show(FragmentActivity parent) {
		new RemoveHistoryDialog().show(parent.getSupportFragmentManager(), null);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		
		final View content = View.inflate(ctx, R.layout.ft_remove_history_dialog, null);
		
		CheckBox check = (CheckBox) content.findViewById(R.id.ft_check);
		
		View complete_dialog = DialogsHelper.createScrollDialogLayout(ctx, null, content, FastResources.getString(R.string.ft_ok), FastResources.getString(R.string.ft_cancel), 
				null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the host TalkActivity reports that it is saving state, the click neither
				// dismisses nor notifies; a host that is not a TalkActivity fails this cast.
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onRemoveHistoryOk();
				}				
			}			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onRemoveHistoryCancel();
				}				
			}
		}, null);
		
		// Must run after createScrollDialogLayout, since the button lives in the layout it
		// returns; it is disabled and grey to start, and ticking or unticking the box enables it
		// with the dark colour or disables it with the grey one.
		final Button ok_button = (Button) complete_dialog.findViewById(R.id.ft_dialog_btn2);
		ok_button.setEnabled(false);
		ok_button.setTextColor(FastResources.getColor(R.color.ft_gray_labels));
		
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ok_button.setEnabled(isChecked);
				ok_button.setTextColor(FastResources.getColor(isChecked ? R.color.ft_dark_on_white_labels : R.color.ft_gray_labels));				
			}			
		});
		
		return complete_dialog;
	}
	
}
