/*
 * Remaps permission items on the cas_rec_init form during an upgrade through four old-to-new
 * mappings: import to bankImportPermId, import to orgImportPermId, newPermId to import, and query
 * to export. Each mapping goes to PermissionServiceHelper.appendPermItemAuthUpgrade in its own
 * call. One StringBuilder, cleared between calls, carries each call's process text into the log.
 * Any exception stops the remaining mappings and yields a failed UpgradeResult.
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
 * 表单：cas_rec_init 权限升级
 *
 */
@SuppressWarnings("unchecked")
public class RecInitUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(RecInitUpgradeService.class);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("RecInitUpgradeService start---");
            String recInitFormId = "cas_rec_init";
            // importPermId serves as the source of the first two mappings and as the target of the
            // third, so the order of the calls below matters.
            String importPermId = "4730fc9f000003ae";//导入
            String bankImportPermId = "4FSXN/UYX40X";//银行初始未达导入
            String orgImportPermId = "4FSXQRNH6B20";//企业初始未达导入
            String newPermId = "47156aff000000ac";//新增
            String queryPermId = "47150e89000000ac";//查询
            String exportPermId = "4730fc9f000004ae";//导出
            // 原 .导入 = 新 .银行初始未达导入
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            recInitFormId, importPermId, recInitFormId, bankImportPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            // Rows hold old form id, old item id, new form id, new item id and a Long array from
            // PermApiConst. Every mapping here stays within cas_rec_init, so the form ids on both
            // sides are equal.
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【银行初始未达导入】权限升级完成，日志：{}", recInitFormId, pProcessInfo.toString());
            // 原 .导入 = 新 .企业初始未达导入
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            recInitFormId, importPermId, recInitFormId, orgImportPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            // Reset before each later call so every logged text belongs to one call only.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【企业初始未达导入】权限升级完成，日志：{}", recInitFormId, pProcessInfo.toString());
            // 原 .新增 = 新 .导入
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            recInitFormId, newPermId, recInitFormId, importPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            // importPermId is read as a source by the two calls above before it becomes a target
            // here. Those mappings therefore run against the import item before the newPermId
            // mapping is applied to it. Moving this block ahead of them could change what they
            // carry over.
            pProcessInfo.setLength(0);
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【导入】权限升级完成，日志：{}", recInitFormId, pProcessInfo.toString());
            // 原 .查询 = 新 .导出
            oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
                    {
                            recInitFormId, queryPermId, recInitFormId, exportPermId,
                            new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                    },
                    new Object[0]
            });
            pProcessInfo.setLength(0);
            // The query-to-export mapping is independent of the import chain above, so its
            // position only affects log order.
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【导出】权限升级完成，日志：{}", recInitFormId, pProcessInfo.toString());
            result.setLog("RecInitUpgradeService finish---");
        } catch (Exception e) {
            // A failure at any step leaves the mappings before it applied and the ones after it
            // not attempted; the result records only the exception message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错", e);
        }

        return result;
    }
}
