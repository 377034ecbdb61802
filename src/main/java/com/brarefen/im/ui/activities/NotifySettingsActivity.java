/*
 * Shows a notification settings list built from a raw settings resource, dimmed and untouchable
 * while the master notification setting is off. A preference listener registered in onCreate and
 * removed in onDestroy redraws the rows on every setting change except "last_active_timestamp",
 * and reapplies the enabled state when the master switch changes. An optional header checkbox is
 * driven by a provider class named in an intent extra, and the window title comes from another
 * extra. Confirming a dialog carrying the exit request code exits the application.
 */
package com.brarefen.im.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.AlphaController;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.Reflect;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.settings.SettingFastSwitchProvider;
import com.brarefen.im.utils.settings.SettingsAdapter;
import com.brarefen.im.utils.settings.SettingsClickListener;

public class NotifySettingsActivity extends TalkActivity implements OkCancelDialog.OnDialogActionListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "NotifySettingsActivity";

	private SettingsAdapter mAdapter;
	private ListView mList;
	private AlphaController mListAlpha;
	
	/**
	 * Request code checked in onOk; other codes are ignored.
	 */
	private final static int REQUEST_CODE_EXIT_APP = 67309;

	private SharedPreferences.OnSharedPreferenceChangeListener mListener;
	private SettingsClickListener mItemClickListener;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// When the base class reports interrupted loading, no views, adapter or listener are
		// created.
		if (!mLoadingInterrupted)
		{
			setContentView(R.layout.ft_settings_base);

			mAdapter = new SettingsAdapter(this, R.raw.ft_notify_settings);
			mAdapter.addMargin();

			mList = (ListView) findViewById(R.id.ft_list);
			mListAlpha = (AlphaController) findViewById(R.id.ft_alpha_controller);
			mList.setAdapter(mAdapter);

			mItemClickListener = new SettingsClickListener(this);

			mList.setOnItemClickListener(mItemClickListener);

			mListener = new SharedPreferences.OnSharedPreferenceChangeListener()
			{
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
				{
					// Changes to this key are ignored; every other change redraws the rows.
					if (!"last_active_timestamp".equals(key))
					{
						mAdapter.notifyDataSetChanged();
						// Only the master switch changes whether the list is enabled (clear() reports a
						// null key).
						if (FastResources.getString(R.string.ft_enable_notifications_bool).equals(key))
							updateUI();
					}
				}
			};

			updateUI();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(mListener);

			String title = this.getIntent().getStringExtra("activity_setting_title");
			setWindowTitle(title);
			
			String fast_switch_provider_class = this.getIntent().getStringExtra("setting_fast_switcher_provider");
			final CheckBox fast_switcher = (CheckBox) findViewById(R.id.ft_fast_switcher);		
			if (StringUtils.isEmpty(fast_switch_provider_class))
			{
				fast_switcher.setVisibility(View.GONE);
			}
			else
			{
				// The provider is created by reflection from the class name in the extra, and is
				// cast to SettingFastSwitchProvider.
				final SettingFastSwitchProvider fast_switch_provider = (SettingFastSwitchProvider) Reflect.instantiate(fast_switch_provider_class);
				fast_switcher.setVisibility(View.VISIBLE);
				// The state is set before the listener is attached, so this initial setChecked
				// does not call proceedEnabled or proceedDisabled.
				fast_switcher.setChecked(fast_switch_provider.isEnabledNow());
				fast_switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							fast_switch_provider.proceedEnabled();
						}
						else
						{
							fast_switch_provider.proceedDisabled();
						}
					}
				});
			}			
		}
	}

	private void updateUI()
	{
		// Full opacity and touch when notifications are on; half opacity with touches blocked when
		// off.
		boolean value = SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool);
		mList.setEnabled(value);
		mListAlpha.applyAlpha(value ? 1.0f : 0.5f);
		mListAlpha.setAllowTouchEvents(value);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Pairs with the registration in onCreate, so the listener does not outlive the activity.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(mListener);
	}
	
	@Override
	public void onOk(int requestCode, Bundle payload)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_EXIT_APP:
			TalkApplication.exitApplicationFromActivity(this);
			break;
		}
	}
	
	@Override
	public void onCancel(int requestCode, Bundle payload)
	{
	}
}
