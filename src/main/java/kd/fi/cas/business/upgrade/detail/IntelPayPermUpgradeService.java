/*
 * Remaps permission grants so that they end up on bei_intelpay. Within that form, holders of
 * receredPermId are mapped to handMatchPermId, and holders of cancelReceredPermId to
 * cancelGenPermId. Grants of listExportPermId on bei_intelrec are carried over to bei_intelpay.
 * afterExecuteSqlWithResult builds a one-row mapping list for each step and passes it, with a
 * shared StringBuilder, to PermissionServiceHelper.appendPermItemAuthUpgrade. The builder is
 * cleared between steps so that each log line shows only that step's output, and an exception ends
 * the run with success set to false.
 */
package kd.fi.cas.business.upgrade.detail;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 付款入账确认(bei_intelpay)，部分权限项升级
 *
 */
public class IntelPayPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(IntelPayPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行付款到账确认权限项升级。", "IntelPayPermUpgradeService_1", "fi-cas-business", new Object[0]));

            // 取消领用内码
            final String cancelReceredPermId = "06V7QCE9=NAB";
            // 取消生单内码
            final String cancelGenPermId = "43ISNAWAPSUT";
            // 领用内码
            final String receredPermId = "06V7PUQWQO8X";
            // 手工匹配内码
            final String handMatchPermId = "43IS9F077KJM";
            // 按列表引出内码
            final String listExportPermId = "1=42NDA=DARI";

            // 自动匹配内码
            final String autoMatchPermId = "0PV76/WJ/4VT";
            // 取消匹配内码
            final String cancelMatchPermId = "0PV8YEGGDQ=/";
            // 按规则生单内码
            final String ruleEnterPermId = "0PV7UXBYENUI";
            // recFormId is used only as the source form of the list-export step. Every other step
            // reads from and writes to payFormId.
            final String recFormId = "bei_intelrec";
            final String payFormId = "bei_intelpay";
            // 手工匹配: 领用 -> 手工匹配
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, receredPermId, payFormId, handMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}", payFormId, pProcessInfo.toString());

            // 取消生单: 取消领用 -> 取消生单
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, cancelReceredPermId, payFormId, cancelGenPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            // Resetting the shared builder stops this step's log line from also carrying the
            // previous step's helper text.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消生单权限升级完成，日志：{}", payFormId, pProcessInfo.toString());

            // 旧：领用 --> 新：手工匹配
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, receredPermId, payFormId, handMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}", payFormId, pProcessInfo.toString());

            // 按列表引出： 旧：收款到账确认(bei_intelrec) --> 新：付款入账确认(bei_intelpay)
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {recFormId, listExportPermId, payFormId, listExportPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}按列表引出权限升级完成，日志：{}", payFormId, pProcessInfo.toString());
            // This completion message is reached only when all four helper calls return without
            // throwing.
            result.setLog(ResManager.loadKDString("付款到账确认权限项升级完成。", "IntelPayPermUpgradeService_2", "fi-cas-business", new Object[0]));

        } catch (Exception e) {
            // Helper calls that finished before the exception are not undone here, and the
            // remaining steps are skipped.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }
}
