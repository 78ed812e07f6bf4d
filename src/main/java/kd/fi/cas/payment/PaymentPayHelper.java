package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Amount helpers of the pay bills.
 */
public class PaymentPayHelper {

    private static final Log log = LogFactory.getLog(PaymentPayHelper.class);

    /**
     * Indirect quotation of the agreed rate (one unit of the agreed currency costs rate units of
     * the pay currency); any other value is the direct quotation.
     */
    private static final String INDIRECT_QUOTATION = "1";

    /**
     * Recomputes, in memory, each entry's amount in the agreed (different) currency of a pay bill
     * paid in another currency: e_dpamt = e_actamt converted at the agreed rate (multiplied under
     * the direct quotation, divided under the indirect one), rounded to the agreed currency's
     * amount precision. The last entry takes what the header dpamt leaves after the other entries,
     * so the entries add up to the header amount.
     */
    public static void updateEntryDpAmt(DynamicObject payBill) {
        if (!payBill.getBoolean("isdiffcur")) {
            return;
        }
        BigDecimal rate = payBill.getBigDecimal("agreedrate");
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        if (rate == null || rate.signum() == 0 || entries == null || entries.isEmpty()) {
            log.info("pay bill " + payBill.getPkValue() + " has no agreed rate or no entries, e_dpamt is kept");
            return;
        }
        DynamicObject dpCurrency = payBill.getDynamicObject("dpcurrency");
        int precision = dpCurrency == null ? 2 : dpCurrency.getInt("amtprecision");
        boolean indirect = INDIRECT_QUOTATION.equals(payBill.getString("agreedquotation"));
        BigDecimal dpAmt = payBill.getBigDecimal("dpamt");
        BigDecimal others = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal actAmt = entry.getBigDecimal("e_actamt");
            if (actAmt == null) {
                actAmt = BigDecimal.ZERO;
            }
            BigDecimal entryDpAmt;
            if (i == entries.size() - 1 && dpAmt != null && dpAmt.signum() != 0) {
                entryDpAmt = dpAmt.subtract(others);
            } else if (indirect) {
                entryDpAmt = actAmt.divide(rate, precision, RoundingMode.HALF_UP);
            } else {
                entryDpAmt = actAmt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            }
            others = others.add(entryDpAmt);
            entry.set("e_dpamt", entryDpAmt);
        }
    }
}
