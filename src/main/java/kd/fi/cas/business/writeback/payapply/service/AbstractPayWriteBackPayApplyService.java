/*
 * Shared steps for writing payment results back onto a payment application object. They recompute
 * the header status and flags from its cas_payinfo payment rows, recompute part-payment state, and
 * notify the creator once payment succeeds. writeBack is an empty default for subclasses to
 * override. msgNotice reads paidstatus as it is already set on the object, so it sees a recomputed
 * status only when it is called after setHeadStatus or setPartPay.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.message.MessageSceneEnum;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.result.PayApplyStatusResult;

public abstract class AbstractPayWriteBackPayApplyService {

    private static final Log LOGGER = LogFactory.getLog(AbstractPayWriteBackPayApplyService.class);

    /**
     * 反写付款申请单
     */
    public void writeBack() {
    }

    /**
     * 设置付款申请单整单状态、回单标识、部分付款标识、部分付款安排标识
     * @param payApplyData 付款申请单对象
     */
    public void setHeadStatus(DynamicObject payApplyData) {
        // PayApplyBillHelper derives the header status and every flag from the payment rows; this
        // method only copies them onto the header fields.
        PayApplyStatusResult headStatus = PayApplyBillHelper.getHeadStatus(payApplyData.getDynamicObjectCollection("cas_payinfo"));
        PayApplyPayStatusEnum payHeadStatus = headStatus.getPayStatus();
        // No status is worked out when all rows are cancelled; the header status is then left as it is.
        if (payHeadStatus != null) {
            payApplyData.set("paidstatus", payHeadStatus.getValue());
        }
        // The three flags are stored as the strings "1" and "0", not as booleans.
        payApplyData.set("backbillflag", headStatus.getBackBillFlag() ? "1" : "0");
        payApplyData.set("partpaysche", headStatus.getPartPaySchFlag() ? "1" : "0");
        payApplyData.set("partpay", headStatus.getPartPayFlag() ? "1" : "0");
    }

    /**
     * 部分付款反写逻辑
     * @param payApplyData 付款申请单对象
     */
    public void setPartPay(DynamicObject payApplyData) {
        // An application that does not allow part payment keeps its current part-payment and
        // status fields unchanged.
        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
        // 不允许部分付款则返回
        if (!isPartPayment) {
            return;
        }
        //判断部分付款
        DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");
        // Becomes true as soon as any row has a non-zero paid amount, whether positive or
        // negative.
        boolean isPartPay = false;
        // 全体状态
        Set<String> status = new HashSet<>(16);
        // 非驳回状态，用于判断整单状态
        Set<String> paidStatus = new HashSet<>(16);
        //是否存在驳回状态
        boolean existReject = false;
        //付款明细是否全部已付款
        boolean isPayInfoAllPaid = PayApplyBillHelper.isPayInfoAllPaid(payInfoEntry);
        // Each row's status is normalised before it is collected. A paid row, or every row when
        // isPayInfoAllPaid is true, becomes SUCCESS. An unpaid row becomes NOTPAYING. Any other
        // status string is kept as stored.
        for (DynamicObject payInfo : payInfoEntry) {
            BigDecimal entryPaid = payInfo.getBigDecimal("entry_paidamount");
            String entryPayStatus = payInfo.getString("entry_paystatus");
            //存在已付款，则付款状态为已付款
            if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entryPayStatus) || isPayInfoAllPaid) {
                entryPayStatus = PayApplyPayStatusEnum.SUCCESS.getValue();
            } else if (PayStatusEnum.NOTPAYING.getValue().equals(entryPayStatus)) { //存在未付款，则付款状态为未付款
                entryPayStatus = PayApplyPayStatusEnum.NOTPAYING.getValue();
            }
            if (BigDecimal.ZERO.compareTo(entryPaid) != 0){
                isPartPay = true;
            }
            // Rows flagged entry_invalid are left out of paidStatus so they do not drive the
            // header status, but they still count in status and set existReject.
            boolean isValid = payInfo.getBoolean("entry_invalid");
            if (!isValid){
                paidStatus.add(entryPayStatus);
            } else {
                existReject = true;
            }
            status.add(entryPayStatus);
        }
        // Example: one valid paid row and one invalid unpaid row give status {SUCCESS, NOTPAYING},
        // paidStatus {SUCCESS} and existReject true.
        PaymentPayHelper.setPartPay(payApplyData, status, isPartPay, existReject);
        PaymentPayHelper.setPaidStatus(payApplyData, paidStatus);
    }

    /**
     * 消息推送
     * @param payApplyData 付款申请单对象
     */
    public void msgNotice(DynamicObject payApplyData) {
        // 获取付款申请单付款状态
        Object payStatus = payApplyData.get("paidstatus");
        // 消息接收人
        List<Long> recIdList = new ArrayList<>(1) ;
        //创建人
        recIdList.add((Long) payApplyData.getDynamicObject("creator").getPkValue());
        // 如果付款成功，推送消息
        if (PayApplyPayStatusEnum.SUCCESS.getValue().equals(payStatus)){
            // The message is sent only when paidstatus equals the SUCCESS value; the creator is
            // its only recipient.
            LOGGER.info("付款申请单付款成功-消息推送");
            // 构建付款申请单付款成功消息
            MessageInfo message = new MessageInfo();
            message.setTitle(ResManager.loadKDString("付款申请单付款成功",
                    "AbstractPayWriteBackPayApplyService_0",
                    "fi-cas-business", new Object[0]));
            // The {0} placeholder is filled with the application's billno.
            message.setContent(ResManager.loadKDString("付款申请单：{0}已完成付款，请知悉。",
                    "AbstractPayWriteBackPayApplyService_1",
                    "fi-cas-business", new Object[]{payApplyData.get("billno")}));
            // 付款申请单付款成功消息场景
            message.setTplScene(MessageSceneEnum.CAS_PAYAPPLY_PAYSUCCESS.getValue());
            message.setUserIds(recIdList);
            message.setType("message");
            message.setEntityNumber("cas_payapplybill");
            // Links the message to this application record by its primary key, read as a Long.
            message.setBizDataId((Long)payApplyData.getPkValue());
            message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
            // 发送消息
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
