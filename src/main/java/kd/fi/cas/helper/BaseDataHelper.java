/*
 * Decides whether a settlement type is in the cash category by comparing its settlementtype code
 * with SETTLEMENTTYPE_CASH; any other code, including an empty one, is not cash.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料辅助类
 */
public class BaseDataHelper {

    /** 结算方式类别（bd_settlementtype.settlementtype）：现金 */
    public static final String SETTLEMENTTYPE_CASH = "1";

    /**
     * 结算方式是否现金类：结算方式为空时不是。
     */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return settleType != null && SETTLEMENTTYPE_CASH.equals(settleType.getString("settlementtype"));
    }
}
