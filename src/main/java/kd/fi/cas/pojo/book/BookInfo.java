package kd.fi.cas.pojo.book;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The journals to book for one business bill: the bill's id, number and type, and the journal
 * objects (cas_bankjournal or cas_cashjournal) built from it.
 */
public class BookInfo {

    private Long bizId;

    private String bizBillNo;

    private String bizBillType;

    /**
     * setBookObjs stores the given list itself, not a copy, so later changes to that list show
     * here.
     */
    private List<DynamicObject> bookObjs;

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

    public String getBizBillType() {
        return bizBillType;
    }

    public void setBizBillType(String bizBillType) {
        this.bizBillType = bizBillType;
    }

    public List<DynamicObject> getBookObjs() {
        return bookObjs;
    }

    public void setBookObjs(List<DynamicObject> bookObjs) {
        this.bookObjs = bookObjs;
    }
}
