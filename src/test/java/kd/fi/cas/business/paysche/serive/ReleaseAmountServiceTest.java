package kd.fi.cas.business.paysche.serive;

import static kd.fi.cas.business.AreaFData.amt;
import static kd.fi.cas.business.AreaFData.date;
import static kd.fi.cas.business.AreaFData.obj;
import static kd.fi.cas.business.AreaFData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;

class ReleaseAmountServiceTest {

    private DynamicObject older;
    private DynamicObject newer;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        older = obj("cas_paybill", "createtime", date("2024-05-01"), "exchangerate", amt("1"));
        row(older, "entry", "e_payableamt", amt("100"), "e_sourcebillentryid", 11L, "e_sourcebillid", 1L);
        newer = obj("cas_paybill", "createtime", date("2024-05-02"), "exchangerate", amt("1"));
        row(newer, "entry", "e_payableamt", amt("50"), "e_sourcebillentryid", 12L, "e_sourcebillid", 2L);
        row(newer, "entry", "e_payableamt", amt("30"), "e_sourcebillentryid", 13L, "e_sourcebillid", 2L);
        SaveServiceHelper.save(new DynamicObject[]{older, newer});
    }

    private List<DynamicObject> payBills() {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cas_paybill", "id,createtime,entry",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(older.getPkValue(), newer.getPkValue()))})));
    }

    private ReleaseAmtInfo info(String amount, DynamicObject... bills) {
        List<Long> billIds = new ArrayList<>();
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            bill.getDynamicObjectCollection("entry").forEach(e -> entryIds.add(e.getLong("id")));
        }
        return new ReleaseAmtInfo(amt(amount), billIds, entryIds, 7L, 8L);
    }

    private DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill");
    }

    @Test
    void releasesNewestBillFirstAndSavesTheRest() {
        ReleaseAmountService service = new ReleaseAmountService(payBills(), Collections.singletonList(info("60", older, newer)), PayScheOpType.BACK);
        service.releaseAmt();

        DynamicObject newerNow = stored(newer);
        assertEquals(1, newerNow.getDynamicObjectCollection("entry").size());
        assertEquals(0, amt("20").compareTo(newerNow.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));
        assertEquals(0, amt("20").compareTo(newerNow.getBigDecimal("actpayamt")));
        assertEquals(0, amt("100").compareTo(stored(older).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));
        assertEquals(Collections.singleton(newer.getDynamicObjectCollection("entry").get(0).getLong("id")), service.getDeletedPayEntryIdSet());
        assertEquals(Collections.singleton(8L), service.getReleaseAmountPayScheIdSet());
        assertEquals(3, QueryServiceHelper.query("cas_paysche_record", "id", null).size());
        OperationServiceHelper.Record save = OperationServiceHelper.getRecords().get(0);
        assertEquals("save", save.operationKey);
        Map<Long, BigDecimal> released = JSON.parseObject(save.variables.get("payScheRelease"), new TypeReference<Map<Long, BigDecimal>>() {
        });
        assertEquals(0, amt("50").compareTo(released.get(12L)));
        assertEquals(0, amt("10").compareTo(released.get(13L)));
        assertEquals("backbill", save.variables.get("payScheOPType"));
        assertEquals("排程单退单", save.variables.get("backReason"));
    }

    @Test
    void emptiedBillsAreDeletedOrZeroedForPay() {
        new ReleaseAmountService(payBills(), Collections.singletonList(info("80", newer)), PayScheOpType.DELETE).releaseAmt();
        assertNull(stored(newer));
        OperationServiceHelper.Record delete = OperationServiceHelper.getRecords().get(1);
        assertEquals("delete", delete.operationKey);
        assertEquals("排程单删除", delete.variables.get("reason"));

        StandIn.reset();
        setUp();
        ReleaseAmountService pay = new ReleaseAmountService(payBills(), Collections.singletonList(info("100", older)), PayScheOpType.BACK);
        pay.releaseAmt(true);
        DynamicObject zeroed = stored(older);
        assertEquals(0, zeroed.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt").signum());
        assertEquals(0, zeroed.getBigDecimal("actpayamt").signum());
        pay.rollbackReleaseAmt();
        assertEquals(0, amt("100").compareTo(stored(older).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));
    }

    @Test
    void rollbackRestoresTheFirstAmountWhenTwoReleasesHitOneEntry() {
        ReleaseAmountService service = new ReleaseAmountService(payBills(),
                Arrays.asList(info("30", older), info("20", older)), PayScheOpType.BACK);
        service.releaseAmt();
        assertEquals(0, amt("50").compareTo(stored(older).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));

        service.rollbackReleaseAmt();
        assertEquals(0, amt("100").compareTo(stored(older).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));
        assertEquals(0, amt("100").compareTo(stored(older).getBigDecimal("actpayamt")));
    }

    @Test
    void failedDeleteThrowsAndForgetsTheDeletedIds() {
        DynamicObject unsaved = obj("cas_paybill", "id", 999L, "createtime", date("2024-05-03"));
        row(unsaved, "entry", "id", 9991L, "e_payableamt", amt("10"), "e_sourcebillentryid", 14L);
        List<DynamicObject> bills = payBills();
        bills.add(unsaved);
        ReleaseAmountService service = new ReleaseAmountService(bills, Collections.singletonList(info("10", unsaved)), PayScheOpType.BACK);
        KDBizException e = assertThrows(KDBizException.class, service::releaseAmt);
        assertTrue(e.getMessage().contains("999"));
        assertTrue(service.getDeletedPayEntryIdSet().isEmpty());
    }
}
