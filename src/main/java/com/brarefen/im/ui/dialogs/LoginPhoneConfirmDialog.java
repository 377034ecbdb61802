/*
 * Asks the user to confirm the phone number entered for login. The number arrives through the
 * fragment arguments and is shown formatted. The confirm and cancel buttons both dismiss the
 * dialog and hand the unformatted number back to the listener. DialogsHelper supplies the
 * scrollable dialog frame around the content.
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
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

public class LoginPhoneConfirmDialog extends BaseFocusableDialog<LoginPhoneConfirmDialog.OnDialogActionListener> {

    private static final String ARG_PHONE = "phone" ;

    public static void show(FragmentActivity parent, String phone) {
        LoginPhoneConfirmDialog di = new LoginPhoneConfirmDialog();
        Bundle bu = new Bundle();
        bu.putString(ARG_PHONE, phone);
        di.setArguments(bu);
        di.show(parent.getSupportFragmentManager(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // The raw number is final so both button handlers can capture it. Only the label shows the
        // formatted version.
        final String phone = getArguments().getString(ARG_PHONE);
        
        View confirm_dialog_content = View.inflate(context, R.layout.ft_phone_confirm_dialog, null);
        TextView phone_label = (TextView)confirm_dialog_content.findViewById(R.id.ft_phone_conform_dialog_phone);
        phone_label.setText(PhoneFormatter.formatPhone(phone));

        return DialogsHelper.createScrollDialogLayout(context,
                null,
                confirm_dialog_content,
                FastResources.getString(R.string.ft_login_screen_phone_confirmation_ok),
                FastResources.getString(R.string.ft_login_screen_phone_confirmation_cancel),
                null,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                    	// Ignored while the activity is saving state, since dismissing then is not
                    	// allowed. The cancel button has the same guard.
                    	if (!((TalkActivity)getActivity()).isSavingState()) {
	                        dismiss();
	                        getListener().onLoginPhoneConfirmOk(phone);
                    	}
                    }
                },
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                    	if (!((TalkActivity)getActivity()).isSavingState()) {
	                        dismiss();
	                        getListener().onLoginPhoneConfirmCancel(phone);
                    	}
                    }
                }, null);
    }

    public interface OnDialogActionListener {
        void onLoginPhoneConfirmOk(String phone);

        void onLoginPhoneConfirmCancel(String phone);
    }
}
