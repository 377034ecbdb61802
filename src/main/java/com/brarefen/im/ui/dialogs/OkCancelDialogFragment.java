/*
 * Offers a reusable frameless confirmation dialog with OK and Cancel buttons that reports the
 * choice to an OnDialogActionListener. The static show overloads build an instance through private
 * constructors, either with a title and text or with a caller-supplied view, using default or
 * custom button labels, and show it at once. getInstance builds the title-and-text form without
 * showing it. State lives only in fields that setRetainInstance keeps, and the dialog closes
 * itself whenever it has no listener or the host stops.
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
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class OkCancelDialogFragment extends DialogFragment {
	private String mTitle;
	private String mText;
	private String mOkLabel;
	private String mCancelLabel;
	/**
	 * The listener is kept only in this field and never in the arguments, so an instance made
	 * through the public constructor has none.
	 */
	private OnDialogActionListener mDialogActionListener;
	/**
	 * When set, this view replaces the default text layout as the dialog body, and mText is
	 * ignored.
	 */
	private View mCustomContent;

	public interface OnDialogActionListener {
		void onOk();

		void onCancel();
	}

	/**
	 * Each call makes a new fragment and shows it with a null tag, so repeated calls can stack
	 * several dialogs.
	 */
	public static void show(FragmentActivity parent, String title, String text, OnDialogActionListener dialog_action_listener) {
		new OkCancelDialogFragment(
				title,
				text,
				dialog_action_listener).show(parent.getSupportFragmentManager(), null);
	}

	public static void show(FragmentActivity parent, View custom_content, OnDialogActionListener dialog_action_listener) {
		new OkCancelDialogFragment(
				custom_content,
				dialog_action_listener).show(parent.getSupportFragmentManager(), null);
	}

	public static void show(FragmentActivity parent, String title, String text, String ok_label, String cancel_label, OnDialogActionListener dialog_action_listener) {
		new OkCancelDialogFragment(
				title,
				text,
				ok_label,
				cancel_label,
				dialog_action_listener).show(parent.getSupportFragmentManager(), null);
	}

	public static void show(FragmentActivity parent, View custom_content, String ok_label, String cancel_label, OnDialogActionListener dialog_action_listener) {
		new OkCancelDialogFragment(
				custom_content,
				ok_label,
				cancel_label,
				dialog_action_listener).show(parent.getSupportFragmentManager(), null);
	}

	public static OkCancelDialogFragment getInstance(String title, String text, OnDialogActionListener dialog_action_listener) {
		return new OkCancelDialogFragment(title, text, dialog_action_listener);
	}

	/**
	 * The system uses this constructor when it re-creates the fragment; every field stays null,
	 * which makes onCreate close the dialog at once.
	 */
	public OkCancelDialogFragment() {
		otherInit();
	}

	private OkCancelDialogFragment(String title, String text, OnDialogActionListener dialog_action_listener) {
		mTitle = title;
		mText = text;
		mOkLabel = FastResources.getString(R.string.ft_ok);
		mCancelLabel = FastResources.getString(R.string.ft_cancel);
		mDialogActionListener = dialog_action_listener;

		otherInit();
	}

	private OkCancelDialogFragment(View custom_content, OnDialogActionListener dialog_action_listener) {
		mCustomContent = custom_content;
		mDialogActionListener = dialog_action_listener;
		mOkLabel = FastResources.getString(R.string.ft_ok);
		mCancelLabel = FastResources.getString(R.string.ft_cancel);

		otherInit();
	}

	private OkCancelDialogFragment(String title, String text, String ok_label, String cancel_label, OnDialogActionListener dialog_action_listener) {
		mTitle = title;
		mText = text;
		mOkLabel = ok_label;
		mCancelLabel = cancel_label;
		mDialogActionListener = dialog_action_listener;

		otherInit();
	}

	private OkCancelDialogFragment(View custom_content, String ok_label, String cancel_label, OnDialogActionListener dialog_action_listener) {
		mCustomContent = custom_content;
		mDialogActionListener = dialog_action_listener;
		mOkLabel = ok_label;
		mCancelLabel = cancel_label;

		otherInit();
	}

	/**
	 * Every constructor calls this, so all instances are retained across configuration changes.
	 */
	private void otherInit() {
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.ft_DialogStyle);
		// Without a listener the buttons would have nothing to report to, so the dialog is closed;
		// the state-loss variant works even after the host has saved its state.
		if (mDialogActionListener == null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		// With this flag the focusable dialog window does not interact with the input method and
		// can sit above an open soft keyboard.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The dialog does not outlive its host being stopped, so a retained instance is never
		// shown again on return.
		dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		View custom_view;
		// With no custom view, the text is placed into the default label layout.
		if (mCustomContent == null) {
			custom_view = View.inflate(context, R.layout.ft_dialog_text_layout, null);
			((TextView) custom_view.findViewById(R.id.ft_value_label)).setText(mText);
		} else {
			custom_view = mCustomContent;
		}

		return DialogsHelper.createScrollDialogLayout(
				context,
				mTitle,
				custom_view,
				mOkLabel,
				mCancelLabel,
				null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the listener runs, so any dialog or
						// screen the listener opens appears with this one already closing.
						OkCancelDialogFragment.this.dismiss();
						mDialogActionListener.onOk();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OkCancelDialogFragment.this.dismiss();
						mDialogActionListener.onCancel();
					}
				},
				null
		);
	}
}
