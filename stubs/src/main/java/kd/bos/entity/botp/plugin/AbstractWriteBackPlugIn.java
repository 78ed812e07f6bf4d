// Stands in for the host platform: base of BOTP write-back plug-ins. The host sets the operation
// that runs the write-back and then calls the hooks.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
