// Stands in for the host platform: runs a bill operation on the stored bills. "save" stores the bills,
// "delete" (and the delete-type "backbill") removes them, "unaudit" turns an audited bill (C) back to submitted (B).
// A bill the operation cannot act on fails the whole call, with nothing changed. Each call is recorded.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StandIn;

public final class OperationServiceHelper {

    /** One operation call: its key, entity, the bills' ids and the option's variables. */
    public static final class Record {
        public final String operationKey;
        public final String entityNumber;
        public final List<Object> pks;
        public final Map<String, String> variables;

        Record(String operationKey, String entityNumber, List<Object> pks, Map<String, String> variables) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.pks = pks;
            this.variables = variables;
        }
    }

    private static final List<Record> RECORDS = new CopyOnWriteArrayList<>();

    static {
        StandIn.onReset(RECORDS::clear);
    }

    private OperationServiceHelper() {
    }

    /** The operations run since the last reset, in order. */
    public static List<Record> getRecords() {
        return Collections.unmodifiableList(RECORDS);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        List<Object> pks = new ArrayList<>();
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(dataEntities);
            for (DynamicObject bill : dataEntities) {
                pks.add(bill.getPkValue());
            }
            record(operationKey, entityNumber, pks, option);
            return success();
        }
        for (DynamicObject bill : dataEntities) {
            pks.add(bill.getPkValue());
        }
        return executeOperate(operationKey, entityNumber, pks.toArray(), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        List<Object> pks = new ArrayList<>();
        Collections.addAll(pks, ids);
        record(operationKey, entityNumber, pks, option);
        OperationResult result = new OperationResult();
        if (!isKnown(operationKey)) {
            result.setMessage("操作不存在：" + operationKey);
            return result;
        }
        List<DynamicObject> bills = new ArrayList<>();
        List<IOperateInfo> errors = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (bill == null) {
                errors.add(new OperateErrorInfo(pk, "数据不存在：" + pk));
            } else if ("unaudit".equals(operationKey) && !"C".equals(bill.getString("billstatus"))) {
                errors.add(new OperateErrorInfo(pk, "只有已审核的单据才能反审核：" + pk));
            }
            bills.add(bill);
        }
        if (!errors.isEmpty()) {
            result.setAllErrorOrValidateInfo(errors);
            result.setMessage(errors.get(0).getMessage());
            return result;
        }
        switch (operationKey) {
            case "save":
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                break;
            case "unaudit":
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", "B");
                }
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                break;
            default:
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", pks)});
                break;
        }
        return success();
    }

    private static boolean isKnown(String operationKey) {
        return "save".equals(operationKey) || "delete".equals(operationKey) || "backbill".equals(operationKey)
                || "unaudit".equals(operationKey);
    }

    private static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private static void record(String operationKey, String entityNumber, List<Object> pks, OperateOption option) {
        Map<String, String> variables = option == null ? new LinkedHashMap<>() : new LinkedHashMap<>(option.getVariables());
        RECORDS.add(new Record(operationKey, entityNumber, pks, variables));
    }
}
