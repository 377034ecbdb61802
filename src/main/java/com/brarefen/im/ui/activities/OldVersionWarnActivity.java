package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.brarefen.im.R;
import com.brarefen.im.data.VersionChecker;

/**
 * Blocks the app while VersionChecker holds the version lock (this build is below the minimum the
 * server asks for): only the store link is offered. TalkActivity.onResume brings it back over any
 * other screen, so Back leaves the app instead of returning into it.
 */
public class OldVersionWarnActivity extends TalkActivity {

	/**
	 * Callable from any thread; an instance already in the task is brought to the front.
	 */
	public static void launch(final Activity parent) {
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(parent, OldVersionWarnActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				parent.startActivity(intent);
			}
		});
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_old_version_warn_window);

			findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.brarefen.im"));
						startActivity(intent);
					} catch (Throwable e) {
						Toast.makeText(v.getContext(), R.string.ft_old_ver_warn_market_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The lock is lifted only by VersionChecker.checkAppVerIfUpdated after an update.
		if (!VersionChecker.isAppVersionLocked()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finishAllActivities();
	}
}
