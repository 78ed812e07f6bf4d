package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.AreaFData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.opservice.OpServiceParam;

class PaymentUnAuditImplTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    private Map<Long, String> unaudit(DynamicObject bill, String isLock) {
        PaymentUnAuditImpl impl = new PaymentUnAuditImpl();
        if (isLock != null) {
            impl.setParam(new OpServiceParam(Collections.singletonMap("islock", isLock)));
        }
        return impl.execute("unaudit", "cas_paybill", Collections.singletonList(bill.getLong("id")));
    }

    private String status(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill").getString("billstatus");
    }

    @Test
    void unauditsTheBillAndDeletesItsPurchasePayment() {
        DynamicObject bill = save("cas_paybill", "billno", "FK-1", "billstatus", "C");
        DynamicObject purPay = save("pur_pay", "billno", "CG-1");
        DynamicObject otherTarget = save("cas_agentpaybill", "billno", "DF-1");
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", bill.getPkValue(), "tbillentity", "pur_pay", "tbillid", purPay.getPkValue());
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", bill.getPkValue(), "tbillentity", "cas_agentpaybill", "tbillid", otherTarget.getPkValue());

        assertTrue(unaudit(bill, null).isEmpty());
        assertEquals("B", status(bill));
        assertNull(BusinessDataServiceHelper.loadSingle(purPay.getPkValue(), "pur_pay"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(otherTarget.getPkValue(), "cas_agentpaybill"));
    }

    @Test
    void refusesBillsNotAuditedLockedOrWithALiveEntrustedBill() {
        DynamicObject draft = save("cas_paybill", "billstatus", "A");
        assertEquals("只有已审核状态的单据允许反审核。", unaudit(draft, null).get(draft.getLong("id")));
        assertEquals("A", status(draft));

        DynamicObject locked = save("cas_paybill", "billstatus", "C");
        save("kdtx_globaltx", "businessinfo", "1," + locked.getPkValue(), "status", "running");
        assertEquals("还在分布式事务中，不能操作。", unaudit(locked, "false").get(locked.getLong("id")));
        assertTrue(unaudit(locked, "true").isEmpty());

        DynamicObject org = save("bos_org", "name", "委托组织");
        DynamicObject entrusted = save("cas_paybill", "billstatus", "C", "entrustorg", org);
        DynamicObject pushed = save("cas_paybill", "billstatus", "C", "sourcebillid", entrusted.getPkValue());
        assertEquals("已下推委托付款单，请取消委托后再进行反审核。", unaudit(entrusted, null).get(entrusted.getLong("id")));
        pushed.set("billstatus", "G");
        SaveServiceHelper.save(new DynamicObject[]{pushed});
        assertTrue(unaudit(entrusted, null).isEmpty());
        assertEquals("B", status(entrusted));
    }
}
