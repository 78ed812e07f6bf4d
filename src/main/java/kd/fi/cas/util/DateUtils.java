package kd.fi.cas.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the module.
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000; null for null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
