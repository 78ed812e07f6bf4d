package kd.fi.cas.business.writeback;

/**
 * 付款单反写撤销核销：把付款单（info）和操作（operate）交给应付的核销反写服务（源单 ap_settle），撤销付款单所在的核销记录。
 */
public class PaymentDisposeConsumer extends WriteBackConfigInvoker {
}
