/*
 * Decides where the app starts. A locked app version starts nothing and leaves this screen open.
 * Without profile data it opens the login form, and without a vCard name it opens the vCard
 * editor. Otherwise a send or send-multiple intent goes to the sharing-selection screen once the
 * splash was displayed, and everything else to the main screen.
 */
package com.brarefen.im.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;

public class LaunchActivity extends TalkActivity {
	/**
	 * Closes every open activity, then starts this one from the application context, which needs
	 * NEW_TASK because that context is not an Activity.
	 */
	public final static void launch() {
		finishAllActivities();
		Intent i = new Intent(TalkApplication.INSTANCE, LaunchActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TalkApplication.INSTANCE.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (VersionChecker.isAppVersionLocked()) {
			// nothing is launched while the app version is locked
		} else if (ProfileDataManager.isProfileDataPresent()) {
			if (!ProfileDataManager.isVCardNamePresent()) {
				ProfileVCardActivity.launch(this, true);
				finish();
			} else {
				String action = getIntent().getAction();
				if(Intent.ACTION_SEND.equals(action) 
						|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					if (FastResources.isSplashDisplayed()
							&& ProfileDataManager.isVCardNamePresent() 
							&& ProfileDataManager.isProfileDataPresent()) {
						SelectionSendingActivity.launch(this);
					} else {
						MainActivity.launch();
					}						
				} else {
					MainActivity.launch();
				}
				finish();
			}
		} else {
			finish();
			LoginFormActivity.launch(this);
		}
	}
}
