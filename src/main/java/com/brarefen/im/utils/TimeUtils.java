/*
 * Supplies a clock and calendar labels for chats and notifications. The current UTC time is a base
 * value plus the elapsed time since the base was set, measured with SystemClock.elapsedRealtime,
 * so later wall-clock changes do not move it. The base is set either from the device clock on the
 * first auto call or from the server by requestTimeFromServer, whichever comes first. The zone
 * offset is cached at class load and by recalculateTimeZone. Label methods add that offset and
 * read the result through a GMT calendar, so the calendar fields show local wall-clock values.
 */
package com.brarefen.im.utils;

import android.os.SystemClock;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.utils.multithreading.MT;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;

public class TimeUtils
{
    /**
     * 86,400,000 ms in a day.
     */
    private final static long DAY_LENGTH = 24 * 60 * 60 * 1000;
    private final static long WEEK_LENGTH = 7 * DAY_LENGTH;

    /**
     * Epoch day 0 is a Thursday. Adding 4 days puts week boundaries on Sundays, and adding 3 days
     * puts them on Mondays.
     */
    private final static long EPOCH_FIRST_DAY_OFFSET_EN = 4 * DAY_LENGTH;
    private final static long EPOCH_FIRST_DAY_OFFSET_RFC = 3 * DAY_LENGTH;

    /**
     * A TIME_BASE of 0 means unset. TIME_BASE_RECEIVED holds the elapsedRealtime reading taken
     * when the base was set.
     */
    private static long TIME_BASE, TIME_BASE_RECEIVED;
    private static Object mTimeBaseLock;

    static
    {
        mTimeBaseLock = new Object();
        TIME_BASE = 0;
        TIME_BASE_RECEIVED = 0;

        recalculateTimeZone(false);
    }

    private static int TIMEZONE_OFFSET;

    /**
     * When the base is unset and auto_local is false, it returns the device clock without fixing
     * the base, so a later server time can still be installed. Example: a base of 1,000,000 set at
     * elapsed 5,000, read at elapsed 8,000, gives 1,003,000.
     */
    private static long getTimeBase(boolean auto_local)
    {
        synchronized (mTimeBaseLock)
        {
            if (TIME_BASE == 0)
            {
                if (!auto_local)
                    return System.currentTimeMillis();

                TIME_BASE = System.currentTimeMillis();
                TIME_BASE_RECEIVED = SystemClock.elapsedRealtime();
            }

            long delta = SystemClock.elapsedRealtime() - TIME_BASE_RECEIVED;
            return (TIME_BASE + delta);
        }
    }

    public static void recalculateTimeZone(boolean broadcast_changes)
    {
        // The offset is taken for the current instant, so daylight saving in effect at call time
        // is included. The static initializer calls this with false so no signal is sent during
        // class load.
        TIMEZONE_OFFSET = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int hours = TIMEZONE_OFFSET / 1000 / 3600;

        if (broadcast_changes)
            Signals.sendSignal(Signals.SIGNAL_TIME_RECONFIGURED);
    }

    /**
     * Skips posting once any base exists. The worker target is named by a string here, so the
     * method name and its empty parameter list must match.
     */
    public static void requestTimeFromServer()
    {
        synchronized (mTimeBaseLock)
        {
            if (TIME_BASE != 0)
                return;
        }

        MT.postCall("misc_workline", 0, TimeUtils.class, "requestTimeFromServerImpl", new Class<?>[0]);
    }

    private static void requestTimeFromServerImpl()
    {
        synchronized (mTimeBaseLock)
        {
            // Checked again because a base may have been set between posting and running.
            if (TIME_BASE != 0)
                return;
        }

        NetTools.CloseableResponse response = NetTools.buildSecuredGETConnection("https://" + Addresses.getApiDevHost() + "/get_time_utc.php", false);

        try
        {
            String content = NetTools.readContentPossibleGZip(response.mResponse);
            response.close();
            // The server sends seconds, which are scaled to milliseconds. A parse or network error
            // is printed and leaves the base unset.
            long time = Long.parseLong(content) * 1000L;

            synchronized (mTimeBaseLock)
            {
                // The first writer wins: if a local auto base appeared meanwhile, the server value
                // is dropped.
                if (TIME_BASE == 0)
                {
                    TIME_BASE = time;
                    TIME_BASE_RECEIVED = SystemClock.elapsedRealtime();
                    Signals.sendSignal(Signals.SIGNAL_TIME_RECONFIGURED);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public final static int getTimeZoneOffset()
    {
        return TIMEZONE_OFFSET;
    }

    /**
     * The int overloads work in seconds and the long overloads in milliseconds. With an offset of
     * 10,800,000 ms, toUTC(50,000) in seconds gives 39,200.
     */
    public final static int toUTC(int local)
    {
        return local - TIMEZONE_OFFSET / 1000;
    }

    public final static int toLocal(int utc)
    {
        return TIMEZONE_OFFSET / 1000 + utc;
    }

    public final static long toUTC(long local)
    {
        return local - TIMEZONE_OFFSET;
    }

    public final static long toLocal(long utc)
    {
        return TIMEZONE_OFFSET + utc;
    }

    public final static long current()
    {
        // The result is shifted by the zone offset, so it reads as a local wall-clock value rather
        // than an epoch instant.
        return toLocal(currentUTC());
    }

    public final static long currentNotAutoReset()
    {
        return toLocal(currentUTCNotAutoReset());
    }

    public final static long currentUTC()
    {
        return getTimeBase(true);
    }

    public final static long currentUTCNotAutoReset()
    {
        return getTimeBase(false);
    }

    public static Calendar getCalendarWithoutTimezone(long initial_time_millis)
    {
        // A zero-offset calendar stops the device zone from being applied a second time to values
        // already shifted to local time.
        Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        tmp.setTimeInMillis(initial_time_millis);
        return tmp;
    }

    public final static boolean isDifferentDaysUTC(long spot, long now)
    {
        Calendar tmp = getCalendarWithoutTimezone(toLocal(spot));

        int spot_years = tmp.get(Calendar.YEAR);
        int spot_days = tmp.get(Calendar.DAY_OF_YEAR);

        tmp = getCalendarWithoutTimezone(toLocal(now));

        int now_years = tmp.get(Calendar.YEAR);
        int now_days = tmp.get(Calendar.DAY_OF_YEAR);

        return spot_years != now_years || spot_days != now_days;
    }

    /**
     * GMT!
     */
    public final static String computeDaysOffsetLabelUTC(long spot, long now)
    {
        // The year rollover is handled by the yesterday test: when spot is the last day of the
        // previous year and now is day 1, the label is yesterday.
        Calendar spot_c = getCalendarWithoutTimezone(toLocal(spot));
        Calendar now_c = getCalendarWithoutTimezone(toLocal(now));

        int spot_year = spot_c.get(Calendar.YEAR);
        int spot_days = spot_c.get(Calendar.DAY_OF_YEAR);

        int now_year = now_c.get(Calendar.YEAR);
        int now_days = now_c.get(Calendar.DAY_OF_YEAR);

        int days_in_year;

        if (spot_year % 4 == 0)// leap?
            days_in_year = 366;
        else
            days_in_year = 365;

        if (spot_year == now_year && spot_days == now_days)// today?
            return FastResources.getText(R.string.ft_time_today_category).toString();
        else if (spot_year == now_year && spot_days == now_days - 1 || spot_year == now_year - 1 && now_days == 1 && spot_days == days_in_year)// yesterday?
            return FastResources.getText(R.string.ft_time_yesterday_category).toString();

        // A spot of 0 is treated as no time and gets the old-data label instead of a formatted
        // date.
        return spot == 0 ? FastResources.getText(R.string.ft_time_old_data_category).toString() : StringUtils.getDWYTimeFormattedString(toLocal(spot));
    }

    /**
     * GMT!
     */
    public static long getDayNumberSinceEpoch(long time)
    {
        // 172,800,000 ms gives day 2.
        return time / DAY_LENGTH;
    }

    /**
     * GMT!
     */
    public static long getWeekNumberSinceEpoch(int first_day_of_week, long time)
    {
        // For time = 3 days: with a Sunday start, (4 + 3) / 7 = 1; otherwise (3 + 3) / 7 = 0, and
        // week 1 begins at day 4.
        if (first_day_of_week == Calendar.SUNDAY)
            return (EPOCH_FIRST_DAY_OFFSET_EN + time) / WEEK_LENGTH;

        return (EPOCH_FIRST_DAY_OFFSET_RFC + time) / WEEK_LENGTH;
    }

    /**
     * GMT!
     */
    public final static int computeDaysOffsetLabelTypeForChatsUTC(long time_spot, long now)
    {
        Calendar spot_c = getCalendarWithoutTimezone(toLocal(time_spot));
        Calendar now_c = getCalendarWithoutTimezone(toLocal(now));

        // дни

        int spot_days = spot_c.get(Calendar.DAY_OF_YEAR);
        // The calendar was created with the default locale, so its first day of week decides
        // between Sunday and Monday weeks.
        long spot_weeks = getWeekNumberSinceEpoch(spot_c.getFirstDayOfWeek(), spot_c.getTimeInMillis());

        int now_days = now_c.get(Calendar.DAY_OF_YEAR);
        long now_weeks = getWeekNumberSinceEpoch(now_c.getFirstDayOfWeek(), now_c.getTimeInMillis());

        // Checks run in order, so an earlier year always gives 5. Codes 1 to 5 match the strings
        // in getDaysOffsetLabelForChatsUTC, and the two methods must stay in step.
        if (spot_c.get(Calendar.YEAR) < now_c.get(Calendar.YEAR))// в прошлом году?
            return 5;
        else if (spot_days == now_days)// сегодня?
            return 1;
        else if (spot_days == now_days - 1)// вчера?
            return 2;
        else if (spot_weeks == now_weeks)// на этой неделе?
            return 3;
        else if (spot_weeks == now_weeks - 1)
            return 4;

        return 5;
    }

    /**
     * GMT!
     */
    public final static String computeDaysOffsetLabelForChatsUTC(long time_spot, long now)
    {
        // Same tests as the code-returning version, returning the strings directly.
        Calendar spot_c = getCalendarWithoutTimezone(toLocal(time_spot));
        Calendar now_c = getCalendarWithoutTimezone(toLocal(now));

        // дни

        int spot_days = spot_c.get(Calendar.DAY_OF_YEAR);
        long spot_weeks = getWeekNumberSinceEpoch(spot_c.getFirstDayOfWeek(), spot_c.getTimeInMillis());

        int now_days = now_c.get(Calendar.DAY_OF_YEAR);
        long now_weeks = getWeekNumberSinceEpoch(now_c.getFirstDayOfWeek(), now_c.getTimeInMillis());

        if (spot_c.get(Calendar.YEAR) < now_c.get(Calendar.YEAR))// в прошлом году?
            return FastResources.getText(R.string.ft_time_old_data_category).toString();
        else if (spot_days == now_days)// сегодня?
            return FastResources.getText(R.string.ft_time_today_category).toString();
        else if (spot_days == now_days - 1)// вчера?
            return FastResources.getText(R.string.ft_time_yesterday_category).toString();
        else if (spot_weeks == now_weeks)// на этой неделе?
            return FastResources.getText(R.string.ft_time_in_this_week_category).toString();
        else if (spot_weeks == now_weeks - 1)
            return FastResources.getText(R.string.ft_time_in_prev_week_category).toString();

        return FastResources.getText(R.string.ft_time_old_data_category).toString();
    }

    public final static String getDaysOffsetLabelForChatsUTC(int label_type)
    {
        // Any code other than 1 to 4, including 5, maps to the old-data label.
        switch (label_type)
        {
            case 1:
                return FastResources.getText(R.string.ft_time_today_category).toString();

            case 2:
                return FastResources.getText(R.string.ft_time_yesterday_category).toString();

            case 3:
                return FastResources.getText(R.string.ft_time_in_this_week_category).toString();

            case 4:
                return FastResources.getText(R.string.ft_time_in_prev_week_category).toString();

            default:
                return FastResources.getText(R.string.ft_time_old_data_category).toString();
        }
    }

    /**
     * GMT!
     */
    public final static String getChatTimeUTC(long time_spot, long now)
    {
        Calendar tmp = getCalendarWithoutTimezone(toLocal(time_spot));
        Calendar now_c = getCalendarWithoutTimezone(toLocal(now));

        // Day and week numbers come from local-shifted values. A
        // difference of up to 1 day shows hours and minutes.
        long spot_days = getDayNumberSinceEpoch(tmp.getTimeInMillis());
        long spot_weeks = getWeekNumberSinceEpoch(tmp.getFirstDayOfWeek(), tmp.getTimeInMillis());

        long now_days = getDayNumberSinceEpoch(now_c.getTimeInMillis());
        long now_weeks = getWeekNumberSinceEpoch(now_c.getFirstDayOfWeek(), now_c.getTimeInMillis());

        // When spot and now are one week number apart or in the same week, the result is the chat
        // format, for example weeks 40 and 41. Larger gaps use the small date format.
        if (now_days - spot_days <= 1)
            return StringUtils.getHMTimeFormattedString(toLocal(time_spot));
        else if (now_weeks - spot_weeks <= 1)
            return StringUtils.getChatOldTimeFormattedString(toLocal(time_spot));
        else
            return StringUtils.getSmallDWYTimeFormattedStringSys(toLocal(time_spot));
    }

    /**
     * GMT!
     */
    public final static String getNotifyTimeUTC(long time_spot, long now)
    {
        // Only the same local day number shows hours and minutes; anything else shows a date.
        long spot_days = getDayNumberSinceEpoch(toLocal(time_spot));

        long now_days = getDayNumberSinceEpoch(toLocal(now));

        if (now_days == spot_days)
            return StringUtils.getHMTimeFormattedString(toLocal(time_spot));
        else
            return StringUtils.getSmallDWYTimeFormattedStringSys(toLocal(time_spot));
    }

    /**
     * Проверяет, не прошло ли больше двух недель с последнего сообщения.
     */
    public static boolean isElderThan2WeeksUTC(long chat_time, long now)
    {
        // 0 and Long.MAX_VALUE stand for no time and are never counted as old.
        if (chat_time == 0 || chat_time == Long.MAX_VALUE)
            return false;

        boolean result = false;

        Calendar spot_c = getCalendarWithoutTimezone(toLocal(chat_time));
        Calendar now_c = getCalendarWithoutTimezone(toLocal(now));

        long chat_balanced = spot_c.getTimeInMillis();
        long now_balanced = now_c.getTimeInMillis();

        long chat_week = getWeekNumberSinceEpoch(spot_c.getFirstDayOfWeek(), chat_balanced);
        long now_week = getWeekNumberSinceEpoch(now_c.getFirstDayOfWeek(), now_balanced);

        // Counts week numbers, not days: from the last day of week 10 to the first day of week 12
        // is 8 days, yet this returns true.
        if (now_week - chat_week > 1)
            result = true;

        return result;
    }

    /**
     * GMT!
     */
    public final static String computeDaysOffsetLabelForChatUTC(long time_spot, long now)
    {
        // Same as computeDaysOffsetLabelUTC except that there is no special case for a spot of 0.
        Calendar tmp = getCalendarWithoutTimezone(toLocal(time_spot));

        int spot_years = tmp.get(Calendar.YEAR);
        int spot_days = tmp.get(Calendar.DAY_OF_YEAR);

        tmp = getCalendarWithoutTimezone(toLocal(now));

        int now_years = tmp.get(Calendar.YEAR);
        int now_days = tmp.get(Calendar.DAY_OF_YEAR);

        int days_in_year;

        if (spot_years % 4 == 0)// leap?
            days_in_year = 366;
        else
            days_in_year = 365;

        if (spot_years == now_years)
        {
            if (spot_days == now_days)// today?
                return FastResources.getText(R.string.ft_time_today_category).toString();
            else if (spot_days == now_days - 1)// yesterday?
                return FastResources.getText(R.string.ft_time_yesterday_category).toString();
        }
        else if (spot_years == now_years - 1)
        {
            // Spot on the last day of the previous year and now on day 1 gives yesterday.
            if (spot_days == days_in_year && now_days == 1)// new year?
                return FastResources.getText(R.string.ft_time_yesterday_category).toString();
        }

        return StringUtils.getDWYTimeFormattedString(toLocal(time_spot));
    }

    /**
     * 24-часовой формат времени.
     */
    public static boolean isPM(int hours24)
    {
        // True for 12 through 23. 0 and out-of-range values give false.
        return hours24 >= 12 && hours24 <= 23;
    }

    /**
     * 24-часового формата к 12-часовому формату.
     */
    public static int hours24To12(int hours24)
    {
        // 0 becomes 12, 13 becomes 1, and 12 stays 12; 1 through 11 are unchanged.
        int hours = hours24;

        if (hours == 0)
            hours = 12;
        else if (hours > 12)
            hours -= 12;

        return hours;
    }
}
