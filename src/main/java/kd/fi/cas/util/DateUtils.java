package kd.fi.cas.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Date helpers of the module, on calendar days in the default time zone.
 */
public class DateUtils {

    /**
     * The latest date in the set that is before the given date; the given date itself when none is.
     */
    public static Date preDate(Set<Date> dates, Date date) {
        // Strictly earlier only: an entry at the same instant is skipped, so preDate({1 May, 10
        // May}, 10 May) gives 1 May.
        Date pre = null;
        for (Date d : dates) {
            if (d.getTime() < date.getTime() && (pre == null || d.getTime() > pre.getTime())) {
                pre = d;
            }
        }
        // Also reached for an empty set, which gives back the given date, never null.
        return pre == null ? date : pre;
    }

    /**
     * The start of the date's day (00:00:00.000) when isStart, else its end (23:59:59.999).
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so the day bounds follow that zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return cal.getTime();
    }

    /**
     * The date at 00:00; null stays null.
     */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /**
     * The date moved days later, keeping its time.
     */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * The date moved days earlier, keeping its time.
     */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * The date moved months earlier; a negative count moves it later.
     */
    public static Date getPreMonth(Date date, int months) {
        // Calendar.add clamps the day of month: 31 March 2024 one month earlier is 29 February
        // 2024.
        return add(date, Calendar.MONTH, -months);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Compares the starts of the days, so 09:00 and 23:00 of one day give true.
        return truncateDate(date1).getTime() == truncateDate(date2).getTime();
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat per call, since one instance is not safe to share between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * No null check here: a null date fails in setTime, unlike add below.
     */
    private static int get(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}
