/*
 * Fills permission grants on bei_intelrec from nine mappings run in a fixed order. The first two
 * stay within bei_intelrec. The other seven copy grants from bei_intelpay, either keeping the item
 * id or moving to a different one. afterExecuteSqlWithResult passes each one-row list to
 * PermissionServiceHelper.appendPermItemAuthUpgrade together with a shared StringBuilder, clearing
 * the builder before every step after the first so that each log line carries only its own step's
 * text. The first exception skips all remaining steps and marks the result failed.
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
 * 收款到账确认(bei_intelrec)，部分权限项升级
 *
 */
public class IntelRecPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(IntelRecPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行收款到账确认权限项升级。", "IntelRecPermUpgradeService_1", "fi-cas-business", new Object[0]));

            // 取消领用内码
            final String cancelReceredPermId = "06V7QCE9=NAB";
            // 取消生单内码
            final String cancelGenPermId = "43ISNAWAPSUT";
            // 领用内码
            final String receredPermId = "06V7PUQWQO8X";
            // 手工匹配权限
            final String handMatchPermId = "43IS9F077KJM";
            // 按列表引出内码
            final String listExportPermId = "1=42NDA=DARI";

            // 自动匹配内码
            final String autoMatchPermId = "0PV76/WJ/4VT";
            // 取消匹配内码
            final String cancelMatchPermId = "0PV8YEGGDQ=/";
            // 按规则生单内码
            final String ruleEnterPermId = "0PV7UXBYENUI";

            // recFormId is the target form of every row below, and payFormId appears only as a
            // source.
            final String recFormId = "bei_intelrec";
            final String payFormId = "bei_intelpay";

            // 取消生单: 取消领用 -> 取消生单
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {recFormId, cancelReceredPermId, recFormId, cancelGenPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消生单权限升级完成，日志：{}", recFormId, pProcessInfo.toString());

            // 手工匹配: 领用 -> 手工匹配
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {recFormId, receredPermId, recFormId, handMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}", recFormId, pProcessInfo.toString());


            // 直接标记已确认： 旧：付款入账确认领用，新：收款到账确认领用
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, receredPermId, recFormId, receredPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            // The builder is cleared again so this step's log line does not repeat the helper text
            // from the two earlier steps.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}直接标记已确认权限升级完成，日志：{}", recFormId, pProcessInfo.toString());

            // 取消入账，旧：付款入账确认取消领用，新：收款到账确认取消领用
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, cancelReceredPermId, recFormId, cancelReceredPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消入账（取消标记已确认/无需确认）权限升级完成，日志：{}", recFormId, pProcessInfo.toString());

            // 自动匹配权限，旧：付款入账确认自动匹配，新：收款到账确认自动匹配
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, autoMatchPermId, recFormId, autoMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}自动匹配权限升级完成，日志：{}", recFormId, pProcessInfo.toString());


            // 手工匹配权限，旧：付款入账确认领用，新：收款到账确认手工匹配
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, receredPermId, recFormId, handMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}手工匹配权限升级完成，日志：{}", recFormId, pProcessInfo.toString());


            // 取消匹配权限，旧：付款入账确认取消匹配，新：收款到账确认取消匹配
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, cancelMatchPermId, recFormId, cancelMatchPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消匹配权限升级完成，日志：{}", recFormId, pProcessInfo.toString());


            // 按规则生单权限，旧：付款入账确认按规则生单，新：收款到账确认按规则生单
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, ruleEnterPermId, recFormId, ruleEnterPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}按规则生单权限升级完成，日志：{}", recFormId, pProcessInfo.toString());

            // 取消生单: 付款入账确认 -> 收款到账确认
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {payFormId, cancelReceredPermId, recFormId, cancelGenPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                    {}
            });
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消生单权限升级完成，日志：{}", recFormId, pProcessInfo.toString());

            // This completion message is set only when all nine helper calls return without
            // throwing.
            result.setLog(ResManager.loadKDString("收款到账确认权限项升级完成。", "IntelRecPermUpgradeService_2", "fi-cas-business", new Object[0]));

        } catch (Exception e) {
            // The exception message is kept on the result with success set to false. Mappings
            // already applied by earlier steps are not rolled back here.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }
}
