/*
 * Derives a payment application's redundant header status and flags from its payment detail rows.
 * getHeadStatus chooses which rows count, groups them by pay status and picks one status by
 * priority, and also sets the back-bill, partial-schedule and partial-pay flags. updateHeaderInfo
 * then writes these onto the bill. A sessionless cache entry, whose key is built by getLockKey,
 * can mark every row as paid and overrides the status to success. getDraftBillList gathers the
 * draft bill ids linked to the rows.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.result.PayApplyStatusResult;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;

/**
 * 付款申请单相关业务业务处理类
 */
public class PayApplyBillHelper {


    /**
     * 获取冗余在单据头的付款状态
     *
     * @param payInfoColl
     * @return
     */
    public static PayApplyStatusResult getHeadStatus(DynamicObjectCollection payInfoColl) {
        PayApplyStatusResult result = new PayApplyStatusResult();
        //是否关闭
        Map<Boolean, List<DynamicObject>> payInfoInvalidGroup =
                payInfoColl.stream().collect(Collectors.groupingBy(e -> (e.getBoolean("entry_invalid"))));
        List<DynamicObject> payInfoList = new ArrayList<>(0);
        //看下明细有没有正常的，有正常的取正常的分录
        if (payInfoInvalidGroup.containsKey(Boolean.FALSE)) {
            // If all open rows are cancelled, only closed rows are used, when there are any.
            boolean allOpenCancelled = payInfoInvalidGroup.get(Boolean.FALSE).stream().allMatch(o -> PayStatusEnum.CLANCEL.getValue().equals(o.getString("entry_paystatus")));
            if (allOpenCancelled && payInfoInvalidGroup.containsKey(Boolean.TRUE)) {
                payInfoList.addAll(payInfoInvalidGroup.get(Boolean.TRUE));
            } else {
                payInfoList.addAll(payInfoInvalidGroup.get(Boolean.FALSE));
            }
        } else {
            // With no open rows only closed rows are used; payInfoColl must not be empty, because
            // then neither key exists and addAll would receive null.
            payInfoList.addAll(payInfoInvalidGroup.get(Boolean.TRUE));
        }
        //按照付款状态分组 值为[未付款、付款已排期、付款中、付款成功、付款失败是取消，取消是退单的判断条件]
        Map<Object, List<DynamicObject>> payInfoGroup = payInfoList.stream().collect(Collectors.groupingBy(e -> (e.getString("entry_paystatus"))));
        PayApplyPayStatusEnum headStatus = null;
        Boolean backBillFlag = Boolean.FALSE;
        Boolean partPaySchFlag = Boolean.FALSE;
        Boolean partPayFlag = Boolean.FALSE;
        List<DynamicObject> notPayDataList = payInfoGroup.get(PayStatusEnum.NOTPAYING.getValue());
        List<DynamicObject> paySchFundDataList = payInfoGroup.get(PayStatusEnum.PAYSCHEFUND.getValue());
        List<DynamicObject> payingDataList = payInfoGroup.get(PayStatusEnum.PAYING.getValue());
        List<DynamicObject> payedDataList = payInfoGroup.get(PayStatusEnum.PAYMENTSUCCESS.getValue());

        // Priority: a cached all-paid result gives SUCCESS, then any unpaid row gives NOTPAYING,
        // then scheduled, then paying, then paid; with none of these headStatus stays null.
        boolean payInfoAllPaid = isPayInfoAllPaid(payInfoColl);
        //全部付款成功
        if(payInfoAllPaid){
            headStatus = PayApplyPayStatusEnum.SUCCESS;
        }else if (!CollectionUtils.isEmpty(notPayDataList)) {
            //存在未付款数据，整单未未支付
            headStatus = PayApplyPayStatusEnum.NOTPAYING;
        } else if(!CollectionUtils.isEmpty(paySchFundDataList)){
            headStatus = PayApplyPayStatusEnum.PAYSCHE;
        }else if(!CollectionUtils.isEmpty(payingDataList)){
            headStatus = PayApplyPayStatusEnum.PAYING;
        }else if(!CollectionUtils.isEmpty(payedDataList)){
            headStatus = PayApplyPayStatusEnum.SUCCESS;
        }

        List<DynamicObject> cancelDataList = payInfoGroup.get(PayStatusEnum.CLANCEL.getValue());

        //分录为未付款时存在部分付款排期
        if(!CollectionUtils.isEmpty(notPayDataList) && (!CollectionUtils.isEmpty(paySchFundDataList)|| !CollectionUtils.isEmpty(payingDataList) || !CollectionUtils.isEmpty(payedDataList))){
            partPaySchFlag = Boolean.TRUE;
        }

        if(!CollectionUtils.isEmpty(cancelDataList)){
            // Set by any cancelled row among the selected rows.
            backBillFlag = Boolean.TRUE;
        }
        if(!CollectionUtils.isEmpty(payedDataList)&&(!CollectionUtils.isEmpty(notPayDataList) || !CollectionUtils.isEmpty(payingDataList) || !CollectionUtils.isEmpty(paySchFundDataList))){
            partPayFlag = Boolean.TRUE;
        }

        result.setPayStatus(headStatus);
        result.setBackBillFlag(backBillFlag);
        result.setPartPayFlag(partPayFlag);
        result.setPartPaySchFlag(partPaySchFlag);
        return result;
    }

    public static boolean isPayInfoAllPaid(DynamicObjectCollection payInfoColl){
        // The collection's parent must be the payment application itself, because its id builds
        // the cache key.
        String payApplyId = ((DynamicObject) payInfoColl.getParent()).getString("id");
        String lockKey = getLockKey(payApplyId);
        // 获取缓存中的数据
        String successStatusCache = (String)FiCacheHelper.getSessionlessCacheInstance().get(lockKey);
        if(EmptyUtil.isEmpty(successStatusCache)){
            return false;
        }
        JSONObject jsonObject = JSONObject.parseObject(successStatusCache);
        //判断缓存内数量和分录数量是否一致
        if(jsonObject.size() != payInfoColl.size()){
            return false;
        }
        return true;
    }


    /**
     * 更新单据的冗余状态
     */
    public static DynamicObject updateHeaderInfo(DynamicObjectCollection payDetailEntry, DynamicObject payApplyBill) {
        PayApplyStatusResult result = getHeadStatus(payDetailEntry);
        // getPayStatus() is null when no row has any of the checked statuses (all rows cancelled);
        // the header status is then left as it is.
        if (result.getPayStatus() != null) {
            payApplyBill.set("paidstatus", result.getPayStatus().getValue());
        }
        payApplyBill.set("backbillflag", result.getBackBillFlag());
        payApplyBill.set("partpaysche", result.getPartPaySchFlag());
        payApplyBill.set("partpay", result.getPartPayFlag());
        return payApplyBill;
    }


    /**
     * 获取草稿单列表
     * @param payinfoCollection 明细集合
     * @param isClancel 是否包括取消的数据
     * @return 草稿单id列表
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payinfoCollection,boolean isClancel) {
        // Rows without draft bills are skipped, and cancelled or closed rows are kept only when
        // isClancel is true.
        return payinfoCollection.stream().filter(item -> {
            DynamicObjectCollection draftbillColls = item.getDynamicObjectCollection("entry_draftbill");
            if (draftbillColls == null || draftbillColls.size() < 1) {
                return false;
            }
            if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                return isClancel;
            }
            //关闭的草稿单
            if (item.getBoolean("entry_invalid")) {
                return isClancel;
            }
            return true;
        }).map(item -> item.getDynamicObjectCollection("entry_draftbill")).flatMap(item -> item.stream().map(coll -> coll.getDynamicObject("fbasedataid").getLong("id"))).collect(Collectors.toList());
    }

    public static String getLockKey(String sourcePayApplyPk){
        // The same key is used to read the paid-status cache in isPayInfoAllPaid.
        return "CAS-PaySynPayApply-" + sourcePayApplyPk;
    }
}
