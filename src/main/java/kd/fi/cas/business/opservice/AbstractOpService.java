package kd.fi.cas.business.opservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * Base of the operation services: the bill-specific checks and work of one operation (for
 * example the pay bill's unaudit). An operation loads the bills with the service's fields,
 * validates each, and for the bills that pass runs the service's process and the operation itself
 * in one transaction.
 */
public abstract class AbstractOpService {

    private static final Log log = LogFactory.getLog(AbstractOpService.class);

    protected OpServiceParam param;

    public void setParam(OpServiceParam param) {
        this.param = param;
    }

    /**
     * The fields the service reads from the bills.
     */
    public List<String> getSelector() {
        // By default only id is loaded.
        return new ArrayList<>();
    }

    /**
     * Throws when the bill may not go through the operation.
     */
    public void validate(DynamicObject info) throws KDException {
    }

    /**
     * The service's work on a bill that passed validation, inside the operation's transaction.
     */
    public void process(DynamicObject info) throws KDException {
    }

    /**
     * Runs the operation on the bills: each bill that fails validate gets its message in the
     * returned map (bill id to message); the others go through process and then the operation.
     */
    public Map<Long, String> execute(String operationKey, String entityName, List<Long> billIds) {
        // Keeps id first, and drops a duplicate id from the selector.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(getSelector());
        // Ids with no bill found get neither an error nor the operation.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, String> errors = new LinkedHashMap<>();
        List<DynamicObject> passed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            try {
                validate(bill);
                passed.add(bill);
            } catch (KDException e) {
                // Only KDException is taken as a validation failure. Any other exception ends
                // execute before the transaction starts.
                errors.put(bill.getLong("id"), e.getMessage());
            }
        }
        if (passed.isEmpty()) {
            return errors;
        }
        // process runs for every passed bill, then the operation runs once for all of them. A
        // failed operation rolls back every process, and each passed bill gets the same message.
        try (TXHandle tx = TX.required(operationKey)) {
            try {
                List<Object> passedIds = new ArrayList<>(passed.size());
                for (DynamicObject bill : passed) {
                    process(bill);
                    passedIds.add(bill.getPkValue());
                }
                OperationResult result = OperateServiceHelper.execOperate(operationKey, entityName, passedIds.toArray(), OperateOption.create());
                if (!result.isSuccess()) {
                    String msg = OperateServiceHelper.decodeErrorMsg(result);
                    log.info("operation {} on {} failed: {}", operationKey, entityName, msg);
                    tx.markRollback();
                    for (Object id : passedIds) {
                        // The bills' primary keys must be Long for this cast.
                        errors.put((Long) id, msg);
                    }
                }
            } catch (RuntimeException e) {
                // An exception from process or the operation rolls everything back and propagates.
                // Validation messages gathered so far are not returned.
                tx.markRollback();
                throw e;
            }
        }
        return errors;
    }
}
