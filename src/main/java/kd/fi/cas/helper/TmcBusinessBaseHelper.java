package kd.fi.cas.helper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Business helpers shared with the treasury apps.
 */
public class TmcBusinessBaseHelper {

    /**
     * The ids joined with commas, e.g. "1,2,3", for an SQL IN list.
     */
    public static String idListToString(List<Long> ids) {
        // The ids are not quoted. A null id appears as "null" in the text.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
