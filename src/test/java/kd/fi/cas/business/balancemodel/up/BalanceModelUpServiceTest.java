/*
 * Tests the upgrade that moves old cas_journalbalance records into the balance-model table JOURNAL
 * and recomputes later periods from journal entries. The upgrade is run through
 * HisBalanceModelUpService.afterExecuteSqlWithResult and BalanceModelUpService.doUpgrade. setUp
 * stores a January bank balance of 100 with a debit of 30, a raw T_CAS_JournalBalance row for the
 * org, and bank journal entries in January and February. After each run, tests compare the
 * progress rows from upgrades and the contents of JOURNAL.
 */
package kd.fi.cas.business.balancemodel.up;

import static kd.fi.cas.business.balancemodel.BalanceTestData.FI;
import static kd.fi.cas.business.balancemodel.BalanceTestData.JOURNAL;
import static kd.fi.cas.business.balancemodel.BalanceTestData.id;
import static kd.fi.cas.business.balancemodel.BalanceTestData.obj;
import static kd.fi.cas.business.balancemodel.BalanceTestData.rows;
import static kd.fi.cas.business.balancemodel.BalanceTestData.save;
import static kd.fi.cas.business.balancemodel.BalanceTestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.BalanceTestData;
import kd.fi.cas.helper.MutexServiceHelper;

class BalanceModelUpServiceTest {

    private BalanceTestData data;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        data = new BalanceTestData();
        // monthbalance 130 is 100 + 30 - 0. The year figures repeat the month figures.
        save(obj("cas_journalbalance", "org", data.org, "accountbank", data.bank, "currency", data.currency, "type", "2", "period", data.jan,
                "monthstart", new BigDecimal("100"), "monthdebit", new BigDecimal("30"), "monthcredit", BigDecimal.ZERO,
                "monthbalance", new BigDecimal("130"), "yearstart", new BigDecimal("100"), "yearbalance", new BigDecimal("130"),
                "yeardebit", new BigDecimal("30"), "yearcredit", BigDecimal.ZERO));
        // A raw row with only an id, the org and type "2".
        DB.execute(FI, "INSERT INTO T_CAS_JournalBalance (fid, forgid, ftype) VALUES (?, ?, ?)", new Object[]{1L, id(data.org), "2"});
        // The January entry matches the stored debit of 30. The February entry of 10 drives the
        // recomputed February row.
        data.journal("cas_bankjournal", data.bank, "2024-01-10", 30, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-10", 10, 0);
    }

    private static List<String> upgrades() {
        // Each progress row reads ftype:fstatus:fcomebalance, ordered by type and then
        // fcomebalance.
        return select("SELECT ftype, fstatus, fcomebalance FROM t_cas_balance_upgrade ORDER BY ftype, fcomebalance", "%s:%s:%s");
    }

    @Test
    void upgradeMovesTheOldBalancesAndRecalculatesFromTheLastPeriod() {
        // Turned on before the run. The last test shows that without it nothing is recorded or
        // moved.
        BalanceTestData.useBalanceModel();
        DynamicObject org2 = save(obj("bos_org", "name", "org2"));
        save(obj("cas_cashmgtinit", "org", org2, "currentperiod", data.jan, "isfinishinit", true));

        assertTrue(new HisBalanceModelUpService().afterExecuteSqlWithResult("1.0", "cas", "fi", "balance.sql").isSuccess());

        // January is carried over as 100>130 +30-0. February is recomputed from January's closing
        // 130 plus its debit of 10, giving 140.
        assertEquals("1:100>130 +30-0 #1 | 2:130>140 +10-0 #1", rows(JOURNAL));
        // The moved January row is flagged 1 and the recomputed February row 0.
        assertEquals("[1:1, 2:0]", select("SELECT fmonth, fisupgrade FROM " + JOURNAL + " ORDER BY fmonth", "%s:%s").toString());
        assertEquals("[1:2:0, 1:2:0, 2:2:0, 2:2:1]", upgrades().toString());
    }

    @Test
    void aBalanceAlreadyInTheNewTableIsNotInsertedAgain() {
        BalanceTestData.useBalanceModel();
        // January is already in JOURNAL before the run. Afterwards each month appears exactly
        // once.
        data.row(JOURNAL, data.bank, data.jan, 100, 30, 0);

        assertTrue(new HisBalanceModelUpService().afterExecuteSqlWithResult("1.0", "cas", "fi", "balance.sql").isSuccess());

        assertEquals("[1, 2]", select("SELECT fmonth FROM " + JOURNAL + " ORDER BY fmonth", "%s").toString());
    }

    @Test
    void aFailedBalanceInsertFailsTheUpgradeAndTheOrgMovesOnTheNextRun() {
        BalanceTestData.useBalanceModel();
        // a row already stored under the old balance's id makes the insert of its page fail
        long oldId = id(BusinessDataServiceHelper.load("cas_journalbalance", "id", null)[0]);
        DB.execute(FI, "INSERT INTO " + JOURNAL + " (FID) VALUES (?)", new Object[]{oldId});

        assertFalse(new HisBalanceModelUpService().afterExecuteSqlWithResult("1.0", "cas", "fi", "balance.sql").isSuccess());
        // After the failed run the org's progress row reads 2:0:1, and the successful test's reads
        // 2:2:1.
        assertEquals("[1:2:0, 2:0:1]", upgrades().toString());

        // Emptying JOURNAL removes the clashing row. The next run then succeeds and gives the same
        // figures as a clean upgrade.
        DB.execute(FI, "DELETE FROM " + JOURNAL, new Object[0]);
        assertTrue(new HisBalanceModelUpService().afterExecuteSqlWithResult("1.0", "cas", "fi", "balance.sql").isSuccess());
        assertEquals("1:100>130 +30-0 #1 | 2:130>140 +10-0 #1", rows(JOURNAL));
    }

    @Test
    void aLockedOrgWaitsForTheNextRunAndNothingMovesWithoutTheBalanceModel() throws Exception {
        // Maps the org to January. doUpgrade gets a fresh copy of the key set together with the
        // map.
        Map<Long, DynamicObject> periods = Collections.singletonMap(id(data.org), data.jan);
        // The balance model is still off here, so this call records no progress row.
        new BalanceModelUpService().doUpgrade("2", new HashSet<>(periods.keySet()), periods);
        assertEquals("[]", upgrades().toString());

        BalanceTestData.useBalanceModel();
        // The test holds this per-org lock itself. doUpgrade still writes a progress row but moves
        // no balance.
        List<String> lock = Collections.singletonList("BALANCEUPGRADE_" + id(data.org));
        MutexServiceHelper.batchRequest(lock, "fi-cas-business", "upgradeBalance");
        new BalanceModelUpService().doUpgrade("2", new HashSet<>(periods.keySet()), periods);
        assertEquals("[2:0:1]", upgrades().toString());
        assertEquals("", rows(JOURNAL));

        // Once the lock is released, the same call finishes. The progress row changes to 2:2:1 and
        // both months appear in JOURNAL.
        MutexServiceHelper.batchRelease(lock, "fi-cas-business", "upgradeBalance");
        new BalanceModelUpService().doUpgrade("2", new HashSet<>(periods.keySet()), periods);
        assertEquals("[2:2:1]", upgrades().toString());
        assertEquals("1:100>130 +30-0 #1 | 2:130>140 +10-0 #1", rows(JOURNAL));
    }
}
