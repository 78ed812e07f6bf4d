/*
 * Collects the locked-amount changes written back to payable or receivable finance bills and
 * passes them to the AP lock-amount service once the source bills are saved. afterCommitAmount
 * runs for each committed amount. It may set receredtype on the source row, and for locked-amount
 * fields on ar_finarbill or ap_finapbill it adds one map to the instance list params.
 * afterSaveSourceBill runs after the save and reads that list, so it only sees rows queued earlier
 * on the same plugin instance. The service call runs inside a transaction, and any exception rolls
 * it back and is rethrown.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 条件回写服务类:付款类第三方支付申请单及付款类智能财务申请单回写应付单对已锁定金额进行处理
 *
 */
public class CasPayBillWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(CasPayBillWriteBackPlugin.class);
    /**
     * Written by afterCommitAmount and read by afterSaveSourceBill; each entry describes one
     * changed source row.
     */
    private List<Map<String, Object>> params =new ArrayList<>(32);
    private final Set<String> fieldKeys = Stream.of("lockedamt","planlockedamt","planlockedamt","e_lockedamt").collect(Collectors.toSet());
    private final Set<String> rules = Stream.of("976599561793623040","1492808286162974720","724521772577205248","724508803101384704","655716377167958016","656327324739847168").collect(Collectors.toSet());

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        String srcEntityKey = e.getSrcSubMainType().getName();
        // For a matching rule, the receredtype field is set to 3 on intelligent-pay or
        // bank-transaction rows on any operation except delete.
        if(("bei_intelpay".equals(srcEntityKey)||"cas_betransdetail".equals(srcEntityKey))&&"receredtype".equals(e.getSrcFieldKey())&&!"delete".equalsIgnoreCase(getOpType())&&rules.contains(e.getRule().getId())){
           e.getSrcActiveRow().set("receredtype","3");
        }

        if (!fieldKeys.contains(e.getSrcFieldKey())) {
            return;
        }
        DynamicObject targetActiveRow = e.getTargetActiveRow();
        BigDecimal currVal = BigDecimal.ZERO;
        // Only the two finance bill types take the committed amount; for other sources currVal
        // stays zero and the check below ends the call, as it does for a real zero amount.
        if ("ar_finarbill".equals(srcEntityKey) || "ap_finapbill".equals(srcEntityKey)) {
            currVal = e.getCurrVal();
        }
        if (BigDecimal.ZERO.compareTo(currVal) == 0) {
            return;
        }
        long tarRowId = e.getTargetRowId().getEntryId();
        DynamicObject srcBill = (DynamicObject) e.getSrcActiveRow().getParent();

        Map<String, Object> writeBackMap = new HashMap<>();
        writeBackMap.put("entityName", srcEntityKey);
        writeBackMap.put("opType", getOpType());
        writeBackMap.put("sourceId", srcBill.getLong("id"));
        writeBackMap.put("sourceEntryId", e.getSrcActiveRow().getLong("id"));
        writeBackMap.put("tarRowId", tarRowId);
        writeBackMap.put("disposeAmt", currVal);

        // Target bill status is recorded only on save, and only when a target row exists.
        if ("save".equalsIgnoreCase(getOpType()) && targetActiveRow != null) {
            DynamicObject target = (DynamicObject) targetActiveRow.getParent();
            writeBackMap.put("billStatus", target.getString("billstatus"));
        }
        params.add(writeBackMap);
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        if (ObjectUtils.isEmpty(srcDataEntities)) {
            return;
        }

        String entityName = srcDataEntities[0].getDataEntityType().getName();
        if (!"ap_finapbill".equals(entityName) && !"ar_finarbill".equals(entityName)) {
            return;
        }
        logger.info("CasPayBillWriteBackPlugIn afterSaveSourceBill params.size is : "+params.size());
        //没有数据时直接返回
        if(params.isEmpty()){
            return;
        }
        //增加事务防治业务服务异常时修改锁定金额保存到表里
        try(TXHandle tx = TX.required("CasPayBillWriteBackPlugin")) {
            try {
                // Keeps only entries queued for the bill type now being saved; for example,
                // ar_finarbill entries are dropped when ap_finapbill is saved.
                List<Map<String, Object>> entityParams =params.stream().filter(param->{
                    if (entityName.equals(param.get("entityName"))) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillWriteBackLockAmtService", "disposeLockAmt", new Object[]{entityParams});
            } catch (Exception ex) {
                // Marks the transaction for rollback, then rethrows so the caller's save fails as
                // well.
                tx.markRollback();
                throw ex;
            }
        }
    }

}
