/*
 * Shows a message dialog with an OK button and an optional Cancel button, and reports the user's
 * choice to a listener. The Builder collects the title, message, button texts, a request code and
 * a payload Bundle, and turns resource ids into strings as soon as they are set. create() packs
 * all of these into the fragment's arguments, and show() adds the fragment to the FragmentManager
 * picked by the constructor. onStart and onCreateView read the values back from the arguments, and
 * each button, as well as a cancel of the dialog, dismisses it before calling onOk or onCancel
 * with the stored request code and payload.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

public class OkCancelDialog extends BaseFocusableDialog<OkCancelDialog.OnDialogActionListener> {
	
	/**
	 * Both callbacks receive the request code and payload given to the Builder, so one listener
	 * can tell several dialogs apart; the listener object itself comes from getListener() of
	 * BaseFocusableDialog.
	 */
	public interface OnDialogActionListener {
		/**
		 * Called after the dialog has dismissed itself
		 * @param request_code  
		 * @param payload
		 */
		void onOk(int request_code, Bundle payload);
		/**
		 * Called after the dialog has dismissed itself
		 * @param request_code
		 * @param payload
		 */
		void onCancel(int request_code, Bundle payload);
	}
	
	
	/**
	 * Argument keys shared by Builder.create(), which writes them, and by onStart and
	 * onCreateView, which read them.
	 */
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON_TEXT = "positive_button_text";
	private static final String ARG_NEGATIVE_BUTTON_TEXT = "negative_button_text";
	private static final String ARG_SHOW_CANCEL_BUTTON = "show_cancel_button";
	private static final String ARG_REQUEST_CODE = "request_code";
	private static final String ARG_PAYLOAD = "payload";
	
	
	/**
	 * None of the settings take effect until create() copies them into a new arguments Bundle.
	 */
	public static class Builder {
		
		private final FragmentManager mFragmentManager;
		private Fragment mTargetFragment;
		private String mTitle;
		private String mMessage;
		/**
		 * Button texts default to the ft_ok and ft_cancel strings, so a Builder that never calls
		 * setPositiveButton or setNegativeButton still shows labelled buttons.
		 */
		private String mPositiveButtonText = FastResources.getString(R.string.ft_ok);
		private String mNegativeButtonText = FastResources.getString(R.string.ft_cancel);
		/**
		 * Stays false unless a two-argument constructor sets it, so every showOkDialog helper
		 * produces a dialog with only the OK button.
		 */
		private boolean mShowCancelButton;
		/**
		 * Integer.MIN_VALUE marks a request code that was never set; it is still written to the
		 * arguments and passed back to the listener unchanged.
		 */
		private int mRequestCode = Integer.MIN_VALUE;
		private Bundle mPayload;
		
		/**
		 * Uses the target's own FragmentManager and records the target so that create() links the
		 * dialog to it.
		 */
		public Builder(Fragment target) {
			mFragmentManager = target.getFragmentManager();
			mTargetFragment = target;
		}
		
		public Builder(Fragment target, boolean show_cancel_button) {
			mFragmentManager = target.getFragmentManager();
			mTargetFragment = target;
			mShowCancelButton = show_cancel_button;
		}
		
		/**
		 * With an activity host no target fragment is recorded, so create() skips
		 * setTargetFragment.
		 */
		public Builder(FragmentActivity host) {
			mFragmentManager = host.getSupportFragmentManager();
		}
		
		public Builder(FragmentActivity host, boolean show_cancel_button) {
			mFragmentManager = host.getSupportFragmentManager();
			mShowCancelButton = show_cancel_button;
		}
		
		
		/**
		 * Set the dialog's title
		 * 
		 * @param titleResId String resource id for the dialog's title
		 * @return
		 */
		public Builder setTitle(int titleResId) {
			// The string is resolved here, so the arguments hold text rather than a resource id.
			mTitle = FastResources.getString(titleResId);;
			return this;
		}
		
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
		/**
		 * Set the dialog's message
		 * 
		 * @param messageResId String resource id for the dialog's message
		 * @return
		 */
		public Builder setMessage(int messageResId) {
			mMessage = FastResources.getString(messageResId);
			return this;
		}
		
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}
		
		
		/**
		 * Set the positive button's text
		 * 
		 * @param textResId String resource id for the button's text
		 * @return
		 */
		public Builder setPositiveButton(int textResId) {
			mPositiveButtonText = FastResources.getString(textResId);;
			return this;
		}
		
		/**
		 * Set the negative button's text
		 * 
		 * @param textResId String resource id for the button's text
		 * @return
		 */
		public Builder setNegativeButton(int textResId) {
			mNegativeButtonText = FastResources.getString(textResId);;
			return this;
		}
		
		
		public Builder setRequestCode(int request_code) {
			mRequestCode = request_code;
			return this;
		}
		
		public Builder setPayload(Bundle payload) {
			mPayload = payload;
			return this;
		}
		
		
		public OkCancelDialog create() {
			OkCancelDialog fragment = new OkCancelDialog();
			Bundle args = new Bundle();
			args.putString(ARG_TITLE, mTitle);
			args.putString(ARG_MESSAGE, mMessage);
			args.putString(ARG_POSITIVE_BUTTON_TEXT, mPositiveButtonText);
			args.putString(ARG_NEGATIVE_BUTTON_TEXT, mNegativeButtonText);
			args.putBoolean(ARG_SHOW_CANCEL_BUTTON, mShowCancelButton);
			args.putInt(ARG_REQUEST_CODE, mRequestCode);
			args.putBundle(ARG_PAYLOAD, mPayload);
			fragment.setArguments(args);
			if (mTargetFragment != null) {
				// The target is linked with code 0; the caller's request code travels in the
				// arguments instead.
				fragment.setTargetFragment(mTargetFragment, 0);
			}
			
			return fragment;
		}
		
		/**
		 * Runs create() and then shows the fragment on the manager chosen by the constructor,
		 * returning it so the caller can keep a reference.
		 */
		public OkCancelDialog show() {
			OkCancelDialog fragment = create();
			fragment.show(mFragmentManager, null);
			return fragment;	
		}
	}
	
	
	/**
	 * Each showOkDialog overload shows a message, and sometimes a title, with just the OK button,
	 * the default request code and no payload.
	 */
	public static void showOkDialog(FragmentActivity host, int message) {
		new Builder(host).setMessage(message).show();
	}
	
	public static void showOkDialog(Fragment target, int message) {
		new Builder(target).setMessage(message).show();
	}	
	
	public static void showOkDialog(FragmentActivity host, String message) {
		new Builder(host).setMessage(message).show();
	}	
	
	public static void showOkDialog(FragmentActivity host, int title, int message) {
		new Builder(host).setTitle(title).setMessage(message).show();
	}

	public static void showOkDialog(FragmentActivity host, String title, String message) {
		new Builder(host).setTitle(title).setMessage(message).show();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// ARG_REQUEST_CODE is always present because create() writes it; payload is null when
		// setPayload was never called.
		final int request_code = getArguments().getInt(ARG_REQUEST_CODE);
		final Bundle payload = getArguments().getBundle(ARG_PAYLOAD);
		
		// Cancelling the dialog, for example with the back key, goes through this listener, which
		// does the same as the Cancel button: dismiss, then onCancel.
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The host activity must be a TalkActivity; while it reports that it is saving
				// state, dismiss() and the callback are both skipped.
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onCancel(request_code, payload);
				}	
			}
		});
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		final Bundle args = getArguments();
		
		final String title = args.getString(ARG_TITLE);
		final String message = args.getString(ARG_MESSAGE);
		// argumentsGetString falls back to the default labels when a key is missing or holds null,
		// as in arguments not built by the Builder.
		final String positive_button_text = argumentsGetString(args, ARG_POSITIVE_BUTTON_TEXT, FastResources.getString(R.string.ft_ok));
		final String negative_button_text = argumentsGetString(args, ARG_NEGATIVE_BUTTON_TEXT, FastResources.getString(R.string.ft_cancel));
		final boolean show_cancel_button = args.getBoolean(ARG_SHOW_CANCEL_BUTTON);
		final int request_code = args.getInt(ARG_REQUEST_CODE);
		final Bundle payload = args.getBundle(ARG_PAYLOAD);
		
		final View text_param_layout = View.inflate(ctx, R.layout.ft_dialog_text_layout, null);
		
		final TextView value = (TextView) text_param_layout.findViewById(R.id.ft_value_label);
        value.setText(message);
        
		// When show_cancel_button is false, null is passed instead of the negative text; the first
		// listener below reports onOk and the second reports onCancel.
		return DialogsHelper.createScrollDialogLayout(ctx, title, text_param_layout, positive_button_text, show_cancel_button ? negative_button_text : null, null, 
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onOk(request_code, payload);
				}				
			}			
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((TalkActivity) getActivity()).isSavingState()) {
					dismiss();
					getListener().onCancel(request_code, payload);
				}				
			}			
		}, null);
	}
	
	
	/**
	 * Returns the stored string, or def_value when getString gives null; an empty string is
	 * returned unchanged.
	 */
	private static String argumentsGetString(Bundle arguments, String key, String def_value) {
		String res = arguments.getString(key);
		return (res != null) ? res : def_value;
	}
	
	
}
