/*
 * Turns timestamps into short relative-age text and splits a millisecond time into year, day and
 * month parts for display. Both methods are static and keep no state. Month names come from the
 * app's string-array resource, so getFullDay needs a Context.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenvadex.android.inJobber.R;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;

public class PrettyTime {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * The age is the absolute distance from now, so a time in the future is described the same way
     * as an equally distant past time.
     */
    @Nullable
    public static String getTimeAgo(@NonNull long time) {
        // Values below 10^12 are taken as seconds and multiplied by 1000. A current millisecond
        // clock value is far above this bound.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = getCurrentTime();
        long diff = Math.abs(now - time);

        if (diff < MINUTE_MILLIS) {
            return "Только что";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "Мин. назад";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " мин. назад";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "1 ч. назад";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " ч. назад";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "вчера";
        } else {
            return diff / DAY_MILLIS + " дн. назад";
        }
    }

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static final String YEAR = "YEAR";
    public static final String DAY = "DAY_OF_MONTHS";
    public static final String MONTHS = "months";
    public static final String MONTHS_ON_INTEGER = "months_int";

    /**
     * Функция вернёт Map с индексами YEAR, DAY, MONTHS
     * <p/>
     * YEAR - пример 2015
     * DAY - пример 12
     * MONTHS - пример  (Апрель, Май, Январь ...)
     * @param context
     * @param timedate - милисекунды
     * @return
     */
    public static HashMap<String, String> getFullDay(Context context, long timedate) {

        HashMap<String, String> m = new HashMap<>();

        // Calendar uses the device's default time zone, so the day and month can differ from UTC
        // for times near midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timedate));

        // Calendar.MONTH is zero-based (January is 0). It indexes R.array.months directly, so that
        // array needs twelve entries starting with January, and MONTHS_ON_INTEGER holds "3" for
        // April.
        int months = cal.get(Calendar.MONTH);
        m.put(MONTHS, context.getResources().getStringArray(R.array.months)[(months)]);
        m.put(DAY, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        m.put(YEAR, String.valueOf(cal.get(Calendar.YEAR)));
        m.put(MONTHS_ON_INTEGER, String.valueOf(cal.get(Calendar.MONTH)));

        return m;
    }

}
