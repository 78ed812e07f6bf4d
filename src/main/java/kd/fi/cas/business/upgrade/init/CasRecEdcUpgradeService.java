/*
 * Remaps permission items on two forms during an upgrade: the query item on cas_rec_edc maps to
 * its export item, and genVouPermId on cas_cash_verification maps to viewPermId.
 * afterExecuteSqlWithResult makes two PermissionServiceHelper.appendPermItemAuthUpgrade calls in
 * sequence. They share one StringBuilder that gathers each call's process text for the log, and a
 * single UpgradeResult reports the outcome.
 */
package kd.fi.cas.business.upgrade.init;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 表单：cas_rec_edc、cas_cash_verification 权限升级
 *
 */
@SuppressWarnings("unchecked")
public class CasRecEdcUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CasRecEdcUpgradeService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Any exception from either call skips the rest of this block, including the second
        // mapping and the finish log, and becomes a failed result below; the result is returned in
        // both cases.
        try {
            result.setLog("CasRecEdcUpgradeService start---");
            String recEdcFormId = "cas_rec_edc";
            String queryPermId = "47150e89000000ac";//查询
            String exportPermId = "4730fc9f000004ae";//导出
            String viewPermId = "0DYOZWNS6+NX";
            String casVerFormId = "cas_cash_verification";
            String genVouPermId = "/LRTO/JV2TYZ";
            // 原 .查询 = 新 .导出
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            recEdcFormId, queryPermId, recEdcFormId, exportPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            // Each row handed to the helper is: old form id, old permission item id, new form id,
            // new permission item id, then a Long array built from PermApiConst. The helper writes
            // its progress into this builder, which is logged after the call.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【导出】权限升级完成，日志：{}", recEdcFormId, pProcessInfo.toString());
            // 原 .genVouPermId = 新 .viewPermId
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            casVerFormId, genVouPermId, casVerFormId, viewPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            // Cleared before reuse so the second log line shows only the cas_cash_verification
            // call's text, not the first call's as well.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【凭证预览】权限升级完成，日志：{}", casVerFormId, pProcessInfo.toString());
            result.setLog("CasRecEdcUpgradeService finish---");
        } catch (Exception e) {
            // Error info and success=false go onto the same result that already carries the start
            // log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }

        return result;
    }
}
