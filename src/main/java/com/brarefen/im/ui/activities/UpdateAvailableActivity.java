/*
 * Shows an update-available window with a later button and an update button. Either choice resets
 * the version checker's two-day wait, restarts its checking, logs the pressed button as a custom
 * analytics event and closes the window. The update button also tries to open the app's store
 * page.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.main.TalkApplication;

public class UpdateAvailableActivity extends TalkActivity {
	
	/**
	 * With no topmost activity, the application context starts the screen, which requires
	 * FLAG_ACTIVITY_NEW_TASK when not starting from an activity.
	 */
	public static void launch() {
		Activity parent = TalkActivity.getTopmostActivity();
		Intent i;
		if (parent == null) {
			i = new Intent(TalkApplication.INSTANCE, UpdateAvailableActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TalkApplication.INSTANCE.startActivity(i);
		} else {
			i = new Intent(parent, UpdateAvailableActivity.class);
			parent.startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle instance_state) {
		super.onCreate(instance_state);
		setContentView(R.layout.ft_update_available_window);
		
		this.findViewById(R.id.ft_dialog_btn1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The later button goes through onBackPressed, so it shares the back key's reset
				// and analytics.
				UpdateAvailableActivity.this.onBackPressed();
			}
		});
		this.findViewById(R.id.ft_dialog_btn2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				VersionChecker.reset2Days();
				VersionChecker.startUpdateDialogChecking();

				// Launch Google Play Here
				try  {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.brarefen.im"));
					startActivity(intent);
				} catch (Throwable e) {
					Toast.makeText(v.getContext(), R.string.ft_old_ver_warn_market_error, Toast.LENGTH_SHORT).show();
				}
				CustomEventParams params = new CustomEventParams();
				params.putString("ButtonInfo", "btn_Update");
				DevToDev.customEvent("Update available dialog", params);

				UpdateAvailableActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		VersionChecker.reset2Days();
		VersionChecker.startUpdateDialogChecking();
		
		CustomEventParams params = new CustomEventParams();
		params.putString("ButtonInfo", "btn_Later");
		DevToDev.customEvent("Update available dialog", params);
		
		// Calling super last closes the activity only after the reset and the event.
		super.onBackPressed();
	}
}
