/*
 * Checks ClosePeriodHelper.closeCheck in two forms. The form taking an operation id returns the
 * CheckExecutionResult from ClosePeriodCheckExecutor, whose executed parameters the tests read
 * back. The form taking entry rows writes each item's status and message into them and returns
 * whether every item passed. Books are balanced for reconciliation in every case, so the ledger
 * figures alone decide the GL item.
 */
package kd.fi.cas.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.ClosePeriodTestData;

class ClosePeriodHelperTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * A matched 500 on both sides keeps the reconciliation balanced, and the bank journal ends at
     * 1500.
     */
    private static ClosePeriodTestData balancedBooks() {
        ClosePeriodTestData d = new ClosePeriodTestData();
        d.journal("2024-01-10", 500, 0, true);
        d.statement("2024-01-10", 0, 500, true);
        return d;
    }

    @Test
    void closeCheckRunsEveryItemThroughTheExecutor() {
        ClosePeriodTestData d = balancedBooks();
        // Cash 200 and bank 1500 agree with the journals, so both items are expected to pass.
        d.ledger(200, 1500);
        d.checkItems(true);

        CheckExecutionResult result = ClosePeriodHelper.closeCheck(d.orgId(), d.periodId(), "op-1");

        // Both items report execute status code 1 and the run counts as final approval. The
        // executor receives the org, the period and both item ids.
        assertEquals("[1, 1]", result.getItemCheckResultList().stream()
                .map(w -> w.getExecuteStatus().getCode()).collect(Collectors.toList()).toString());
        assertTrue(result.isFinalApproval());
        CheckItemExecutionParam param = ClosePeriodCheckExecutor.getExecutedParams().get(0);
        assertEquals(d.orgId(), param.getOrgId());
        assertEquals(d.periodId(), param.getPeriodId());
        assertEquals(2, param.getCheckItemIds().size());
    }

    @Test
    void closeCheckWritesEachItemIntoTheEntries() {
        ClosePeriodTestData d = balancedBooks();
        // Ledger bank 1400 against journal 1500 makes only the GL item fail.
        d.ledger(200, 1400);
        d.checkItems(true);
        DynamicObject finishInit = QueryServiceHelper.queryOne("fcm_checkitem", "id",
                new QFilter[]{new QFilter("number", "=", "4.1-CheckWithFinishInitChecker")});
        DynamicObjectCollection entries = BusinessDataServiceHelper.newDynamicObject("cas_closeperiod_new")
                .getDynamicObjectCollection("entryentity");
        // The entry for the finish-init item already exists, so closeCheck fills that row in place
        // and appends a new row for the GL item, giving two rows.
        entries.addNew().set("checkitemid", finishInit.getLong("id"));

        assertFalse(ClosePeriodHelper.closeCheck(entries, d.orgId(), d.periodId()));

        assertEquals(2, entries.size());
        // Status 1 with an empty message marks a pass; status 2 carries the failure text.
        assertEquals("1", entries.get(0).getString("checkstatus"));
        assertEquals("", entries.get(0).getString("checkmsg"));
        assertEquals("4.2-CheckWithGLChecker", entries.get(1).getString("checkitemnumber"));
        assertEquals("2", entries.get(1).getString("checkstatus"));
        assertEquals("银行日记账（币别：CNY）期末余额1500.00与总账期末余额1400.00不一致。", entries.get(1).getString("checkmsg"));
    }

    @Test
    void onlyEnabledItemsRunAndNoItemsMeansNoRun() {
        ClosePeriodTestData d = balancedBooks();
        DynamicObjectCollection entries = new DynamicObjectCollection();
        // With no check items saved, the operation-id form returns null and the entry form returns
        // true, and the executor is never called.
        assertNull(ClosePeriodHelper.closeCheck(d.orgId(), d.periodId(), "op-1"));
        assertTrue(ClosePeriodHelper.closeCheck(entries, d.orgId(), d.periodId()));
        assertTrue(ClosePeriodCheckExecutor.getExecutedParams().isEmpty());

        // With the GL item disabled, only the finish-init item runs; a null operation id is
        // accepted.
        d.checkItems(false);
        List<CheckExecutionResult.CheckResultWrapper> results =
                ClosePeriodHelper.closeCheck(d.orgId(), d.periodId(), null).getItemCheckResultList();
        assertEquals(1, results.size());
        assertEquals("4.1-CheckWithFinishInitChecker", results.get(0).getCheckItem().getNumber());
    }
}
