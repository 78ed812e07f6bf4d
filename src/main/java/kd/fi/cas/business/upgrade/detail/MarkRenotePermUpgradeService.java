/*
 * After the upgrade SQL runs, adds the mark-refund permission item to the receipt-entry form and
 * the passive-payment-entry form through the inherited appendPerm. Start and finish messages go
 * into the UpgradeResult, and any exception marks the result as failed.
 */
package kd.fi.cas.business.upgrade.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * <p>
 * 收款入账单和被动付款入账单表单的标记退票权限项升级
 * </p>
 */
public class MarkRenotePermUpgradeService extends DetailRenotePermUpgradeService {

    private static final Log logger = LogFactory.getLog(MarkRenotePermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String appnumber, String dbroute, String sql) {
        // 返回升级执行结果
        UpgradeResult result = new UpgradeResult();
        // The warning level is set before any work runs, so it stays on the result whether the
        // upgrade succeeds or fails.
        result.setEl("warning");
        try {
            // 收款入账单标记退票标识权限
            result.setLog(ResManager.loadKDString("开始执行收款入账/被动付款入账 标记退票标识权限项升级。", "MarkRenotePermUpgradeService_1", "fi-cas-business"));

            // Each appendPerm call passes the form key twice plus a permission item id. The calls
            // run in order, so an exception here skips the second form.
            appendPerm("bei_intelrec", "bei_intelrec", "4=Y+BQLCHQ5K");

            //被动付款入账单标记退票标识权限
            appendPerm("bei_intelpay", "bei_intelpay", "4=Y+5YTIPKMV");

            logger.info("标记退票/取消标记退票权限升级完成");
            result.setLog(ResManager.loadKDString("收款入账/被动付款入账 标记退票标识权限项升级完成。", "MarkRenotePermUpgradeService_2", "fi-cas-business"));
        } catch (Exception e) {
            // Any exception from either appendPerm call lands here. The message goes into the
            // result and the full stack trace into the log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }
}
