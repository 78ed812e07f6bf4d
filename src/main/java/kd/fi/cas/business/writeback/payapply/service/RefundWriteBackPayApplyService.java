/*
 * Applies refund and renote amounts, or their cancellations, to pay-info rows of the linked target
 * bills. Details are grouped by target bill type so each type's bills are loaded in one call. Rows
 * are then indexed by id across all bills of that type, and each detail adjusts its row. The
 * header and part-pay helpers inherited from the parent run only once every type has been
 * processed, and a single save covers bills of all types.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * 退款、退票及其取消反写付款申请单。
 * Per linked pay-info row: refund and renote add the amount to entry_refundamount, take it from
 * entry_remainrfamount and set the row's flag (entry_refund, entry_backbill); the cancel operations
 * do the reverse and clear the flag once nothing stays refunded. Then the header status and the
 * part-pay flags are set, the bill is saved and the payment-success notice goes out.
 */
public class RefundWriteBackPayApplyService extends AbstractPayWriteBackPayApplyService {

    private static final Log log = LogFactory.getLog(RefundWriteBackPayApplyService.class);

    private final WriteBackParam param;

    public RefundWriteBackPayApplyService(WriteBackParam param) {
        this.param = param;
    }

    @Override
    public void writeBack() {
        // Any other parameter type carries no refund details, so the call is a logged no-op.
        if (!(param instanceof RefundRenoteOrCancelParam)) {
            log.info("[RefundWriteBackPayApplyService] 无退款明细，操作：{}", param.getOperate());
            return;
        }
        List<RefundPayBillInfo> refundPayInfos = ((RefundRenoteOrCancelParam) param).getRefundPayInfos();
        if (EmptyUtil.isEmpty(refundPayInfos)) {
            return;
        }
        String operate = param.getOperate();
        // The operation chooses both sign and flag: refund adds to entry_refund, renote adds to
        // entry_backbill, cancelrefund subtracts from entry_refund and cancelrenote subtracts from
        // entry_backbill. Any other value is handled as a plain refund.
        boolean isCancel = WriteBackOperateEnum.CANCELREFUND.getValue().equals(operate)
                || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate);
        boolean isRenote = WriteBackOperateEnum.RENOTE.getValue().equals(operate)
                || WriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate);
        String flagField = isRenote ? "entry_backbill" : "entry_refund";

        List<DynamicObject> changedBills = new ArrayList<>(refundPayInfos.size());
        Map<String, List<RefundPayBillInfo>> infosByType = refundPayInfos.stream()
                .collect(Collectors.groupingBy(RefundPayBillInfo::getTargetBillType));
        for (Map.Entry<String, List<RefundPayBillInfo>> typeEntry : infosByType.entrySet()) {
            // distinct makes a bill named by several details load only once.
            Object[] billIds = typeEntry.getValue().stream().map(RefundPayBillInfo::getTargetPk).distinct().toArray();
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType(typeEntry.getKey()));
            Map<Long, DynamicObject> payInfoRows = new HashMap<>(16);
            for (DynamicObject bill : bills) {
                for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                    payInfoRows.put(payInfo.getLong("id"), payInfo);
                }
                // Every loaded bill is recomputed, saved and notified, even one whose rows matched
                // no detail.
                changedBills.add(bill);
            }
            for (RefundPayBillInfo refundPayInfo : typeEntry.getValue()) {
                if (refundPayInfo.getEntryInfos() == null) {
                    continue;
                }
                for (RefundEntryInfo entryInfo : refundPayInfo.getEntryInfos()) {
                    DynamicObject payInfo = payInfoRows.get(entryInfo.getTargetEntryPk());
                    // A detail whose row id is not among the loaded bills' rows is skipped without
                    // error.
                    if (payInfo == null) {
                        continue;
                    }
                    // getRefundAmt must not be null. Example: refund 100, remain 400 and detail 30
                    // give refund 130 and remain 370; cancelling 30 from refund 30 gives refund 0,
                    // raises remain by 30 and clears the flag.
                    BigDecimal amount = isCancel ? entryInfo.getRefundAmt().negate() : entryInfo.getRefundAmt();
                    BigDecimal refundAmount = nullToZero(payInfo.getBigDecimal("entry_refundamount")).add(amount);
                    payInfo.set("entry_refundamount", refundAmount);
                    payInfo.set("entry_remainrfamount", nullToZero(payInfo.getBigDecimal("entry_remainrfamount")).subtract(amount));
                    // A non-cancel operation always sets the flag. A cancel keeps the flag only
                    // while some refund remains; signum ignores scale, so 0.00 also clears it.
                    payInfo.set(flagField, !isCancel || refundAmount.signum() != 0);
                }
            }
        }
        // Runs after all amounts are applied and before the save, so the saved bills carry the
        // recomputed status.
        for (DynamicObject bill : changedBills) {
            setHeadStatus(bill);
            setPartPay(bill);
        }
        // One save covers bills of every type; notices go out only after it returns.
        SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        for (DynamicObject bill : changedBills) {
            msgNotice(bill);
        }
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
