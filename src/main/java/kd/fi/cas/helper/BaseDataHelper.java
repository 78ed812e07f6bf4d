package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads of the shared master data.
 */
public class BaseDataHelper {

    /**
     * Category code of the cash settlement types (settlementtype).
     */
    private static final String SETTLEMENTTYPE_CASH = "1";

    /**
     * Whether the settlement type is of the cash category; false for none.
     */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return SETTLEMENTTYPE_CASH.equals(settleType.getString("settlementtype"));
    }
}
