package kd.fi.cas.business.service;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.AreaAData;

class BalanceCalculateServiceTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    @Test
    void adjustsEachSideByTheOtherSidesUnmatchedItems() {
        AreaAData d = new AreaAData();
        d.journal("2024-01-10", 500, 0, true);
        d.statement("2024-01-10", 500, 0, true);
        d.journal("2024-01-20", 0, 300, false);
        d.statement("2024-01-25", 0, 20, false);
        // received before reconciliation started: in the statement opening, still unmatched
        d.statement("2023-12-29", 60, 0, false);
        // after the period end, and another org's journal on the same account
        d.journal("2024-02-01", 999, 0, false);
        d.statement("2024-02-01", 999, 0, false);
        AreaAData.save("cas_bankjournal", "org", AreaAData.save("bos_org", "name", "Org B"), "accountbank", d.bank,
                "currency", d.cny, "bookdate", AreaAData.date("2024-01-15"), "debitamount", new BigDecimal("7"));

        BalanceCalculateService service = new BalanceCalculateService();
        service.setOrgList(Collections.singletonList(d.orgId()));
        service.setOrgDynamic(Collections.singletonMap(d.orgId(), null));
        List<DynamicObject> rows = service.calc();

        assertTrue(service.getErrorMsgs().isEmpty());
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(d.orgId(), row.getDynamicObject("org").getLong("id"));
        assertEquals(d.bank.getLong("id"), row.getLong("bankaccount_id"));
        assertEquals(d.cny.getLong("id"), row.getLong("currency_id"));
        assertEquals(0, new BigDecimal("1200").compareTo(row.getBigDecimal("journalamt")));
        assertEquals(0, new BigDecimal("1480").compareTo(row.getBigDecimal("statementamt")));
        assertEquals(0, new BigDecimal("1240").compareTo(row.getBigDecimal("adjustjournalamt")));
        assertEquals(0, new BigDecimal("1180").compareTo(row.getBigDecimal("adjuststatementamt")));
    }

    @Test
    void anOrgWithoutAFinishedInitGivesAnErrorThatTheNextRunForgets() {
        AreaAData d = new AreaAData();
        DynamicObject other = AreaAData.save("bos_org", "name", "Org B");
        BalanceCalculateService service = new BalanceCalculateService();
        service.setOrgList(Collections.singletonList(other.getLong("id")));
        service.setOrgDynamic(Collections.emptyMap());

        assertTrue(service.calc().isEmpty());
        assertEquals(Collections.singletonList("银企对账初始化未完成，无法计算余额调节表。"), service.getErrorMsgs().get(other.getLong("id")));

        service.setOrgList(Collections.singletonList(d.orgId()));
        assertEquals(1, service.calc().size());
        assertTrue(service.getErrorMsgs().isEmpty());
    }
}
