/*
 * Close-period precheck of cash against the general ledger for one org and period.
 * createCasCheckContext copies both ids and a fallback message into the context. check asks
 * GLBusinessHelper for mismatch messages and fails when any are returned. The cache key combines
 * both ids, and a single instance is served through a lazily initialized holder class.
 */
package kd.fi.cas.business.closeperiod;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class WithGLPreCheck extends AbstractPreClosePeriodCheck {

    private static final String CACHE_PREFIX = "cp_with_gl_";

    static class Singleton {
        private static final WithGLPreCheck instance = new WithGLPreCheck();
    }

    public static AbstractPreClosePeriodCheck getInstance() {
        return Singleton.instance;
    }

    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        // 将orgId存储到上下文中
        casCheckContext.setOrgId(checkContext.getOrgId());
        casCheckContext.setPeriodId(checkContext.getPeriodId());
        casCheckContext.setErrorMsg(ResManager.loadKDString("获取总账对账平衡检查结果失败，请稍后再试。", "WithGLPreCheck_01", "fi-cas-business", new Object[0]));
        return casCheckContext;
    }

    @Override
    public CheckResult check(CasCheckContext casCheckContext) {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        Long orgId = casCheckContext.getOrgId();
        Long periodId = casCheckContext.getPeriodId();
        List<String> errorMsg = GLBusinessHelper.getCheckWithGL(orgId, periodId, false);
        // isEmpty is called directly on the helper's result, so the helper must return a list and
        // never null; an empty list leaves the check successful.
        if (!errorMsg.isEmpty()) {
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
        }

        return checkResult;
    }


    @Override
    public String getCacheKey(CasCheckContext casCheckContext) {
        // For example, org 100 and period 5 give "cp_with_gl_100_5", so each period of an org has
        // its own cached result.
        return CACHE_PREFIX + casCheckContext.getOrgId() + "_" + casCheckContext.getPeriodId();
    }

}
