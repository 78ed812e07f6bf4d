/*
 * Collects the error codes raised by payment bill checks: the entry date against the current
 * period, status rules for submit, delete, audit, unaudit, pay and cancel pay, and the conditions
 * that block submission to bank-enterprise. Each method looks up its message in the
 * fi-cas-business resources under a PaymentErrorCode_n key and wraps it with its code string via
 * ErrorCodeUtils.create. The class extends BillErrorCode, so callers reach these codes and the
 * inherited ones through one instance.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class PaymentErrorCode extends BillErrorCode {

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return ErrorCodeUtils.create("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("不允许录入当前期间之前的付款单。", "PaymentErrorCode_0",
                "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        // The status messages follow one chain: a saved draft may be submitted or deleted, a
        // submitted bill may be audited, an audited bill may be unaudited, paid or submitted to
        // bank-enterprise, and a paid bill may have its payment cancelled.
        return ErrorCodeUtils.create("STATUS_CANNOT_SUBMIT", ResManager.loadKDString("只有暂存状态的单据允许提交。", "PaymentErrorCode_3",
                "fi-cas-business"));
    }

    public ErrorCode ACCOUNT_CANNOT_SUBMIT() {
        return ErrorCodeUtils.create("ACCOUNT_CANNOT_SUBMIT",
                ResManager.loadKDString("冻结状态的付款方账户不能提交付款。", "PaymentErrorCode_50",
                        "fi-cas-business"));
    }

    public ErrorCode ACCOUNT_CLOSED_SUBMIT() {
        // The code string here is ACCOUNT_CLOSED, not the method name, so a caller matching on the
        // code must use that value; the frozen-account case above uses ACCOUNT_CANNOT_SUBMIT.
        return ErrorCodeUtils.create("ACCOUNT_CLOSED",
                ResManager.loadKDString("已销户状态的付款方账户不能提交付款。", "PaymentErrorCode_51",
                        "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_DELETE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_DELETE", ResManager.loadKDString("只有暂存状态的单据允许删除。", "PaymentErrorCode_7",
                "fi-cas-business"));
    }

    public ErrorCode HASSRCBILL_CANNOT_DELETE() {
        // A payment bill generated from a receipt bill is blocked from deletion here and from
        // bank-enterprise submission by HASSRCBILL_CANNOT_COMMITBE.
        return ErrorCodeUtils.create("HASSRCBILL_CANNOT_DELETE", ResManager.loadKDString("由收款单生成的付款单，不能删除。", "PaymentErrorCode_8",
                "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_AUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_AUDIT", ResManager.loadKDString("只有已提交状态的单据允许审核。",
                "PaymentErrorCode_9", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_UNAUDIT() {
        return ErrorCodeUtils.create("STATUS_CANNOT_UNAUDIT", ResManager.loadKDString("只有已审核状态的单据允许反审核。",
                "PaymentErrorCode_10", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_PAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_PAY", ResManager.loadKDString("只有已审核状态的单据允许付款。",
                "PaymentErrorCode_11", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("STATUS_CANNOT_CANCELPAY",
                ResManager.loadKDString("只有已付款状态的单据允许取消付款。", "PaymentErrorCode_12", "fi-cas-business"));
    }

    public ErrorCode COMMITBE_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("COMMITBE_CANNOT_CANCELPAY",
                ResManager.loadKDString("提交银企的，不能取消付款。", "PaymentErrorCode_14", "fi-cas-business"));
    }

    public ErrorCode DESTBILL_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("DESTBILL_CANNOT_CANCELPAY",
                ResManager.loadKDString("下游已收款的单据不能取消付款。", "PaymentErrorCode_15", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("STATUS_CANNOT_COMMITBE", ResManager.loadKDString("只有已审核的单据才能提交银企。",
                "PaymentErrorCode_16", "fi-cas-business"));
    }

    public ErrorCode MINUS_CANNOT_COMMITBE() {
        // The message sets the bar at greater than zero, so it covers a zero amount as well as a
        // negative one.
        return ErrorCodeUtils.create("MINUS_CANNOT_COMMITBE", ResManager.loadKDString("付款金额应大于0。",
                "PaymentErrorCode_17", "fi-cas-business"));
    }

    public ErrorCode TRANSDETAILGEN_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("TRANSDETAILGEN_CANNOT_COMMITBE",
                ResManager.loadKDString("由交易明细生成的付款单，不能提交银企。", "PaymentErrorCode_18", "fi-cas-business"));
    }

    public ErrorCode HASSRCBILL_CANNOT_COMMITBE() {
        return ErrorCodeUtils.create("HASSRCBILL_CANNOT_COMMITBE",
                ResManager.loadKDString("由收款单生成的付款单，不能提交银企。", "PaymentErrorCode_24", "fi-cas-business"));
    }

    public ErrorCode WTRCBILL_CANNOT_DELETE() {
        // A bill made from an entrusted payment bill is deleted by cancelling the entrusted
        // payment on that source bill.
        return ErrorCodeUtils.create("WTRCBILL_CANNOT_DELETE", ResManager
                .loadKDString("由委托付款单生成的付款单不能直接删除，由委托付款单取消委托付款删除。", "PaymentErrorCode_26", "fi-cas-business"));
    }

    public ErrorCode VRRCBILL_CANNOT_CANCELPAY() {
        return ErrorCodeUtils.create("VRRCBILL_CANNOT_CANCELPAY",
                ResManager.loadKDString("委托付款单已生成凭证，代付款的付款单不能取消付款。", "PaymentErrorCode_27", "fi-cas-business"));
    }

    public ErrorCode ARBILL() {
        // The message carries four positional placeholders, %1$s to %4$s: the payment bill number,
        // a qualifier of the receivable bill, and the other receivable bill number twice; whoever
        // formats it must pass the arguments in that order.
        return ErrorCodeUtils.create("ARBILL",
                ResManager.loadKDString(
                        "付款单（编号：%1$s）生成了%2$s的其他应收单（编号：%3$s），目前不是暂存状态，不能删除，请先反向操作其他应收单（编号：%4$s），再取消付款。",
                        "PaymentErrorCode_28", "fi-cas-business"));
    }

    public ErrorCode WT_NOT_PAY() {
        return ErrorCodeUtils.create("WT_NOT_PAY",
                ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。",
                        "PaymentErrorCode_30", "fi-cas-business"));
    }

    public ErrorCode WT_NOT_CANCELPAY() {
        return ErrorCodeUtils.create("WT_NOT_CANCELPAY",
                ResManager.loadKDString("已委托其他组织付款，由受理方取消付款。",
                        "PaymentErrorCode_31", "fi-cas-business"));
    }

    public ErrorCode WT_NOT_BEICOMMIT() {
        // Shares key PaymentErrorCode_30 with WT_NOT_PAY, so both show identical text and differ
        // only in their code strings.
        return ErrorCodeUtils.create("WT_NOT_BEICOMMIT",
                ResManager.loadKDString("已委托其他组织付款，由受理方完成付款。",
                        "PaymentErrorCode_30", "fi-cas-business"));
    }

    public ErrorCode CDM_CANNO_CANCEL() {
        return ErrorCodeUtils.create("CDM_CANNO_CANCEL",
                ResManager.loadKDString("付款单据存在关联单据，无法取消付款。", "PaymentErrorCode_36", "fi-cas-business"));
    }

    public ErrorCode CDM_CANNO_COMMITBE() {
        // Bills whose settlement type is an acceptance draft, cheque or promissory note are
        // refused for bank-enterprise submission with this code.
        return ErrorCodeUtils.create("CDM_CANNO_COMMITBE",
                ResManager.loadKDString("结算方式类型为承兑汇票、支票或本票的付款单不支持提交银企。", "PaymentErrorCode_44", "fi-cas-business"));
    }

    public ErrorCode CDM_CANNO_CANCELDRAFT() {
        return ErrorCodeUtils.create("CDM_CANNO_CANCELDRAFT",
                ResManager.loadKDString("付款单进行背书的业务处理单处于非暂存状态，无法取消付款。", "PaymentErrorCode_39", "fi-cas-business"));
    }

    public ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
        // Blocks payment while the supplier is under a payment freeze.
        return ErrorCodeUtils.create("CANOTDOTHISOP_WHENSUPPLIERFREEZE",
                ResManager.loadKDString("当前供应商为付款冻结状态，不允许支付。", "PaymentErrorCode_54", "fi-cas-business"));
    }

    /**
     * 收款人非空
     */
    public ErrorCode PAYEE_NOTNULL_COUNTER() {
        return ErrorCodeUtils.create("PAYEE_NOTNULL_COUNTER",
                ResManager.loadKDString("收款人必填。", "PaymentErrorCode_41", "fi-cas-business"));
    }

    /**
     * 已匹配了交易明细的单据不能提交银企
     */
    public ErrorCode ISMATCH_CANNOT_COMMITBE() {
        // A bill already matched to transaction details is refused, as is one generated from
        // transaction details through TRANSDETAILGEN_CANNOT_COMMITBE.
        return ErrorCodeUtils.create("ISMATCH_CANNOT_COMMITBE",
                ResManager.loadKDString("已匹配了交易明细，不能提交银企。", "PaymentErrorCode_45", "fi-cas-business"));
    }
}
