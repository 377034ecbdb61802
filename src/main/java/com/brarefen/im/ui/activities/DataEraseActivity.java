/*
 * Blocking screen shown while app data is erased. It closes on the erase-completed signal, or at
 * once if cleanup has already finished, and then starts the launch screen.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;

public class DataEraseActivity extends TalkActivity {

	public static void
	launch (Activity parent) {
		// Finishes all other activities before this one starts.
		finishAllActivities();

		Intent  intent = new Intent(parent, DataEraseActivity.class);
		parent.startActivity(intent);
	}

	@Override
	public void
	onCreate (Bundle state) {
		super.onCreate(state, new int[]{Signals.SIGNAL_DATA_ERASING_COMPLETED});
		setContentView(R.layout.ft_data_erase_window);
		if (TalkApplication.checkIsAppCleanCompleted()) {
			finish();
		}
	}

	/**
	 * Back is ignored so the user cannot leave while erasing runs.
	 */
	@Override
	public void
	onBackPressed(){
	}

	@Override
	public void
	onDestroy(){
		super.onDestroy();
		// Relaunch is skipped when the activity is destroyed only to save state.
		if (!isSavingState()) {
			LaunchActivity.launch();
		}
	}

	@Override
	protected void
	onSignal (int signal_id, Object... extra) {
		switch (signal_id) {
		case Signals.SIGNAL_DATA_ERASING_COMPLETED:
			finish();
			break;

		default:
			break;
		}
	}
}
