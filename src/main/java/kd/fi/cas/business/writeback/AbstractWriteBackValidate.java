/*
 * Base for write-back validation of pay bills against the payment application bills they were
 * drawn from. handleBillInfo takes the incoming pay bills, each stored under the key info of a
 * parameter map. It returns one map with three lookups: the amount pairs per source entry, the
 * linked application bills grouped by pay bill id, and the stored pay bills by id. Subclasses read
 * these entries through the MAP_ constants. The payment status sets and isSameOrientation are
 * provided for them as well.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 反写校验基类
 */
public class AbstractWriteBackValidate {

    protected static final Log logger = LogFactory.getLog(AbstractWriteBackValidate.class);

    /**
     * Both sets are filled in the static block. The non-partial set holds C and D, and the partial
     * set holds C, D and B. E is declared but added to neither.
     */
    protected static final Set<String> NON_PART_PAYMENT_STATUS = new HashSet<>(2);
    protected static final Set<String> PART_PAYMENT_STATUS = new HashSet<>(4);

    // 付款状态
    protected static final String PAYMENT_STATUS_C = "C";
    protected static final String PAYMENT_STATUS_D = "D";
    protected static final String PAYMENT_STATUS_B = "B";
    protected static final String PAYMENT_STATUS_E = "E";

    protected static final String MAP_PAY_BILLS = "payBills";
    protected static final String MAP_PAY_APPLY_BILLS = "payApplyBills";
    protected static final String MAP_PAY_BILL_AMOUNT = "payBillAmount";

    // 集合容量16
    protected static final Integer COLLECTION_CAPACITY_SIXTEEN = 16;
    // 集合容量2
    protected static final Integer COLLECTION_CAPACITY_TWO = 2;

    static {
        NON_PART_PAYMENT_STATUS.add(PAYMENT_STATUS_C);
        NON_PART_PAYMENT_STATUS.add(PAYMENT_STATUS_D);
        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_C);
        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_D);
        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_B);
    }

    /**
     * The three helpers must run in this order, because handleCacheData fills the id sets, the
     * source-to-pay-bill links and the amount map that the other two read. Each helper puts its
     * own key into result.
     */
    protected Map<String, Object> handleBillInfo(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>(COLLECTION_CAPACITY_TWO);
        Set<Long> sourceBillIds = new HashSet<>(params.size());
        Set<Long> payBillIds = new HashSet<>(params.size());
        Map<Long, Long> linkBillIds = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        Map<Long, PayBillAmount> payBillAmountMap = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        handleCacheData(params, payBillIds, sourceBillIds, linkBillIds, payBillAmountMap, result);
        linkPayApplyPay(sourceBillIds, linkBillIds, result);
        dealPayBillInfo(payBillIds, payBillAmountMap, result);
        return result;
    }

    /**
     * Reads only the incoming bills, with no database access. A parameter map without an info
     * object is skipped entirely. A bill with no entry rows contributes only its id. Each entry
     * row links its source bill to this pay bill and records its payable and actual amounts as the
     * post values; the pre values stay zero until dealPayBillInfo fills them.
     */
    private void handleCacheData(List<Map<String, Object>> params, Set<Long> payBillIds, Set<Long> sourceBillIds, Map<Long, Long> linkBillIds, Map<Long, PayBillAmount> payBillAmountMap, Map<String, Object> result) {
        for (Map<String, Object> paramMap : params) {
            DynamicObject payBill = (DynamicObject) paramMap.get("info");
            if (payBill == null) {
                continue;
            }
            Long payBillId = payBill.getLong("id");
            payBillIds.add(payBillId);
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            if (entries == null || entries.size() == 0) {
                continue;
            }
            for (DynamicObject entry : entries) {
                Long sourceId = entry.getLong("e_sourcebillid");
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                BigDecimal payableAmount = entry.getBigDecimal("e_payableamt");
                BigDecimal actAmount = entry.getBigDecimal("e_actamt");
                sourceBillIds.add(sourceId);
                // If two incoming pay bills draw on the same source bill, the later one overwrites
                // the link, so that application bill is grouped under the later pay bill only.
                linkBillIds.put(sourceId, payBillId);
                PayBillAmount payBillAmount = new PayBillAmount(BigDecimal.ZERO, payableAmount, BigDecimal.ZERO, actAmount);
                // Keyed by source entry id, so a repeated source entry id keeps only the last
                // row's amounts. For example, two rows for one entry with actual amounts 40 and 60
                // leave 60.
                payBillAmountMap.put(sourceEntryId, payBillAmount);
            }
        }
        result.put(MAP_PAY_BILL_AMOUNT, payBillAmountMap);
    }

    /**
     * Loads the application bills named by the entry rows, with the listed status and amount
     * fields. It groups each one under the pay bill that referenced it, using linkBillIds.
     */
    private void linkPayApplyPay(Set<Long> sourceBillIds, Map<Long, Long> linkBillIds, Map<String, Object> result) {
        Map<Long, List<DynamicObject>> payApplyBills = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        QFilter filter = new QFilter("id", "in", sourceBillIds);
        DynamicObject[] payApplyBillObjects = BusinessDataServiceHelper.load("cas_payapplybill", "id, billstatus, ispartpayment, payeeamount, refundandrepay, cas_payinfo.entry_paystatus,cas_payinfo.entry_invalid,cas_payinfo.entry_payeeamount,cas_payinfo.entry_lockedamount,cas_payinfo.entry_paidamount, cas_payapplyentry.e_payeeamount, cas_payinfo.entry_refundamount", new QFilter[]{filter});
        for (DynamicObject payApplyBillObject : payApplyBillObjects) {
            Long payApplyId = payApplyBillObject.getLong("id");
            Long payBillId = linkBillIds.get(payApplyId);
            List<DynamicObject> payApplyList = payApplyBills.get(payBillId);
            if (payApplyList == null) {
                payApplyList = new ArrayList<>(COLLECTION_CAPACITY_SIXTEEN);
                payApplyBills.put(payBillId, payApplyList);
            }
            payApplyList.add(payApplyBillObject);
        }
        result.put(MAP_PAY_APPLY_BILLS, payApplyBills);
    }

    /**
     * Loads the stored versions of the incoming pay bills and copies their entry amounts into the
     * pre fields of the matching PayBillAmount. For example, a stored payable of 80 against an
     * incoming 100 gives pre 80 and post 100. Stored rows whose source entry id is not in the map
     * are skipped. Any PayBillAmount not matched here keeps zero pre amounts.
     */
    private void dealPayBillInfo(Set<Long> payBillIds, Map<Long, PayBillAmount> payBillAmountMap, Map<String, Object> result) {
        Map<Long, DynamicObject> payBills = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        DynamicObject[] payBillObjects = BusinessDataServiceHelper.load(payBillIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_paybill"));
        for (DynamicObject payBillObject : payBillObjects) {
            Long payBillId = payBillObject.getLong("id");
            payBills.put(payBillId, payBillObject);
            DynamicObjectCollection entries = payBillObject.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                BigDecimal payableAmount = entry.getBigDecimal("e_payableamt");
                BigDecimal actAmount = entry.getBigDecimal("e_actamt");
                PayBillAmount payBillAmount = payBillAmountMap.get(sourceEntryId);
                if (payBillAmount == null) {
                    continue;
                }
                payBillAmount.setPrePayAmount(payableAmount);
                payBillAmount.setPreActAmount(actAmount);
            }
        }
        result.put(MAP_PAY_BILLS, payBills);
    }

    /**
     * 同一个单据的金额必须同时为正数 或者 负数
     */
    protected boolean isSameOrientation(BigDecimal... digital) {
        // At least one value is required, since the first is read directly. Zero counts as
        // positive for choosing the check and passes both checks. For example, (5, 0, 3) passes
        // forwardDirection, (5, -1) fails it, and (-2, 0) passes negativeDirection.
        BigDecimal firstData = digital[0];
        if (BigDecimal.ZERO.compareTo(firstData) <= 0) {
            //如果是正数，所有数据必须均是正数
            return forwardDirection(digital);
        }
        return negativeDirection(digital);
    }

    private boolean forwardDirection(BigDecimal... digital) {
        boolean result = true;
        for (BigDecimal data : digital) {
            if (BigDecimal.ZERO.compareTo(data) > 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    protected boolean negativeDirection(BigDecimal... digital) {
        boolean result = true;
        for (BigDecimal data : digital) {
            if (BigDecimal.ZERO.compareTo(data) < 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Holds one source entry's amounts. The post pair comes from the incoming bill and the pre
     * pair from the stored bill, both set by the helpers behind handleBillInfo.
     */
    static class PayBillAmount {
        BigDecimal prePayAmount;
        BigDecimal postPayAmount;
        BigDecimal preActAmount;
        BigDecimal postActAmount;

        public PayBillAmount(BigDecimal prePayAmount, BigDecimal postPayAmount, BigDecimal preActAmount, BigDecimal postActAmount) {
            this.prePayAmount = prePayAmount;
            this.postPayAmount = postPayAmount;
            this.preActAmount = preActAmount;
            this.postActAmount = postActAmount;
        }

        public void setPrePayAmount(BigDecimal prePayAmount) {
            this.prePayAmount = prePayAmount;
        }

        public void setPostPayAmount(BigDecimal postPayAmount) {
            this.postPayAmount = postPayAmount;
        }

        public BigDecimal getPrePayAmount() {
            return prePayAmount;
        }

        public BigDecimal getPostPayAmount() {
            return postPayAmount;
        }

        public BigDecimal getPreActAmount() {
            return preActAmount;
        }

        public void setPreActAmount(BigDecimal preActAmount) {
            this.preActAmount = preActAmount;
        }

        public BigDecimal getPostActAmount() {
            return postActAmount;
        }

        public void setPostActAmount(BigDecimal postActAmount) {
            this.postActAmount = postActAmount;
        }
    }
}
