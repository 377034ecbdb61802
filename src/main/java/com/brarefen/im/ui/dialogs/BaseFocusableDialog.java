/*
 * Adds FLAG_ALT_FOCUSABLE_IM to the dialog window each time the base simple dialog starts.
 */
package com.brarefen.im.ui.dialogs;

import android.view.WindowManager;

public class BaseFocusableDialog<T> extends BaseSimpleDialog<T> {

	@Override
	public void onStart() {
		super.onStart();

		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
}
