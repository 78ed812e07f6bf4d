/*
 * Adds the voucher preview permission item to the payment bill and agent payment bill forms after
 * the upgrade SQL runs. It maps each form's voucher generation item onto the preview item.
 * afterExecuteSqlWithResult calls PermissionServiceHelper.appendPermItemAuthUpgrade once per form,
 * with the same row shape as PayBillPermUpgradeService, and reports any exception on the result.
 */
package kd.fi.cas.business.upgrade.paybill;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 付款单凭证预览权限升级服务类
 *
 */
public class PayBillVoucherUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PayBillVoucherUpgradeService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        String payBillFormId = "cas_paybill";
        String agentPayBillFormId = "cas_agentpaybill";
        // Item ids are literals; the generation item is the source and the preview item is the
        // target on both forms.
        String genVoucherPermId = "/LRTO/JV2TYZ";
        String viewVoucherPermId = "0DYOZWNS6+NX";
        try {
            // 1、升级付款单的表单权限
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{payBillFormId,genVoucherPermId,
                            payBillFormId,viewVoucherPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}凭证预览权限升级完成，日志：{}", payBillFormId,pProcessInfo.toString());

            // 2、升级代付款单的表单权限
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{agentPayBillFormId,genVoucherPermId,
                            agentPayBillFormId,viewVoucherPermId,
                            new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }},new Object[] {});
            // Cleared so the second log line shows only the agent payment bill call's output.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}凭证预览权限升级完成，日志：{}", agentPayBillFormId,pProcessInfo.toString());
        }catch (Exception e) {
            // If the payment bill call fails, the agent payment bill call is never made.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }
        return result;
    }
}
