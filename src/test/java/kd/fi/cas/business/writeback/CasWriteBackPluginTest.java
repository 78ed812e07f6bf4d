/*
 * Checks CasPayBillWriteBackPlugin and CasRecBillWriteBackPlugin by firing afterCommitAmount
 * events by hand and then afterSaveSourceBill. Each event pairs a source row, saved in a bill of
 * the named entity, with the one target pay bill row from setUp. It also carries a rule id, a
 * field name and an amount. Under one rule id a bank source row gets receredtype set directly.
 * Locked-amount changes are collected and sent to a service only when afterSaveSourceBill names
 * the source bill they belong to.
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.stub.StandIn;

class CasWriteBackPluginTest {

    /**
     * setUp saves this row inside a pay bill of status "B", giving it the id sent back as tarRowId
     * and the status sent as billStatus.
     */
    private DynamicObject targetRow;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject target = newObject("cas_paybill", "billstatus", "B");
        targetRow = target.getDynamicObjectCollection("entry").addNew();
        save(target);
    }

    /**
     * Saved so the row has an id, which comes back as sourceEntryId.
     */
    private static DynamicObject sourceRow(String entity) {
        DynamicObject bill = newObject(entity);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        save(bill);
        return row;
    }

    /**
     * The target row's id travels in the BFRowId, and the amount string is parsed into the
     * committed value.
     */
    private void commit(AbstractWriteBackPlugIn plugin, String rule, DynamicObject srcRow, String field, String amount) {
        DynamicObject bill = (DynamicObject) srcRow.getParent();
        plugin.afterCommitAmount(new AfterCommitAmountEventArgs(new WriteBackRuleElement(rule),
                EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()), field, srcRow, targetRow,
                new BFRowId(1L, targetRow.getLong("id")), new BigDecimal(amount)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sent(int call) {
        return (List<Map<String, Object>>) calls().get(call).getParams()[0];
    }

    @Test
    void payPluginMarksBankRowsAndSendsNonZeroLockedAmountsOfTheSavedEntity() {
        CasPayBillWriteBackPlugin plugin = new CasPayBillWriteBackPlugin();
        plugin.setOpType("save");
        DynamicObject intelRow = sourceRow("bei_intelpay");
        DynamicObject otherRuleRow = sourceRow("cas_betransdetail");
        DynamicObject apRow = sourceRow("ap_finapbill");
        DynamicObject arRow = sourceRow("ar_finarbill");

        // Only the first rule id sets receredtype to "3"; the same field under rule "1" leaves
        // otherRuleRow null.
        commit(plugin, "656327324739847168", intelRow, "receredtype", "0");
        commit(plugin, "1", otherRuleRow, "receredtype", "0");
        // Under save the 0.00 change is dropped and 80 is kept; e_amount is not a locked field and
        // is not sent.
        commit(plugin, "1", apRow, "lockedamt", "0.00");
        commit(plugin, "1", apRow, "planlockedamt", "80");
        commit(plugin, "1", arRow, "e_lockedamt", "5");
        commit(plugin, "1", apRow, "e_amount", "9");
        // Only the ap bill is named here, so the ar row's e_lockedamt of 5 is never sent and there
        // is one call with one entry.
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new DynamicObject[]{(DynamicObject) apRow.getParent()}));

        assertEquals("3", intelRow.getString("receredtype"));
        assertNull(otherRuleRow.get("receredtype"));
        assertEquals(1, calls().size());
        assertEquals("PayBillWriteBackLockAmtService", calls().get(0).getService());
        Map<String, Object> entry = sent(0).get(0);
        assertEquals(1, sent(0).size());
        assertEquals(new BigDecimal("80"), entry.get("disposeAmt"));
        assertEquals(apRow.getLong("id"), entry.get("sourceEntryId"));
        assertEquals(targetRow.getLong("id"), entry.get("tarRowId"));
        assertEquals("B", entry.get("billStatus"));
    }

    @Test
    void recPluginSendsZeroChangesButNotOnDeleteReceredtypeOrOtherSources() {
        CasRecBillWriteBackPlugin plugin = new CasRecBillWriteBackPlugin();
        plugin.setOpType("delete");
        DynamicObject intelRow = sourceRow("bei_intelrec");
        DynamicObject arRow = sourceRow("ar_finarbill");

        // Under delete the same kind of rule leaves receredtype null.
        commit(plugin, "977316835827399680", intelRow, "receredtype", "0");
        commit(plugin, "1", arRow, "lockedamt", "7");
        commit(plugin, "1", arRow, "planlockedamt", "0");
        // The bank receipt bill's save makes no call; the ar bill's save makes the single call to
        // app "ar".
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new DynamicObject[]{(DynamicObject) intelRow.getParent()}));
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(new DynamicObject[]{(DynamicObject) arRow.getParent()}));

        assertNull(intelRow.get("receredtype"));
        assertEquals(1, calls().size());
        assertEquals("ar", calls().get(0).getApp());
        // Unlike the save case, the first entry sent carries disposeAmt zero and no billStatus
        // key.
        assertEquals(BigDecimal.ZERO, sent(0).get(0).get("disposeAmt"));
        assertFalse(sent(0).get(0).containsKey("billStatus"));
    }
}
