package kd.fi.cas.consts;

/**
 * 单据类型（bos_billtype）的预置 id
 */
public class BillTypeConstants {

    /** 采购付款 */
    public static final Long PAYBILL_PUR = 100000000000000101L;

    /** 其他付款 */
    public static final Long PAYBILL_OTR = 100000000000000102L;
}
