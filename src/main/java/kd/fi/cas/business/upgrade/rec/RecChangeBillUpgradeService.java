/*
 * Carries permission grants from existing items onto items of the receipt change bill form during
 * an upgrade. The single upgrade callback builds four one-row mapping lists in turn. Each row
 * pairs a source form and permission item with a target form and permission item, plus a Long
 * array holding the platform's security entry constant. Each list goes to
 * PermissionServiceHelper.appendPermItemAuthUpgrade with a fresh StringBuilder, which is then
 * logged. Steps run strictly in order and share only the result object, so an exception in any
 * step skips every later step and turns the result into a failure.
 */
package kd.fi.cas.business.upgrade.rec;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *@description: 收款变更单，权限项升级
 */
public class RecChangeBillUpgradeService implements IUpgradeService {

    /**
     * Shared by every step for progress lines and, on failure, the stack trace.
     */
    private static final Log logger = LogFactory.getLog(RecChangeBillUpgradeService.class);

    /**
     * Builds its result locally and returns it on both paths; success is cleared only in the catch
     * block, so a normal run leaves the UpgradeResult default untouched.
     */
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try{
            result.setLog("RecChangeUpgradeService start---");
            // The ids below are string literals placed straight into the mapping rows; nothing in
            // this method checks them.
            String RecChgFormId = "cas_recchgbill";//收款变更单
            String RecBillFormId = "cas_recbill";//收款单
            // Source item for the first two steps, both read from the receipt bill form
            // cas_recbill.
            String chgPermId = "0YVYKGK491S4";//变更
            String submitPermId = "804f6478000000ac";//提交
            String unsubmitPermId = "80513207000000ac";//撤销
            // Source item for the last two steps, where source and target form are both
            // cas_recchgbill.
            String genVouPermId = "/LRTO/JV2TYZ";//生成凭证
            String chgVouPermId = "4CO1EHZI+G60";//变更凭证
            String viewVouPermId = "0DYOZWNS6+NX";//预览凭证
            //收款单-变更，对应收款变更单-提交
            List<Object[]> oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            RecBillFormId,
                                            chgPermId,
                                            RecChgFormId,
                                            submitPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // A fresh builder per step keeps each log line to that step's output; step one's list
            // is the row (cas_recbill, chgPermId, cas_recchgbill, submitPermId,
            // [THREE_STRATEGY_3_SECURITY_ENTRYID]) followed by an empty row.
            StringBuilder submitProcessInfo = new StringBuilder();
            // An exception here leaves the try block at once, so none of the later mappings are
            // attempted.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  submitProcessInfo);
            logger.info("表单formId={}【提交】权限升级完成，日志：{}",RecChgFormId,submitProcessInfo.toString());

            //收款单-变更，对应收款变更单-撤销
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            RecBillFormId,
                                            chgPermId,
                                            RecChgFormId,
                                            unsubmitPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Same source as the submit step, mapped this time to the revoke item.
            StringBuilder unsubmitProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  unsubmitProcessInfo);
            logger.info("表单formId={}【撤销】权限升级完成，日志：{}",RecChgFormId,unsubmitProcessInfo.toString());

            //收款变更单-生成凭证，对应收款变更单-变更凭证
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            RecChgFormId,
                                            genVouPermId,
                                            RecChgFormId,
                                            chgVouPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            StringBuilder chgVouProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  chgVouProcessInfo);
            logger.info("表单formId={}【变更凭证】权限升级完成，日志：{}",RecChgFormId,chgVouProcessInfo.toString());

            //收款变更单-生成凭证，对应收款变更单-预览凭证
            oldEntPerItem2NewMapList =
                    Arrays.asList(
                            new Object[][] {
                                    {
                                            RecChgFormId,
                                            genVouPermId,
                                            RecChgFormId,
                                            viewVouPermId,
                                            new Long[] {PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID,}
                                    },
                                    new Object[] {}
                            }
                    );
            // Second mapping from genVouPermId, onto the preview voucher item.
            StringBuilder viewVouProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,  viewVouProcessInfo);
            logger.info("表单formId={}【预览凭证】权限升级完成，日志：{}",RecChgFormId,viewVouProcessInfo.toString());

            // Set only when all four helper calls returned without throwing.
            result.setLog("RecChangeUpgradeService finish---");

        } catch (Exception e) {
            // The exception message becomes the error info and success is cleared; the exception
            // is logged, not rethrown, so the caller sees the failure only through the returned
            // result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }

        return result;
    }

}
