package com.brarefen.im.ui.dialogs;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Easy work with listeners
 *
 */
public class BaseCallbackDialog<T> extends DialogFragment {

	private T mListener;

	protected final T getListener() {
		return mListener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A target fragment, when one is set, takes precedence over the hosting activity as the
		// listener.
		Fragment caller = getTargetFragment();

		if (caller != null) {
			try {
				mListener = (T)caller;
			} catch (ClassCastException e) {
				throw new ClassCastException(caller + " must implement " + mListener.getClass());
			}

		} else {
			try {
				mListener = (T)activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement " + mListener.getClass());
			}
		}
	}
}
