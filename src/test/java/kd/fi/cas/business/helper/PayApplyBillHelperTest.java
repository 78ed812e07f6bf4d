/*
 * Tests how PayApplyBillHelper derives a pay apply bill's header status and flags from its
 * cas_payinfo rows. It also covers how a cached paid entry overrides row statuses and which draft
 * bills are collected. Rows come from payApply in WriteBackTestData, using the triples made by
 * row. getHeadStatus only returns a PayApplyStatusResult, while updateHeaderInfo writes the result
 * onto the bill.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.StandIn;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.FiCacheHelper;

class PayApplyBillHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /**
     * Builds a bill from the given rows and returns only the head status computed from its
     * cas_payinfo collection.
     */
    private static PayApplyStatusResult status(Object[]... rows) {
        return PayApplyBillHelper.getHeadStatus(payApply(false, rows).getDynamicObjectCollection("cas_payinfo"));
    }

    /**
     * The third value is "10" for status "3" and "0" for every other status.
     */
    private static Object[] row(String status, boolean invalid) {
        return new Object[]{status, invalid, "3".equals(status) ? "10" : "0"};
    }

    @Test
    void headStatusTakesTheLeastAdvancedOpenRowAndSetsTheFlags() {
        // Open rows "3" and "0" plus a "2" row marked invalid are expected to give NOTPAYING, with
        // both part-pay flags set and no back-bill flag.
        PayApplyStatusResult notPaid = status(row("3", false), row("0", false), row("2", true));
        assertEquals(PayApplyPayStatusEnum.NOTPAYING, notPaid.getPayStatus());
        assertTrue(notPaid.getPartPayFlag() && notPaid.getPartPaySchFlag() && !notPaid.getBackBillFlag());

        // Three open rows "2", "1" and "4" give PAYSCHE, with the back-bill flag set and neither
        // part-pay flag.
        PayApplyStatusResult sched = status(row("2", false), row("1", false), row("4", false));
        assertEquals(PayApplyPayStatusEnum.PAYSCHE, sched.getPayStatus());
        assertTrue(sched.getBackBillFlag() && !sched.getPartPayFlag() && !sched.getPartPaySchFlag());

        // An open "3" with a "2" gives PAYING, while an open "3" with a "4" gives SUCCESS.
        assertEquals(PayApplyPayStatusEnum.PAYING, status(row("3", false), row("2", false)).getPayStatus());
        assertEquals(PayApplyPayStatusEnum.SUCCESS, status(row("3", false), row("4", false)).getPayStatus());
    }

    @Test
    void cancelledOpenRowsFallBackToClosedRowsOrStayWhenThereAreNone() {
        // The open row is "4" and the only "2" row is invalid, yet the expected status is PAYING.
        assertEquals(PayApplyPayStatusEnum.PAYING, status(row("4", false), row("2", true)).getPayStatus());

        // When every row is "4" and none is invalid, no status is returned, but the back-bill flag
        // is still set.
        PayApplyStatusResult allCancelled = status(row("4", false), row("4", false));
        assertNull(allCancelled.getPayStatus());
        assertTrue(allCancelled.getBackBillFlag());

        // With no status in the result, updateHeaderInfo keeps the existing paidstatus "B" yet
        // still writes backbillflag.
        DynamicObject apply = payApply(false, row("4", false), row("4", false));
        apply.set("paidstatus", "B");
        PayApplyBillHelper.updateHeaderInfo(apply.getDynamicObjectCollection("cas_payinfo"), apply);
        assertEquals("B", apply.getString("paidstatus"));
        assertEquals(Boolean.TRUE, apply.get("backbillflag"));
    }

    @Test
    void paidCacheOverridesRowStatusesAndHeaderAndDraftsFollow() {
        DynamicObject apply = payApply(false, row("3", false), row("0", false), row("4", true));
        DynamicObjectCollection rows = apply.getDynamicObjectCollection("cas_payinfo");
        DynamicObject draft1 = save(newObject("cdm_payablebill"));
        DynamicObject draft2 = save(newObject("cdm_payablebill"));
        rows.get(1).getDynamicObjectCollection("entry_draftbill").addNew().set("fbasedataid", draft1);
        rows.get(2).getDynamicObjectCollection("entry_draftbill").addNew().set("fbasedataid", draft2);
        String key = PayApplyBillHelper.getLockKey(apply.getString("id"));

        // The cache key comes from getLockKey on the bill id. With two keys in the cached JSON,
        // the rows do not count as all paid. With three keys, updateHeaderInfo below gives
        // paidstatus "D" and partpay true.
        FiCacheHelper.getSessionlessCacheInstance().put(key, "{\"1\":1,\"2\":1}");
        assertFalse(PayApplyBillHelper.isPayInfoAllPaid(rows));
        FiCacheHelper.getSessionlessCacheInstance().put(key, "{\"1\":1,\"2\":1,\"3\":1}");
        PayApplyBillHelper.updateHeaderInfo(rows, apply);

        assertEquals("D", apply.getString("paidstatus"));
        assertEquals(Boolean.TRUE, apply.get("partpay"));
        // Without the flag, only the draft on the second row is listed. With true, the draft on
        // the third row, whose row was built with invalid true, is added after it.
        assertEquals(Collections.singletonList(draft1.getLong("id")), PayApplyBillHelper.getDraftBillList(rows, false));
        assertEquals(Arrays.asList(draft1.getLong("id"), draft2.getLong("id")), PayApplyBillHelper.getDraftBillList(rows, true));
    }
}
