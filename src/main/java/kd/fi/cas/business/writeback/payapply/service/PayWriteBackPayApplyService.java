/*
 * Checks refund and renote amounts against the remaining refundable amount on linked payment
 * application rows, and runs the matching write-back service for an operation. validate loads the
 * linked rows once into a map keyed by entry id. It then compares each refund row with its target
 * row and stops at the first failure. writeBack asks PayWriteBackApplyServiceFactory for a service
 * and calls that service's writeBack.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.payapply.factory.PayWriteBackApplyServiceFactory;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;

public class PayWriteBackPayApplyService {

    private static final Log LOGGER = LogFactory.getLog(PayWriteBackPayApplyService.class);

    /**
     * Only these two validation codes are checked; validate passes every other operation with an
     * empty Result.
     */
    private static final Set<String> VALIDATE_OPS = new HashSet<String>() {
        {
            add(WriteBackOperateEnum.REFUNDVALIDATE.getValue());
            add(WriteBackOperateEnum.RENOTEVALIDATE.getValue());
        }
    };

    public Result validate(RefundRenoteOrCancelParam param) {
        if (!VALIDATE_OPS.contains(param.getOperate())) {
            return new Result();
        }
        List<RefundPayBillInfo> refundPayInfos = param.getRefundPayInfos();
        // 如果没有关联付款申请单，则不需要校验
        if (CollectionUtils.isEmpty(refundPayInfos)) {
            return new Result();
        }
        // 获得本次关联的付款申请单id
        Set<Long> payIds = refundPayInfos.stream().map(RefundPayBillInfo::getTargetPk).collect(Collectors.toSet());
        // 构建付款申请单明细与付款申请单明细实体对象以便获取剩余可退金额
        Map<Long, DynamicObject> payEntryIdAndPayApplyEntryMap =
                RefundHelper.getPayEntryIdAndPayApplyEntryMap(payIds, refundPayInfos.get(0).getTargetBillType());

        // 遍历本次的关联的付款申请单
        for (RefundPayBillInfo refundPayInfo : refundPayInfos) {
            List<RefundEntryInfo> entryInfos = refundPayInfo.getEntryInfos();
            if (CollectionUtils.isEmpty(entryInfos)) {
                continue;
            }
            // 遍历付款申请单单分录
            for (RefundEntryInfo entryInfo : entryInfos) {
                // 获得付款申请单分录实体对象,以便获得数据库中的付款申请单分录付款剩余可退金额
                DynamicObject payApplyEntry = payEntryIdAndPayApplyEntryMap.get(entryInfo.getTargetEntryPk());
                // A refund row whose target entry was not loaded is skipped without error.
                if (EmptyUtil.isNoEmpty(payApplyEntry)) {
                    // 数据库中的付款申请单分录付款剩余可退金额
                    BigDecimal remainRefundAmount = payApplyEntry.getBigDecimal("entry_remainrfamount");
                    // A missing remaining amount counts as zero. The sign check then passes, and
                    // the size check rejects any non-zero refund; for example, a refund of 10
                    // fails.
                    remainRefundAmount = EmptyUtil.isEmpty(remainRefundAmount) ? BigDecimal.ZERO : remainRefundAmount;
                    // 获得本次退款单分录的退款金额
                    BigDecimal curRefundAmt = entryInfo.getRefundAmt();
                    // 如果参考字段记录的剩余可退与单据上的退款金额方向不一致，不允许
                    if (curRefundAmt.compareTo(BigDecimal.ZERO) > 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) < 0
                            || curRefundAmt.compareTo(BigDecimal.ZERO) < 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) > 0) {
                        String msg = ResManager.loadKDString("本次退金额必须与其对应单据或对应明细行剩余可退金额方向一致，请检查修改。",
                                "PayWriteBackPayApplyService_1",
                                "fi-cas-business", new Object[0]);
                        // The first failing row ends validation with a Result carrying "1" and the
                        // message; later rows are not checked.
                        return new Result("1", msg);
                    // 如果本次退款金额大于数据库中记录的剩余可退金额，不允许
                    } else if (curRefundAmt.abs().compareTo(remainRefundAmount.abs()) > 0) {
                        String msg = ResManager.loadKDString("“业务单据关联的付款申请·付款明细“剩余可退金额”小于本次退款金额”。",
                                "PayWriteBackPayApplyService_2",
                                "fi-cas-business", new Object[0]);
                        return new Result("1", msg);
                    }
                }
            }
        }
        // Every row passed or was skipped.
        return new Result();
    }

    public void writeBack(WriteBackParam param) {
        LOGGER.info("[PayWriteBackPayApplyService] 反写逻辑开始，反写操作：{}", param.getOperate());
        long start = System.currentTimeMillis();
        // The factory returns a service only for refund, renote and their two cancel codes.
        AbstractPayWriteBackPayApplyService service = PayWriteBackApplyServiceFactory.getInstance(param);
        if (service == null) {
            LOGGER.info("[PayWriteBackPayApplyService]无法找到反写操作实例，操作：{}", param.getOperate());
            return;
        }
        service.writeBack();
        LOGGER.info("[PayWriteBackPayApplyService] 反写逻辑结束，耗时：{}ms",System.currentTimeMillis() - start);
    }

}
