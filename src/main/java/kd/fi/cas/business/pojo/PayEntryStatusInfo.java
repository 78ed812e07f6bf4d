package kd.fi.cas.business.pojo;

/**
 * The pay result of one agent-pay entry row, matched to the row by its id.
 */
public class PayEntryStatusInfo {

    /**
     * Values are fixed at construction. entryId is a primitive long, so it is never null.
     */
    private final long entryId;

    private final boolean success;

    private final String bankReturnMsg;

    private final boolean refund;

    public PayEntryStatusInfo(long entryId, boolean success, String bankReturnMsg, boolean refund) {
        this.entryId = entryId;
        this.success = success;
        this.bankReturnMsg = bankReturnMsg;
        this.refund = refund;
    }

    public long getEntryId() {
        return entryId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBankReturnMsg() {
        return bankReturnMsg;
    }

    public boolean isRefund() {
        return refund;
    }
}
