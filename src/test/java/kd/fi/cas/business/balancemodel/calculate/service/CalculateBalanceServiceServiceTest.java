/*
 * Checks the balance calculation service on raw fi tables: pending bill logs applied by
 * calculateLog, init, anti-init and reset logs applied by doInitOrAntiInit, and full rebuilds by
 * reCalculate. Each test builds a fresh BalanceTestData after StandIn.reset() and then compares
 * whole tables through rows and years.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import static kd.fi.cas.business.balancemodel.BalanceTestData.CASH;
import static kd.fi.cas.business.balancemodel.BalanceTestData.JOURNAL;
import static kd.fi.cas.business.balancemodel.BalanceTestData.rows;
import static kd.fi.cas.business.balancemodel.BalanceTestData.select;
import static kd.fi.cas.business.balancemodel.BalanceTestData.years;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.BalanceTestData;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

class CalculateBalanceServiceServiceTest {

    /**
     * One shared instance from getInstance serves every test.
     */
    private final CalculateBalanceServiceService service = CalculateBalanceServiceService.getInstance();

    private BalanceTestData data;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        data = new BalanceTestData();
    }

    @Test
    void calculateLogAppliesEachPendingLogOnceAndCarriesItForward() throws Exception {
        data.row(JOURNAL, data.bank, data.jan, 100, 0, 0);
        data.row(JOURNAL, data.bank, data.feb, 100, 0, 0);
        data.log("2", data.bank, "2024-01-10", 30, true);
        data.log("2", data.bank, "2024-01-12", 10, false);

        // Run twice: Jan opens 100, the +30 debit and -10 credit close it at 120 with 2 strokes,
        // and Feb opens at 120; the second run changes nothing because both logs were marked done.
        service.calculateLog("2");
        service.calculateLog("2");

        assertEquals("1:100>120 +30-10 #2 | 2:120>120 +0-0 #0", rows(JOURNAL));
        assertEquals("1:100>120 +30-10 | 2:100>120 +0-0", years(JOURNAL));
        assertEquals("[0]", select("SELECT COUNT(*) FROM t_cas_balancelog WHERE fisdo = '0'", "%s").toString());
    }

    @Test
    void calculateLogInsertsNewDimensionsAndNewPeriodsFromTheClosingBefore() throws Exception {
        data.log("1", data.cash, "2024-01-05", 50, true);
        data.log("1", data.cash, "2024-02-05", 20, false);
        data.row(JOURNAL, data.bank, data.jan, 100, 0, 0);
        data.row(JOURNAL, data.bank, data.mar, 100, 0, 0);
        data.log("2", data.bank, "2024-02-01", 40, true);

        // Cash has no rows, so the Jan log creates Jan (0 to 50) and the Feb log creates Feb
        // opening at Jan's 50 and closing at 30, its year columns accumulating to +50-20.
        service.calculateLog("1");
        // The bank log on 1 Feb fills the missing Feb row from Jan's closing 100, closes it at
        // 140, and carries 140 into the stored March opening of 100.
        service.calculateLog("2");

        assertEquals("1:0>50 +50-0 #1 | 2:50>30 +0-20 #1", rows(CASH));
        assertEquals("1:0>50 +50-0 | 2:0>30 +50-20", years(CASH));
        assertEquals("1:100>100 +0-0 #0 | 2:100>140 +40-0 #1 | 3:140>140 +0-0 #0", rows(JOURNAL));
    }

    @Test
    void initSetsTheOpeningAndAntiInitTakesItBack() throws Exception {
        data.row(CASH, data.cash, data.feb, 0, 50, 0);
        data.initLog("1", data.cash, data.jan, "INIT_CASH", 500, 100, 40);

        // The 500 init opens Jan and is carried into Feb, which closes at 500 plus its 50; the Jan
        // year opening is 500 less year debit 100 plus year credit 40, i.e. 440.
        service.doInitOrAntiInit();
        assertEquals("1:500>500 +0-0 #0 | 2:500>550 +50-0 #0", rows(CASH));
        assertEquals("[440>500 +100-40]", select("SELECT fyearstart, fyearbalance, fyearrecamount, fyearpayamount FROM " + CASH
                + " WHERE fmonth = 1", "%s>%s +%s-%s").toString());

        data.initLog("1", data.cash, data.jan, "RECINIT_CASH", -500, -100, -40);
        // The negated RECINIT log takes the same amounts back, leaving only Feb's own 50 of
        // receipts, and no init log stays pending.
        service.doInitOrAntiInit();
        assertEquals("1:0>0 +0-0 #0 | 2:0>50 +50-0 #0", rows(CASH));
        assertEquals("[0]", select("SELECT COUNT(*) FROM t_cas_balancelog_init WHERE fisdo = '0'", "%s").toString());
    }

    @Test
    void resetReplacesTheOpeningAndKeepsTheMovements() throws Exception {
        data.row(JOURNAL, data.bank, data.jan, 100, 30, 0);
        data.row(JOURNAL, data.bank, data.feb, 130, 0, 0);
        data.initLog("2", data.bank, data.jan, "RESET", 200, 0, 0);

        // The RESET opening 200 replaces Jan's 100 but keeps its 30 of receipts, so Jan closes at
        // 230 and Feb opens there; only the reset period is flagged.
        service.doInitOrAntiInit();

        assertEquals("1:200>230 +30-0 #0 | 2:230>230 +0-0 #0", rows(JOURNAL));
        assertEquals("[1:1, 2:0]", select("SELECT fmonth, fisreset FROM " + JOURNAL + " ORDER BY fmonth", "%s:%s").toString());
    }

    /** Recalculation of the org's bank journal balances from 2024-01-01. */
    private RequestBalanceParameter journalParam() {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgIds(Collections.singleton(BalanceTestData.id(data.org)));
        param.setType("2");
        param.setStartDate(BalanceTestData.day("2024-01-01"));
        param.setEndDate(param.getStartDate());
        return param;
    }

    @Test
    void reCalculateRebuildsFromTheJournalsAndDropsTheLogsItCovers() throws Exception {
        data.row(JOURNAL, data.bank, data.jan, 50, 999, 0);
        data.journal("cas_bankjournal", data.bank, "2024-01-10", 100, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-05", 0, 30);
        data.log("2", data.bank, "2024-01-10", 100, true);
        data.log("1", data.cash, "2024-01-10", 7, true);

        // The stored receipts of 999 are discarded and rebuilt from the journals, 50 + 100 = 150
        // in Jan and 150 - 30 = 120 in Feb, keeping the stored Jan opening of 50; the bank log it
        // covers is marked done while the cash log of type 1 stays pending.
        service.reCalculate(journalParam());

        assertEquals("1:50>150 +100-0 #1 | 2:150>120 +0-30 #1", rows(JOURNAL));
        assertEquals("1:50>150 +100-0 | 2:50>120 +100-30", years(JOURNAL));
        assertEquals("[1:0, 2:1]", select("SELECT fbalancetype, fisdo FROM t_cas_balancelog ORDER BY fbalancetype", "%s:%s").toString());
    }

    @Test
    void reCalculateRebuildsAStoredPeriodWithoutJournalsAndReportsAFailedRun() throws Exception {
        data.row(JOURNAL, data.bank, data.jan, 50, 999, 0);
        data.row(JOURNAL, data.bank, data.mar, 1049, 7, 0);
        data.journal("cas_bankjournal", data.bank, "2024-01-10", 100, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-05", 0, 30);
        RequestBalanceParameter param = journalParam();

        // The stored March row (1049 opening, 7 receipts) has no journals, so it is rebuilt from
        // Feb's closing 120 with no movements.
        service.reCalculate(param);
        assertEquals("1:50>150 +100-0 #1 | 2:150>120 +0-30 #1 | 3:120>120 +0-0 #0", rows(JOURNAL));

        data.journal("cas_bankjournal", data.bank, "2024-03-05", 5, 0);
        // the bill log can no longer be read
        DB.execute(BalanceTestData.FI, "DROP TABLE t_cas_balancelog", new Object[0]);
        // The failing run throws, and the March journal of 5 never reaches the table: the rows
        // stay exactly as the first run left them.
        assertThrows(Exception.class, () -> service.reCalculate(param));
        assertEquals("1:50>150 +100-0 #1 | 2:150>120 +0-30 #1 | 3:120>120 +0-0 #0", rows(JOURNAL));
    }
}
