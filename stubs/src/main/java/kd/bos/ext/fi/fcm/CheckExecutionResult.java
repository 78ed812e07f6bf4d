// Stands in for the host platform: the gathered results of one close-period check run.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class CheckExecutionResult {

    private final List<CheckResultWrapper> itemCheckResultList = new ArrayList<>();

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    /** The close may be finally approved when every item passed. */
    public boolean isFinalApproval() {
        return itemCheckResultList.stream().allMatch(w -> w.getExecuteStatus() == CheckExecuteStatus.PASS);
    }

    public static class CheckResultWrapper {

        private final CheckItemDetail checkItem;
        private final CheckExecuteStatus executeStatus;
        private final CheckResult checkResult;

        public CheckResultWrapper(CheckItemDetail checkItem, CheckExecuteStatus executeStatus, CheckResult checkResult) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.checkResult = checkResult;
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public CheckExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public CheckResult getCheckResult() {
            return checkResult;
        }
    }
}
