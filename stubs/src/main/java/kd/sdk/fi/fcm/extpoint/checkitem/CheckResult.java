// Stands in for the host platform: the pass/fail result of one close-period check item, with its messages.
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    private boolean isSuccess;
    private List<String> messages = new ArrayList<>();

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages == null ? new ArrayList<>() : messages;
    }

    @Override
    public String toString() {
        return (isSuccess ? "pass" : "fail") + messages;
    }
}
