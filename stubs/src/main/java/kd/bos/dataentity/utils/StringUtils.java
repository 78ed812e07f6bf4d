// Stands in for the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.io.Serializable;

public final class StringUtils {

    private StringUtils() {
    }

    /** Concatenates the values with no separator; null values are left out. */
    public static String join(Serializable... values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Serializable v : values) {
                if (v != null) {
                    sb.append(v);
                }
            }
        }
        return sb.toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
