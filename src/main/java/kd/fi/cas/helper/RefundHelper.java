/*
 * Loads the target bills by id with their cas_payinfo refund fields and indexes every payment
 * detail entry by its id. This lets callers reach an entry without knowing which bill holds it.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 退款、退票反写工具。
 */
public class RefundHelper {

    /**
     * 付款明细（cas_payinfo 分录）id 到该分录的映射，取自给定的目标单据（通常为付款申请单）。
     */
    public static Map<Long, DynamicObject> getPayEntryIdAndPayApplyEntryMap(Set<Long> payIds, String targetBillType) {
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        // Only the listed fields are loaded, so each entry carries its id, entry_refundamount and
        // entry_remainrfamount; ids with no bill found add no entries.
        DynamicObject[] bills = BusinessDataServiceHelper.load(targetBillType,
                "id,cas_payinfo.id,cas_payinfo.entry_refundamount,cas_payinfo.entry_remainrfamount",
                new QFilter[]{new QFilter("id", "in", payIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                entryMap.put(payInfo.getLong("id"), payInfo);
            }
        }
        return entryMap;
    }
}
