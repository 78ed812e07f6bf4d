/*
 * Both public checks delegate to existsSettles. It filters settle records by the bill entity and
 * bill ids, matching either the record header or its entry rows, and reports whether any record
 * matches.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录查询：单据是否出现在核销记录的主方（表头）或辅方（分录）。
 * A settle record names its main bill in {@code mainbillentity}/{@code mainbillid} and each
 * assistant bill in an {@code entry} row's {@code asstbillentity}/{@code asstbillid}.
 */
public class SettleRecordQueryHelperForCas {

    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds, QFilter extFilter) {
        return existsSettles(settleEntity, billEntity, billIds, extFilter, true);
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter extFilter) {
        return existsSettles(settleEntity, billEntity, billIds, extFilter, false);
    }

    private static boolean existsSettles(String settleEntity, String billEntity, Object[] billIds, QFilter extFilter, boolean main) {
        // The prefix makes the fields mainbillentity/mainbillid on the header, or
        // entry.asstbillentity/entry.asstbillid on the entry rows.
        String prefix = main ? "main" : "entry.asst";
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(prefix + "billentity", "=", billEntity));
        filters.add(new QFilter(prefix + "billid", "in", billIds));
        // A caller's extra filter narrows the match further; null adds no condition.
        if (extFilter != null) {
            filters.add(extFilter);
        }
        // Only ids are queried because only existence matters; a single matching record makes the
        // result true.
        return !QueryServiceHelper.query(settleEntity, "id", filters.toArray(new QFilter[0])).isEmpty();
    }
}
