package com.brarefen.im.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.Window;

import com.brarefen.im.R;

/**
 * Easy work with listeners
 *
 * Subclasses build their own frame (DialogsHelper), so the dialog gets no platform frame, closes
 * on a tap outside and is sized to its content.
 */
public class BaseSimpleDialog<T> extends DialogFragment {

	private T mListener;

	protected final T getListener() {
		return mListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog exists only from onStart on.
		getDialog().setCanceledOnTouchOutside(true);

		Window window = getDialog().getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A target fragment, when one is set, takes precedence over the hosting activity as the
		// listener. The cast is unchecked: a wrong listener type fails where it is called.
		Fragment caller = getTargetFragment();

		if (caller != null) {
			mListener = (T)caller;
		} else {
			mListener = (T)activity;
		}
	}
}
