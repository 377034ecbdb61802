/*
 * Edits a status message text in a dialog that has one text field and OK and Cancel buttons.
 * getInstance passes the current text and status id to the private constructor. Both values are
 * saved in onSaveInstanceState and read back in onCreateView. OK validates the trimmed input,
 * stores it through StatusTextManager under the status id, and re-applies it if that id is the
 * user's active status text, then closes. Invalid input leaves the dialog open with a toast.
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
import android.view.WindowManager;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.presence.StatusTextManager;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

public class StatusTextDialogFragment extends DialogFragment
{
	/**
	 * Prefills the field; it stays null after the public constructor when there is no saved state,
	 * which gives an empty field.
	 */
	private String mCurrentText;
	/**
	 * Key under which StatusTextManager saves the text; it is also compared with the user's active
	 * status text id.
	 */
	private int mStatusId;

	public static StatusTextDialogFragment getInstance(String current_text, int status)
	{
		return new StatusTextDialogFragment(current_text, status);
	}

	public StatusTextDialogFragment()
	{
	}

	private StatusTextDialogFragment(String current_text, int status)
	{
		mCurrentText = current_text;
		mStatusId = status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("current_text", mCurrentText);
		outState.putInt("status_id", mStatusId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Restored here rather than in onCreate, but before the field is filled below; the keys
		// must match those in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			mCurrentText = savedInstanceState.getString("current_text");
			mStatusId = savedInstanceState.getInt("status_id");
		}

		Context context = getActivity();

		final EditText input = new EditText(context);

		InputFilter[] filters = new InputFilter[1];
		// Input is capped at 256 characters and the field grows to at most three lines.
		filters[0] = new InputFilter.LengthFilter(256);
		input.setFilters(filters);
		input.setMaxLines(3);
		input.setText(mCurrentText);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);


		return DialogsHelper.createDialogLayout(context, FastResources.getText(R.string.ft_status_fragment_change_status).toString(), input, FastResources.getText(R.string.ft_ok).toString(), FastResources.getText(R.string.ft_cancel).toString(), null, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String typed_text = input.getText().toString().trim();

				// Checks run in order: first empty after trimming, then text that already exists.
				// Either case shows a short toast and keeps the dialog open; for example, input of
				// only spaces trims to empty and gets the first error.
				if (StringUtils.isEmpty(typed_text))
					ToastHelper.showShort(R.string.ft_status_fragment_change_status_err1);
				else if (StatusTextManager.isThisStatusExists(typed_text))
					ToastHelper.showShort(R.string.ft_status_fragment_change_status_err2);

				else
				{
					StatusTextManager.saveStatusText(typed_text, mStatusId);
					// The edited text is re-applied only when it is the one the user currently has
					// set, so the new wording takes effect at once.
					if (StatusManager.getUserStatusTextId() == mStatusId)
						StatusManager.setUserStatusText(mStatusId);

					dismiss();
				}
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel closes without saving.
				dismiss();
			}
		}, null);
	}
}
