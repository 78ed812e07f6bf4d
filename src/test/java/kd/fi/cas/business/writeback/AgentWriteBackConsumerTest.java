/*
 * Checks how AgentWriteBackConsumer shapes an agent pay bill before the write-back call, driven
 * through WriteBackTaskHelper with source type ap_payapply. agentBill builds an unsaved bill whose
 * rows carry a plain e_amount, or null when encrypted, always a Base64 text of the amount, and
 * start with e_issuccess true. The tests read what reached the service through calls, arg and
 * info. They cover rows cut to entryPks, refund values from refundAInfoMap, success flags per
 * operation, and e_amount filled by decoding the encrypted text.
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

class AgentWriteBackConsumerTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /**
     * With encrypted true e_amount stays null, so a sent amount can only have come from decoding
     * e_encryptamount, the Base64 of the UTF-8 amount text.
     */
    private static DynamicObject agentBill(boolean encrypted, String... amounts) {
        DynamicObject bill = newObject("cas_agentpaybill", "sourcebilltype", "ap_payapply", "isencryption", encrypted);
        for (String amount : amounts) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_amount", encrypted ? null : new BigDecimal(amount));
            row.set("e_encryptamount", Base64.getEncoder().encodeToString(amount.getBytes(StandardCharsets.UTF_8)));
            row.set("e_issuccess", true);
        }
        return bill;
    }

    @Test
    void payValidateKeepsTheChosenRowsWithTheRefundValuesAndMarksThem() {
        DynamicObject bill = save(agentBill(false, "10", "20", "30"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        Map<String, Object> param = new HashMap<>();
        // Rows 0 and 2 of three are chosen; only those two are sent, in that order.
        param.put("entryPks", java.util.Arrays.asList(rows.get(0).getLong("id"), rows.get(2).getLong("id")));
        // Each key and value in this map is written onto the kept rows.
        param.put("refundAInfoMap", Collections.singletonMap("e_isrefund", true));

        WriteBackTaskHelper.addRealtimeTask(bill, "ap_payapply", WriteBackOperateEnum.CANCELPAYVALIDATE, AgentWriteBackConsumer.class, param);

        DynamicObjectCollection sent = info(arg(0)).getDynamicObjectCollection("entry");
        assertEquals(2, sent.size());
        assertEquals(rows.get(2).getPkValue(), sent.get(1).getPkValue());
        // Kept rows come back with e_isrefund true and e_issuccess, which started true, now false.
        assertTrue(sent.stream().allMatch(r -> r.getBoolean("e_isrefund") && !r.getBoolean("e_issuccess")));
        assertEquals("cancelPayValidate", arg(0).get("operate"));
    }

    @Test
    void validateSendsThePassedBillDecodedAlsoWhenNotStored() {
        DynamicObject stored = save(agentBill(false, "10"));
        // The encrypted bill reuses the stored id but is not saved; the consumer sends this very
        // object (assertSame) with 12.34 and 0.5 decoded into e_amount.
        DynamicObject unsaved = agentBill(true, "12.34", "0.5");
        unsaved.set("id", stored.getPkValue());
        Map<String, Object> param = new HashMap<>();
        param.put("info", unsaved);

        WriteBackTaskHelper.addRealtimeTask(stored, "ap_payapply", WriteBackOperateEnum.SAVEVALIDATE, AgentWriteBackConsumer.class, param);

        DynamicObjectCollection sent = info(arg(0)).getDynamicObjectCollection("entry");
        assertSame(unsaved, info(arg(0)));
        assertEquals(new BigDecimal("12.34"), sent.get(0).getBigDecimal("e_amount"));
        assertEquals(new BigDecimal("0.5"), sent.get(1).getBigDecimal("e_amount"));

        // Id 999 has no stored bill; the passed object is still sent as is and its single row
        // reads 7 after decoding, even with entryPks present.
        DynamicObject unstored = agentBill(true, "7");
        unstored.set("id", 999L);
        param.put("info", unstored);
        param.put("entryPks", Collections.singletonList(1L));
        WriteBackTaskHelper.addRealtimeTask(unstored, "ap_payapply", WriteBackOperateEnum.SUBMITVALIDATE, AgentWriteBackConsumer.class, param);
        assertSame(unstored, info(arg(1)));
        assertEquals(new BigDecimal("7"), unstored.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount"));
    }

    @Test
    void listVariantKeepsTheChosenRowsAndMarksThemPaid() {
        DynamicObject bill = agentBill(false, "1", "2");
        // Rows start unpaid so the true seen after PAYVALIDATE was set by the consumer.
        bill.getDynamicObjectCollection("entry").forEach(r -> r.set("e_issuccess", false));
        save(bill);
        Map<String, Object> param = new HashMap<>();
        param.put("entryPks", Collections.singletonList(bill.getDynamicObjectCollection("entry").get(1).getLong("id")));

        // The batch form makes one call whose first parameter is a list of maps, one per bill.
        WriteBackTaskHelper.batchAddRealtimeTask(new DynamicObject[]{bill}, "ap_payapply", WriteBackOperateEnum.PAYVALIDATE,
                AgentWriteBackConsumer.class, param);

        List<?> sent = (List<?>) calls().get(0).getParams()[0];
        DynamicObjectCollection kept = info((Map<String, Object>) sent.get(0)).getDynamicObjectCollection("entry");
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).getBoolean("e_issuccess"));
    }
}
