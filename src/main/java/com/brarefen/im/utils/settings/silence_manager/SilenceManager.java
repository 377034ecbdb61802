/*
 * Decides whether notifications may be shown right now. An Occupied user status blocks them
 * outright. Otherwise the stored silent-mode string is read as five values: the enabled flag,
 * start hour, start minute, end hour and end minute. The current time, read in a zero-offset
 * calendar, is then tested against that window. A window ending later than it starts is a same-day
 * range, one ending earlier wraps past midnight, and inside the window notifications are held
 * back.
 */
package com.brarefen.im.utils.settings.silence_manager;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.SilenceSettingsActivity;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.TimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class SilenceManager
{
    private static final String TAG = "SilenceManager";

    /**
     * Returns false to hold notifications back and true otherwise; the Occupied check runs before
     * the setting is read, so it wins even with silent mode off.
     */
    public static boolean allowNotifications()
    {
        // status 8 is "Occupied"
        if(StatusManager.getUserStatus() == TalkStatus.SRV_STATUS_OCCUPIED)
        {
            if(LOG.isLogEnabled()) LOG.DO(TAG, "Status is Occupied. Notifications not allowed.");
            return false;
        }
        String current_setting = SettingsManager.getStringSetting(R.string.ft_silent_mode_settings_complex);
        int enabled = SilenceSettingsActivity.extractSettingValue(current_setting, 0);
        // Any flag value other than exactly 1 counts as disabled, so notifications pass.
        if(enabled != 1)
        {
            return true;
        }
        long current_time = TimeUtils.currentNotAutoReset();
        // The calendar is pinned to a zero offset, so the hour and minute compared below are that
        // timestamp's GMT fields, not the device zone's.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        c.setTimeInMillis(current_time);
        int curr_hours = c.get(Calendar.HOUR_OF_DAY);
        int curr_minutes = c.get(Calendar.MINUTE);

        int start_hours = SilenceSettingsActivity.extractSettingValue(current_setting, 1);
        int start_minutes = SilenceSettingsActivity.extractSettingValue(current_setting, 2);
        int end_hours = SilenceSettingsActivity.extractSettingValue(current_setting, 3);
        int end_minutes = SilenceSettingsActivity.extractSettingValue(current_setting, 4);
        // Equal start and end is treated as an empty window, so notifications are allowed rather
        // than silenced all day.
        if(start_hours == end_hours && start_minutes == end_minutes)
        {
            return true;
        }
        if(LOG.isLogEnabled()) LOG.DO(TAG, "Checking '"+curr_hours+":"+curr_minutes+"' for range '"+start_hours+":"+start_minutes+"'-'"+end_hours+":"+end_minutes+"'");
        boolean selected_as_silent = false;
        // By operator precedence this reads (same hour and start minute before end minute) or
        // start hour before end hour, meaning the end falls later on the same day; both bounds
        // count as inside.
        if(start_hours == end_hours && start_minutes < end_minutes || start_hours < end_hours)
        {
            if(LOG.isLogEnabled()) LOG.DO(TAG, "Checking at normal range");
            //normal range: from lesser to greater
            if(start_hours == end_hours)
            {
                //from 10:30 to 10:33
                if(curr_hours == start_hours && curr_minutes >= start_minutes && curr_minutes <= end_minutes)
                {
                    selected_as_silent = true;
                }
            }
            else
            {
                //from 10:30 to 11:15
                if(curr_hours == start_hours)
                {
                    //10:39 ok
                    if(curr_minutes >= start_minutes)
                    {
                        selected_as_silent = true;
                    }
                }
                else if(curr_hours == end_hours)
                {
                    //11:00 - ok
                    //11:18 - bad
                    if(curr_minutes <= end_minutes)
                    {
                        selected_as_silent = true;
                    }
                }
                else if(curr_hours >= start_hours && curr_hours <= end_hours)
                {
                    // Hours strictly between the start and end hours are silent at any minute,
                    // e.g. 12:05 inside 10:30-13:15.
                    selected_as_silent = true;
                }
            }
        }
        else if(start_hours == end_hours && start_minutes > end_minutes || start_hours > end_hours)
        {
            // Start after end means the window wraps past midnight, e.g. 22:00 to 07:00.
            if(LOG.isLogEnabled()) LOG.DO(TAG, "Checking at inverted range");
            //inverted range: from greater to lesser
            if(start_hours == end_hours)
            {
                //from 10:33 to 10:30
                if(curr_hours != start_hours || curr_minutes >= start_minutes || curr_minutes <= end_minutes)
                {
                    // For a same-hour wrap such as 10:33 to 10:30, every other hour is silent, and
                    // inside hour 10 only minutes 33 and later or 30 and earlier are silent, so
                    // 10:31 stays allowed.
                    selected_as_silent = true;
                }
            }
            else
            {
                //from 10:30 to 9:45
                if(curr_hours == start_hours)
                {
                    //10:39 ok
                    if(curr_minutes >= start_minutes)
                    {
                        selected_as_silent = true;
                    }
                }
                else if(curr_hours == end_hours)
                {
                    //09:30 - ok
                    //09:50 - bad
                    if(curr_minutes <= end_minutes)
                    {
                        selected_as_silent = true;
                    }
                }
                else if(curr_hours >= start_hours || curr_hours <= end_hours)
                {
                    // For 22:00-07:00, 23:10 and 03:00 pass one of the two tests and are silent,
                    // while 12:00 fails both and stays allowed.
                    selected_as_silent = true;
                }
            }
        }
        boolean result;
        if(selected_as_silent == false)
        {
            //not selected_as_silent = allow notifications
            result = true;
        }
        else
        {
            result = false;
        }
        if(LOG.isLogEnabled()) LOG.DO(TAG, "Allow notifications: "+result);
        return result;
    }
}
