package kd.fi.cas.business.balancemodel.calculate;

import java.util.Set;

/**
 * 余额计算：applies the balances to deal with onto the stored balance rows.
 */
public interface ICalculateBalance {

    /**
     * 计算并保存余额
     */
    void calculateData() throws Exception;

    /**
     * The init log's form type (a FromType value).
     */
    void setOperationType(String formType);

    /**
     * Ids of pending bill-log rows that a recalculation from the journals makes obsolete.
     */
    void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds);
}
