/*
 * Runs CheckWithGLPlugin after ClosePeriodHelper.preCloseCheck has computed the 4.2 result,
 * comparing cash and bank journal ending balances per currency with general-ledger ending
 * balances. Each case builds ClosePeriodTestData, adds journals and ledger balances, and reads the
 * messages. Each mismatch is expected to produce its own message with two-decimal amounts, and an
 * unknown period id to give a single message.
 */
package kd.fi.cas.business.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.ClosePeriodTestData;
import kd.fi.cas.business.helper.ClosePeriodHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

class CheckWithGLPluginTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * The pre-check stores the result under the org and period, and the plugin run right after it
     * picks that result up.
     */
    private static CheckResult preCheckThenRun(ClosePeriodTestData d) throws Throwable {
        ClosePeriodHelper.preCloseCheck(Collections.singletonList(new CheckItemDetail(2L, "4.2-CheckWithGLChecker", "")),
                d.orgId(), d.periodId());
        return new CheckWithGLPlugin().execute(new CheckContext(d.orgId(), d.periodId()));
    }

    @Test
    void passesWhenJournalsAgreeWithTheLedger() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        // Bank: 1000 opening + 500 = 1500. Cash: 200 + 80 − 30 = 250. Both equal the ledger
        // figures, so there is no message.
        d.journal("2024-01-10", 500, 0, false);
        d.cashJournal("2024-01-05", 80, 30);
        d.ledger(250, 1500);

        assertTrue(preCheckThenRun(d).getIsSuccess());
    }

    @Test
    void reportsOneMessagePerDifference() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        d.journal("2024-01-10", 500, 0, false);
        d.cashJournal("2024-01-05", 80, 30);
        // The journals still give 250 and 1500, so both the cash (ledger 260) and the bank (ledger
        // 1400) comparisons fail. The cash message comes first.
        d.ledger(260, 1400);

        CheckResult result = preCheckThenRun(d);

        assertFalse(result.getIsSuccess());
        assertEquals(Arrays.asList("现金日记账（币别：CNY）期末余额250.00与总账期末余额260.00不一致。",
                "银行日记账（币别：CNY）期末余额1500.00与总账期末余额1400.00不一致。"), result.getMessages());
    }

    @Test
    void onlyCashAndBankLedgerAccountsCountPerCurrencyUpToThePeriodEnd() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        // Ledger 200/1000 equals the fixture's openings, so CNY agrees as long as none of the
        // following lines are counted.
        d.ledger(200, 1000);
        // A February journal falls after the period end, and Org B's cash journal belongs to
        // another org; neither counts.
        d.journal("2024-02-01", 999, 0, false);
        ClosePeriodTestData.save("cas_cashjournal", "org", ClosePeriodTestData.save("bos_org", "name", "Org B"), "currency", d.cny,
                "bookdate", ClosePeriodTestData.date("2024-01-03"), "debitamount", 5);
        DynamicObject usd = ClosePeriodTestData.save("bd_currency", "name", "USD");
        DynamicObject receivable = ClosePeriodTestData.save("bd_accountview", "number", "1122");
        // Account 1122 has neither iscash nor isbank, so its balance of 70 is ignored.
        ClosePeriodTestData.save("gl_balance", "org", d.org, "period", d.period, "account", receivable, "currency", d.cny, "endbalance", 70);
        DynamicObject bankAccount = ClosePeriodTestData.save("bd_accountview", "number", "1002.02", "isbank", true);
        // A bank-flagged account in USD has no USD journals, so its journal balance is 0.00
        // against 9.00. That is the only difference reported.
        ClosePeriodTestData.save("gl_balance", "org", d.org, "period", d.period, "account", bankAccount, "currency", usd, "endbalance", 9);

        assertEquals(Collections.singletonList("银行日记账（币别：USD）期末余额0.00与总账期末余额9.00不一致。"), preCheckThenRun(d).getMessages());
    }

    @Test
    void aMissingPeriodIsReported() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        // Period id 42 is never saved, so the GL comparison cannot find the period and reports it.
        ClosePeriodHelper.preCloseCheck(Collections.singletonList(new CheckItemDetail(2L, "4.2-CheckWithGLChecker", "")), d.orgId(), 42L);

        assertEquals(Collections.singletonList("结账期间不存在，无法与总账对账。"),
                new CheckWithGLPlugin().execute(new CheckContext(d.orgId(), 42L)).getMessages());
    }
}
