/*
 * Lets the user switch a time window on or off and pick its start and end, all stored in one
 * comma-separated string setting. On creation the activity reads that string to set the checkbox,
 * enable or dim the time rows and fill the labels; the checkbox rewrites only the leading flag.
 * Tapping a time row opens the nested dialog fragment with the stored hour and minute. Setting a
 * time rewrites the whole string and restarts this activity single-top, so onNewIntent redraws the
 * labels.
 */
package com.brarefen.im.ui.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.AlphaController;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

public class SilenceSettingsActivity extends TalkActivity {
	
	/**
	 * Tell the picker fragment which half of the window a chosen time replaces.
	 */
	private static final int MODE_TIME_START = 1;
	private static final int MODE_TIME_END = 2;
	
	private CheckBox mSettingStateCheckBox;
	private TextView mTimeLabelStart;
	private TextView mTimeLabelEnd;

    @Override
    public void onCreate(Bundle saved_state) {
        super.onCreate(saved_state);
        
        // Skips all view setup when the inherited flag is set, so none of the fields below is
        // assigned in that case.
        if (mLoadingInterrupted)
        	return;
        
        setContentView(R.layout.ft_silence_settings_window);
        
        mSettingStateCheckBox = (CheckBox)findViewById(R.id.ft_silence_setting_switcher);
        mTimeLabelStart  = (TextView)findViewById(R.id.ft_silence_setting_time_start_label);
        mTimeLabelEnd  = (TextView)findViewById(R.id.ft_silence_setting_time_end_label);
        
        final View time_start_button = findViewById(R.id.ft_silence_setting_time_start);
        final View time_end_button = findViewById(R.id.ft_silence_setting_time_end);
        
        final AlphaController alpha_controller = (AlphaController)findViewById(R.id.ft_alpha_controller);
        
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        // Only the first character decides; for example "1,22,0,7,30" counts as enabled.
        boolean setting_enabled = isSettingEnabled(current_setting);
        
        mSettingStateCheckBox.setChecked(setting_enabled);
        time_start_button.setEnabled(setting_enabled);
    	time_end_button.setEnabled(setting_enabled);
    	alpha_controller.applyAlpha(setting_enabled ? 1f : 0.5f);
        
        updateLabels();
        
        // Attached after the initial setChecked, so loading the stored state doesn't write it
        // back.
        mSettingStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
				
				// Replaces the first two characters, so "1,22,0,7,30" unchecked becomes
				// "0,22,0,7,30"; this relies on the flag being one digit followed by a comma.
				String new_setting = (isChecked ? "1," : "0,") + current_setting.substring(2);
				
				SettingsManager.putString(R.string.ft_silent_mode_settings_complex, new_setting);
				
				// The box already holds this state, so this call doesn't fire the listener again.
				mSettingStateCheckBox.setChecked(isChecked);
				time_start_button.setEnabled(isChecked);
				time_end_button.setEnabled(isChecked);
				
				alpha_controller.applyAlpha(isChecked ? 1f : 0.5f);
			}
		});

        time_start_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
				// Fields 1 and 2 hold the start hour and minute in 24-hour form.
				TimePickerFragment.show(SilenceSettingsActivity.this, MODE_TIME_START, extractSettingValue(setting, 1), extractSettingValue(setting, 2));
			}
		});
        
        time_end_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
				// Fields 3 and 4 hold the end hour and minute.
				TimePickerFragment.show(SilenceSettingsActivity.this, MODE_TIME_END, extractSettingValue(setting, 3), extractSettingValue(setting, 4));
			}
		});
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Reached when the picker relaunches this activity single-top; the labels are the only
    	// views that depend on the stored times.
    	updateLabels();
    }
    
    private void updateLabels() {
    	// Reads all four time fields fresh on every call, so the labels show whatever the picker
    	// last stored.
    	String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
    	int start_hours = extractSettingValue(current_setting, 1);
    	int start_minutes = extractSettingValue(current_setting, 2);
    	int end_hours = extractSettingValue(current_setting, 3);
    	int end_minutes = extractSettingValue(current_setting, 4);
    	
		mTimeLabelStart.setText(StringUtils.buildHMSysSettingsBasedString(start_hours, start_minutes, -1, true));
		mTimeLabelEnd.setText(StringUtils.buildHMSysSettingsBasedString(end_hours, end_minutes, -1, true));
    }
    
    private static boolean isPM(int hours24) {
    	// True for hours 12 through 23; anything outside that range, including values past 23,
    	// gives false.
    	return (hours24 >= 12 && hours24 <= 23);
    }
    
    private static int hours24To12(int hours24) {
    	// Maps a 24-hour value to a 12-hour clock: 0 becomes 12, 13 becomes 1, while 12 and 1
    	// through 11 stay as they are.
    	if (hours24 == 0)
    		hours24 = 12;
    	else if (hours24 > 12)
    		hours24 -= 12;
    	
    	return hours24;
    }
    
    private static boolean isSettingEnabled(String setting) {
    	return setting.startsWith("1");
    }
    
    // Setting format: "enabled,start_hours,start_minutes,end_hours,end_minutes"
    public static int extractSettingValue(String setting, int value_index) {
    	// Index 0 is the flag and 1 to 4 are the times; for example, index 3 of "1,22,0,7,30"
    	// gives 7. An index past the last element throws, and parseInt throws
    	// NumberFormatException on a non-numeric field.
    	String[] values = StringUtils.split(setting, ",");
    	
    	return Integer.parseInt(values[value_index]);
    }
    
    public static class TimePickerFragment extends DialogFragment {
	    
		private TimePickerDialog mDialog;
    	
    	private static void show(TalkActivity activity, int mode, int hours24, int minutes) {
    		TimePickerFragment fragment = new TimePickerFragment();
    		
    		// Mode and time go into the arguments bundle, which the framework restores when it
    		// recreates the fragment, for example on rotation.
    		Bundle arguments = new Bundle();
    		arguments.putInt("mode", mode);
    		arguments.putInt("hours", hours24);
    		arguments.putInt("minutes", minutes);
    		fragment.setArguments(arguments);
    		
    		fragment.show(activity.getSupportFragmentManager(), "time_picker");
    	}
    	
    	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // The fragment itself is frameless in the app dialog style; the visible picker is the
            // dialog built in onCreateDialog.
            int style = DialogFragment.STYLE_NO_FRAME, theme = R.style.ft_DialogStyle;
            setStyle(style, theme);
        }

    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		final Bundle arguments = getArguments();
    		
    		int hours = arguments.getInt("hours");
    		int minutes = arguments.getInt("minutes");
    		
    		// Uses the Holo light theme from API 11 and the older dialog theme before it; the
    		// clock shows 12 or 24 hours following the device setting.
    		mDialog = new TimePickerDialog(getActivity(), (Build.VERSION.SDK_INT >= 11 ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Dialog), 
	        		new TimePickerDialog.OnTimeSetListener() {
	        			
	        			@Override
	        			public void onTimeSet(TimePicker view, int hour_of_day, int minute) {
	        				// Read from the captured arguments when a time is set, not when the
	        				// dialog is built.
	        				int mode = arguments.getInt("mode");
	        			
	        				String current_setting =  SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
	        				String new_setting = null;
	        				
	        				if (mode == MODE_TIME_START) {
	        					int end_hours = extractSettingValue(current_setting, 3);
	        					int end_minutes = extractSettingValue(current_setting, 4);
	        					// A start equal to the end would make an empty window, so it is
	        					// refused with a toast and nothing is stored or refreshed; for
	        					// example, start 7:30 with end 7:30.
	        					if (end_hours == hour_of_day && end_minutes == minute) {
	        						ToastHelper.showLong(R.string.ft_silence_setting_invalid_range_notify);
	        						return;
	        					}
	        					
	        					// The flag is parsed back to an int and written again, so a stored
	        					// "1" stays "1"; a new start of 23:15 with end 7:30 gives
	        					// "1,23,15,7,30".
	        					new_setting = extractSettingValue(current_setting, 0) + "," + hour_of_day + "," + minute + "," + end_hours + "," + end_minutes;
	        				} else if (mode == MODE_TIME_END) {
	        					int start_hours = extractSettingValue(current_setting, 1);
	        					int start_minutes = extractSettingValue(current_setting, 2);
	        					if (start_hours == hour_of_day && start_minutes == minute) {
	        						ToastHelper.showLong(R.string.ft_silence_setting_invalid_range_notify);
	        						return;
	        					}
	        					
	        					new_setting = extractSettingValue(current_setting, 0) + "," + start_hours + "," + start_minutes + "," + hour_of_day + "," + minute;
	        				}
	        				
	        				// Stays null only for an unknown mode; then nothing is written, but
	        				// the refresh below still runs.
	        				if (new_setting != null)
	        					SettingsManager.putString(R.string.ft_silent_mode_settings_complex, new_setting);
	        				
	        				Intent refresh = new Intent(getActivity(), SilenceSettingsActivity.class);
	        				// With single-top set and this activity on top, the existing instance
	        				// receives onNewIntent instead of a second copy being stacked.
	        				refresh.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        				getActivity().startActivity(refresh);
	        			}
	        			
	       			}, hours, minutes, DateFormat.is24HourFormat(getActivity()));
        	
    		if (Build.VERSION.SDK_INT >= 11)
    			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		
        	return mDialog;
        }
    }
}
