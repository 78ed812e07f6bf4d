package kd.fi.cas.payment;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * 付款相关的付款申请单表头处理。
 * The status sets hold the detail statuses, with a paid detail given as
 * {@link PayApplyPayStatusEnum#SUCCESS} and an unpaid one as {@link PayApplyPayStatusEnum#NOTPAYING};
 * other details keep their {@link PayStatusEnum} value.
 */
public class PaymentPayHelper {

    /**
     * 部分付款标识：有明细付了金额而并非全部明细已付款时为部分付款；存在关闭的明细时置退单标识。
     */
    public static void setPartPay(DynamicObject payApply, Set<String> status, boolean isPartPay, boolean existReject) {
        boolean allPaid = !status.isEmpty() && status.stream().allMatch(PayApplyPayStatusEnum.SUCCESS.getValue()::equals);
        payApply.set("partpay", isPartPay && !allPaid ? "1" : "0");
        if (existReject) {
            payApply.set("backbillflag", "1");
        }
    }

    /**
     * 整单付款状态（取消的明细不计）：全部已付款为已付款；有已付款或付款中为付款中；
     * 有已排期为已排期；否则为未付款。Nothing is set when no detail counts.
     */
    public static void setPaidStatus(DynamicObject payApply, Set<String> paidStatus) {
        Set<String> counted = new HashSet<>(paidStatus);
        counted.remove(PayStatusEnum.CLANCEL.getValue());
        if (counted.isEmpty()) {
            return;
        }
        String success = PayApplyPayStatusEnum.SUCCESS.getValue();
        PayApplyPayStatusEnum headStatus;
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
