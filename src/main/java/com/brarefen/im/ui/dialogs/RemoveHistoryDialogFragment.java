/*
 * Asks the user to confirm removing history, keeping the OK button disabled until a checkbox in
 * the inflated layout is ticked, and reports OK or Cancel through a two-method listener. show
 * hands the listener to the private constructor, and otherInit marks every instance as retained.
 * Because the listener is held only in a field and is not saved, an instance that reaches onCreate
 * without one dismisses itself. Every instance also dismisses itself in onStop, so the dialog
 * never outlives the screen being stopped.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brarefen.im.R;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class RemoveHistoryDialogFragment extends DialogFragment {

    /**
     * Called without a null check by both button handlers; kept alive across recreation only by
     * the retained instance.
     */
    private OnDialogActionListener mDialogActionListener;

    public interface OnDialogActionListener {
        public void onOk();

        public void onCancel();
    }

    public static void show(FragmentActivity parent, OnDialogActionListener listener) {
        new RemoveHistoryDialogFragment(listener).show(parent.getSupportFragmentManager(), null);
    }

    /**
     * Used when the framework re-creates the fragment; it leaves the listener null, which onCreate
     * handles by closing the dialog.
     */
    public RemoveHistoryDialogFragment() {
        otherInit();
    }

    private RemoveHistoryDialogFragment(OnDialogActionListener listener) {
        mDialogActionListener = listener;
        otherInit();
    }

    private void otherInit() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
        // Without a listener, either button click would throw, so the dialog closes before it is
        // shown. State loss is allowed because this may run during state restoration.
        if (mDialogActionListener == null)
            dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed on every stop, allowing state loss since state may already be saved at this
        // point.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View view;

        view = View.inflate(context, R.layout.ft_remove_history_dialog, null);

        final CheckBox check = (CheckBox)view.findViewById(R.id.ft_check);

        // The helper receives OK and Cancel labels; each handler dismisses first and then calls
        // the matching listener method.
        View complete_dialog = DialogsHelper.createScrollDialogLayout(context, null, view,
                FastResources.getString(R.string.ft_ok),
                FastResources.getString(R.string.ft_cancel),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        mDialogActionListener.onOk();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        mDialogActionListener.onCancel();
                    }
                },
                null);

        // The button under ft_dialog_btn2 is the one treated as OK. It starts disabled and grey,
        // so a tick in the checkbox is needed before the removal can be confirmed.
        final Button ok_button = (Button) complete_dialog.findViewById(R.id.ft_dialog_btn2);
        ok_button.setEnabled(false);
        ok_button.setTextColor(FastResources.getColor(R.color.ft_gray_labels));

        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabled state and text colour follow the checkbox together; unticking greys the
                // button out and disables it again.
                ok_button.setEnabled(isChecked);
                ok_button.setTextColor(FastResources.getColor(isChecked ? R.color.ft_dark_on_white_labels : R.color.ft_gray_labels));
            }
        });

        return complete_dialog;
    }
}
