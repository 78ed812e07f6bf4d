/*
 * Builds the arguments for write-back calls on agent pay bills, either for one task or for a batch
 * of tasks. Both paths keep only the rows listed under entryPks in the task's custom parameters
 * and copy any refundAInfoMap values onto those rows. For pay or cancel-pay validation they also
 * set every remaining row's e_issuccess flag. Each task becomes a map with the bill wrapped in a
 * one-element array under info and the operation value under operate.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.AgentPayBillHelper;

public class AgentWriteBackConsumer extends WriteBackConfigInvoker {


    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        Map<String, Object> disposeParam = new HashMap<>();
        //付款代发单
        DynamicObject agentPayBill = AgentPayBillHelper.getById(task.getBillPk());
        Map<String, Object> customParams = task.getCustomParams();
        if (customParams != null) {
            List<Long> entryPks = (List<Long>) customParams.get("entryPks");
            Map<String, Object> refundAInfoMap = (Map<String, Object>) customParams.get("refundAInfoMap");
            // When entry ids are given, only those rows are kept, and the refund values are copied
            // onto each kept row. Rows are removed from the loaded bill in memory; a bill not yet
            // stored has none to filter.
            if (entryPks != null && agentPayBill != null) {
                DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    if (!entryPks.contains(row.getLong("id"))) {
                        iterator.remove();
                        continue;
                    }
                    if (refundAInfoMap != null && refundAInfoMap.size() > 0) {
                        for (Map.Entry<String, Object> etr : refundAInfoMap.entrySet()) {
                            row.set(etr.getKey(), etr.getValue());
                        }
                    }
                }
            }
            Object billInfo = customParams.get("info");
            // For save and submit validation, a passed info bill always replaces the loaded one.
            // The row filtering and refund values above then apply only to the discarded loaded
            // bill, and the passed bill keeps all its rows. Its amounts are decoded right after
            // the swap.
            if ((WriteBackOperateEnum.SAVEVALIDATE == task.getOperation() || WriteBackOperateEnum.SUBMITVALIDATE == task.getOperation() || agentPayBill == null) && billInfo instanceof DynamicObject) {
                agentPayBill = (DynamicObject) billInfo;
                AgentPayBillHelper.decodeAmount(agentPayBill);
            }
        }
        // Runs after any swap, so the flags land on whichever bill is returned: true on every row
        // for PAYVALIDATE and false for CANCELPAYVALIDATE.
        if (WriteBackOperateEnum.PAYVALIDATE == task.getOperation() || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()) {
            //支付时各行标记为成功，取消支付时标记为不成功
            DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entry.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                row.set("e_issuccess", WriteBackOperateEnum.PAYVALIDATE == task.getOperation());
            }
        }
        disposeParam.put("info", new Object[]{agentPayBill});
        disposeParam.put("operate", task.getOperation().getValue());
        return new Object[]{disposeParam};
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // One query loads every task's bill with only the id, the entry rows and the success,
        // refund and refund amount fields. The bills are then indexed by primary key for the
        // per-task lookup.
        List<Object> billPks = taskList.stream().map(o -> o.getBillPk()).collect(Collectors.toList());
        DynamicObject[] agentPayBills = AgentPayBillHelper.load("id,entry,entry.e_issuccess,entry.e_isrefund,entry.e_refundamt", new QFilter[]{new QFilter("id", "in", billPks)});
        Map<Object, DynamicObject> agentPayMap = Arrays.stream(agentPayBills).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        List<Map<String, Object>> disposeParams = new ArrayList<>(10);
        for (WriteBackTask task : taskList) {
            Map<String, Object> disposeParam = new HashMap<>();
            //付款代发单
            DynamicObject agentPayBill = agentPayMap.get(task.getBillPk());
            Map<String, Object> customParams = task.getCustomParams();
            if (customParams != null) {
                List<Long> entryPks = (List<Long>) customParams.get("entryPks");
                Map<String, Object> refundAInfoMap = (Map<String, Object>) customParams.get("refundAInfoMap");
                // Rows are removed from the shared loaded object. Two tasks with the same bill key
                // therefore work on one bill, and the later task sees only the rows the earlier
                // one kept.
                if (entryPks != null) {
                    DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> iterator = entry.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        if (!entryPks.contains(row.getLong("id"))) {
                            iterator.remove();
                            continue;
                        }
                        if (refundAInfoMap != null && refundAInfoMap.size() > 0) {
                            for (Map.Entry<String, Object> etr : refundAInfoMap.entrySet()) {
                                row.set(etr.getKey(), etr.getValue());
                            }
                        }
                    }
                }
            }
            if (WriteBackOperateEnum.PAYVALIDATE == task.getOperation() || WriteBackOperateEnum.CANCELPAYVALIDATE == task.getOperation()) {
                //支付时各行标记为成功，取消支付时标记为不成功
                DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    row.set("e_issuccess", WriteBackOperateEnum.PAYVALIDATE == task.getOperation());
                }
            }
            disposeParam.put("info", new Object[]{agentPayBill});
            disposeParam.put("operate", task.getOperation().getValue());
            disposeParams.add(disposeParam);
        }
        // The per-task maps are collected in task order into one list, which becomes the single
        // element of the returned array; the single-task path instead returns the map itself.
        return new Object[]{disposeParams};
    }

}
