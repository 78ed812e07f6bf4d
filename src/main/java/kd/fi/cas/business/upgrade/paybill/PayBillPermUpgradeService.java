/*
 * Adds the urgent and cancel-urgent permission items to the payment bill and agent payment bill
 * forms after the upgrade SQL runs. afterExecuteSqlWithResult makes four calls to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, one for each form and new item. Each call
 * maps the form's update item onto the new item of the same form. One StringBuilder is reused to
 * collect the helper's process log for each call. The calls run in sequence inside one try, so an
 * exception stops the remaining calls and is reported on the result with success set to false.
 */
package kd.fi.cas.business.upgrade.paybill;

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
 * 付款单权限升级服务类
 *
 */
public class PayBillPermUpgradeService extends PermUpgradeService implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(PayBillPermUpgradeService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("PayBillPermUpgradeService start---");
            String payform = "cas_paybill";
            String agentform = "cas_agentpaybill";
            // Item ids are literals; the same update item is the source for both new items on both
            // forms.
            String updatePermId = "4715a0df000000ac";
            String urgentPermId = "4CE6QJA76PU6";
            String cancelUrgentPermId = "4CE6SMZI3RES";

            //加急、取消加急权限按原修改单据的权限进行添加

            // 1、升级付款单的表单权限
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{payform,updatePermId,
                            payform,urgentPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}加急付款权限升级完成，日志：{}", payform,pProcessInfo.toString());

            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{payform,updatePermId,
                            payform,cancelUrgentPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            // Clearing the builder limits each log line to the output of the call just made.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消加急权限升级完成，日志：{}", payform,pProcessInfo.toString());

            // 2、升级代付款单的表单权限
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{agentform,updatePermId,
                            agentform,urgentPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}加急付款权限升级完成，日志：{}", agentform,pProcessInfo.toString());

            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{agentform,updatePermId,
                            agentform,cancelUrgentPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}取消加急权限升级完成，日志：{}", agentform,pProcessInfo.toString());

            result.setLog("PayBillPermUpgradeService end---");
        }catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }
        return result;
    }
}
