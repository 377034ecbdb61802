/*
 * Grid picker of preset avatars, launched for a result. Tapping a cell returns that preset's
 * resource id under RESULT_EXTRA with RESULT_OK and closes the screen; leaving in any other way
 * reports RESULT_CANCELED. The adapter comes from PresetsAdapter.getInstance, and its selected
 * position is saved and restored across instance state.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brarefen.im.R;
import com.brarefen.im.utils.avatars_presets.PresetsAdapter;

public class AvatarsPresetsActivity extends TalkActivity {
	public static final String RESULT_EXTRA = "selected_avatar_resourse_id";
	
	private PresetsAdapter mAdapter;

	public static void launch(TalkActivity parent, int request_code) {
		Intent i = new Intent(parent, AvatarsPresetsActivity.class);
		parent.startActivityForResult(i, request_code);
	}

	// Lifecycle handling
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_avatar_presets);
			findViews();
			
			// Cancelled stays the result unless a cell is tapped.
			setResult(Activity.RESULT_CANCELED); // Will be overridden, if user select some avatar
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stored under "selected_position". onRestoreInstanceState runs after onCreate, so
		// mAdapter is already set when the value is read back.
		state.putInt("selected_position", mAdapter.getSelectedPosition());
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mAdapter.setSelectedPosition(state.getInt("selected_position"));
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);	// Discard, if not selected
		super.onBackPressed();
	}

	// Procedures to initialize components
	private void findViews() {
		GridView grid = (GridView)findViewById(R.id.ft_list);
		mAdapter = PresetsAdapter.getInstance();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter_view, View child, int index,
					long id) {
				Intent result = new Intent();
				// The extra holds the preset's resource id for the tapped index, not the index
				// itself.
				result.putExtra(RESULT_EXTRA, mAdapter.getResourceId(index));
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}
}
