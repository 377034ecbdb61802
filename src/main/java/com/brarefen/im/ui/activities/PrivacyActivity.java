/*
 * Shows the privacy lock setting row and keeps its description current. The text comes from a
 * provider keyed by "ft_privacy_lock_type_int", and taps on the row go to a settings click
 * listener. A listener on the default shared preferences refreshes the text after any preference
 * change. onDestroy unregisters that listener and drops the references.
 */
package com.brarefen.im.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.utils.settings.SettingsListClickListener;
import com.brarefen.im.utils.settings.privacy_settings.PrivacySettingDescProvider;

public class PrivacyActivity extends TalkActivity {

    public static final int PRIVACY_TYPE_NONE    = 0;
    public static final int PRIVACY_TYPE_PINCODE = 1;

    private PrivacySettingDescProvider mDescriptionProvider;
    private SettingsListClickListener  mListItemClickListener;

    /**
     * Held in a field because shared preferences keeps its listeners only weakly, and an
     * unreferenced listener could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        if (mLoadingInterrupted) return;

        setContentView(R.layout.ft_settings_privacy_activity);

        mListItemClickListener = new SettingsListClickListener(this);

        View item = findViewById(R.id.ft_clickable);
        item.setOnClickListener(mListItemClickListener);

        mDescriptionProvider = new PrivacySettingDescProvider("ft_privacy_lock_type_int");

        final TextView description = (TextView) findViewById(R.id.ft_desc);
        description.setText(mDescriptionProvider.getDescription());

        // Reacts to every key, not just the lock type, and re-reads the description each time.
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Guards against a callback arriving after onDestroy has cleared the provider.
                if (mDescriptionProvider != null) {
                    description.setText(mDescriptionProvider.getDescription());
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mListener);
        mListener = null;
        mDescriptionProvider = null;
        mListItemClickListener = null;
    }

}
