// Stands in for the host platform: the result an upgrade hook hands back to the upgrade framework.
package kd.bos.service.upgrade;

/**
 * Success until a hook says otherwise; the log is one text (the last setLog wins); el is the level
 * the framework reports a failure at.
 */
public class UpgradeResult {

    private boolean success = true;
    private String el;
    private String log;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
