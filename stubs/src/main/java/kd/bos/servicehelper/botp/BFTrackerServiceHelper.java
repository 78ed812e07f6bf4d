// Stands in for the host platform: the tracker of bill conversion (BOTP) links. Links are stored entities
// "botp_link" (sbillentity, sbillid: the source bill; tbillentity, tbillid: the target bill).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return linked(entityNumber, billIds, "tbill", "sbill");
    }

    /** The target bills of the source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return linked(entityNumber, billIds, "sbill", "tbill");
    }

    private static Map<String, HashSet<Long>> linked(String entityNumber, Long[] billIds, String from, String to) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_link", to + "entity," + to + "id", new QFilter[]{
                new QFilter(from + "entity", "=", entityNumber), new QFilter(from + "id", "in", Arrays.asList(billIds))})) {
            bills.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
        }
        return bills;
    }
}
