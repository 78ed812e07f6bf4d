/*
 * Gives holders of two existing permission items on bei_intelrec and bei_intelpay the
 * confirm-renote item casRenotePermId on the same form. afterExecuteSqlWithResult calls appendPerm
 * once per form, and both calls use the same target id. appendPerm runs two mappings through
 * PermissionServiceHelper.appendPermItemAuthUpgrade: one from the notice-claim item and one from
 * the manual-generation item. An exception from either form's call ends the run with success set
 * to false.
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
 * 退票功能权限项升级
 *
 */
public class DetailRenotePermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DetailRenotePermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行收款入账/被动付款入账 确认退票权限项升级。", "DetailRenotePermUpgradeService_1", "fi-cas-business", new Object[0]));
            // 退票权限点内码
            String casRenotePermId = "48P2JIX/4G6W";
            // Passing the same form id as source and target keeps each mapping inside one form.
            // The bei_intelpay call runs only if the bei_intelrec call returns without throwing.
            appendPerm("bei_intelrec", "bei_intelrec", casRenotePermId);
            appendPerm("bei_intelpay", "bei_intelpay", casRenotePermId);

            logger.info("表单formId={}手工匹配权限升级完成，日志：{}");
            result.setLog(ResManager.loadKDString("收款入账/被动付款入账 确认退票权限项升级完成。", "DetailRenotePermUpgradeService_2", "fi-cas-business", new Object[0]));

        } catch (Exception e) {
            // The error message is kept on the result. Mappings already applied before the
            // exception are not undone here.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级完成出错", e);
        }
        return result;
    }

    /**
     * This method catches nothing, so a failure in either helper call reaches the catch in
     * afterExecuteSqlWithResult. The two source ids are fixed here and only the forms and target
     * id come from the caller. Each mapping collects its progress text in its own StringBuilder,
     * so each log line carries only that mapping's output.
     */
    public void appendPerm(String fromFormId, String toFormId, String toPermId) {
        // 通知认领内码
        final String noticePermId = "0XSS0TYLT0CV";
        // 手工生单内码
        final String handPermId = "0PV8825N0C15";

        // Each row gives, in order: source form, source item, target form, target item, then the
        // entity id array holding PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID.
        List<Object[]> noticeToRenote = Arrays.asList(new Object[][]{
                {fromFormId, noticePermId, toFormId, toPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                {}
        });
        StringBuilder noticeProcessInfo = new StringBuilder();
        PermissionServiceHelper.appendPermItemAuthUpgrade(noticeToRenote, noticeProcessInfo);
        logger.info("表单formId={}, 通知认领权限 -> 确认退票/退票标识权限升级结束，toPermId={}, 日志：{}", fromFormId, toPermId, noticeProcessInfo.toString());
        List<Object[]> handPermToRenote = Arrays.asList(new Object[][]{
                {fromFormId, handPermId, toFormId, toPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}}, //安全实体
                {}
        });
        StringBuilder handProcessInfo = new StringBuilder();
        PermissionServiceHelper.appendPermItemAuthUpgrade(handPermToRenote, handProcessInfo);
        logger.info("表单formId={}, 手工生单权限 -> 确认退票/退票标识权限升级结束，toPermId={}, 日志：{}", fromFormId, toPermId, handProcessInfo.toString());
    }
}
