/*
 * View helpers. They wake scrollbars through reflection, invalidate text and image views
 * recursively, detach a view from its parent, compute a view's top offset relative to an ancestor,
 * and append a quotation line to a message input.
 */
package com.brarefen.im.utils;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.ui.controls.MessageTextView;

/**
 * View utils
 *
 */
public class ViewUtils {
	/**
	 * awakenScrollBars is protected on View, so it is called by name through Reflect; a null view
	 * is ignored.
	 */
	public static void awakenScrollbars(final View view) {
		if (view != null)
			Reflect.invoke(view, "awakenScrollBars");
	}
	
	public static void invalidateViewWithSmileys(final View view) {
		if (view == null) return;
		// Text and image views are invalidated as leaves and recursion stops there; other
		// non-group views are left untouched.
		if (view instanceof EditText || view instanceof TextView || view instanceof MessageTextView || view instanceof ImageView) {
			view.invalidate();
			return;
		}
				
		// Containers recurse depth-first, so every matching descendant is invalidated.
		if (view instanceof ViewGroup) {
			ViewGroup view_group = (ViewGroup) view;
			int child_count = view_group.getChildCount();
			for (int i = 0; i < child_count; ++i) {
				invalidateViewWithSmileys(view_group.getChildAt(i));
			}
		}
	}	
	
	/**
	 * view must not be null, and its parent is expected to be a ViewGroup for the cast.
	 */
	public static void removeFromParent(final View view) {
		final ViewParent parent = view.getParent();
		if (parent != null) {
			final ViewGroup parent_ = (ViewGroup) parent;
			parent_.removeView(view);	
		}
	}
	
	// Function which gets top coord of view inside of parent
	public static int getViewTopInParent(ViewGroup parent, View view) {
        // Adds each ancestor's top until parent is reached; for example, top 10 inside a group at
        // top 40 gives 50. parent should be an ancestor of view for the sum to stop there.
        int top = view.getTop();
        for (ViewGroup parent_ = (ViewGroup) view.getParent();
             parent_ != null && !(parent_ == parent);
             parent_ = (ViewGroup) parent_.getParent()) {
                top += parent_.getTop();
        }
        return top;
	}

	/**
	 * Appends quotation to chat message input on a new line
	 *
	 * @param  mInput    EditText field for chat message
	 * @param  quote     quotation
	 */
	public static void quote(EditText mInput, CharSequence quote) {
		String source = mInput.getText().toString();
		// Built from the Editable rather than from source, so existing spans in the input are
		// kept.
		SpannableStringBuilder buf = new SpannableStringBuilder(mInput.getText());
		// A separating newline is added only when the text is non-empty and does not already end
		// in one: "hi" quoted with "q" becomes "hi\nq\n", while empty text gives "q\n".
		if (!source.endsWith("\n") && !StringUtils.isEmpty(source))
			buf.append("\n");
		buf.append(quote);
		buf.append("\n");
		mInput.setText(buf);
		// Moves the caret to the end, after the trailing newline, so typing continues below the
		// quote.
		mInput.setSelection(mInput.length());
	}
}
