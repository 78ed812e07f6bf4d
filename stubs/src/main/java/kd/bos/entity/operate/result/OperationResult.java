// Stands in for the host platform: the result of an operation: success, and its message and its error or
// validation messages (null when it gave none).
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private boolean success;
    private String message;
    private List<IOperateInfo> allErrorOrValidateInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void setAllErrorOrValidateInfo(List<IOperateInfo> allErrorOrValidateInfo) {
        this.allErrorOrValidateInfo = allErrorOrValidateInfo;
    }
}
