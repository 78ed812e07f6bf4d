/*
 * Runs CheckWithFinishInitPlugin after ClosePeriodHelper.preCloseCheck has computed and stored the
 * 4.1 result for the org and period. The plugin reads that stored result instead of checking the
 * books itself. One case checks the failure message naming org, account and currency; the other
 * shows that a missing result fails and that a stored result is read only once.
 */
package kd.fi.cas.business.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.stub.StandIn;
import kd.fi.cas.business.closeperiod.ClosePeriodTestData;
import kd.fi.cas.business.helper.ClosePeriodHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

class CheckWithFinishInitPluginTest {

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * preCloseCheck must run first; the plugin only reports what it left behind for the same org
     * and period.
     */
    private static CheckResult preCheckThenRun(ClosePeriodTestData d) throws Throwable {
        ClosePeriodHelper.preCloseCheck(Collections.singletonList(new CheckItemDetail(1L, "4.1-CheckWithFinishInitChecker", "")),
                d.orgId(), d.periodId());
        return new CheckWithFinishInitPlugin().execute(new CheckContext(d.orgId(), d.periodId()));
    }

    @Test
    void failsWithOrgAccountCurrencyWhenAdjustedBalancesDiffer() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        d.statement("2024-01-10", 0, 500, true);

        CheckResult result = preCheckThenRun(d);

        assertFalse(result.getIsSuccess());
        assertEquals(Collections.singletonList("组织：Org A、账户：6222-0001、币种：CNY对应的余额调节表调整后余额不平，不能结账。"),
                result.getMessages());
    }

    @Test
    void failsWhenNoResultIsCachedAndReadsACachedResultOnce() throws Throwable {
        ClosePeriodTestData d = new ClosePeriodTestData();
        CheckContext context = new CheckContext(d.orgId(), d.periodId());
        // With no stored result the plugin fails with a try-again message, not a pass.
        CheckResult nothing = new CheckWithFinishInitPlugin().execute(context);
        assertFalse(nothing.getIsSuccess());
        assertEquals(Collections.singletonList("获取银企对账平衡检查结果失败，请稍后再试。"), nothing.getMessages());

        assertTrue(preCheckThenRun(d).getIsSuccess());
        // The stored result was used up by the run in preCheckThenRun, so a second execute finds
        // nothing and fails.
        assertFalse(new CheckWithFinishInitPlugin().execute(context).getIsSuccess());
    }
}
