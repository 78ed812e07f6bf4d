/*
 * Base class for one pre-close-period check item. A subclass's check produces a result,
 * cacheCheckResult stores it in the FI cache under the subclass's key, and getCheckResult later
 * reads it back and clears the entry. That cache entry is the only link between the calls, so the
 * same context must give the same key and caching must come before reading.
 */
package kd.fi.cas.business.closeperiod.abstracts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.util.FiCacheManager;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public abstract class AbstractPreClosePeriodCheck {
    /**
     * The incoming CheckContext is not read here; the default returns an empty context.
     */
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        return new CasCheckContext();
    }

    public abstract CheckResult check(CasCheckContext checkContext);

    public void cacheCheckResult(CasCheckContext checkContext, CheckResult checkResult, int timeOutSeconds) {
        FiCacheManager.put(getCacheKey(checkContext), checkResult, timeOutSeconds);
    }

    public CheckResult getCheckResult(CasCheckContext checkContext) {
        String cacheKey = getCacheKey(checkContext);
        // 查询缓存的检查结果，如果为空则提前检查异常
        CheckResult checkResult = (CheckResult) FiCacheManager.get(cacheKey, CheckResult.class);
        // A missing entry, never stored or expired after timeOutSeconds, becomes a failure whose
        // single message is the context's error message.
        if (checkResult == null) {
            checkResult = new CheckResult();
            checkResult.setIsSuccess(false);
            List<String> errorList = new ArrayList<>(10);
            errorList.add(checkContext.getErrorMsg());
            checkResult.setMessages(errorList);
        } else {
            // 检查成功，移除缓存
            FiCacheManager.getSessionlessCacheInstance().remove(cacheKey);
        }
        return checkResult;
    }

    public abstract String getCacheKey(CasCheckContext checkContext);

}
