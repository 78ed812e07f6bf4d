/*
 * Maps the export permission item of cas_balanceadjust onto its balance and outstanding items
 * export item in one step, passing a one-row mapping list to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and reporting failure through the returned
 * UpgradeResult.
 */
package kd.fi.cas.business.upgrade.vccheck;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BalanceAdjustUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BalanceAdjustUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Warning level is set up front so the failure result carries it too.
        result.setEl("warning");
        try{
            result.setLog("BalanceAdjustUpgradeService start---");
            String balanceAdjustFormId = "cas_balanceadjust";
            // Same literal as the export item used in BankJournalUpgradeService and
            // BankVcCheckUpgradeService.
            String exportPermId = "4730fc9f000004ae";//导出
            String balanceExportPermId = "4FSKFL+9K26Z";//余额及未达明细导出

            //导出，对应：余额及未达明细导出
            List<Object[]> oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            balanceAdjustFormId,
                                            exportPermId,
                                            balanceAdjustFormId,
                                            balanceExportPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // The list sent here is the row (cas_balanceadjust, exportPermId, cas_balanceadjust,
            // balanceExportPermId, [THREE_STRATEGY_3_SECURITY_ENTRYID]) plus an empty row; the
            // builder's contents are logged on the next line.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  pProcessInfo);
            logger.info("表单formId={}【余额及未达明细导出】权限升级完成，日志：{}",balanceAdjustFormId,pProcessInfo.toString());

            result.setLog("BalanceAdjustUpgradeService end---");

        } catch (Exception e) {
            // On any exception the error message is stored and success cleared; the end message is
            // then never set.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }

        return result;
    }

}
