/*
 * Shows a dialog with a title, a message and Yes, No and Cancel buttons, and maps each button, and
 * cancelling the dialog itself, to one listener callback. Title and message travel in the fragment
 * arguments; onCreateView reads them back to build the layout, while onStart hooks the dialog's
 * cancel event. Every path is skipped while the hosting TalkActivity is saving its state, and
 * otherwise it dismisses before notifying.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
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

public class YesNoCancelDialog extends BaseFocusableDialog<YesNoCancelDialog.OnDialogActionListener> {
    public interface OnDialogActionListener {
        public void onYes();
        public void onNo();
        public void onCancel();
    }
    
    /**
     * Argument keys under which show stores the title and message for onCreateView to read.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    
    /**
     * Button labels are resolved from string resources once, when the instance is constructed.
     */
    private String mYesLabel = FastResources.getString(R.string.ft_yes);
    private String mNoLabel = FastResources.getString(R.string.ft_no);
    private String mCancelLabel = FastResources.getString(R.string.ft_cancel);

    public static void show(FragmentActivity parent, String strTitle, String strMessage) {
        YesNoCancelDialog dialog = new YesNoCancelDialog();
        
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, strTitle);
        args.putString(ARG_MESSAGE, strMessage);
        // Kept in the arguments Bundle rather than in fields, so they come back when the framework
        // recreates the fragment.
        dialog.setArguments(args);
        
        dialog.show(parent.getSupportFragmentManager(), null);
    }
    
    public YesNoCancelDialog() {
        otherInit();
    }
    
    private void otherInit() {
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // The dialog object exists by onStart, so the listener is attached here; cancelling the
        // dialog, for example with the back key, then reaches onCancel just like the Cancel
        // button.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!((TalkActivity)getActivity()).isSavingState()) {
                    dismiss();
                    
                    getListener().onCancel();
                }
            }
        });
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        final Bundle args = getArguments();

        View viewInfo = View.inflate(context, R.layout.ft_dialog_text_layout, null);
        TextView textValue = (TextView) viewInfo.findViewById(R.id.ft_value_label);
        
        String strTitle = args.getString(ARG_TITLE);
        String strMessage = args.getString(ARG_MESSAGE);
        
        textValue.setText(strMessage);
        
        // Labels and listeners are passed in matching positions: the No label with the onNo
        // listener first, then Yes with onYes, then Cancel with onCancel.
        return DialogsHelper.createScrollDialogLayout(context, strTitle, viewInfo, mNoLabel, mYesLabel, mCancelLabel, 
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((TalkActivity)getActivity()).isSavingState()) {
                        dismiss();
                        
                        getListener().onNo();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((TalkActivity)getActivity()).isSavingState()) {
                        dismiss();
                        
                        getListener().onYes();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((TalkActivity)getActivity()).isSavingState()) {
                        dismiss();
                        
                        getListener().onCancel();
                    }
                }
            }
        );
    }
}
