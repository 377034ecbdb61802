/*
 * Wraps a dialog that cannot be cancelled and shows an indeterminate progress layout with an
 * optional label. Callers show it and dismiss it, and dismiss tolerates a window that is already
 * gone.
 */
package com.brarefen.im.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.StringUtils;

public class IndProgressDialog {

	private Dialog mDialog;

	public IndProgressDialog(TalkActivity holder, String text) {
		mDialog = new Dialog(holder, R.style.ft_DialogStyle);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		View content = View.inflate(holder, R.layout.ft_indeterminate_progress_dialog, null);
		// An empty label keeps the text that the layout already has.
		if (!StringUtils.isEmpty(text)) {
			((TextView)content.findViewById(R.id.ft_progress_label)).setText(text);
		}

		mDialog.setContentView(content);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			// Swallowing this lets callers dismiss without first checking the state of the
			// activity.
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// tricky thing. View not attached to WindowManager
			}
		}
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}
}
