/*
 * Close-period plugin for the finish-init item. It gets the item from the factory, builds the
 * item's context from the framework's CheckContext, and returns the result already cached for that
 * context instead of running the check. It returns null only when the factory knows no item for
 * the number.
 */
package kd.fi.cas.business.closeperiod.plugin;

import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.abstracts.ClosePeriodCheckItemFactory;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

public class CheckWithFinishInitPlugin implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        CheckResult checkResult = null;
        AbstractPreClosePeriodCheck checkItemDto = ClosePeriodCheckItemFactory.getCheckItem("4.1-CheckWithFinishInitChecker");
        if (checkItemDto != null) {
            // 封装检查项的校验上下文
            CasCheckContext casCheckContext = checkItemDto.createCasCheckContext(checkContext);
            // 获取检查结果
            checkResult = checkItemDto.getCheckResult(casCheckContext);
        }
        return checkResult;
    }
}
