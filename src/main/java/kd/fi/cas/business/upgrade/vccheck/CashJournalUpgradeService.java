/*
 * Runs after an upgrade SQL script and carries grants on the cash journal report form from three
 * old permission items over to three new ones: export goes to the export-all item, print to the
 * print-all item, and query to the link-query item. Each step builds a one-row mapping and hands
 * it to PermissionServiceHelper.appendPermItemAuthUpgrade along with a shared StringBuilder. That
 * mapping holds the form, the old item, the form again, the new item and an entry id array. The
 * step then logs whatever the helper wrote into the builder. If any step throws, the result is
 * marked failed with the exception message.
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

/**
 * 现金日记账服务升级
 */
public class CashJournalUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(CashJournalUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String pVer, String pIteration, String pDBKey, String SQLFileName) {
        UpgradeResult upgResult = new UpgradeResult();
        // The level is set before the try block, so it holds whether the upgrade succeeds or
        // fails.
        upgResult.setEl("warning");
        try {
            upgResult.setLog("CashJournalUpgradeService start---");
            String cashJournalFormId = "cas_cashjournalformrpt";

            String exportPermId = "4730fc9f000004ae";
            String exportAllPermId = "4FSLVAB29ITT";
            String printPermId = "4730fc9e000000ac";
            String printAllPermId = "4FSLZMX5JTT1";
            String queryPermId = "47150e89000000ac";
            String linkQueryPermId = "4FT8=XP8Q8OF";

            // 导出：授权升级到导出所有
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{cashJournalFormId, exportPermId, cashJournalFormId, exportAllPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            // One builder is shared by all three steps and emptied with setLength(0) before each
            // later call, so each log line shows only the output of its own step.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            // 记录升级日志
            logger.info("表单formId={}【导出所有】权限升级完成，日志：{}", cashJournalFormId, pProcessInfo.toString());
            // 打印：授权升级到打印所有
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{cashJournalFormId, printPermId, cashJournalFormId, printAllPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            // 记录升级日志
            logger.info("表单formId={}【打印所有】权限升级完成，日志：{}", cashJournalFormId, pProcessInfo.toString());
            // 查询：授权升级到联查
            oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[]{cashJournalFormId, queryPermId, cashJournalFormId, linkQueryPermId, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                    new Object[]{});
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            // 记录升级日志
            logger.info("表单formId={}【联查】权限升级完成，日志：{}", cashJournalFormId, pProcessInfo.toString());

            upgResult.setLog("CashJournalUpgradeService end---");
        } catch (Exception e) {
            // An exception ends the remaining steps. For example, a failure in the print step
            // leaves the link-query step unrun, while the export step has already been handed to
            // the helper; nothing here rolls it back.
            upgResult.setErrorInfo(e.getMessage());
            upgResult.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }

        return upgResult;
    }
}
