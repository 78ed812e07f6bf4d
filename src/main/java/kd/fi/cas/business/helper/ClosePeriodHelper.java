/*
 * Runs period-close checks for the cash application for one organisation and period. Both
 * closeCheck overloads load the organisation's check items, first call preCloseCheck so that items
 * with a local implementation compute and cache their results, and then pass the item ids to
 * ClosePeriodCheckExecutor. One overload returns the raw execution result; the other writes each
 * item's status into the given entries and returns whether final approval was reached.
 */
package kd.fi.cas.business.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.abstracts.ClosePeriodCheckItemFactory;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.util.ClosePeriodUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @类名：ClosePeriodHelper
 * @描述 结账 工具类
 */
public class ClosePeriodHelper {

    private static final Log LOGGER = LogFactory.getLog(ClosePeriodHelper.class);

    /**
     * Resolved once when the class loads, from the app number "cas".
     */
    private static final String APPID = BizAppServiceHelp.getAppIdByAppNumber("cas");

    public static CheckExecutionResult closeCheck(long orgId, long curPeriod, String operateId){
        List<CheckItemDetail> checkItemList = ClosePeriodUtils.getCheckItemList(orgId, true);
        //预检查
        preCloseCheck(checkItemList, orgId, curPeriod);
        List<Long> checkItems = checkItemList.stream().map(CheckItemDetail::getId).collect(Collectors.toList());

        // Stays null when there are no check items, so callers must handle a null result.
        CheckExecutionResult executeResult = null;
        //检查项为空时不执行结账检查，返回null
        if (EmptyUtil.isNoEmpty(checkItems)) {
            CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(APPID,"",orgId,curPeriod,checkItems,operateId);
            executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
        }
        return executeResult;
    }

    /**
     * 结账检查更新结账检查结果
     */
    public static boolean closeCheck(DynamicObjectCollection entries, long orgId, long curPeriod) {
        //获取检查项
        List<CheckItemDetail> checkItemList = ClosePeriodUtils.getCheckItemList(orgId, true);
        //预检查
        preCloseCheck(checkItemList, orgId, curPeriod);
        List<Long> checkItems = checkItemList.stream().map(CheckItemDetail::getId).collect(Collectors.toList());
        // With no check items nothing is executed or written to entries, and the method returns
        // true.
        if (EmptyUtil.isNoEmpty(checkItems)) {
            // 总账执行结账检查
            CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(APPID, "", orgId, curPeriod, checkItems, "");
            CheckExecutionResult executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
            List<CheckExecutionResult.CheckResultWrapper> itemCheckResultList = executeResult.getItemCheckResultList();
            LOGGER.info("[closeCheck]org：{}，curPeriod：{}，itemSize：{}", orgId, curPeriod, EmptyUtil.isNoEmpty(checkItems) ? checkItems.size() : 0);
            StringBuilder logSb = new StringBuilder();
            //更新各检查项结果
            for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : itemCheckResultList) {
                logSb.append(checkResultWrapper.getCheckItem().getName());
                logSb.append("-");
                logSb.append(checkResultWrapper.getExecuteStatus().getCode());
                logSb.append(";");
                ClosePeriodUtils.setCheckInfo(entries, checkResultWrapper);
            }
            LOGGER.info("[closeCheck]checkResult：{}", logSb.toString());
            //是否终审
            return executeResult.isFinalApproval();
        }
        return true;
    }

    /**
     * Items without a pre-check implementation from the factory are skipped. For each other item a
     * fresh context holding the organisation and period is checked, and the result is cached with
     * the value 300 so the executor run that follows can use it.
     */
    public static void preCloseCheck(List<CheckItemDetail> checkItemList, long orgId, long curPeriod) {
        for (CheckItemDetail item : checkItemList) {
            AbstractPreClosePeriodCheck checkItemDto = ClosePeriodCheckItemFactory.getCheckItem(item.getNumber());
            if(checkItemDto != null) {
                CasCheckContext casCheckContext = new CasCheckContext();
                casCheckContext.setOrgId(orgId);
                casCheckContext.setPeriodId(curPeriod);
                kd.sdk.fi.fcm.extpoint.checkitem.CheckResult checkResult = checkItemDto.check(casCheckContext);
                checkItemDto.cacheCheckResult(casCheckContext, checkResult, 300);
            }
        }
    }

}
