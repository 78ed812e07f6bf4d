/*
 * Drives FinishInitPreCheck for one org through a CasCheckContext and inspects the CheckResult.
 * The cases cover a decision cached under the org id in the finalCheckOutRegion cache, unfinished
 * reconciliation init, final-checkout records, orgs without reconciliation, a missing
 * cash-management current period, and which journal and statement lines adjust the balances. A
 * last case runs two orgs at once to show that each result keeps its own messages.
 */
package kd.fi.cas.business.closeperiod;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

class FinishInitPreCheckTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * Only the org id is set on the context, so the pre-check must find the period and accounts
     * from the saved records alone.
     */
    private static CheckResult check(ClosePeriodTestData d) {
        CasCheckContext context = new CasCheckContext();
        context.setOrgId(d.orgId());
        return FinishInitPreCheck.getInstance().check(context);
    }

    /** Books whose adjusted balances differ: a statement line marked matched has no journal. */
    private static ClosePeriodTestData unbalanced() {
        ClosePeriodTestData d = new ClosePeriodTestData();
        d.statement("2024-01-10", 0, 500, true);
        return d;
    }

    @Test
    void aCachedFinalCheckoutMessageDecidesOnce() {
        ClosePeriodTestData d = unbalanced();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("finalCheckOutRegion");
        // A non-empty cached text is returned as the only message instead of running the check.
        cache.put(String.valueOf(d.orgId()), "org is being checked out");
        assertEquals(Collections.singletonList("org is being checked out"), check(d).getMessages());

        // An empty cached value makes the first check pass even though the books are unbalanced.
        // The entry is then used up, so the second check computes the real result and fails.
        cache.put(String.valueOf(d.orgId()), "");
        assertTrue(check(d).getIsSuccess());
        assertFalse(check(d).getIsSuccess());
    }

    @Test
    void anUnfinishedInitFails() {
        ClosePeriodTestData d = new ClosePeriodTestData();
        d.recInit.set("isfinishinit", false);
        ClosePeriodTestData.save(d.recInit);

        CheckResult result = check(d);

        assertFalse(result.getIsSuccess());
        // Only the fixed opening of the message is compared; the rest names the org and accounts.
        assertTrue(result.getMessages().get(0).startsWith("当前结账期间已启用银企对账"), result.toString());
    }

    @Test
    void aFinalCheckoutDecidesWhetherTheReconciliationCounts() {
        ClosePeriodTestData d = unbalanced();
        // A final checkout with status 2 and no balance adjustment lets the unbalanced books pass.
        // Once only a status 3 record is left, the reconciliation counts again and the check
        // fails.
        ClosePeriodTestData.save("cas_finalcheckout", "org", d.org, "checkoutstatus", "2", "isbalanceadjust", false);
        assertTrue(check(d).getIsSuccess());

        ClosePeriodTestData.save("cas_finalcheckout", "org", d.org, "checkoutstatus", "3", "isbalanceadjust", false);
        DeleteServiceHelper.delete("cas_finalcheckout", new QFilter[]{new QFilter("checkoutstatus", "=", "2")});
        assertFalse(check(d).getIsSuccess());
    }

    @Test
    void anOrgWithoutReconciliationPasses() {
        ClosePeriodTestData d = unbalanced();
        // Without the cas_rec_edc record the org has no reconciliation, so the unbalanced
        // statement is not looked at.
        DeleteServiceHelper.delete("cas_rec_edc", new QFilter[]{new QFilter("org", "=", d.orgId())});

        assertTrue(check(d).getIsSuccess());
    }

    @Test
    void aMissingCurrentPeriodIsReported() {
        ClosePeriodTestData d = new ClosePeriodTestData();
        // Clearing currentperiod on the cash-management init gives exactly the single
        // empty-current-period message.
        d.cashInit.set("currentperiod", null);
        ClosePeriodTestData.save(d.cashInit);

        assertEquals(Collections.singletonList("出纳系统当前期间为空。"), check(d).getMessages());
    }

    @Test
    void theReconciliationAdjustsEachSideByTheOtherSidesUnmatchedItemsOnly() {
        ClosePeriodTestData d = new ClosePeriodTestData();
        // The 500 pair is matched on both sides. The unmatched 300 journal credit and 20 statement
        // debit are each offset by the other side's adjustment, so the books balance.
        d.journal("2024-01-10", 500, 0, true);
        d.statement("2024-01-10", 0, 500, true);
        d.journal("2024-01-20", 0, 300, false);
        d.statement("2024-01-25", 20, 0, false);
        // matched lines that must not count: before the reconciliation start, after the period end, another org's journal
        d.statement("2023-12-29", 60, 0, true);
        d.journal("2024-02-01", 999, 0, true);
        ClosePeriodTestData.save("cas_bankjournal", "org", ClosePeriodTestData.save("bos_org", "name", "Org B"), "accountbank", d.bank,
                "currency", d.cny, "bookdate", ClosePeriodTestData.date("2024-01-15"), "debitamount", new BigDecimal("7"), "ischeck", true);
        // The supplier re-runs check only to show the messages when the assertion fails.
        assertTrue(check(d).getIsSuccess(), () -> String.valueOf(check(d).getMessages()));

        // A matched 40 with no matching journal leaves an amount that nothing offsets, so the
        // check fails.
        d.statement("2024-01-26", 40, 0, true);
        assertFalse(check(d).getIsSuccess());
    }

    @Test
    void checksOfTwoOrgsRunningAtTheSameTimeEachKeepTheirOwnResult() throws Exception {
        ClosePeriodTestData unbalanced = unbalanced();
        ClosePeriodTestData noPeriod = new ClosePeriodTestData();
        noPeriod.cashInit.set("currentperiod", null);
        ClosePeriodTestData.save(noPeriod.cashInit);
        // The barrier releases both tasks together in each of the 200 rounds, so the two checks
        // overlap as often as possible.
        CyclicBarrier start = new CyclicBarrier(2);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 200; i++) {
                Future<CheckResult> first = pool.submit(() -> {
                    start.await();
                    return check(unbalanced);
                });
                Future<CheckResult> second = pool.submit(() -> {
                    start.await();
                    return check(noPeriod);
                });
                // The first org must see only the unbalanced message and the second only the
                // empty-period message. Any mixing of their results fails the named run.
                assertTrue(String.valueOf(first.get().getMessages()).contains("余额调节表调整后余额不平"), "run " + i);
                assertEquals(Collections.singletonList("出纳系统当前期间为空。"), second.get().getMessages(), "run " + i);
            }
        } finally {
            pool.shutdown();
        }
    }
}
