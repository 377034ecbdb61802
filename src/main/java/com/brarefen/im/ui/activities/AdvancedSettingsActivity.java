/*
 * Settings list screen built from the raw ft_settings resource, with a version label appended. A
 * preference listener is registered in onCreate and removed in onDestroy. On any change it
 * refreshes the list, and while this screen is topmost it applies the show-in-gallery option by
 * hiding or unhiding the downloads folder through MediaScanner. If that fails, the stored option
 * is reverted with the listener detached, so the revert does not trigger another attempt.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.MediaScanner;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.settings.SettingsAdapter;
import com.brarefen.im.utils.settings.SettingsClickListener;

public class AdvancedSettingsActivity  extends TalkActivity implements OkCancelDialog.OnDialogActionListener {
	private final static String TAG = "AdvancedSettingsActivity";

	public static final void launch(Activity parent) {
		Intent i = new Intent(parent, AdvancedSettingsActivity.class);
		parent.startActivity(i);
	}

	private ListView mList;
	private SettingsAdapter mAdapter;
	private SettingsClickListener mItemClickListener;
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly; a listener stored
	 * nowhere else could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_settings_base);

			// Create data adapter
			mAdapter = new SettingsAdapter(this, R.raw.ft_settings);
			mAdapter.addVersionLabel();
			
			// Initialize list
			mList = (ListView)findViewById(R.id.ft_list);
			mList.setAdapter(mAdapter);
			mItemClickListener = new SettingsClickListener(this);
			mList.setOnItemClickListener(mItemClickListener);

			// Create settings listener that handle interactive settings
			mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// Gallery changes are applied only while this screen is topmost, but the list
					// is refreshed for every change.
					if (getTopmostActivity() instanceof AdvancedSettingsActivity) {
						if (getString(R.string.ft_images_show_in_gallery_bool).equals(key)) {
							showInGallery(SettingsManager.getBooleanSetting(key));
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			};

			registerPreferenceListener();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPreferenceListener();
	}

	// Utilities
	private void registerPreferenceListener() {
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mListener);
	}

	private void unregisterPreferenceListener() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mListener);
	}

	// Settings handlers
	private void showInGallery(boolean show) {
		if (show) {
			// If the folder cannot be unhidden, the option is switched back to false and the user
			// is told.
			if (!MediaScanner.unhideDir(FastResources.SD_ROOT_DOWNLOADS_PATH)) {
				switchBooleanOption(R.string.ft_images_show_in_gallery_bool, false);

				LOG.DO(TAG, "Failed to show in gallery: " + FastResources.SD_ROOT_DOWNLOADS_PATH);
				ToastHelper.showLong(R.string.ft_gallery_show_image_in_gallery_failed);
			}
		} else {
			// If the folder cannot be hidden, the option is switched back to true.
			if (!MediaScanner.hideDir(FastResources.SD_ROOT_DOWNLOADS_PATH)) {
				switchBooleanOption(R.string.ft_images_show_in_gallery_bool, true);

				LOG.DO(TAG, "Failed to hide from gallery: " + FastResources.SD_ROOT_DOWNLOADS_PATH);
				ToastHelper.showLong(R.string.ft_gallery_show_image_in_gallery_failed);
			}
		}
	}

	/**
	 * Detaching the listener around the write keeps the revert from calling showInGallery again,
	 * which would retry the opposite operation.
	 */
	private void switchBooleanOption(int key, boolean value) {
		unregisterPreferenceListener();
		SettingsManager.putBoolean(key, value);
		registerPreferenceListener();
	}

	// Overrides
	@Override
	public void onOk(int requestCode, Bundle payload) {
		switch (requestCode) {
		// A confirmed dialog result with this request code exits the application.
		case 67309:
			TalkApplication.exitApplicationFromActivity(this);
			break;
		}
	}

	@Override
	public void onCancel(int requestCode, Bundle payload) {}
}
