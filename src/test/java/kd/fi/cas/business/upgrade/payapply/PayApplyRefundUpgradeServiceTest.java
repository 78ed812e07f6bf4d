/*
 * Checks the upgrade that copies refund and return data from pay bills onto the pay-info rows of
 * the pay application they were paid from. setUp builds one application with four rows that all
 * start at refunded 5 and remaining 100, with only row 2 flagged as refund. Each pay bill links to
 * one row through e_sourcebillentryid. After the upgrade the application is reloaded and each
 * row's two flags and two amounts are compared. The second test leaves the application's id out of
 * t_cas_payapplybill, and then no row changes.
 */
package kd.fi.cas.business.upgrade.payapply;

import static kd.fi.cas.business.upgrade.UpgradeTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandIn;

class PayApplyRefundUpgradeServiceTest {

    private DynamicObject apply;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // The rows are added to the unsaved bill and stored by the single save at the end of
        // setUp, so payBill can refer to their ids.
        apply = create("cas_payapplybill", "billno", "PA-001");
        DynamicObjectCollection payInfos = apply.getDynamicObjectCollection("cas_payinfo");
        for (int i = 0; i < 4; i++) {
            // Starting values of 5 and 100 appear in no pay bill below, so an untouched row is
            // easy to tell apart; only i == 2 starts with the refund flag set.
            fill(payInfos.addNew(), "entry_refundamount", new BigDecimal("5"), "entry_remainrfamount", new BigDecimal("100"),
                    "entry_backbill", false, "entry_refund", i == 2);
        }
        save(apply);
    }

    /** A pay bill of this status paid from pay-info row {@code row}, with its refunded and refundable amounts. */
    private void payBill(String status, int row, String refunded, String remain) {
        // Both the header sourcebillid and the entry's source ids point at the application, the
        // entry also at one pay-info row.
        DynamicObject bill = create("cas_paybill", "billstatus", status, "sourcebillid", id(apply));
        fill(bill.getDynamicObjectCollection("entry").addNew(), "e_sourcebillid", id(apply),
                "e_sourcebillentryid", id(payInfo(apply, row)), "e_refundamt", new BigDecimal(refunded),
                "e_remainrefundamt", new BigDecimal(remain));
        save(bill);
    }

    private static DynamicObject payInfo(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("cas_payinfo").get(row);
    }

    private static void assertRow(DynamicObject row, boolean backBill, boolean refund, String refunded, String remain) {
        assertEquals(backBill, row.getBoolean("entry_backbill"));
        assertEquals(refund, row.getBoolean("entry_refund"));
        assertEquals(0, new BigDecimal(refunded).compareTo(row.getBigDecimal("entry_refundamount")));
        assertEquals(0, new BigDecimal(remain).compareTo(row.getBigDecimal("entry_remainrfamount")));
    }

    private DynamicObject reload() {
        return BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "cas_payapplybill");
    }

    @Test
    void payInfoRowsTakeRefundDataOfTheirPayBills() {
        // Puts the application id into the table the upgrade scans; the second test skips this
        // insert.
        sql("insert into t_cas_payapplybill (fid) values (?)", id(apply));
        payBill("F", 0, "100", "0");
        payBill("I", 1, "50", "20");
        payBill("D", 2, "30", "70");

        UpgradeResult result = new PayApplyRefundUpgradeService().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertEquals("付款申请单分录退款退票历史数据升级完毕。", result.getLog());
        // Reloaded from storage so the checks see what the upgrade persisted, not the in-memory
        // apply.
        DynamicObject upgraded = reload();
        assertRow(payInfo(upgraded, 0), true, false, "100", "0");
        assertRow(payInfo(upgraded, 1), false, true, "50", "20");
        // a paid (not returned) bill resets the refunded amount and keeps the flags
        assertRow(payInfo(upgraded, 2), false, true, "0", "70");
        // a row no pay bill was made from stays as it was
        assertRow(payInfo(upgraded, 3), false, false, "5", "100");
    }

    @Test
    void nothingChangesWhenTheApplicationTableIsEmpty() {
        // Same F bill as the first test but without the insert, so row 0 keeps its starting 5 and
        // 100.
        payBill("F", 0, "100", "0");

        UpgradeResult result = new PayApplyRefundUpgradeService().beforeExecuteSqlWithResult("1.0", "cas", "cas", "upgrade.sql");

        assertTrue(result.isSuccess());
        assertRow(payInfo(reload(), 0), false, false, "5", "100");
    }
}
