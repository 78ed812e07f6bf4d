package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;

/**
 * 付款单反写撤销核销：把付款单及其所在的应付核销记录交给应付的核销服务撤销。
 */
public class PaymentDisposeConsumer extends WriteBackConfigInvoker {

    private static final String SETTLE_RECORD_ENTITY = "ap_settlerecord";

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        Map<String, Object> disposeParam = new HashMap<>(8);
        if (task.getCustomParams() != null) {
            disposeParam.putAll(task.getCustomParams());
        }
        DynamicObject payBill = loadBill(task);
        disposeParam.put("info", new Object[]{payBill});
        disposeParam.put("operate", task.getOperation().getValue());
        disposeParam.put("billEntity", task.getEntityKey());
        disposeParam.put("settleRecordIds", new ArrayList<>(SettleRecordQueryHelperForCas.getSettleIds(SETTLE_RECORD_ENTITY,
                task.getEntityKey(), new Object[]{task.getBillPk()})));
        return new Object[]{disposeParam};
    }
}
