// Stands in for the host platform: which business ids are locked by a distributed transaction that has not
// finished. Transactions are stored entities "kdtx_globaltx" (businessinfo: the ids, comma-separated;
// status: "running" until the transaction finishes).
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TxCheckUtil {

    private TxCheckUtil() {
    }

    /** The given ids that a running distributed transaction holds. */
    public static List<String> getLocked(List<String> businessIds) {
        List<String> locked = new ArrayList<>();
        for (DynamicObject tx : QueryServiceHelper.query("kdtx_globaltx", "businessinfo", new QFilter[]{
                new QFilter("status", "=", "running")})) {
            String info = tx.getString("businessinfo");
            List<String> txIds = info == null ? new ArrayList<>() : Arrays.asList(info.split(","));
            for (String id : businessIds) {
                if (txIds.contains(id) && !locked.contains(id)) {
                    locked.add(id);
                }
            }
        }
        return locked;
    }
}
