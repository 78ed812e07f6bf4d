// Stands in for the host platform: the close-period check executor. It reads each requested item from the stored
// check items (entity fcm_checkitem: number, name, pluginclass), runs the item's plug-in and gathers the results.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StandIn;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

public class ClosePeriodCheckExecutor {

    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    private static final List<CheckItemExecutionParam> EXECUTED = Collections.synchronizedList(new ArrayList<>());

    static {
        StandIn.onReset(EXECUTED::clear);
    }

    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        EXECUTED.add(param);
        CheckExecutionResult result = new CheckExecutionResult();
        for (Long itemId : param.getCheckItemIds()) {
            DynamicObject row = QueryServiceHelper.queryOne("fcm_checkitem", "id,number,name,pluginclass",
                    new QFilter[]{new QFilter("id", "=", itemId)});
            if (row == null) {
                CheckItemDetail missing = new CheckItemDetail(itemId, "", "");
                result.getItemCheckResultList().add(new CheckExecutionResult.CheckResultWrapper(missing,
                        CheckExecuteStatus.ERROR, failed("check item " + itemId + " not found")));
                continue;
            }
            CheckItemDetail item = new CheckItemDetail(row.getLong("id"), row.getString("number"), row.getString("name"));
            CheckExecuteStatus status;
            CheckResult checkResult;
            try {
                IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) Class.forName(row.getString("pluginclass"))
                        .getDeclaredConstructor().newInstance();
                checkResult = plugin.execute(new CheckContext(param.getOrgId(), param.getPeriodId()));
                if (checkResult == null) {
                    status = CheckExecuteStatus.ERROR;
                    checkResult = failed("check item " + item.getNumber() + " gave no result");
                } else {
                    status = checkResult.getIsSuccess() ? CheckExecuteStatus.PASS : CheckExecuteStatus.FAIL;
                }
            } catch (Throwable e) {
                status = CheckExecuteStatus.ERROR;
                checkResult = failed(String.valueOf(e));
            }
            result.getItemCheckResultList().add(new CheckExecutionResult.CheckResultWrapper(item, status, checkResult));
        }
        return result;
    }

    /** The runs asked for since the last reset, oldest first. */
    public static List<CheckItemExecutionParam> getExecutedParams() {
        return new ArrayList<>(EXECUTED);
    }

    private static CheckResult failed(String message) {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(false);
        List<String> messages = new ArrayList<>(1);
        messages.add(message);
        checkResult.setMessages(messages);
        return checkResult;
    }
}
