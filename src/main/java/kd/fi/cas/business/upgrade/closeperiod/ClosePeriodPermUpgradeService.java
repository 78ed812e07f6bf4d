/*
 * Carries the query, close and reverse-close permission grants from form cas_finalcheckout over to
 * cas_closeperiod_new, keeping each permission item id the same on both sides. The upgrade
 * framework calls afterExecuteSqlWithResult, which runs three one-row mappings in a fixed order
 * through PermissionServiceHelper.appendPermItemAuthUpgrade. The three steps share one
 * StringBuilder that collects the helper's progress text. An exception in any step skips the steps
 * after it and marks the result failed.
 */
package kd.fi.cas.business.upgrade.closeperiod;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 节点结账、反结账、查询权限升级
 *
 */
public class ClosePeriodPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ClosePeriodPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The level "warning" is set before any work and nothing later changes it, so it stays on
        // the result whether the run succeeds or fails.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("ClosePeriodPermUpgradeService start---");

            // Each step passes the same id as both source and target item, so only the form
            // changes, e.g. queryPermId on oldForm is mapped to queryPermId on newForm.
            String oldForm = "cas_finalcheckout";
            String newForm = "cas_closeperiod_new";
            // 查询内码
            String queryPermId = "47150e89000000ac";
            // 结账内码
            String closePermId = "4730fc9f000001ae";
            // 反结账内码
            String antiClosePermId = "4730fc9f000010ae";
            // 1.查询权限
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {oldForm, queryPermId, newForm, queryPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    {}
            });
            //日志信息
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper takes the mapping list and appends its progress text into pProcessInfo,
            // which the next line writes to the log.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}查询权限升级完成，日志：{}", oldForm, pProcessInfo.toString());

            // 2.结账权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {oldForm, closePermId, newForm, closePermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    {}
            });
            // Clearing the shared builder keeps this step's log line to its own text; without it
            // the close step would repeat the query step's output.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}结账权限升级完成，日志：{}", oldForm, pProcessInfo.toString());

            // 3.反结账权限
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {oldForm, antiClosePermId, newForm, antiClosePermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}反结账权限升级完成，日志：{}", oldForm, pProcessInfo.toString());

            result.setLog("ClosePeriodPermUpgradeService end---");
        } catch (Exception e) {
            // Steps that finished before the throw are not rolled back here, and the steps after
            // it do not run.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }
        return result;
    }
}
