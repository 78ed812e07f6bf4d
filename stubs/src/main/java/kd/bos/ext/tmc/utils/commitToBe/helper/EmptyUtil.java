// Stands in for the host platform: the treasury apps' empty checks.
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * False for null, blank text and an empty collection or map.
     */
    public static boolean isNoEmpty(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().length() > 0;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return true;
    }
}
