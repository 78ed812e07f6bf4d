package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 补齐付款单中的原币 本币等字段: after the payable amounts of a pay bill's entries change, the
 * derived amounts follow them in memory.
 */
public class PaymentFillPropHelper {

    /**
     * The exchange rate is quoted indirectly (local = amount / rate) when payquotation is "1".
     */
    private static final String INDIRECT_QUOTATION = "1";

    /**
     * Each entry's actual amount is its payable amount, and its local amount
     * the actual amount at the bill's exchange rate, rounded to the base currency's precision.
     * The header's actual and local amounts are the entries' totals.
     */
    public static void fillProp(DynamicObject payBill) {
        BigDecimal rate = payBill.getBigDecimal("exchangerate");
        // A missing or zero rate counts as 1, which also keeps the indirect division from dividing
        // by zero.
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        boolean indirect = INDIRECT_QUOTATION.equals(payBill.getString("payquotation"));
        DynamicObject baseCurrency = payBill.getDynamicObject("basecurrency");
        // Without a base currency or its precision, 2 decimal places are used.
        int precision = baseCurrency == null || baseCurrency.get("amtprecision") == null ? 2 : baseCurrency.getInt("amtprecision");
        BigDecimal actPayAmt = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            BigDecimal actAmt = nullToZero(entry.getBigDecimal("e_payableamt"));
            // Indirect: 100 at rate 7 is 100 / 7 = 14.29 at precision 2. Direct: 100 at rate 7 is
            // 700.00.
            BigDecimal entryLocalAmt = indirect ? actAmt.divide(rate, precision, RoundingMode.HALF_UP)
                    : actAmt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            entry.set("e_actamt", actAmt);
            entry.set("e_localamt", entryLocalAmt);
            actPayAmt = actPayAmt.add(actAmt);
            // The header local amount sums the rounded entry amounts, so it can differ from
            // rounding the header total once.
            localAmt = localAmt.add(entryLocalAmt);
        }
        payBill.set("actpayamt", actPayAmt);
        payBill.set("localamt", localAmt);
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
