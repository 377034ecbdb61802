/*
 * Stand-in for the VK SDK's (1.3-era API) captcha dialog: shows the captcha error on the activity
 * on top (VKUIHelper). No captcha image can be fetched on this host.
 */
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

	private final VKError mCaptchaError;

	public VKCaptchaDialog(VKError captchaError) {
		mCaptchaError = captchaError;
	}

	public void show() {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setMessage(mCaptchaError != null ? mCaptchaError.errorMessage : null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
