/*
 * Decides whether two epoch-millisecond times fall on the same calendar day by comparing year and
 * day-of-year, read from a Calendar in the default time zone and locale.
 */
package app.reflect;

import android.icu.util.Calendar;

public class DateUtils {
    private static int dayOfYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    private static int year(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }
    public static boolean isSameDay(long time1, long time2) {
        return year(time1) == year(time2) && dayOfYear(time1) == dayOfYear(time2);
    }
}
