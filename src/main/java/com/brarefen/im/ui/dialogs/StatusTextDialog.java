/*
 * Edits the text of one saved status entry, identified by a status id. getInstance puts the
 * starting text and the id in the arguments, and onCreate copies them to fields.
 * onSaveInstanceState writes them back under the same keys, and onCreateView prefers those saved
 * values, so a recreated dialog keeps them. OK checks the trimmed text and saves it through
 * StatusTextManager, refreshing the user's current status text when it uses this id; Cancel only
 * dismisses.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.presence.StatusTextManager;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

public class StatusTextDialog extends DialogFragment {
	
	private static final String ARG_CURRENT_TEXT = "current_text";
	private static final String ARG_STATUS_ID = "status_id";	
	
    private String mCurrentText;
    private int mStatusId;
    
    
    public static StatusTextDialog getInstance(String current_text, int status_id) {
	    Bundle bundle = new Bundle();
	    bundle.putString(ARG_CURRENT_TEXT, current_text);
	    bundle.putInt(ARG_STATUS_ID, status_id);
	    StatusTextDialog f = new StatusTextDialog();
	    f.setArguments(bundle);
	    return f;
	}
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCurrentText = getArguments().getString(ARG_CURRENT_TEXT);
		mStatusId = getArguments().getInt(ARG_STATUS_ID);
		
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		getDialog().setCanceledOnTouchOutside(true);
		 
		Window window = getDialog().getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(ARG_CURRENT_TEXT, mCurrentText);
		outState.putInt(ARG_STATUS_ID, mStatusId);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCurrentText = savedInstanceState.getString(ARG_CURRENT_TEXT);
			mStatusId = savedInstanceState.getInt(ARG_STATUS_ID);
		}
		
		final Context ctx = getActivity();
		
		final EditText input = new EditText(ctx);
		// Giving the EditText an id lets Android save and restore what was typed, which is why the
		// starting text is set only when there is no saved state.
		input.setId(android.R.id.edit);
		InputFilter[] FilterArray = new InputFilter[1];
		// Typed or pasted text beyond 256 characters is dropped by the filter, and at most three
		// lines are shown.
		FilterArray[0] = new InputFilter.LengthFilter(256);
		input.setFilters(FilterArray);
		input.setMaxLines(3);
		if (savedInstanceState == null)
			input.setText(mCurrentText);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
				
		return DialogsHelper.createDialogLayout(ctx, FastResources.getText(R.string.ft_status_fragment_change_status).toString(), input, 
				FastResources.getText(R.string.ft_ok).toString(), FastResources.getText(R.string.ft_cancel).toString(), null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					// Checks run in order on the trimmed text: empty first, then already existing;
					// either failure shows a toast and leaves the dialog open for another try.
					String typed_text = input.getText().toString().trim();
					
					if (StringUtils.isEmpty(typed_text)) {
						ToastHelper.showShort(R.string.ft_status_fragment_change_status_err1);
					} else if (StatusTextManager.isThisStatusExists(typed_text)) {
						ToastHelper.showShort(R.string.ft_status_fragment_change_status_err2);
					} else {			
						StatusTextManager.saveStatusText(typed_text, mStatusId);
						// The user's active status text is applied again only when it is the entry
						// just edited, so the new wording takes effect at once.
						if (StatusManager.getUserStatusTextId() == mStatusId)
							StatusManager.setUserStatusText(mStatusId);
						dismiss();
					} 		
				}				
			}			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with OK, Cancel does nothing while the host TalkActivity reports that it is
				// saving state.
				if (!((TalkActivity) getActivity()).isSavingState())
					dismiss();				
			}
		}, null);
		
	}
	
	

}
