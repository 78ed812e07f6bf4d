// Stands in for the host platform: what an upgrade hook reports back to the upgrade framework.
package kd.bos.service.upgrade;

public class UpgradeResult {

    /** A hook that never sets it has succeeded (the module's upgrades set only the failure). */
    private boolean success = true;

    private String log;

    private String errorInfo;

    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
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

    public void setEl(String el) {
        this.el = el;
    }
}
