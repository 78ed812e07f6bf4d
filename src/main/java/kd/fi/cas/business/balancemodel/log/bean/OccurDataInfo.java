package kd.fi.cas.business.balancemodel.log.bean;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * A movement read from a journal, statement or online-bank detail, with the balance type and the
 * dates of the window it was queried for. Debit and credit start at zero so sums can add to them.
 * Equality stays identity, so equal-looking movements are all counted.
 */
public class OccurDataInfo extends BillDataInfo {

    private BalanceType type;
    /**
     * addMonthOccur counts a movement into a period only when this date equals the balance's start
     * date to the millisecond.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The number of bills behind the movement, as the builder gives it.
     */
    private int count;

    public OccurDataInfo() {
        // Zero rather than null, so addDatas can add and subtract without null checks.
        setDebitamount(BigDecimal.ZERO);
        setCreditamount(BigDecimal.ZERO);
    }

    public BalanceType getType() {
        return type;
    }

    public void setType(BalanceType type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
