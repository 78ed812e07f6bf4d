/*
 * Runs seven permission-grant mappings for the journal report forms, cas_bankvccheck and
 * cas_balanceadjust during an upgrade. The first two map the new item onto the delete item on the
 * bank and cash journal reports. The next two map the create balance adjustment item of
 * cas_bankvccheck onto the submit and revoke items of cas_balanceadjust. The last three map the
 * query item of cas_bankvccheck onto its export, checked result export and unchecked result export
 * items. Each step sends a one-row mapping list and a fresh StringBuilder to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and logs the builder; an exception at any step
 * skips the steps after it and marks the returned result as failed.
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

public class BankVcCheckUpgradeService implements IUpgradeService {

    /**
     * Logger for per-step progress and the failure stack trace.
     */
    private static final Log logger = LogFactory.getLog(BankVcCheckUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before the try block so the failure result keeps the warning level too.
        result.setEl("warning");
        try{
            result.setLog("BankVcCheckUpgradeService start---");
            // The two journal forms share newPermId and deletePermId, so the first two steps
            // differ only in the form id.
            String bankJournalFormRpt = "cas_bankjournalformrpt";//银行日记账
            String cashJournalFormRpt = "cas_cashjournalformrpt";//现金日记账
            String newPermId = "47156aff000000ac";//新增
            String deletePermId = "4715e1f1000000ac";//删除
            //银行日记账-新增，对应银行日记账-删除
            List<Object[]> oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankJournalFormRpt,
                                            newPermId,
                                            bankJournalFormRpt,
                                            deletePermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Step one's row is (cas_bankjournalformrpt, newPermId, cas_bankjournalformrpt,
            // deletePermId, [THREE_STRATEGY_3_SECURITY_ENTRYID]), followed by an empty row.
            StringBuilder bankJournalProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  bankJournalProcessInfo);
            // Both journal steps log the same label, so their log lines are told apart only by the
            // form id argument.
            logger.info("表单formId={}【删除】权限升级完成，日志：{}",bankJournalFormRpt,bankJournalProcessInfo.toString());

            //现金日记账-新增，对应现金日记账-删除
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            cashJournalFormRpt,
                                            newPermId,
                                            cashJournalFormRpt,
                                            deletePermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Runs only if the bank journal step returned normally.
            StringBuilder cashJournalProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  cashJournalProcessInfo);
            logger.info("表单formId={}【删除】权限升级完成，日志：{}",cashJournalFormRpt,cashJournalProcessInfo.toString());

            String bankVcCheck = "cas_bankvccheck";
            // Used here as a source item; BankStatementUpgradeService uses the same literal as a
            // target item, so the two classes should be kept in step.
            String createBalAdjustPermId = "0QEETXG4R41/";//生成余额调节表

            //余额调节表
            String balanceAdjust = "cas_balanceadjust";
            // submit and unsubmit hold the same literals as submitPermId and unsubmitPermId in
            // RecChangeBillUpgradeService.
            String submit = "804f6478000000ac";//提交
            String unsubmit = "80513207000000ac";//撤销
            // Source item for the last three steps; exportPermId is the same literal used as a
            // source in BalanceAdjustUpgradeService and BankJournalUpgradeService.
            String queryPermId = "47150e89000000ac";//查询
            String exportPermId = "4730fc9f000004ae";//导出
            String exportCheckPermId = "4FT13VAN74HJ";//已对账结果导出
            String exportUnCheckPermId = "4FT19/GI92BJ";//未对账结果导出

            //生成余额调节表，对应余额调节表的提交
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            createBalAdjustPermId,
                                            balanceAdjust,
                                            submit,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Here and in the next step source and target forms differ: the row is
            // (cas_bankvccheck, createBalAdjustPermId, cas_balanceadjust, submit,
            // [THREE_STRATEGY_3_SECURITY_ENTRYID]).
            StringBuilder submitProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  submitProcessInfo);
            // Logged under the target form cas_balanceadjust, not the source form.
            logger.info("表单formId={}【提交】权限升级完成，日志：{}",balanceAdjust,submitProcessInfo.toString());

            //生成余额调节表，对应余额调节表的撤销
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            createBalAdjustPermId,
                                            balanceAdjust,
                                            unsubmit,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Same source as the submit step, now paired with the revoke item of
            // cas_balanceadjust.
            StringBuilder unsubmitProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  unsubmitProcessInfo);
            logger.info("表单formId={}【撤销】权限升级完成，日志：{}",balanceAdjust,unsubmitProcessInfo.toString());

            //查询，对应：导出
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            queryPermId,
                                            bankVcCheck,
                                            exportPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // The three export steps share queryPermId as source and keep cas_bankvccheck as both
            // source and target form.
            StringBuilder exportProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  exportProcessInfo);
            logger.info("表单formId={}【导出】权限升级完成，日志：{}",bankVcCheck,exportProcessInfo.toString());

            //查询，对应：已对账结果导出
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            queryPermId,
                                            bankVcCheck,
                                            exportCheckPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Runs only if the plain export step returned without an exception.
            StringBuilder exportCheckProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  exportCheckProcessInfo);
            logger.info("表单formId={}【已对账结果导出】权限升级完成，日志：{}",bankVcCheck,exportCheckProcessInfo.toString());

            //查询，对应：未对账结果导出
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            bankVcCheck,
                                            queryPermId,
                                            bankVcCheck,
                                            exportUnCheckPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Final step; if it throws, the six earlier mappings have already been sent to the
            // helper.
            StringBuilder exportUnCheckProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  exportUnCheckProcessInfo);
            logger.info("表单formId={}【未对账结果导出】权限升级完成，日志：{}",bankVcCheck,exportUnCheckProcessInfo.toString());

            // Set only after all seven helper calls return normally.
            result.setLog("BankVcCheckUpgradeService end---");

        } catch (Exception e) {
            // Failure reaches the caller only through the result: the message as error info and
            // success cleared; the exception is logged, not rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }

        return result;
    }

}
