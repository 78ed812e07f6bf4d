package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * Amount helpers of the pay bills, and the pay application header that follows its pay bills.
 * The status sets hold the detail statuses, with a paid detail given as
 * {@link PayApplyPayStatusEnum#SUCCESS} and an unpaid one as {@link PayApplyPayStatusEnum#NOTPAYING};
 * other details keep their {@link PayStatusEnum} value.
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
        // Only a bill paid in a different currency has an agreed-currency amount. Any other bill
        // is left untouched.
        if (!payBill.getBoolean("isdiffcur")) {
            return;
        }
        BigDecimal rate = payBill.getBigDecimal("agreedrate");
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        // A zero rate would divide by zero under the indirect quotation. In that case, and when
        // there are no entries, every e_dpamt is kept.
        if (rate == null || rate.signum() == 0 || entries == null || entries.isEmpty()) {
            log.info("pay bill " + payBill.getPkValue() + " has no agreed rate or no entries, e_dpamt is kept");
            return;
        }
        DynamicObject dpCurrency = payBill.getDynamicObject("dpcurrency");
        // Precision 2 is used when the bill has no agreed currency.
        int precision = dpCurrency == null ? 2 : dpCurrency.getInt("amtprecision");
        boolean indirect = INDIRECT_QUOTATION.equals(payBill.getString("agreedquotation"));
        BigDecimal dpAmt = payBill.getBigDecimal("dpamt");
        BigDecimal others = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal actAmt = entry.getBigDecimal("e_actamt");
            // An entry without an actual amount counts as 0.
            if (actAmt == null) {
                actAmt = BigDecimal.ZERO;
            }
            BigDecimal entryDpAmt;
            // The last entry takes the remainder only when the header dpamt is set and non-zero;
            // otherwise it is converted like the others. For example, with dpamt 100.00, entries
            // converted to 33.33 and 33.33 leave 33.34 for the last one.
            if (i == entries.size() - 1 && dpAmt != null && dpAmt.signum() != 0) {
                entryDpAmt = dpAmt.subtract(others);
            } else if (indirect) {
                // For example, 100 at indirect rate 3 with precision 2 gives 33.33.
                entryDpAmt = actAmt.divide(rate, precision, RoundingMode.HALF_UP);
            } else {
                // For example, 12.5 at direct rate 0.123 gives 1.5375, which rounds to 1.54.
                entryDpAmt = actAmt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            }
            // others holds the rounded amounts already set, so the last entry makes up the
            // rounding difference.
            others = others.add(entryDpAmt);
            entry.set("e_dpamt", entryDpAmt);
        }
    }

    /**
     * 部分付款标识：有明细付了金额而并非全部明细已付款时为部分付款；存在关闭的明细时置退单标识。
     */
    public static void setPartPay(DynamicObject payApply, Set<String> status, boolean isPartPay, boolean existReject) {
        // An empty set is never all paid, so partpay then follows isPartPay alone.
        boolean allPaid = !status.isEmpty() && status.stream().allMatch(PayApplyPayStatusEnum.SUCCESS.getValue()::equals);
        // For example, {SUCCESS, NOTPAYING} with isPartPay gives "1", while {SUCCESS} gives "0".
        payApply.set("partpay", isPartPay && !allPaid ? "1" : "0");
        if (existReject) {
            // backbillflag is only ever set to "1" here, never cleared.
            payApply.set("backbillflag", "1");
        }
    }

    /**
     * 整单付款状态（取消的明细不计）：全部已付款为已付款；有已付款或付款中为付款中；
     * 有已排期为已排期；否则为未付款。Nothing is set when no detail counts.
     */
    public static void setPaidStatus(DynamicObject payApply, Set<String> paidStatus) {
        // Cancelled details are removed from a copy, so the caller's set is unchanged.
        Set<String> counted = new HashSet<>(paidStatus);
        counted.remove(PayStatusEnum.CLANCEL.getValue());
        if (counted.isEmpty()) {
            return;
        }
        String success = PayApplyPayStatusEnum.SUCCESS.getValue();
        PayApplyPayStatusEnum headStatus;
        // The order of the checks matters: any paid or paying detail makes the bill paying before
        // scheduled is considered.
        if (counted.stream().allMatch(success::equals)) {
            headStatus = PayApplyPayStatusEnum.SUCCESS;
        } else if (counted.contains(success) || counted.contains(PayStatusEnum.PAYING.getValue())) {
            headStatus = PayApplyPayStatusEnum.PAYING;
        } else if (counted.contains(PayStatusEnum.PAYSCHEFUND.getValue())) {
            headStatus = PayApplyPayStatusEnum.PAYSCHE;
        } else {
            headStatus = PayApplyPayStatusEnum.NOTPAYING;
        }
        payApply.set("paidstatus", headStatus.getValue());
    }
}
