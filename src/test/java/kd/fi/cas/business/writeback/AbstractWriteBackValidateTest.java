/*
 * Checks AbstractWriteBackValidate.handleBillInfo through an empty anonymous subclass. A pay bill
 * row linked to a pay application is stored with payable 500 and actual 480. A reloaded copy has
 * its payable changed to 450 and is passed as the info parameter. The result map is then read
 * under payBillAmount (keyed by source entry id 901), payApplyBills and payBills (keyed by pay
 * bill id).
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandIn;

class AbstractWriteBackValidateTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void handleBillInfoGathersStoredAndIncomingAmountsAndLinkedPayApplications() {
        DynamicObject apply = payApply(false, new Object[]{"3", false, "500"});
        DynamicObject stored = newObject("cas_paybill");
        DynamicObject row = stored.getDynamicObjectCollection("entry").addNew();
        row.set("e_sourcebillid", apply.getLong("id"));
        row.set("e_sourcebillentryid", 901L);
        row.set("e_payableamt", new BigDecimal("500"));
        row.set("e_actamt", new BigDecimal("480"));
        save(stored);
        // Reloading gives a separate object, so changing its payable to 450 leaves the stored 500
        // for handleBillInfo to read as the before value.
        DynamicObject incoming = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "cas_paybill");
        incoming.getDynamicObjectCollection("entry").get(0).set("e_payableamt", new BigDecimal("450"));
        Map<String, Object> param = new HashMap<>();
        param.put("info", incoming);

        Map<String, Object> result = new AbstractWriteBackValidate() {
        }.handleBillInfo(Collections.singletonList(param));

        AbstractWriteBackValidate.PayBillAmount amount = ((Map<Long, AbstractWriteBackValidate.PayBillAmount>) result.get("payBillAmount")).get(901L);
        // Pre amounts come from storage (payable 500, actual 480); the post amount comes from the
        // incoming bill (450).
        assertEquals(new BigDecimal("500"), amount.getPrePayAmount());
        assertEquals(new BigDecimal("450"), amount.getPostPayAmount());
        assertEquals(new BigDecimal("480"), amount.getPreActAmount());
        List<DynamicObject> applies = ((Map<Long, List<DynamicObject>>) result.get("payApplyBills")).get(stored.getLong("id"));
        assertEquals(apply.getPkValue(), applies.get(0).getPkValue());
        // payBills holds the stored copy, so its row still reads 500, not the incoming 450.
        assertEquals(new BigDecimal("500"), ((Map<Long, DynamicObject>) result.get("payBills")).get(stored.getLong("id"))
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt"));
    }
}
