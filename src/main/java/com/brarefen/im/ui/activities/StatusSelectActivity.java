/*
 * Opens a window that hosts the status-selection fragment.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brarefen.im.R;
import com.brarefen.im.ui.fragments.StatusFragment;

public class StatusSelectActivity extends TalkActivity {
	public static void launch(Activity parent) {
		parent.startActivity(new Intent(parent, StatusSelectActivity.class));
	}

	@Override
	public void onCreate(Bundle instance_state) {
		super.onCreate(instance_state);
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_status_select_window);
			// The fragment is added only on a fresh start; after recreation the fragment manager
			// restores it, and adding it again would give two copies.
			if (instance_state == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.ft_status_fragment_place, StatusFragment.getInstance()).commit();
			}
		}
	}
}
