/*
 * Runs an operation through OperationServiceHelper after logging its key, the number of bills or
 * ids, and the entity. One overload takes loaded bill objects and the other takes primary keys.
 * decodeErrorMsg then turns the returned OperationResult into a single message text.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs a bill operation (save, delete, unaudit, ...) through the platform's operation service.
 */
public class OperateServiceHelper {

    private static final Log log = LogFactory.getLog(OperateServiceHelper.class);

    /**
     * Logging reads bills.length, so bills must not be null.
     */
    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        log.info("execOperate {} on {} bills of {}", operationKey, bills.length, entityNumber);
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, bills, option);
    }

    /**
     * Works the same as the overload above but takes primary keys; pks must not be null because
     * its length is logged.
     */
    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        log.info("execOperate {} on {} ids of {}", operationKey, pks.length, entityNumber);
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, option);
    }

    /**
     * The result's error and validation messages in one text, or its message when it has none.
     */
    public static String decodeErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result.getAllErrorOrValidateInfo() != null) {
            // Messages keep the order in which the result lists them; for infos "A" and "B" the
            // text becomes "A\nB".
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
        }
        // The result's own message is used only when no error or validation info exists, so a
        // failure without details still yields a text.
        if (messages.isEmpty()) {
            return result.getMessage();
        }
        return String.join("\n", messages);
    }
}
