/*
 * Shows a one-button message dialog with an optional title and a text, and reports the user's
 * acknowledgement through an optional callback. Each static show overload first checks that the
 * host TalkActivity is not destroyed. It then builds an instance through the private constructor
 * and hands it to the activity's support fragment manager with no tag. Title and text are written
 * to and read back from the saved-state bundle, while the callback lives only in a field. Pressing
 * OK and cancelling the dialog both end in the same onOk call.
 */
package com.brarefen.im.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

public class OkDialogFragment extends DialogFragment
{
	/**
	 * Optional heading passed to the layout helper; only the four-argument show overload and
	 * getInstance can set it, every other overload leaves it null.
	 */
	private String mTitle;

	private String mText;

	/**
	 * Not stored in the bundle, so it is kept across recreation only through the retained
	 * instance; when null, OK and cancel just close the dialog.
	 */
	private OnDialogActionListener mDialogActionListener;

	/**
	 * Callback for the dialog's single action. Cancelling also reports onOk, so callers cannot
	 * tell pressing OK from dismissing.
	 */
	public interface OnDialogActionListener
	{
		public void onOk();
	}

	/**
	 * When the activity is already destroyed nothing is shown and the listener is never called.
	 */
	public static void show(TalkActivity parent, String title, String text, OnDialogActionListener listener)
	{
		if (checkActivity(parent))
			new OkDialogFragment(title, text, listener).show(parent.getSupportFragmentManager(), null);
	}

	public static void show(TalkActivity parent, String text)
	{
		if (checkActivity(parent))
			new OkDialogFragment(null, text, null).show(parent.getSupportFragmentManager(), null);
	}

	public static void show(TalkActivity parent, String text, OnDialogActionListener listener)
	{
		if (checkActivity(parent))
			new OkDialogFragment(null, text, listener).show(parent.getSupportFragmentManager(), null);
	}

	/**
	 * The string resource is resolved before the fragment is built. Any Throwable from resolving
	 * or showing is logged and swallowed, so the caller gets neither a dialog nor a callback.
	 */
	public static void show(TalkActivity parent, int text_res_id)
	{
		if (checkActivity(parent))
		{
			try
			{
				new OkDialogFragment(null, FastResources.getString(text_res_id), null).show(parent.getSupportFragmentManager(), null);
			}
			catch (Throwable t)
			{
				LOG.DO("OkDialogFragment", "Error in show(TalkActivity parent, int text_res_id)", t);
			}
		}
	}

	/**
	 * Same as the overload above, with a listener attached; a failure is logged under its own
	 * message and the listener is not called.
	 */
	public static void show(TalkActivity parent, int text_res_id, OnDialogActionListener listener)
	{
		if (checkActivity(parent))
		{
			try
			{
				new OkDialogFragment(null, FastResources.getString(text_res_id), listener).show(parent.getSupportFragmentManager(), null);
			}
			catch (Throwable t)
			{
				LOG.DO("OkDialogFragment", "Error in show(TalkActivity parent, int text_res_id, OnDialogActionListener listener)", t);
			}
		}

	}

	/**
	 * Returns false, logging only when logging is enabled, if the activity reports itself
	 * destroyed. This keeps show away from a dead activity's fragment manager. A null activity
	 * throws here.
	 */
	private static boolean checkActivity(TalkActivity activity)
	{
		if (activity.isActivityDestroyed())
		{
			if (LOG.isLogEnabled())
				LOG.DO("OkDialogFragment", "Can not display dialog -- activity is dead");
			return false;
		}
		return true;
	}

	/**
	 * Builds a dialog without showing it and without the destroyed-activity check; the caller must
	 * show it.
	 */
	public static OkDialogFragment getInstance(String title, String text, OnDialogActionListener listener)
	{
		return new OkDialogFragment(title, text, listener);
	}

	/**
	 * Used when the framework re-creates the fragment; title, text and listener stay null until
	 * onCreate reads the saved bundle.
	 */
	public OkDialogFragment()
	{
	}

	/**
	 * Title, text and listener live in fields; title and text are also saved with the instance
	 * state. setRetainInstance(true) keeps this same instance, and with it these fields, across
	 * activity recreation.
	 */
	private OkDialogFragment(String title, String text, OnDialogActionListener listener)
	{
		mTitle = title;
		mText = text;
		mDialogActionListener = listener;
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The bundle is non-null only on re-creation from saved state. The keys must match those
		// written in onSaveInstanceState, so renaming one means renaming both.
		if (savedInstanceState != null)
		{
			mTitle = savedInstanceState.getString("ok_dialog_title");
			mText = savedInstanceState.getString("ok_dialog_text");
		}
		// setStyle has to run before the dialog is created, which is why it sits in onCreate.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("ok_dialog_title", mTitle);
		outState.putString("ok_dialog_text", mText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Dialog dialog = getDialog();
		// An outside touch cancels the dialog, and the cancel listener below turns that into onOk.
		dialog.setCanceledOnTouchOutside(true);
		// A back press or outside touch cancels rather than dismisses, and the cancel is reported
		// to the listener as onOk as well.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (mDialogActionListener != null)
					mDialogActionListener.onOk();
			}
		});
		Window window = getDialog().getWindow();

		// Inverts the window's interaction with the input method; for this focusable dialog, which
		// has no editable text, it is treated as not needing the soft keyboard.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		// Sized to its content rather than the theme's default width.
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = getActivity();
		View view;
		TextView value;

		view = View.inflate(context, R.layout.ft_dialog_text_layout, null);

		value = (TextView) view.findViewById(R.id.ft_value_label);
		// A null mText leaves the label empty rather than failing.
		value.setText(mText);

		// Wraps the text in the helper's scrollable layout with a single OK button and null for
		// the unused arguments. The click dismisses first and then calls onOk, so the callback
		// runs after the dismissal has been requested.
		return DialogsHelper.createScrollDialogLayout(context, mTitle, view, FastResources.getText(R.string.ft_ok).toString(), null, null, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				if (mDialogActionListener != null)
					mDialogActionListener.onOk();
			}
		}, null, null);
	}

	private class FakeFragmentTransaction extends FragmentTransaction
	{
		@Override
		public FragmentTransaction add(Fragment fragment, String tag)
		{
			return null;
		}

		@Override
		public FragmentTransaction add(int containerViewId, Fragment fragment)
		{
			return null;
		}

		@Override
		public FragmentTransaction add(int containerViewId, Fragment fragment, String tag)
		{
			return null;
		}

		@Override
		public FragmentTransaction addToBackStack(String name)
		{
			return null;
		}

		@Override
		public FragmentTransaction attach(Fragment fragment)
		{
			return null;
		}

		@Override
		public int commit()
		{
			return 0;
		}

		@Override
		public int commitAllowingStateLoss()
		{
			return 0;
		}

		@Override
		public FragmentTransaction detach(Fragment fragment)
		{
			return null;
		}

		@Override
		public FragmentTransaction disallowAddToBackStack()
		{
			return null;
		}

		@Override
		public FragmentTransaction hide(Fragment fragment)
		{
			return null;
		}

		@Override
		public boolean isAddToBackStackAllowed()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public FragmentTransaction remove(Fragment fragment)
		{
			return null;
		}

		@Override
		public FragmentTransaction replace(int containerViewId, Fragment fragment)
		{
			return null;
		}

		@Override
		public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag)
		{
			return null;
		}

		@Override
		public FragmentTransaction setBreadCrumbShortTitle(int res)
		{
			return null;
		}

		@Override
		public FragmentTransaction setBreadCrumbShortTitle(CharSequence text)
		{
			return null;
		}

		@Override
		public FragmentTransaction setBreadCrumbTitle(int res)
		{
			return null;
		}

		@Override
		public FragmentTransaction setBreadCrumbTitle(CharSequence text)
		{
			return null;
		}

		@Override
		public FragmentTransaction setCustomAnimations(int enter, int exit)
		{
			return null;
		}

		@Override
		public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit)
		{
			return null;
		}

		@Override
		public FragmentTransaction setTransition(int transit)
		{
			return null;
		}

		@Override
		public FragmentTransaction setTransitionStyle(int styleRes)
		{
			return null;
		}

		@Override
		public FragmentTransaction show(Fragment fragment)
		{
			return null;
		}

		@Override
		public FragmentTransaction addSharedElement(View sharedElement, String name)
		{
			return null;
		}
	}

	private class FakeFragmentManager extends FragmentManager
	{
		@Override
		public void addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener listener)
		{
		}

		@Override
		public FragmentTransaction beginTransaction()
		{
			return new FakeFragmentTransaction();
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
		{
		}

		@Override
		public boolean executePendingTransactions()
		{
			return false;
		}

		@Override
		public Fragment findFragmentById(int id)
		{
			return null;
		}

		@Override
		public Fragment findFragmentByTag(String tag)
		{
			return null;
		}

		@Override
		public FragmentManager.BackStackEntry getBackStackEntryAt(int index)
		{
			return null;
		}

		@Override
		public int getBackStackEntryCount()
		{
			return 0;
		}

		@Override
		public Fragment getFragment(Bundle bundle, String key)
		{
			return null;
		}

		@Override
		public void popBackStack()
		{
		}

		@Override
		public void popBackStack(String name, int flags)
		{
		}

		@Override
		public void popBackStack(int id, int flags)
		{
		}

		@Override
		public boolean popBackStackImmediate()
		{
			return false;
		}

		@Override
		public boolean popBackStackImmediate(String name, int flags)
		{
			return false;
		}

		@Override
		public boolean popBackStackImmediate(int id, int flags)
		{
			return false;
		}

		@Override
		public void putFragment(Bundle bundle, String key, Fragment fragment)
		{
		}

		@Override
		public void removeOnBackStackChangedListener(
			FragmentManager.OnBackStackChangedListener listener)
		{
		}

		@Override
		public Fragment.SavedState saveFragmentInstanceState(Fragment fragment)
		{
			return null;
		}

		@Override
		public List<Fragment> getFragments()
		{
			return null;
		}

		@Override
		public boolean isDestroyed()
		{
			return false;
		}
	}
}
