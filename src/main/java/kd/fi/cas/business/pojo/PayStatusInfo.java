package kd.fi.cas.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.enums.BeBillStatusEnum;

/**
 * The pay result of an agent-pay bill, as the cashier (offline) or the bank (online) reports it.
 */
public class PayStatusInfo {

    /**
     * How the bill was paid: offline by the cashier, through a synchronous bank request, or by an
     * asynchronous bank notice.
     */
    public enum PayMode {
        /**
         * Constant names are used as they stand; renaming one changes what name() and valueOf
         * give.
         */
        OffLine, BeSync, BeAsync
    }

    /**
     * Stays null until set, as do bankBillStatus, batchSeq and bankCheckFlag. needWriteback starts
     * false.
     */
    private PayMode payMode;

    /**
     * Has no setter. Callers add entry results to the returned list directly.
     */
    private final List<PayEntryStatusInfo> entryStatus = new ArrayList<>();

    private BeBillStatusEnum bankBillStatus;

    private String batchSeq;

    private String bankCheckFlag;

    private boolean needWriteback;

    public PayMode getPayMode() {
        return payMode;
    }

    public void setPayMode(PayMode payMode) {
        this.payMode = payMode;
    }

    public List<PayEntryStatusInfo> getEntryStatus() {
        return entryStatus;
    }

    public BeBillStatusEnum getBankBillStatus() {
        return bankBillStatus;
    }

    public void setBankBillStatus(BeBillStatusEnum bankBillStatus) {
        this.bankBillStatus = bankBillStatus;
    }

    public String getBatchSeq() {
        return batchSeq;
    }

    public void setBatchSeq(String batchSeq) {
        this.batchSeq = batchSeq;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public boolean isNeedWriteback() {
        return needWriteback;
    }

    public void setNeedWriteback(boolean needWriteback) {
        this.needWriteback = needWriteback;
    }
}
