package kd.fi.cas.pojo.book;

/**
 * One booking failure: the business bill it belongs to and the message why it cannot be booked.
 */
public class BookCheckResult {

    /**
     * This is a plain holder: every field stays null until set, and none is checked here.
     */
    private Long bizId;

    private String bizBillNo;

    private String info;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
