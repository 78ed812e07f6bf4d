package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.BillTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.opservice.OpServiceParam;

class PaymentUnAuditImplTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /**
     * Returns the stored bill status after a clean run, or the error recorded for the bill. islock
     * is passed only when given.
     */
    private String unaudit(DynamicObject bill, String isLock) {
        PaymentUnAuditImpl impl = new PaymentUnAuditImpl();
        if (isLock != null) {
            impl.setParam(new OpServiceParam(Collections.singletonMap("islock", isLock)));
        }
        Map<Long, String> errors = impl.execute("unaudit", "cas_paybill", Collections.singletonList(bill.getLong("id")));
        return errors.isEmpty() ? load("cas_paybill", bill.getPkValue()).getString("billstatus") : errors.get(bill.getLong("id"));
    }

    @Test
    void unauditsTheBillAndDeletesItsPurchasePayment() {
        DynamicObject bill = save("cas_paybill", "billstatus", "C");
        DynamicObject purPay = save("pur_pay", "billno", "CG-1");
        DynamicObject agentPay = save("cas_agentpaybill", "billno", "DF-1");
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", bill.getPkValue(), "tbillentity", "pur_pay", "tbillid", purPay.getPkValue());
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", bill.getPkValue(), "tbillentity", "cas_agentpaybill", "tbillid", agentPay.getPkValue());

        // Status C goes back to B. A linked pur_pay bill is deleted, while a linked agent payment
        // bill stays.
        assertEquals("B", unaudit(bill, null));
        assertNull(load("pur_pay", purPay.getPkValue()));
        assertNotNull(load("cas_agentpaybill", agentPay.getPkValue()));
    }

    @Test
    void refusesBillsNotAuditedLockedOrWithALiveEntrustedBill() {
        // Status A fails the audited-only check.
        assertEquals("只有已审核状态的单据允许反审核。", unaudit(save("cas_paybill", "billstatus", "A"), null));

        DynamicObject locked = save("cas_paybill", "billstatus", "C");
        // A running distributed-transaction record whose businessinfo names the bill id blocks the
        // bill unless islock is "true".
        save("kdtx_globaltx", "businessinfo", "1," + locked.getPkValue(), "status", "running");
        assertEquals("还在分布式事务中，不能操作。", unaudit(locked, "false"));
        assertEquals("B", unaudit(locked, "true"));

        DynamicObject entrusted = save("cas_paybill", "billstatus", "C", "entrustorg", save("bos_org", "name", "委托组织"));
        // A bill pushed from the entrusted bill blocks its unaudit until the pushed bill reaches
        // status G.
        DynamicObject pushed = save("cas_paybill", "billstatus", "C", "sourcebillid", entrusted.getPkValue());
        assertEquals("已下推委托付款单，请取消委托后再进行反审核。", unaudit(entrusted, null));
        pushed.set("billstatus", "G");
        SaveServiceHelper.save(new DynamicObject[]{pushed});
        assertEquals("B", unaudit(entrusted, null));
    }
}
