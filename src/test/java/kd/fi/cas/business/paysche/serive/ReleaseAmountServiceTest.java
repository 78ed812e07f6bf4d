/*
 * Tests ReleaseAmountService, which takes pay schedule amounts back out of payment bills. Each
 * ReleaseAmtInfo names an amount and the bills and entries it may reduce; the service lowers
 * e_payableamt entry by entry, deletes entries and bills that reach zero, records the released
 * amount per source entry and can roll the changes back. setUp saves an older bill with one entry
 * of 100 and a newer one with entries of 50 and 30, so a release larger than one entry has to
 * spill over rows and bills.
 */
package kd.fi.cas.business.paysche.serive;

import static kd.fi.cas.business.BillTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;

class ReleaseAmountServiceTest {

    /**
     * older and newer differ only by createtime, which decides which bill is released first.
     */
    private DynamicObject older;
    private DynamicObject newer;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        older = obj("cas_paybill", "createtime", date("2024-05-01"));
        row(older, "entry", "e_payableamt", amt("100"), "e_sourcebillentryid", 11L);
        newer = obj("cas_paybill", "createtime", date("2024-05-02"));
        row(newer, "entry", "e_payableamt", amt("50"), "e_sourcebillentryid", 12L);
        row(newer, "entry", "e_payableamt", amt("30"), "e_sourcebillentryid", 13L);
        SaveServiceHelper.save(new DynamicObject[]{older, newer});
    }

    private List<DynamicObject> payBills(DynamicObject... extra) {
        // These are all saved bills plus any unsaved extras, handed to the service as the bills it
        // may change.
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cas_paybill", "id", null)));
        bills.addAll(Arrays.asList(extra));
        return bills;
    }

    private ReleaseAmtInfo info(String amount, DynamicObject... bills) {
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            bill.getDynamicObjectCollection("entry").forEach(e -> entryIds.add(e.getLong("id")));
        }
        // 8L is the pay schedule id that later shows up in getReleaseAmountPayScheIdSet and in the
        // cas_paysche_record rows.
        return new ReleaseAmtInfo(amt(amount), billIds, entryIds, 7L, 8L);
    }

    private BigDecimal payable(DynamicObject bill, int row) {
        // This reads from the store, so it sees what the service saved rather than the in-memory
        // bill.
        return load("cas_paybill", bill.getPkValue()).getDynamicObjectCollection("entry").get(row).getBigDecimal("e_payableamt");
    }

    @Test
    void releasesNewestBillFirstAndSavesTheRest() {
        // Trace for 60 against both bills: newer goes first, its 50 entry is used up and deleted,
        // and the remaining 10 comes off the 30 entry, leaving 20. older keeps its 100.
        ReleaseAmountService service = new ReleaseAmountService(payBills(), Collections.singletonList(info("60", older, newer)), PayScheOpType.BACK);
        service.releaseAmt();

        assertEquals(1, load("cas_paybill", newer.getPkValue()).getDynamicObjectCollection("entry").size());
        assertAmt("20", payable(newer, 0));
        // The bill's actpayamt follows its remaining entries, here 20.
        assertAmt("20", load("cas_paybill", newer.getPkValue()).getBigDecimal("actpayamt"));
        assertAmt("100", payable(older, 0));
        assertEquals(Collections.singleton(newer.getDynamicObjectCollection("entry").get(0).getLong("id")), service.getDeletedPayEntryIdSet());
        assertEquals(Collections.singleton(8L), service.getReleaseAmountPayScheIdSet());
        // There is one schedule record per touched entry, so two here.
        assertEquals(2, count("cas_paysche_record", "payscheid", 8L));
        OperationServiceHelper.Record save = OperationServiceHelper.getRecords().get(0);
        assertEquals("save", save.operationKey);
        // The save carries the released amount per source entry id as JSON: 12→50 and 13→10, which
        // add up to the 60 released.
        Map<Long, BigDecimal> released = JSON.parseObject(save.variables.get("payScheRelease"), new TypeReference<Map<Long, BigDecimal>>() {
        });
        assertAmt("50", released.get(12L));
        assertAmt("10", released.get(13L));
        // The BACK type maps to operation type backbill with the schedule-return reason text.
        assertEquals("backbill", save.variables.get("payScheOPType"));
        assertEquals("排程单退单", save.variables.get("backReason"));
    }

    @Test
    void emptiedBillsAreDeletedOrZeroedForPay() {
        // Releasing 80 takes both of newer's entries (50+30) to zero, so under DELETE the bill
        // itself is deleted.
        new ReleaseAmountService(payBills(), Collections.singletonList(info("80", newer)), PayScheOpType.DELETE).releaseAmt();
        assertNull(load("cas_paybill", newer.getPkValue()));
        // Record 1 is the delete, and the DELETE type supplies the schedule-deletion reason.
        OperationServiceHelper.Record delete = OperationServiceHelper.getRecords().get(1);
        assertEquals("delete", delete.operationKey);
        assertEquals("排程单删除", delete.variables.get("reason"));

        // setUp runs again so the second case starts from fresh bills.
        setUp();
        ReleaseAmountService pay = new ReleaseAmountService(payBills(), Collections.singletonList(info("100", older)), PayScheOpType.BACK);
        // With releaseAmt(true) the emptied bill is kept with zero payable and zero actpayamt
        // instead of being deleted.
        pay.releaseAmt(true);
        assertAmt("0", payable(older, 0));
        assertAmt("0", load("cas_paybill", older.getPkValue()).getBigDecimal("actpayamt"));
        pay.rollbackReleaseAmt();
        assertAmt("100", payable(older, 0));
    }

    @Test
    void rollbackRestoresTheFirstAmountWhenTwoReleasesHitOneEntry() {
        // Two infos hit the same single entry: releasing 30 and then 20 leaves 50.
        ReleaseAmountService service = new ReleaseAmountService(payBills(), Arrays.asList(info("30", older), info("20", older)), PayScheOpType.BACK);
        service.releaseAmt();
        assertAmt("50", payable(older, 0));

        // Rollback restores 100, the amount before the first release, not 70, the amount between
        // the two releases.
        service.rollbackReleaseAmt();
        assertAmt("100", payable(older, 0));
        assertAmt("100", load("cas_paybill", older.getPkValue()).getBigDecimal("actpayamt"));
    }

    @Test
    void failedDeleteThrowsAndForgetsTheDeletedIds() {
        // Id 999 is set by hand and the bill is never saved, so deleting it after its 10 is
        // released fails.
        DynamicObject unsaved = obj("cas_paybill", "id", 999L, "createtime", date("2024-05-03"));
        row(unsaved, "entry", "id", 9991L, "e_payableamt", amt("10"));
        ReleaseAmountService service = new ReleaseAmountService(payBills(unsaved), Collections.singletonList(info("10", unsaved)), PayScheOpType.BACK);
        // The error names the bill id, and the deleted-entry ids gathered before the failure are
        // cleared.
        assertTrue(assertThrows(KDBizException.class, service::releaseAmt).getMessage().contains("999"));
        assertTrue(service.getDeletedPayEntryIdSet().isEmpty());
    }
}
