/*
 * Checks how the helper turns audited reset bills and statement inits into pending init logs, and
 * what doInitOrAntiInit then makes of them. resetBill and statementInit save the source bills;
 * reset writes logs for one balance type, while resetJournal and resetStatement report which
 * entries or orgs qualify.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import static kd.fi.cas.business.balancemodel.BalanceTestData.CASH;
import static kd.fi.cas.business.balancemodel.BalanceTestData.JOURNAL;
import static kd.fi.cas.business.balancemodel.BalanceTestData.STATE;
import static kd.fi.cas.business.balancemodel.BalanceTestData.id;
import static kd.fi.cas.business.balancemodel.BalanceTestData.obj;
import static kd.fi.cas.business.balancemodel.BalanceTestData.rows;
import static kd.fi.cas.business.balancemodel.BalanceTestData.save;
import static kd.fi.cas.business.balancemodel.BalanceTestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.BalanceTestData;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogInit;

class BalanceModelBalanceHelperTest {

    private BalanceTestData data;

    private Set<Long> orgs;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        data = new BalanceTestData();
        orgs = Collections.singleton(id(data.org));
    }

    /** An audited reset bill for February with a cash entry (200) and, if asked, a bank entry (300). */
    private void resetBill(boolean withBank) {
        DynamicObject bill = obj("cas_resetinitbalance", "billno", "R1", "org", data.org, "billstatus", "C", "resetinitbalperiod", data.feb);
        // Entries are built as separate objects and added to the bill's entryentity collection
        // before the single save.
        bill.getDynamicObjectCollection("entryentity").add(obj("cas_resetinitbalance_entry", "type", "cash", "cash_accountcash", data.cash,
                "currency", data.currency, "initbalance", new BigDecimal("200"), "discarded", false));
        if (withBank) {
            bill.getDynamicObjectCollection("entryentity").add(obj("cas_resetinitbalance_entry", "type", "bank", "bank_accountbank", data.bank,
                    "currency", data.currency, "initbalance", new BigDecimal("300"), "discarded", false));
        }
        save(bill);
    }

    @Test
    void resetRelogsTheResetOpeningsThatTheInitApplyThenUses() throws Exception {
        resetBill(true);
        data.row(CASH, data.cash, data.jan, 10, 0, 0);

        // Type "1" relogs only the cash entry, so after the apply Feb opens at 200 although the
        // stored Jan row closes at 10, the bank entry of 300 reaches no table, and the one init
        // log reads RESET 200 done.
        BalanceModelBalanceHelper.reset("1", orgs, null);
        CalculateBalanceServiceService.getInstance().doInitOrAntiInit();

        assertEquals("1:10>10 +0-0 #0 | 2:200>200 +0-0 #0", rows(CASH));
        assertEquals("", rows(JOURNAL));
        assertEquals("[1:RESET:200:1]", select("SELECT fbalancetype, fformtype, famount, fisdo FROM t_cas_balancelog_init", "%s:%s:%s:%s").toString());
    }

    @Test
    void resetJournalFlagsTheEntriesOfTheAskedType() throws Exception {
        resetBill(false);
        // The expected key joins balance type, org, account, currency and period ids with "_",
        // here for the cash entry in February.
        String key = "1_" + id(data.org) + "_" + id(data.cash) + "_" + id(data.currency) + "_" + id(data.feb);

        Map<String, Boolean> cash = BalanceModelBalanceHelper.resetJournal(orgs, "1");
        // The bill has no bank entry here, so asking for type "2" finds nothing.
        Map<String, Boolean> bank = BalanceModelBalanceHelper.resetJournal(orgs, "2");

        assertEquals(Collections.singleton(key), cash.keySet());
        assertEquals(0, bank.size());
    }

    @Test
    void resetWithAStartDateRelogsOnlyTheBillsOfThatPeriod() throws Exception {
        resetBill(true);

        // January holds no reset bill, so nothing is logged.
        BalanceModelBalanceHelper.reset("2", orgs, data.jan.getDate("begindate"));
        assertEquals("[0]", select("SELECT COUNT(*) FROM t_cas_balancelog_init", "%s").toString());

        // For February the bank entry of 300 is logged and the cash entry is left out, since only
        // type 2 was asked.
        BalanceModelBalanceHelper.reset("2", orgs, data.feb.getDate("begindate"));
        assertEquals("[2:300]", select("SELECT fbalancetype, famount FROM t_cas_balancelog_init", "%s:%s").toString());
    }

    /** A finished statement init in January with one bank entry (300). */
    private DynamicObject statementInit() {
        // Init and current period are both January, matching the recperiod the tests set on
        // cas_rec_edc.
        DynamicObject init = obj("cas_rec_init", "billno", "I1", "org", data.org, "initperiod", data.jan, "currentperiod", data.jan,
                "isfinishinit", true);
        init.getDynamicObjectCollection("entrybank").add(obj("cas_rec_init_entry", "bank_accountbank", data.bank, "bank_currency",
                data.currency, "bank_statementbalance", new BigDecimal("300"), "bank_statementdebit", BigDecimal.ZERO,
                "bank_statementcredit", BigDecimal.ZERO));
        return save(init);
    }

    @Test
    void statementInitIsLoggedOnlyWhileItIsTheReconciliationPeriod() throws Exception {
        // The reconciliation period starts equal to the init period; this record is later moved to
        // February.
        DynamicObject edc = save(obj("cas_rec_edc", "org", data.org, "recperiod", data.jan));
        statementInit();

        assertEquals(new TreeSet<>(orgs), new TreeSet<>(BalanceModelBalanceHelper.resetStatement(orgs).keySet()));
        BalanceModelBalanceHelper.reset("3", orgs, null);
        CalculateBalanceServiceService.getInstance().doInitOrAntiInit();
        assertEquals("1:300>300 +0-0 #0", rows(STATE));
        // Each table has one row, so the cross join yields one line: the log's type 3 and form
        // INIT_STATE with the state row's reset flag 1.
        assertEquals("[3:INIT_STATE:1]", select("SELECT fbalancetype, fformtype, fisreset FROM t_cas_balancelog_init, " + STATE,
                "%s:%s:%s").toString());

        edc.set("recperiod", data.feb);
        save(edc);
        // With recperiod moved past the init period the org no longer qualifies, and a further
        // reset adds no log, leaving the count at the earlier one.
        assertEquals(0, BalanceModelBalanceHelper.resetStatement(orgs).size());
        BalanceModelBalanceHelper.reset("3", orgs, null);
        assertEquals("[1]", select("SELECT COUNT(*) FROM t_cas_balancelog_init", "%s").toString());
    }

    @Test
    void aStatementInitLogKeepsItsFormWhenAJournalInitLogIsObtainedMeanwhile() {
        save(obj("cas_rec_edc", "org", data.org, "recperiod", data.jan));
        DynamicObject init = statementInit();

        BalanceModelLogInit statementLog = BalanceModelLogInit.getInstance("cas_rec_init");
        // Getting the cash init instance between getting and using the statement one must not
        // change what the statement one writes: the log is still type 3, INIT_STATE, 300.
        BalanceModelLogInit.getInstance("cas_cashmgtinit");
        statementLog.doLog(new DynamicObject[] {init}, OperateType.ADD);

        assertEquals("[3:INIT_STATE:300]", select("SELECT fbalancetype, fformtype, famount FROM t_cas_balancelog_init", "%s:%s:%s").toString());
    }
}
