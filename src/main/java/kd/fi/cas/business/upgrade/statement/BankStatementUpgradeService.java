/*
 * Copies permission grants between permission items of cas_bankstatement and cas_bankvccheck
 * during an upgrade. Three steps run in a fixed order. Two map the import item of
 * cas_bankstatement onto its import data and import scheme items, and one maps the view balance
 * adjustment item of cas_bankvccheck onto its create balance adjustment item. Each step builds a
 * one-row mapping list, passes it with a fresh StringBuilder to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and logs the builder; an exception in any step
 * skips the rest and marks the returned result as failed.
 */
package kd.fi.cas.business.upgrade.statement;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BankStatementUpgradeService implements IUpgradeService {

    /**
     * Logger for per-step progress and the failure stack trace.
     */
    private static final Log logger = LogFactory.getLog(BankStatementUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before the try block so both the normal and the failure result carry the warning
        // level.
        result.setEl("warning");
        try{
            result.setLog("BankStatementUpgradeService start---");
            // Both import steps use this form as source and target, so only the permission item
            // differs between source and target.
            String bankStatement = "cas_bankstatement";
            //导入银行对账单
            String importPermId = "4730fc9f000003ae";//导入
            String importDataPermId = "4COPGJV1BJHR";//导入数据
            String importSchemePermId = "4COPJYHWS+ET";//导入方案设置
            //导入，对应：导入数据
            List<Object[]> oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankStatement,
                                            importPermId,
                                            bankStatement,
                                            importDataPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // For the first step the row is (cas_bankstatement, importPermId, cas_bankstatement,
            // importDataPermId, [THREE_STRATEGY_3_SECURITY_ENTRYID]), followed by an empty row in
            // the same list.
            StringBuilder importDataProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  importDataProcessInfo);
            logger.info("表单formId={}【导入银行对账单】权限升级完成，日志：{}",bankStatement,importDataProcessInfo.toString());

            //导入，对应：导入方案设置
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankStatement,
                                            importPermId,
                                            bankStatement,
                                            importSchemePermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Second step reuses importPermId as the source, now paired with importSchemePermId.
            StringBuilder importSchemeProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  importSchemeProcessInfo);
            logger.info("表单formId={}【导入方案设置】权限升级完成，日志：{}",bankStatement,importSchemeProcessInfo.toString());

            // The third step moves to another form; it still runs only if both import steps
            // returned without an exception.
            String bankVcCheck = "cas_bankvccheck";
            //生成余额调节表
            String viewBalAdjustPermId = "0QEEW5JO7058";//查看余额调节表
            // The same literal appears as a source item in BankVcCheckUpgradeService, so the two
            // classes should be kept in step if it changes.
            String createBalAdjustPermId = "0QEETXG4R41/";//生成余额调节表

            //查看余额调节表，对应：生成余额调节表
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            viewBalAdjustPermId,
                                            bankVcCheck,
                                            createBalAdjustPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            StringBuilder createBalAdjustProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  createBalAdjustProcessInfo);
            logger.info("表单formId={}【生成余额调节表】权限升级完成，日志：{}",bankVcCheck,createBalAdjustProcessInfo.toString());

            // Set only after all three helper calls return normally.
            result.setLog("BankStatementUpgradeService end---");

        } catch (Exception e) {
            // The message and cleared success flag are the only signs of failure the caller gets,
            // since the exception is logged here and not rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }

        return result;
    }

}
