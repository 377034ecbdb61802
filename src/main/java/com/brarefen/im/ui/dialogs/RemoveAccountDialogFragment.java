/*
 * Asks the user to confirm removing an account, keeping OK disabled until a checkbox in the layout
 * is ticked, and reports the choice through a two-method listener. show passes the listener to the
 * private constructor. Both constructors mark the instance retained through otherInit. The
 * listener exists only in a field, so an instance without one closes itself in onCreate, and every
 * instance closes itself when it stops.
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

public class RemoveAccountDialogFragment extends DialogFragment
{

	/**
	 * Required by both button handlers, which call it without a null check.
	 */
	private OnDialogActionListener mDialogActionListener;

	public interface OnDialogActionListener
	{
		public void onOk();

		public void onCancel();
	}

	public static void show(FragmentActivity parent, OnDialogActionListener listener)
	{
		new RemoveAccountDialogFragment(listener).show(parent.getSupportFragmentManager(), null);
	}

	public RemoveAccountDialogFragment()
	{
		otherInit();
	}

	/**
	 * Every constructor goes through otherInit, so each instance is retained, whichever path built
	 * it.
	 */
	private RemoveAccountDialogFragment(OnDialogActionListener listener)
	{
		mDialogActionListener = listener;
		otherInit();
	}

	private void otherInit()
	{
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
		// An instance made by the public constructor, as the framework does on re-creation, has no
		// listener and would crash on a click, so it is dismissed at once. State loss is allowed
		// because this can run while state is being restored.
		if (mDialogActionListener == null)
			dismissAllowingStateLoss();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Closing on every stop means the dialog never comes back after the screen leaves the
		// foreground. State loss is allowed since onStop can come after state is saved.
		dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = getActivity();
		View view;

		view = View.inflate(context, R.layout.ft_remove_account_dialog, null);

		final CheckBox check = (CheckBox) view.findViewById(R.id.ft_check);

		View complete_dialog = DialogsHelper.createScrollDialogLayout(context, null, view, FastResources.getString(R.string.ft_ok), FastResources.getString(R.string.ft_cancel), null, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismiss first, then report the confirmation.
				dismiss();
				mDialogActionListener.onOk();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				mDialogActionListener.onCancel();
			}
		}, null);

		// The button found under ft_dialog_btn2 is treated as OK. It starts disabled and grey, so
		// confirming needs the checkbox ticked first.
		final Button ok_button = (Button) complete_dialog.findViewById(R.id.ft_dialog_btn2);
		ok_button.setEnabled(false);
		ok_button.setTextColor(FastResources.getColor(R.color.ft_gray_labels));

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Enabled state and colour change together: ticked gives an enabled button with
				// dark text, unticked gives a disabled grey one.
				ok_button.setEnabled(isChecked);
				ok_button.setTextColor(FastResources.getColor(isChecked ? R.color.ft_dark_on_white_labels : R.color.ft_gray_labels));
			}
		});

		return complete_dialog;
	}
}
