// Stands in for the host platform: the execution status of one check item (code "1" pass, "2" fail, "3" error).
package kd.bos.ext.fi.fcm;

public enum CheckExecuteStatus {
    PASS("1"), FAIL("2"), ERROR("3");

    private final String code;

    CheckExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
