package kd.fi.cas.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the module.
 */
public class DateUtils {

    /**
     * Formats the date with the pattern (SimpleDateFormat letters); a null date gives null.
     */
    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
