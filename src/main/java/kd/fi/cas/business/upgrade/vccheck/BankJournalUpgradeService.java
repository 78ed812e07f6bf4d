/*
 * Carries permission grants between items of the bank journal report form cas_bankjournalformrpt
 * during an upgrade. Three steps run in order, mapping export onto export all, print onto print
 * all and query onto link query, each with source and target on the same form. Every step sends a
 * one-row mapping list and a fresh StringBuilder to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, then logs the builder. An exception in any
 * step skips the steps after it and marks the result as failed.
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

public class BankJournalUpgradeService implements IUpgradeService {

    /**
     * Logger for per-step progress and the failure stack trace.
     */
    private static final Log logger = LogFactory.getLog(BankJournalUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before the try so the warning level is kept on the failure path as well.
        result.setEl("warning");
        try{
            result.setLog("BankJournalUpgradeService start---");
            // Every row in this class uses this form as both source and target.
            String bankJournalFormId = "cas_bankjournalformrpt";
            // exportPermId and queryPermId hold the same literals as in BankVcCheckUpgradeService,
            // where they are mapped on another form.
            String exportPermId = "4730fc9f000004ae";//导出
            String exportAllPermId = "4FSLVAB29ITT";//导出所有
            String printPermId = "4730fc9e000000ac";//打印
            String printAllPermId = "4FSLZMX5JTT1";//打印所有
            String queryPermId = "47150e89000000ac";//查询
            String linkQueryPermId = "4FT8=XP8Q8OF";//联查

            //导出，对应：导出所有
            List<Object[]> oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankJournalFormId,
                                            exportPermId,
                                            bankJournalFormId,
                                            exportAllPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Step one's row is (cas_bankjournalformrpt, exportPermId, cas_bankjournalformrpt,
            // exportAllPermId, [THREE_STRATEGY_3_SECURITY_ENTRYID]), followed by an empty row.
            StringBuilder exportAllProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  exportAllProcessInfo);
            logger.info("表单formId={}【导出所有】权限升级完成，日志：{}",bankJournalFormId,exportAllProcessInfo.toString());

            //打印，对应：打印所有
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankJournalFormId,
                                            printPermId,
                                            bankJournalFormId,
                                            printAllPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Runs only if the export step returned normally.
            StringBuilder printAllProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  printAllProcessInfo);
            logger.info("表单formId={}【打印所有】权限升级完成，日志：{}",bankJournalFormId,printAllProcessInfo.toString());

            //查询，对应：联查
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankJournalFormId,
                                            queryPermId,
                                            bankJournalFormId,
                                            linkQueryPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Last step; if it throws, the export all and print all mappings have already been
            // sent.
            StringBuilder linkQueryProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  linkQueryProcessInfo);
            logger.info("表单formId={}【联查】权限升级完成，日志：{}",bankJournalFormId,linkQueryProcessInfo.toString());

            // Reached only when all three helper calls return without an exception.
            result.setLog("BankJournalUpgradeService end---");

        } catch (Exception e) {
            // Failure is reported solely through the result: error info from the message, success
            // cleared, exception logged but not rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }

        return result;
    }

}
