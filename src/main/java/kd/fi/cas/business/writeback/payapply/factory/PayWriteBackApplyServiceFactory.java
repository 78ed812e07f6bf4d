/*
 * Picks the payment-application write-back service for a WriteBackParam by its operate code.
 */
package kd.fi.cas.business.writeback.payapply.factory;

import java.util.HashSet;
import java.util.Set;

import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.payapply.service.AbstractPayWriteBackPayApplyService;
import kd.fi.cas.business.writeback.payapply.service.RefundWriteBackPayApplyService;

/**
 * 退款退额反写付款申请单服务工厂
 */
public class PayWriteBackApplyServiceFactory {

    /**
     * Holds the refund and renote codes and their two cancel codes. Any other code, including a
     * validation code such as refundValidate, gets no service.
     */
    private static final Set<String> REFUND_OR_RENOTE_OPERATE_SET = new HashSet<String>() {
        {
            add(WriteBackOperateEnum.REFUND.getValue());
            add(WriteBackOperateEnum.RENOTE.getValue());
            add(WriteBackOperateEnum.CANCELREFUND.getValue());
            add(WriteBackOperateEnum.CANCELRENOTE.getValue());
        }
    };

    public static AbstractPayWriteBackPayApplyService getInstance(WriteBackParam param) {
        String operate = param.getOperate();
        // 如果包含退款或退额，创建RefundWriteBackPayApplyService实例
        if (REFUND_OR_RENOTE_OPERATE_SET.contains(operate)) {
            // A new service is built on every call and receives the whole param.
            return new RefundWriteBackPayApplyService(param);
        }
        // Callers must check for null; PayWriteBackPayApplyService logs and stops in that case.
        return null;
    }
}
