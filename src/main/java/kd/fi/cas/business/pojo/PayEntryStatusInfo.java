package kd.fi.cas.business.pojo;

/**
 * The pay result of one agent-pay entry row, matched to the row by its id.
 */
public class PayEntryStatusInfo {

    private long entryId;

    private boolean success;

    private String bankReturnMsg;

    private boolean refund;

    public PayEntryStatusInfo() {
    }

    public PayEntryStatusInfo(long entryId, boolean success, String bankReturnMsg, boolean refund) {
        this.entryId = entryId;
        this.success = success;
        this.bankReturnMsg = bankReturnMsg;
        this.refund = refund;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBankReturnMsg() {
        return bankReturnMsg;
    }

    public void setBankReturnMsg(String bankReturnMsg) {
        this.bankReturnMsg = bankReturnMsg;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }
}
