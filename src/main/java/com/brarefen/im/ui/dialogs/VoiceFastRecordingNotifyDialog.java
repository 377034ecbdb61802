/*
 * Shows a yes/no notice about fast voice recording, with a layout from resources and no title,
 * attached to a parent fragment. Each button closes the dialog and then reports the choice through
 * the listener, unless the hosting TalkActivity is saving its state.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class VoiceFastRecordingNotifyDialog extends BaseFocusableDialog<VoiceFastRecordingNotifyDialog.OnDialogActionListener> {
    public interface OnDialogActionListener {
        public void onVoiceRecordingNotifyOk();
        public void onVoiceRecordingNotifyCancel();
    }

    /**
     * Records the parent as the target fragment with request code 0, then shows the dialog through
     * the parent's fragment manager.
     */
    public static void show(Fragment parent) {
        VoiceFastRecordingNotifyDialog dialog = new VoiceFastRecordingNotifyDialog();
        dialog.setTargetFragment(parent, 0);
        dialog.show(parent.getFragmentManager(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View viewInfo = View.inflate(context, R.layout.ft_voice_fast_recording_notify, null);
        return DialogsHelper.createScrollDialogLayout(context, null, viewInfo, FastResources.getString(R.string.ft_yes), 
            FastResources.getString(R.string.ft_no), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() commits a fragment transaction, which is not allowed after the
                    // activity has saved its state, so a tap in that window is ignored and no
                    // callback fires.
                    if (!((TalkActivity)getActivity()).isSavingState()) {
                        dismiss();
                        
                        getListener().onVoiceRecordingNotifyOk();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((TalkActivity)getActivity()).isSavingState()) {
                        dismiss();
                        
                        getListener().onVoiceRecordingNotifyCancel();
                    }
                }
            }, null
        );
    }
}
