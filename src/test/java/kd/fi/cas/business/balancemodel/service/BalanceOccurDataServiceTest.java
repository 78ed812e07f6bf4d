/*
 * Checks that BalanceOccurDataService reads journal entries and online-bank transaction details
 * for one org in February 2024, then sums them per dimension. Each test rebuilds the shared
 * BalanceTestData. The test makes two requests with param, passes them together to
 * buildOccurDatas, and hands the first two results to sumOccurDatas.
 */
package kd.fi.cas.business.balancemodel.service;

import static kd.fi.cas.business.balancemodel.BalanceTestData.day;
import static kd.fi.cas.business.balancemodel.BalanceTestData.id;
import static kd.fi.cas.business.balancemodel.BalanceTestData.obj;
import static kd.fi.cas.business.balancemodel.BalanceTestData.save;
import static kd.fi.cas.business.balancemodel.BalanceTestData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StandIn;
import kd.fi.cas.business.balancemodel.BalanceTestData;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;

class BalanceOccurDataServiceTest {

    private BalanceTestData data;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        data = new BalanceTestData();
    }

    /**
     * Builds a request of the given type code for the fixture's only org, covering 2024-02-01 to
     * 2024-02-29. The test passes "2" and "10". The expected output holds both JOURNAL and BEI
     * rows, so between them these two codes reach both sources.
     */
    private RequestBalanceParameter param(String type) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setType(type);
        param.setOrgIds(Collections.singleton(id(data.org)));
        param.setStartDate(day("2024-02-01"));
        param.setEndDate(day("2024-02-29"));
        return param;
    }

    @Test
    void movementsAreReadPerBillAndSummedPerDimension() {
        // Only the two in-range bank journal entries reach the expected rows. The January 31 entry
        // falls before the start date. The cash journal entry dated February 11 does not appear in
        // the results for these two type codes.
        data.journal("cas_bankjournal", data.bank, "2024-01-31", 1, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-10", 20, 0);
        data.journal("cas_bankjournal", data.bank, "2024-02-29", 0, 5);
        data.journal("cas_cashjournal", data.cash, "2024-02-11", 7, 0);
        save(obj("bei_transdetail", "billno", "T1", "company", data.org, "accountbank", data.bank, "currency", data.currency,
                "debitamount", new BigDecimal("3"), "creditamount", new BigDecimal("200"), "bizdate", day("2024-02-10")));

        BalanceOccurDataService service = BalanceOccurDataService.getInstance();
        List<OccurDataInfo> occurs = service.buildOccurDatas(Arrays.asList(param("2"), param("10")));
        List<String> rows = new ArrayList<>();
        for (OccurDataInfo o : occurs) {
            rows.add(o.getType() + ":" + text(o.getDebitamount()) + "-" + text(o.getCreditamount()));
        }
        // Online-bank details come with debit and credit swapped.
        assertEquals("[JOURNAL:20-0, JOURNAL:0-5, BEI:200-3]", rows.toString());

        // subList(0, 2) keeps the two journal rows. Their sum is 20+0=20 debit, 0+5=5 credit and a
        // count of 2. Taking the first map value assumes both rows share one dimension key, so the
        // map has a single entry.
        OccurDataInfo sum = service.sumOccurDatas(occurs.subList(0, 2)).values().iterator().next();
        assertEquals("20-5#2", text(sum.getDebitamount()) + "-" + text(sum.getCreditamount()) + "#" + sum.getCount());
    }
}
