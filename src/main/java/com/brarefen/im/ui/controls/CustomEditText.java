package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Chat input. While an OnEnterPressedListener is set, Enter calls it instead of inserting a new
 * line, whether the key comes from a hardware keyboard (a key event) or from a soft keyboard that
 * commits a bare "\n".
 */
public class CustomEditText extends EditText {

	public interface OnEnterPressedListener {
		void onEnterPressed();
	}

	private OnEnterPressedListener mOnEnterPressedListener;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * null restores the plain behaviour: Enter inserts a new line.
	 */
	public void setOnEnterPressedListener(OnEnterPressedListener listener) {
		mOnEnterPressedListener = listener;
	}

	private static boolean isEnterKey(int key_code) {
		return key_code == KeyEvent.KEYCODE_ENTER || key_code == KeyEvent.KEYCODE_NUMPAD_ENTER;
	}

	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
		if (isEnterKey(key_code) && mOnEnterPressedListener != null) {
			mOnEnterPressedListener.onEnterPressed();
			return true;
		}
		return super.onKeyDown(key_code, event);
	}

	@Override
	public boolean onKeyUp(int key_code, KeyEvent event) {
		// The release of a consumed Enter must not reach the editor either.
		if (isEnterKey(key_code) && mOnEnterPressedListener != null) {
			return true;
		}
		return super.onKeyUp(key_code, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo out_attrs) {
		InputConnection connection = super.onCreateInputConnection(out_attrs);

		if (connection == null) {
			return null;
		}

		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean commitText(CharSequence text, int new_cursor_position) {
				if (mOnEnterPressedListener != null && text != null && "\n".contentEquals(text)) {
					mOnEnterPressedListener.onEnterPressed();
					return true;
				}
				return super.commitText(text, new_cursor_position);
			}
		};
	}
}
