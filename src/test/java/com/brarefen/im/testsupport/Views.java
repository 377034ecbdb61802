package com.brarefen.im.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

/** The host's part for the user's eyes and fingers (this host has no screen): what views show, taps, the dialog in front. */
public final class Views {
	/** The first visible TextView under the view that shows exactly the text, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The first view of the type under the view (itself included), or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Taps what shows the text: the view holding it that listens for clicks, else its list row, else
	 * the check box it is; false when nothing shows the text or takes the tap.
	 */
	public static boolean click(View root, String text) {
		View view = find(root, text);
		if (view == null)
			return false;
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
			if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				break;
			}
			if (view.hasOnClickListeners() || view instanceof Checkable) {
				assertTrue(text + " is enabled", view.isEnabled());
				view.performClick();
				break;
			}
		}
		TestApp.idle();
		return view != null;
	}

	/** The window of the dialog in front of the activity, or null. */
	public static View dialog(FragmentActivity activity) {
		TestApp.idle();
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--)
			if (fragments.get(i) instanceof DialogFragment && ((DialogFragment) fragments.get(i)).getDialog() != null)
				return ((DialogFragment) fragments.get(i)).getDialog().getWindow().getDecorView();
		return null;
	}

	/** Taps the button (or the item) with the label in the activity's dialog; returns what the dialog showed. */
	public static List<String> answer(FragmentActivity activity, String label) {
		View dialog = dialog(activity);
		assertNotNull("no dialog on " + activity.getClass().getSimpleName(), dialog);
		List<String> texts = TestApp.texts(dialog);
		assertTrue("no " + label + " in " + texts, click(dialog, label));
		return texts;
	}
}
