/*
 * Asks the user to confirm removing the account, and keeps the OK button disabled and grey until
 * the check box in the ft_remove_account_dialog layout is ticked. The result goes to the listener
 * from getListener() as onRemoveAccountOk or onRemoveAccountCancel, each called after the dialog
 * dismisses itself.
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

public class RemoveAccountDialog extends BaseFocusableDialog<RemoveAccountDialog.OnDialogActionListener> {
	
	public interface OnDialogActionListener {
		void onRemoveAccountOk();
		void onRemoveAccountCancel();
	}
	
	
	/**
	 * No arguments are set, so the dialog holds no state beyond its views.
	 */
	public static void show(FragmentActivity parent) {
		new RemoveAccountDialog().show(parent.getSupportFragmentManager(), null);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		
		View content = View.inflate(ctx, R.layout.ft_remove_account_dialog, null);
		
		CheckBox check = (CheckBox) content.findViewById(R.id.ft_check);
		
		View complete_dialog = DialogsHelper.createScrollDialogLayout(ctx, null, content, FastResources.getString(R.string.ft_ok), FastResources.getString(R.string.ft_cancel), 
				null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons skip the dismiss and the callback while the host reports that it is
				// saving state; the host must be a TalkActivity.
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onRemoveAccountOk();
				}				
			}			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onRemoveAccountCancel();
				}				
			}
		}, null);
		
		// The button is looked up in the layout returned by DialogsHelper, so this has to follow
		// createScrollDialogLayout; it starts disabled to match the unticked box, and the listener
		// below keeps its state and colour in step with the box.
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
