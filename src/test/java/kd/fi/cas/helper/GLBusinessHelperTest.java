package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.AreaAData;

class GLBusinessHelperTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    @Test
    void comparesPeriodEndBalancesPerCurrencyOnCashAndBankAccountsOnly() {
        AreaAData d = new AreaAData();
        d.ledger(200, 1000);
        d.journal("2024-02-01", 999, 0, false);
        AreaAData.save("cas_cashjournal", "org", AreaAData.save("bos_org", "name", "Org B"), "currency", d.cny,
                "bookdate", AreaAData.date("2024-01-03"), "debitamount", 5);
        DynamicObject usd = AreaAData.save("bd_currency", "name", "USD");
        DynamicObject receivable = AreaAData.save("bd_accountview", "number", "1122");
        AreaAData.save("gl_balance", "org", d.org, "period", d.period, "account", receivable, "currency", d.cny, "endbalance", 70);
        DynamicObject bankAccount = AreaAData.save("bd_accountview", "number", "1002.02", "isbank", true);
        AreaAData.save("gl_balance", "org", d.org, "period", d.period, "account", bankAccount, "currency", usd, "endbalance", 9);

        assertEquals(Collections.singletonList("银行日记账（币别：USD）期末余额0.00与总账期末余额9.00不一致。"),
                GLBusinessHelper.getCheckWithGL(d.orgId(), d.periodId(), false));
    }

    @Test
    void comparesThePeriodsOccurrenceWhenAskedAndReportsAMissingPeriod() {
        AreaAData d = new AreaAData();
        d.ledger(200, 1000);
        d.journal("2024-01-10", 500, 500, false);

        assertTrue(GLBusinessHelper.getCheckWithGL(d.orgId(), d.periodId(), false).isEmpty());
        assertEquals(Collections.singletonList("银行日记账（币别：CNY）本期借方500.00、贷方500.00与总账借方0.00、贷方0.00不一致。"),
                GLBusinessHelper.getCheckWithGL(d.orgId(), d.periodId(), true));
        assertEquals(Arrays.asList("结账期间不存在，无法与总账对账。"), GLBusinessHelper.getCheckWithGL(d.orgId(), 42L, false));
    }
}
