/*
 * Queues receivable-side locked-amount changes and hands them to the AR lock-amount service after
 * receivable finance bills are saved. afterCommitAmount may set receredtype to 3 for listed rules.
 * It adds one map to params for each planlockedamt or e_lockedamt change on an ar_finarbill source
 * row. afterSaveSourceBill sends the whole list in one call inside a transaction. It does this
 * only when the saved bills are ar_finarbill and the list is not empty.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
 * 条件回写服务类:收款类第三方支付申请单及收款类智能申请单回写收款单对已锁定金额进行处理
 *
 */
public class CasRecBillWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(CasRecBillWriteBackPlugin.class);
    /**
     * Shared between the two callbacks; only ar_finarbill entries are ever added.
     */
    private List<Map<String, Object>> params =new ArrayList<>(32);
    private final List<String> fieldKeys = Arrays.asList("planlockedamt","e_lockedamt");

    private final Set<String> rules = Stream.of("976599561793623040","977316835827399680","1492808286162974720","724521772577205248","724508803101384704","655716377167958016","656327324739847168").collect(Collectors.toSet());

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        String srcEntityKey = e.getSrcSubMainType().getName();
        if(("bei_intelrec".equals(srcEntityKey)||"cas_betransdetail".equals(srcEntityKey))&&"receredtype".equals(e.getSrcFieldKey())&&!"delete".equalsIgnoreCase(getOpType())&&rules.contains(e.getRule().getId())){
            e.getSrcActiveRow().set("receredtype","3");
        }

        // Unlike the payable side, a zero currVal is still queued, and no source type other than
        // ar_finarbill is accepted.
        if(fieldKeys.contains(e.getSrcFieldKey()) && "ar_finarbill".equals(srcEntityKey)){
            BigDecimal currVal = e.getCurrVal();
            long tarRowId = e.getTargetRowId().getEntryId();
            DynamicObject targetActiveRow = e.getTargetActiveRow();
            DynamicObject srcBill = (DynamicObject) e.getSrcActiveRow().getParent();

            Map<String, Object> writeBackMap = new HashMap<>();
            writeBackMap.put("entityName", srcEntityKey);
            writeBackMap.put("opType", getOpType());
            writeBackMap.put("sourceId", srcBill.getLong("id"));
            writeBackMap.put("sourceEntryId", e.getSrcActiveRow().getLong("id"));
            writeBackMap.put("tarRowId", tarRowId);
            writeBackMap.put("disposeAmt", currVal);

            if ("save".equalsIgnoreCase(getOpType()) && targetActiveRow != null) {
                DynamicObject target = (DynamicObject) targetActiveRow.getParent();
                writeBackMap.put("billStatus", target.getString("billstatus"));
            }
            params.add(writeBackMap);
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        logger.info("CasPayBillWriteBackPlugIn afterSaveSourceBill params.size is : "+params.size());

        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        if (ObjectUtils.isEmpty(srcDataEntities)) {
            return;
        }

        String entityName = srcDataEntities[0].getDataEntityType().getName();
        // The source type is read from the first saved entity only, so the others are assumed to
        // match it.
        if (!"ar_finarbill".equals(entityName)) {
            return;
        }
        //没有数据时直接返回
        if(params.isEmpty()){
            return;
        }

        //增加事务防治业务服务异常时修改锁定金额保存到表里
        try(TXHandle tx = TX.required("RecBillWriteBackLockAmtService")) {
            try {
                // The list goes unfiltered, because afterCommitAmount only adds ar_finarbill
                // entries.
                DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillWriteBackLockAmtService", "disposeLockAmt", new Object[]{params});
            } catch (Exception ex) {
                // Rolls back the lock-amount changes and rethrows, so the save fails rather than
                // committing partial amounts.
                tx.markRollback();
                throw ex;
            }
        }
    }

}
