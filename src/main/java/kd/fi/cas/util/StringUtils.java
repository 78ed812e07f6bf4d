package kd.fi.cas.util;

/**
 * Text helpers of the module.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        // Unlike EmptyUtil, whitespace-only text is not empty here.
        return str == null || str.isEmpty();
    }

    /**
     * Fills the placeholders {0}, {1}, ... of the message with the arguments, in order.
     */
    public static String formatMessage(String message, Object... args) {
        if (message == null || args == null) {
            return message;
        }
        String result = message;
        for (int i = 0; i < args.length; i++) {
            // Replaced one argument after another, so an argument holding "{1}" is filled in turn:
            // ("{0}", "{1}", "x") gives "x".
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * Joins the values with the separator into one key, e.g. ("_", 1, 2, 3) gives "1_2_3".
     */
    public static String joinKeyString(String separator, Object... values) {
        StringBuilder key = new StringBuilder();
        // No values give ""; a null value is appended as "null".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                key.append(separator);
            }
            key.append(values[i]);
        }
        return key.toString();
    }
}
