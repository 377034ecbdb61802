package com.brarefen.im.ui.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;

/**
 * Stickers start button. Reflects available galleries count:
 * the active stickers icon is shown if any galleries are available, the plain one otherwise.
 * The add-content image is replaced with the stickers icon; other images are set as is.
 */
public class StickersToggleButton extends ImageButton {

    private boolean mStarMode;
    private boolean mUseBlueStar;
    private String mGalleriesCountSettingsKey;
    private SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener;

    public StickersToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key is read once; the settings listener compares changed keys against it.
        mGalleriesCountSettingsKey = FastResources.getString(R.string.ft_stickers_counter_int);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new listener is created on every attach and unregistered on detach, so settings stop
        // referring to a detached button.
        mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (mGalleriesCountSettingsKey.equals(key)) {
                    checkForStarType();
                }
            }
        };
        SettingsManager.registerListener(mSettingsListener);

        // Count changes made while detached were not heard, so resync here.
        checkForStarType();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        SettingsManager.unregisterListener(mSettingsListener);
    }

    private void checkForStarType() {
        int galleries = SettingsManager.getInteger(mGalleriesCountSettingsKey);
        // Any count above zero selects the active stickers icon.
        mUseBlueStar = galleries > 0;
        checkForStarToSet();
    }

    /**
     * The add-content image is replaced with the stickers icon reflecting galleries availability.
     * Any other resource is set as is.
     * @param imageResource
     */
    @Override
    public void setImageResource(int imageResource) {

        // if ignore setImageResource is set simply use super
        // (this keeps checkForStarToSet from re-entering the override)
        if (mIgnoreOverride_setImageResource) {
            super.setImageResource(imageResource);
            return;
        }

        // Only the add-content image enters star mode. Any other image leaves it, so later count
        // changes won't replace that image.
        mStarMode =  imageResource == R.drawable.ft_ic_add_content;
        if (mStarMode) {
            // if star mode show overrided call
            checkForStarToSet();
        } else { // no star show super normally
            super.setImageResource(imageResource);
        }
    }

    /**
     * Boolean to ignore override setImageResource.
     * If is set to true setImageResource is simply redirected to super class
     * If is set to false setImageResource can be replaced with checkForStarToSet
     */
    private boolean mIgnoreOverride_setImageResource;

    private void checkForStarToSet() {
        // The flag sends the nested setImageResource straight to super. Without it, the stickers
        // icon would re-enter the override and clear mStarMode.
        mIgnoreOverride_setImageResource = true;
        if (mStarMode) {
            setImageResource(mUseBlueStar ? R.drawable.ft_ic_stickers_icon_active : R.drawable.ft_ic_stickers_icon);
        }
        mIgnoreOverride_setImageResource = false;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle my_state = new Bundle();
        my_state.putParcelable("super_state", super.onSaveInstanceState());
        my_state.putBoolean("star_mode", mStarMode);
        my_state.putBoolean("blue_star", mUseBlueStar);
        return my_state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle my_state = (Bundle) state;
        // The restored flags take effect at the next checkForStarType call.
        mStarMode = my_state.getBoolean("star_mode");
        mUseBlueStar = my_state.getBoolean("blue_star");
        super.onRestoreInstanceState(my_state.getParcelable("super_state"));
    }
}
