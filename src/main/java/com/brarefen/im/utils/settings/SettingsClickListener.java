/*
 * Handles taps in a settings list by checking the type of the tapped adapter item and acting on
 * it. A check item writes its flipped value, an activity item opens a screen named by a class
 * path, and list, notify and font items open their dialogs. Every branch except the activity one
 * does nothing when the item is disabled, and an item of any other type is ignored.
 */
package com.brarefen.im.utils.settings;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.InviteActivity;
import com.brarefen.im.ui.activities.TalkActivity;

public class SettingsClickListener implements AdapterView.OnItemClickListener {

	private static final String TAG = SettingsClickListener.class.getSimpleName();
	public static final String  EXTRA_ACTIVITY_SETTING_TITLE = "activity_setting_title";
	public static final String  EXTRA_FAST_SWITCHER_PROVIDER = "setting_fast_switcher_provider";

	private TalkActivity mContext;

	public SettingsClickListener(TalkActivity context) {
		mContext = context;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter_view, View view, int index, long id) {
		Object item = adapter_view.getAdapter().getItem(index);
		if (item instanceof SettingsAdapter.CheckSetting) {
			SettingsAdapter.CheckSetting item_ = (SettingsAdapter.CheckSetting) item;
			// Writes the opposite of the currently shown state, so a tap on a checked item stores
			// false; a tap on a disabled item is ignored.
			if (item_.mEnabled) {
				SettingsManager.putBoolean(item_.mId, !item_.mChecked);
			}

		} else if (item instanceof SettingsAdapter.ActivitySetting) {
			SettingsAdapter.ActivitySetting item_ = (SettingsAdapter.ActivitySetting) item;						
			String activity_class_path = item_.mActivityClassPath;
			try {
				// The class is found by name through this class's loader. An unknown name ends in
				// the catch below, which only prints the trace, so the tap has no visible effect.
				Class<?> activity_class = SettingsClickListener.class.getClassLoader().loadClass(activity_class_path);

				// Opening the invite screen from here also records an analytics event that names
				// the settings tab as its source.
				if(activity_class.equals(InviteActivity.class)) {
					CustomEventParams params = new CustomEventParams();
					params.putString("ButtonLocation", "tab_Settings");
					DevToDev.customEvent("Invite friends button pressed", params);
				}
				
				Intent i = new Intent(mContext, activity_class);
				// The target screen gets the item's title and its fast-switch provider as extras
				// under the keys declared above.
				i.putExtra(EXTRA_ACTIVITY_SETTING_TITLE, item_.mTitle);
				i.putExtra(EXTRA_FAST_SWITCHER_PROVIDER, item_.getFastSwitchProvider());
				mContext.startActivity(i);
			} catch (Throwable t) {
				t.printStackTrace();
			}

		} else if (item instanceof SettingsAdapter.ListSetting) {
			SettingsAdapter.ListSetting setting = (SettingsAdapter.ListSetting) item;
			if (setting.mEnabled) {
				SettingsAdapter.ListDialog.show(mContext, setting.mLabels, setting.mValues, setting.mSelectedIndex, setting.mId);
			}

		} else if (item instanceof SettingsAdapter.NotifySetting) {
			SettingsAdapter.NotifySetting setting = (SettingsAdapter.NotifySetting) item;
			if (setting.mEnabled) {
				SettingsAdapter.NotifyDialog.show(mContext, setting.mId, setting.mSettingIdRes, setting.mSoundId);
			}

		} else if (item instanceof SettingsAdapter.FontSetting) {
			SettingsAdapter.FontSetting setting = (SettingsAdapter.FontSetting) item;
			if (setting.mEnabled) {
				SettingsAdapter.FontDialog.show(mContext, setting.mLabels, setting.mValues, setting.mSelectedIndex, setting.mId);
			}
		}
	}
}
