package kd.fi.cas.business.balancemodel.calculate.util;

import java.math.BigDecimal;

import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;

/**
 * 余额模型工具类
 */
public class BalanceUtil {

    /**
     * The new balance table of a balance type, or null for a type with no table.
     */
    public static String getTableName(String type) {
        // The type lookup is exact and case-sensitive. A null or unknown type, such as "10", gives
        // null.
        BalanceModelMeta meta = getMeta(type);
        return meta == null ? null : meta.getTableName();
    }

    /**
     * The new balance entity of a balance type, or null for a type with no entity.
     */
    public static String getEntityName(String type) {
        BalanceModelMeta meta = getMeta(type);
        return meta == null ? null : meta.getMetaName();
    }

    /**
     * The balance type whose new table has this name, or null.
     */
    public static String getTypeByTableName(String tableName) {
        for (BalanceModelMeta meta : BalanceModelMeta.values()) {
            // The table lookup ignores case, so "T_CAS_BALANCECASH" gives "1". A null name matches
            // nothing and gives null.
            if (meta.getTableName().equalsIgnoreCase(tableName)) {
                return meta.getType();
            }
        }
        return null;
    }

    public static BigDecimal dealBigDecimal(BigDecimal value) {
        // A missing amount counts as zero, so sums never meet null.
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BalanceModelMeta getMeta(String type) {
        for (BalanceModelMeta meta : BalanceModelMeta.values()) {
            if (meta.getType().equals(type)) {
                return meta;
            }
        }
        return null;
    }
}
