/*
 * Tests PayWriteBackPayApplyService on pay applications stored by WriteBackTestData. validate is
 * checked on refund and renote requests. writeBack is checked for refund, cancelRefund and renote,
 * through the stored row amounts, flags, paid status and sent notices. Every request is built by
 * param, which always addresses the first cas_payinfo row of the given application, with one
 * amount. Results are read through reload, which loads the application from storage again. setUp
 * calls StandIn.reset before every test.
 */
package kd.fi.cas.business.writeback.payapply.service;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

class PayWriteBackPayApplyServiceTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * its own service.
     */
    private final PayWriteBackPayApplyService service = new PayWriteBackPayApplyService();

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /**
     * operate is the operation name and amount a decimal string. The row id is read from the
     * application, so it must already be stored; the other rows are never addressed.
     */
    private static RefundRenoteOrCancelParam param(String operate, DynamicObject apply, String amount) {
        RefundRenoteOrCancelParam param = new RefundRenoteOrCancelParam();
        param.setOperate(operate);
        long rowId = apply.getDynamicObjectCollection("cas_payinfo").get(0).getLong("id");
        param.setRefundPayInfos(Collections.singletonList(new RefundPayBillInfo(apply.getLong("id"), "cas_payapplybill",
                Collections.singletonList(new RefundEntryInfo(rowId, new BigDecimal(amount))))));
        return param;
    }

    private static DynamicObject reload(DynamicObject apply) {
        // Loads by primary key, so the assertions see what writeBack stored rather than the
        // in-memory object built earlier.
        return BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "cas_payapplybill");
    }

    @Test
    void validateChecksSignAndRemainingAmountOfRefundChecksOnly() {
        // One paid row with status "3", paid 100 and refundable 100.
        DynamicObject apply = payApply(false, new Object[]{"3", false, "100"});

        // 100 equals the remaining refundable amount, so refund validation passes with code "0".
        assertEquals("0", service.validate(param("refundValidate", apply, "100")).getCode());
        // A negative amount on renote validation fails with code "1" and a message about the
        // amount's sign.
        Result opposite = service.validate(param("renoteValidate", apply, "-1"));
        assertEquals("1", opposite.getCode());
        assertTrue(opposite.getMsg().startsWith("本次退金额必须"));
        // 100.01 is 0.01 over the remaining 100, so the message names the remaining refundable
        // amount.
        Result tooMuch = service.validate(param("refundValidate", apply, "100.01"));
        assertTrue(tooMuch.getMsg().contains("剩余可退金额"));
        // The plain "refund" operation is not checked: 900, nine times the remaining 100, still
        // gives code "0".
        assertEquals("0", service.validate(param("refund", apply, "900")).getCode());
    }

    @Test
    void refundAndItsCancelWriteAmountsFlagsStatusAndNotice() {
        // Two paid rows, 100 and 20. Only the first is addressed, so the second stays as it was
        // saved.
        DynamicObject apply = payApply(false, new Object[]{"3", false, "100"}, new Object[]{"3", false, "20"});

        // Refunding 30 from the row of 100 gives refunded 30 and remaining 100 − 30 = 70, and sets
        // the refund flag. The application gets paidstatus "D", backbillflag "0" and one sent
        // message.
        service.writeBack(param("refund", apply, "30"));
        DynamicObject refunded = reload(apply);
        DynamicObject row = refunded.getDynamicObjectCollection("cas_payinfo").get(0);
        assertEquals(new BigDecimal("30"), row.getBigDecimal("entry_refundamount"));
        assertEquals(new BigDecimal("70"), row.getBigDecimal("entry_remainrfamount"));
        assertTrue(row.getBoolean("entry_refund"));
        assertEquals("D", refunded.getString("paidstatus"));
        assertEquals("0", refunded.getString("backbillflag"));
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());

        // Cancelling the same 30 gives refunded 30 − 30 = 0 and remaining 70 + 30 = 100, and
        // clears the flag. signum is used because BigDecimal.equals also compares scale, so 0 and
        // 0.00 would differ.
        service.writeBack(param("cancelRefund", apply, "30"));
        row = reload(apply).getDynamicObjectCollection("cas_payinfo").get(0);
        assertEquals(0, row.getBigDecimal("entry_refundamount").signum());
        assertEquals(new BigDecimal("100"), row.getBigDecimal("entry_remainrfamount"));
        assertFalse(row.getBoolean("entry_refund"));

        // A row with paystatus "4" on an application with paidstatus "A". The refund of 10 is
        // still written to the row, but paidstatus stays "A".
        DynamicObject cancelled = payApply(false, new Object[]{"4", false, "50"});
        cancelled.set("paidstatus", "A");
        // Saved again so that the stored application also has paidstatus "A".
        service.writeBack(param("refund", save(cancelled), "10"));
        assertEquals("A", reload(cancelled).getString("paidstatus"));
        assertEquals(new BigDecimal("10"), reload(cancelled).getDynamicObjectCollection("cas_payinfo").get(0).getBigDecimal("entry_refundamount"));
    }

    @Test
    void renoteOnAPartlyPaidPartPaymentApplicationMarksItPayingWithoutNotice() {
        // Part payment is on. The first row is paid 100, the second is unpaid, and the third is
        // unpaid and invalid.
        DynamicObject apply = payApply(true, new Object[]{"3", false, "100"}, new Object[]{"0", false, "0"}, new Object[]{"0", true, "0"});

        // Both calls go through writeBack. The remaining amount checked below is 100 − 40 = 60, so
        // the amount is taken off once, not once per call.
        service.writeBack(param("renote", apply, "40"));
        service.writeBack(param("renoteValidate", apply, "40"));

        DynamicObject renoted = reload(apply);
        DynamicObject row = renoted.getDynamicObjectCollection("cas_payinfo").get(0);
        assertTrue(row.getBoolean("entry_backbill"));
        assertFalse(row.getBoolean("entry_refund"));
        assertEquals(new BigDecimal("60"), row.getBigDecimal("entry_remainrfamount"));
        // Unlike the refund case, which gave "D", "0" and one message, renote here gives
        // paidstatus "C", partpay "1", backbillflag "1" and sends no message.
        assertEquals("C", renoted.getString("paidstatus"));
        assertEquals("1", renoted.getString("partpay"));
        assertEquals("1", renoted.getString("backbillflag"));
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
    }
}
