/*
 * Exercises ReportBalanceService for the journal, online-bank and direct-account data sources, by
 * date and by period, over the fixture that ReportTestData builds. byDate and byPeriod fix every
 * argument except source and category. ReportTestData.rows turns a result into sorted strings, and
 * the tests compare those strings. getJournalBalances is checked against the same figures, here
 * returned as BalanceValue objects. Two tests add their own period types and a second org to check
 * how period names, start dates and period ids are derived.
 */
package kd.fi.cas.business.balancemodel.service.report;

import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.day;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.id;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.ids;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.num;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalDataSourceEnum;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

class ReportBalanceServiceTest {

    /**
     * BYDATE and BYPERIOD go in the third argument of getBalances, and BEGINDATE goes in the
     * fourth. BYDATE and BEGINDATE are both 1 but mean different things.
     */
    private static final int BYDATE = 1, BYPERIOD = 2, BEGINDATE = 1;
    private ReportTestData d;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        d = new ReportTestData();
    }

    /**
     * Queries January 2024 by date, so the period ids are null. It covers the cash account, both
     * bank accounts, CNY and the fixture org.
     */
    private DataSet byDate(int source, int category) throws Exception {
        return ReportBalanceService.getInstance().getBalances(source, category, BYDATE, BEGINDATE, day("2024-01-01"),
                day("2024-01-31"), null, null, ids(d.cash), ids(d.b1, d.b2), ids(d.cny), ids(d.org));
    }

    /**
     * Queries a range of periods, so the dates are null. The other filters match byDate.
     */
    private DataSet byPeriod(int source, int category, DynamicObject from, DynamicObject to) throws Exception {
        return ReportBalanceService.getInstance().getBalances(source, category, BYPERIOD, BEGINDATE, null, null, id(from), id(to),
                ids(d.cash), ids(d.b1, d.b2), ids(d.cny), ids(d.org));
    }

    @Test
    void journalByDateGivesBalanceModelFiguresWithNames() throws Exception {
        // Passes only b1 as a bank account, so it expects one cash row and one bank row.
        DataSet ds = ReportBalanceService.getInstance().getBalances(1, 3, BYDATE, BEGINDATE, day("2024-01-01"), day("2024-01-31"),
                null, null, ids(d.cash), ids(d.b1), ids(d.cny), ids(d.org));
        List<String> names = new ArrayList<>();
        // Reads a copy so that ds itself is left for the rows check below.
        for (Row r : ds.copy()) {
            names.add(r.getString("ftype") + " " + r.getString("facctname") + "/" + r.getString("facctshortname") + "/"
                    + r.getString("facctnumber") + "/" + r.getString("fbankname") + "/" + r.getString("frptbanktype") + " "
                    + r.getString("forgname") + " " + r.getString("fcurrencyname") + " " + r.getString("fsign") + num(r.get("famtdecimal"))
                    + " " + r.getLong("fperiod"));
        }
        names.sort(null);
        // The cash row has empty bank name and bank type. famtdecimal 2 and the ¥ sign come from
        // the CNY record. fperiod is 0 because the query is by date.
        assertEquals(Arrays.asList("1 Petty cash/Petty cash/C01// Org East CNY ¥2 0",
                "2 East Payroll/Payroll/6222-001/First Bank/Commercial Org East CNY ¥2 0"), names);
        // By date, both rows repeat the fixture's January journal balances. The year figures equal
        // the month figures because the fixture stores them that way.
        assertEquals(Arrays.asList("2024-01-01 East Payroll: 5000 +1000 -300 y 5000 +1000 -300",
                "2024-01-01 Petty cash: 1000 +500 -200 y 1000 +500 -200"), rows(ds));
    }

    @Test
    void journalByPeriodThroughQueryParamGivesOneRowPerPeriod() throws Exception {
        // This query object matches a positional call. No bank account ids are set, so only the
        // cash account appears.
        BalanceQueryParam param = new BalanceQueryParam();
        param.setDataSource(BalDataSourceEnum.JOURNAL);
        param.setBalanceType(CategoryEnum.CASH);
        param.setTimeType(TimeTypeEnum.BYPERIOD);
        param.setBalanceQueryType(BalanceQueryType.BEGINDATE);
        param.setPeriodFrom(id(d.jan));
        param.setPeriodTo(id(d.feb));
        param.setCashAcctIds(ids(d.cash));
        param.setCurrencyIds(ids(d.cny));
        param.setOrgIds(ids(d.org));
        DataSet ds = ReportBalanceService.getInstance().getBalances(param);
        List<Long> periods = new ArrayList<>();
        ds.copy().forEach(r -> periods.add(r.getLong("fperiod")));
        periods.sort(null);
        assertEquals(Arrays.asList(id(d.jan), id(d.feb)), periods);
        // February opens at 1300, which is 1000+500-200 carried from January. It has no movements
        // of its own, and its year figures stay at January's totals.
        assertEquals(Arrays.asList("2024.01 Petty cash: 1000 +500 -200 y 1000 +500 -200",
                "2024.02 Petty cash: 1300 +0 -0 y 1000 +500 -200"), rows(ds));
    }

    @Test
    void onlineBankByDateTakesLatestSnapshotBeforeStartAndBankCreditsAsReceipts() throws Exception {
        // The opening 8000 is the 2023-12-31 snapshot, the latest one before the start date. The
        // bank credit of 1000 on January 10 counts as +1000 received, and the debit of 400 on
        // January 20 as -400. Year figures are zero by date.
        assertEquals(Arrays.asList("2024-01-01 East Main: 8000 +1000 -400 y 0 +0 -0"), rows(byDate(2, 2)));
    }

    @Test
    void onlineBankByPeriodUpToTheLastPeriodAddsYearFigures() throws Exception {
        // March is the last period defined: the period walk ends there instead of failing.
        assertEquals(Arrays.asList("2024.02 East Main: 8600 +200 -0 y 8000 +1200 -400",
                "2024.03 East Main: 8600 +0 -0 y 8000 +1200 -400"), rows(byPeriod(2, 2, d.feb, d.mar)));
    }

    @Test
    void directAccountsByDateTakeDirectOnesFromBankStatementsAndTheRestFromJournals() throws Exception {
        // b2, whose finorgtype is "1", is read from the bank-statement tables. b1 and the cash
        // account are read from journal balances.
        assertEquals(Arrays.asList("2024-01-01 East Main: 8000 +1000 -400 y 0 +0 -0",
                "2024-01-01 East Payroll: 5000 +1000 -300 y 5000 +1000 -300",
                "2024-01-01 Petty cash: 1000 +500 -200 y 1000 +500 -200"), rows(byDate(3, 3)));
    }

    @Test
    void directAccountsByPeriod() throws Exception {
        // Category 2 yields no petty-cash rows. January is the first period, so East Main's year
        // figures equal its month figures.
        assertEquals(Arrays.asList("2024.01 East Main: 8000 +1000 -400 y 8000 +1000 -400",
                "2024.01 East Payroll: 5000 +1000 -300 y 5000 +1000 -300",
                "2024.02 East Main: 8600 +200 -0 y 8000 +1200 -400",
                "2024.02 East Payroll: 5700 +0 -0 y 5000 +1000 -300"), rows(byPeriod(3, 2, d.jan, d.feb)));
    }

    @Test
    void journalBalancesGiveTheSameFiguresAsValues() throws Exception {
        List<String> values = new ArrayList<>();
        // Type 1 is the cash balance and type 2 the bank balance, as the fixture stores them.
        for (BalanceValue v : ReportBalanceService.getInstance().getJournalBalances(2, 3, BYPERIOD, BEGINDATE, null, null,
                id(d.jan), id(d.feb), ids(d.cash), ids(d.b1), ids(d.cny), ids(d.org))) {
            values.add(v.getPeriodName() + " " + v.getPeriodId().equals(id(d.jan)) + " " + v.getType() + " " + num(v.getMonthStart())
                    + " +" + num(v.getRevenueAmount()) + " -" + num(v.getPayAmount()) + " y " + num(v.getYearStart()) + " +"
                    + num(v.getYearRecAmount()) + " -" + num(v.getYearPayAmount()));
        }
        values.sort(null);
        // The period-id check is true only for the January values. February carries January's
        // closing balance, for example 5000+1000-300=5700.
        assertEquals(Arrays.asList("2024.01 true 1 1000 +500 -200 y 1000 +500 -200", "2024.01 true 2 5000 +1000 -300 y 5000 +1000 -300",
                "2024.02 false 1 1300 +0 -0 y 1000 +500 -200", "2024.02 false 2 5700 +0 -0 y 5000 +1000 -300"), values);
    }

    @Test
    void unknownDataSourceGivesAnEmptySetWithTheNameColumns() throws Exception {
        // Source 9 matches no data source. The result is empty but still carries the name columns
        // listed below.
        DataSet ds = byDate(9, 3);
        assertEquals(Arrays.asList("year", "fcurrencyname", "famtdecimal", "fsign", "facctname", "facctshortname", "facctnumber",
                "facctpurpose", "facctstyle", "faccttype", "fbankname", "frptbanktype", "forgname"),
                Arrays.asList(ds.getRowMeta().getFieldNames()));
        assertFalse(ds.hasNext());
    }

    @Test
    void periodNameIsTheCalendarYearOfAPeriodStartingInLateDecember() throws Exception {
        // Period 12 of this 4-4-5 type runs from 2024-12-30 to 2025-01-26, yet the expected period
        // name is 2024.12.
        DynamicObject type = ReportTestData.save("bd_periodtype", "name", "4-4-5");
        ReportTestData.period(type, 2024, 1, "2024-01-01", "2024-01-28");
        DynamicObject p12 = ReportTestData.period(type, 2024, 12, "2024-12-30", "2025-01-26");
        // This credit of 50 falls inside period 12. It shows as +50, and the year receipts grow
        // from 1200 to 1250.
        ReportTestData.save("bei_transdetail", "company", d.org, "accountbank", d.b2, "currency", d.cny, "bizdate", day("2025-01-02"),
                "debitamount", ReportTestData.amt(0), "creditamount", ReportTestData.amt(50));
        assertEquals(Arrays.asList("2024.12 East Main: 8600 +50 -0 y 8000 +1250 -400"), rows(byPeriod(2, 2, p12, p12)));
        DynamicObject west = ReportTestData.save("bos_org", "name", "Org West");
        // The West org is initialised at period 12 and has its own cash journal balance. It is
        // read through source 1, category 1, with no bank ids.
        ReportTestData.save("cas_cashmgtinit", "org", west, "currentperiod", p12, "isfinishinit", true);
        d.journalBalance(west, p12, "1", "accountcash", d.cash, 100, 20, 0);
        assertEquals(Arrays.asList("2024.12 Petty cash: 100 +20 -0 y 100 +20 -0"), rows(ReportBalanceService.getInstance().getBalances(1, 1,
                BYPERIOD, BEGINDATE, null, null, id(p12), id(p12), ids(d.cash), null, ids(d.cny), ids(west))));
    }

    @Test
    void periodIdsAndStartsFollowFiscalPeriodsThatStartInApril() throws Exception {
        DynamicObject type = ReportTestData.save("bd_periodtype", "name", "April year");
        // Periods that start in April. Both queries below are expected to give each row its
        // period's begin date as fstartdate and that period's id as fperiod.
        DynamicObject p1 = ReportTestData.period(type, 2024, 1, "2024-04-01", "2024-04-30");
        DynamicObject p2 = ReportTestData.period(type, 2024, 2, "2024-05-01", "2024-05-31");
        DynamicObject west = ReportTestData.save("bos_org", "name", "Org West");
        ReportTestData.save("cas_cashmgtinit", "org", west, "currentperiod", p1, "isfinishinit", true);
        d.journalBalance(west, p1, "1", "accountcash", d.cash, 100, 20, 0);
        List<String> rows = new ArrayList<>();
        for (DataSet ds : Arrays.asList(byPeriod(2, 2, p1, p2), ReportBalanceService.getInstance().getBalances(1, 1, BYPERIOD,
                BEGINDATE, null, null, id(p1), id(p2), ids(d.cash), null, ids(d.cny), ids(west)))) {
            ds.forEach(r -> rows.add(new SimpleDateFormat("MM-dd").format(r.getDate("fstartdate")) + " " + r.getString("facctname")
                    + (r.getLong("fperiod") == id(p1) ? " p1" : r.getLong("fperiod") == id(p2) ? " p2" : " none")));
        }
        rows.sort(null);
        assertEquals(Arrays.asList("04-01 East Main p1", "04-01 Petty cash p1", "05-01 East Main p2", "05-01 Petty cash p2"), rows);
    }
}
