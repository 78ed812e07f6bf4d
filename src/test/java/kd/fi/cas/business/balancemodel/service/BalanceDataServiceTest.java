/*
 * Checks what BalanceDataService.getBalances returns: period and date balances from the new tables
 * once the balance model is enabled, old journal-balance records topped up from journals, bank
 * statements, online-bank data, and the error raised on a bad request. setUp books two February
 * bank journals, a debit of 20 on the 10th and a credit of 5 on the 18th, which several tests
 * read. query sends one request and renders each result as "month:opening>balance
 * +receipts-payments", sorted.
 */
package kd.fi.cas.business.balancemodel.service;

import static kd.fi.cas.business.balancemodel.BalanceTestData.JOURNAL;
import static kd.fi.cas.business.balancemodel.BalanceTestData.day;
import static kd.fi.cas.business.balancemodel.BalanceTestData.id;
import static kd.fi.cas.business.balancemodel.BalanceTestData.obj;
import static kd.fi.cas.business.balancemodel.BalanceTestData.save;
import static kd.fi.cas.business.balancemodel.BalanceTestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.BalanceTestData;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;

class BalanceDataServiceTest {

    private BalanceTestData data;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        data = new BalanceTestData();
        data.journal("cas_bankjournal", data.bank, "2024-02-10", 20, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-18", 0, 5);
    }

    private String query(String type, String start, String end, boolean byPeriod, BalanceQueryType queryType) throws Exception {
        return query(Collections.singleton(id(data.org)), type, start, end, byPeriod, queryType);
    }

    private String query(Set<Long> orgIds, String type, String start, String end, boolean byPeriod, BalanceQueryType queryType)
            throws Exception {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setType(type);
        param.setOrgIds(orgIds);
        param.setStartDate(day(start));
        param.setEndDate(day(end));
        param.setQueryByPeriod(byPeriod);
        List<String> rows = new ArrayList<>();
        for (ResponseBalances row : BalanceDataService.getInstance().getBalances(Collections.singletonList(param), queryType)) {
            Balance b = row.getBalance();
            // %tm prints the start date's two-digit month, and text() writes nulls as "null", so
            // missing figures show in the string.
            rows.add(String.format("%tm:%s>%s +%s-%s", row.getStartDate(), text(b.getMonthStart()), text(b.getMonthBalance()),
                    text(b.getRevenueAmount()), text(b.getPayAmount())));
        }
        // Sorting makes the result independent of the order the service returns rows in.
        Collections.sort(rows);
        return String.join(" | ", rows);
    }

    @Test
    void newModelGivesThePeriodsAndTheBalancesAtADate() throws Exception {
        BalanceTestData.useBalanceModel();
        data.row(JOURNAL, data.bank, data.jan, 100, 30, 0);

        // By period, Jan is the stored row and Feb and Mar open and close at its 130 with no
        // movements.
        assertEquals("01:100>130 +30-0 | 02:130>130 +0-0 | 03:130>130 +0-0", query("2", "2024-01-01", "2024-03-31", true, BalanceQueryType.BEGINDATE));
        // At 15 Feb the opening adds the 20 booked on the 10th, 130 + 20 = 150, while the balance
        // column keeps the stored 130.
        assertEquals("02:150>130 +0-0", query("2", "2024-02-15", "2024-02-20", false, BalanceQueryType.BEGINDATE));
        // With ENDDATE the opening runs to 20 Feb and also takes off the 5 of the 18th: 150 - 5 =
        // 145.
        assertEquals("02:145>130 +0-0", query("2", "2024-02-15", "2024-02-20", false, BalanceQueryType.ENDDATE));
        // The movements after the opening date come back as a row of their own, opening at nothing.
        assertEquals("02:150>130 +0-0 | 02:null>null +0-5", query("2", "2024-02-15", "2024-02-20", false, BalanceQueryType.BEGINDATE_ENDOCCUR));
    }

    @Test
    void aDateQueryOverMoreThanAYearGivesThePeriodOfItsStartDateOnly() throws Exception {
        BalanceTestData.useBalanceModel();
        // The only stored row is February 2023, 100>130; the result keeps its 100 opening and none
        // of the 2024 journals.
        data.row(JOURNAL, data.bank, data.period(2023, 2), 100, 30, 0);

        // The February of the next year opens on the same month-day but lies after the query date.
        assertEquals("02:100>130 +0-0", query("2", "2023-02-15", "2024-02-20", false, BalanceQueryType.BEGINDATE));
    }

    @Test
    void orgsWithoutAPeriodTypeDoNotStopAQueryWithNoStoredBalances() throws Exception {
        BalanceTestData.useBalanceModel();
        // An org that has not started the cash system (no init bill, so no period type); its low id puts it first among the orgs.
        DynamicObject newOrg = save(obj("bos_org", "id", 1L, "name", "new org"));

        // The new org yields nothing, and the fixture org's row opens at the 20 of 10 Feb with all
        // stored figures null, as it has no stored row.
        assertEquals("02:20>null +null-null", query(new TreeSet<>(Arrays.asList(id(newOrg), id(data.org))), "2", "2024-02-15",
                "2024-02-20", false, BalanceQueryType.BEGINDATE));
    }

    @Test
    void statementCreditsAreReceiptsAndDebitsPayments() throws Exception {
        BalanceTestData.useBalanceModel();
        data.row(BalanceTestData.STATE, data.bank, data.feb, 4000, 700, 100);
        data.journal("cas_bankstatement", data.bank, "2024-02-03", 0, 700);
        data.journal("cas_bankstatement", data.bank, "2024-02-05", 100, 0);

        // Statement credits count as receipts: 4000 + 700 - 100 = 4600 by 10 Feb, and 29 Feb gives
        // the same since nothing is booked after the 5th; the stored balance is also 4600.
        assertEquals("02:4600>4600 +0-0", query("3", "2024-02-10", "2024-02-20", false, BalanceQueryType.BEGINDATE));
        assertEquals("02:4600>4600 +0-0", query("3", "2024-02-10", "2024-02-29", false, BalanceQueryType.ENDDATE));
    }

    @Test
    void oldModelTopsUpThePeriodsAfterTheLastStoredOne() throws Exception {
        data.journal("cas_bankjournal", data.bank, "2024-03-05", 0, 5);
        // No useBalanceModel here, so this old cas_journalbalance record supplies January.
        save(obj("cas_journalbalance", "org", data.org, "accountbank", data.bank, "currency", data.currency, "type", "2", "period", data.jan,
                "monthstart", new BigDecimal("100"), "monthdebit", new BigDecimal("30"), "monthcredit", BigDecimal.ZERO,
                "monthbalance", new BigDecimal("130"), "yearstart", new BigDecimal("100"), "yearbalance", new BigDecimal("130"),
                "yeardebit", new BigDecimal("30"), "yearcredit", BigDecimal.ZERO));

        // Feb and Mar are computed from the journals after the stored period: 130 + 20 - 5 = 145,
        // then 145 - 5 = 140 from the 5 Mar credit.
        assertEquals("01:100>130 +30-0 | 02:130>145 +20-5 | 03:145>140 +0-5", query("2", "2024-01-01", "2024-03-31", true, BalanceQueryType.BEGINDATE));
    }

    @Test
    void onlineBankDataOpensAtTheSnapshotPlusTheBankMovements() throws Exception {
        save(obj("bei_bankbalance", "company", data.org, "accountbank", data.bank, "currency", data.currency, "amount", new BigDecimal("1000"),
                "bizdate", day("2024-02-01")));
        save(obj("bei_transdetail", "billno", "T1", "company", data.org, "accountbank", data.bank, "currency", data.currency,
                "debitamount", BigDecimal.ZERO, "creditamount", new BigDecimal("200"), "bizdate", day("2024-02-10")));

        // The snapshot of 1000 on 1 Feb plus the credit of 200 on 10 Feb gives the 1200 opening on
        // 15 Feb; the balance column keeps the 1000 snapshot.
        assertEquals("02:1200>1000 +0-0", query(BalanceType.BEI.getValue(), "2024-02-15", "2024-02-20", false, BalanceQueryType.BEGINDATE));
        // A type code read from a request is an equal string, not the enum's own one.
        assertEquals("02:1200>1000 +0-0", query(new String("10"), "2024-02-15", "2024-02-20", false, BalanceQueryType.BEGINDATE));
    }

    @Test
    void aFailedQueryReportsTheTraceId() {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setType("2");
        // Without orgs or dates the request fails; the KDBizException message has to carry the
        // current request's trace id.
        KDBizException e = assertThrows(KDBizException.class,
                () -> BalanceDataService.getInstance().getBalances(Collections.singletonList(param), BalanceQueryType.BEGINDATE));
        assertTrue(e.getMessage().contains(RequestContext.get().getTraceId()));
    }
}
