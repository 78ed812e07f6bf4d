/*
 * Releases requested amounts from pay bill entries, working through each request's bills newest
 * first and lowering each matched entry's payable amount. Each change is written down as an
 * unsaved release record, and entries that reach zero are removed, along with bills left with no
 * entries. In a new transaction it then saves the records and re-saves the remaining bills through
 * the "save" operation. Bills that were emptied are either zeroed in place or passed to the
 * request's operation. rollbackReleaseAmt depends on the records and backups this instance built,
 * so it must follow releaseAmt on the same object.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.paysche.bean.ChangeLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.OperateServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ReleaseAmountService {

    private static Log logger = LogFactory.getLog(ReleaseAmountService.class);
    /**
     * The caller's list, changed in place: released entries get new amounts, and entries and bills
     * that reach zero are removed from it.
     */
    private List<DynamicObject> payBillList;
    private List<ReleaseAmtInfo> releaseAmtInfoList;
    /**
     * Ids of bills left with no entries after a release; emptied again if the transaction fails.
     */
    private Set<Long> deletedPayIdSet;
    private Set<Long> deletedPayEntryIdSet;
    private PayScheOpType opType;
    private List<ChangeLinkInfo> changedLinkInfoList;
    /**
     * One record per entry change, in release order; rollbackReleaseAmt reads this list, so it
     * stays filled even when saving fails.
     */
    private List<DynamicObject> releaseRecordList;

    /**
     * Holds e_sourcebillid of every entry whose payable amount is zero; sent as JSON with the
     * operation parameters.
     */
    private Set<Long> delPayApplyBillIds;
    /**
     * 记录下付款单被释放的金额,供操作逻辑使用(由源单分录id、释放金额组成)
     */
    Map<Long, BigDecimal> releaseEntryAmount = new HashMap<>(16);
    /**
     * 备份需要全部删除的付款单
     */
    List<DynamicObject> bakNeedDelPayBillList;

    public ReleaseAmountService(List<DynamicObject> payBillList, List<ReleaseAmtInfo> releaseAmtInfoList, PayScheOpType opType) {
        this.payBillList = payBillList;
        this.releaseAmtInfoList = releaseAmtInfoList;
        this.deletedPayIdSet = new HashSet<>();
        this.deletedPayEntryIdSet = new HashSet<>();
        this.changedLinkInfoList = new ArrayList<>();
        this.releaseRecordList = new ArrayList<>();
        this.opType = opType;
        this.delPayApplyBillIds = new HashSet<>(16);
        // Filled only on the isDoPay path, with copies taken before the emptied bills are zeroed.
        this.bakNeedDelPayBillList = new ArrayList<>(payBillList.size());
    }

    public void releaseAmt() {
        releaseAmt(false);
    }

    /**
     * isDoPay chooses how emptied bills are handled: zeroed and updated in place when true, or
     * sent through the opType operation when false.
     */
    public void releaseAmt(boolean isDoPay) {

        MainEntityType recordType = EntityMetadataCache.getDataEntityType("cas_paysche_record");

        // Each request spends its own amount; what is left over carries from one entry to the next
        // and from one bill to the next within that request.
        for (ReleaseAmtInfo releaseInfo : releaseAmtInfoList) {
            BigDecimal releaseAmt = releaseInfo.getReleaseAmt();
            //找出所有待释放的付款单，按创建时间倒序排列
            List<DynamicObject> waitReleasePayBillList = payBillList.stream().filter(o -> releaseInfo.getPayBillIdList().contains(o.getLong("id")))
                    .sorted((o1,o2) -> - o1.getDate("createtime").compareTo(o2.getDate("createtime")))
                    .collect(Collectors.toList());

            for (DynamicObject payBill : waitReleasePayBillList) {
                long payId = payBill.getLong("id");
                DynamicObject currency = payBill.getDynamicObject("currency");
                DynamicObjectCollection payBillEntryList = payBill.getDynamicObjectCollection("entry");
                for (DynamicObject payEntry : payBillEntryList) {
                    long entryId = payEntry.getLong("id");
                    boolean containsEntry = releaseInfo.getPayEntryIdList().contains(entryId);
                    if (!containsEntry) {
                        continue;
                    }
                    // An amount used up by earlier entries or bills releases nothing more.
                    if (releaseAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                    // 释放前的应付金额
                    BigDecimal amtBefore = payEntry.getBigDecimal("e_payableamt");
                    //如果释放的绝对值，超过目前的绝对值就全部释放
                    BigDecimal currReleaseAmt;
                    // Worked case: a request of 300 against entries of 200 and then 500 releases
                    // 200 (leaving 0) and then 100 (leaving 400). The check compares absolute
                    // values, so negative amounts are capped the same way.
                    if(releaseAmt.abs().compareTo(amtBefore.abs()) > 0) {
                        currReleaseAmt = amtBefore;
                    } else {
                        currReleaseAmt = releaseAmt;
                    }

                    // Totals are kept per source entry across all requests and bills, so two pay
                    // entries from the same source entry add into one sum.
                    long sourceEntryId = payEntry.getLong("e_sourcebillentryid");
                    BigDecimal entryAmount = releaseEntryAmount.get(sourceEntryId);
                    // Seeds a missing key with zero so the add below does not hit null.
                    if (entryAmount == null) {
                        releaseEntryAmount.put(sourceEntryId, BigDecimal.ZERO);
                    }
                    entryAmount = releaseEntryAmount.get(sourceEntryId);
                    entryAmount = entryAmount.add(currReleaseAmt);
                    releaseEntryAmount.put(sourceEntryId, entryAmount);

                    releaseAmt = releaseAmt.subtract(currReleaseAmt);
                    //改变付款单分录上的值
                    BigDecimal amountAfter = amtBefore.subtract(currReleaseAmt);
                    payEntry.set("e_payableamt", amountAfter);
                    //新增自定义对象，记录本次操作信息
                    DynamicObject releaseRecord = new DynamicObject(recordType);
                    releaseRecord.set("optype", opType.getValue());
                    releaseRecord.set("paybatchid", releaseInfo.getBatchPayId());
                    releaseRecord.set("payscheid", releaseInfo.getPayScheId());
                    releaseRecord.set("payid", payId);
                    releaseRecord.set("payentryid", entryId);
                    releaseRecord.set("currency", currency);
                    releaseRecord.set("payamount", currReleaseAmt);
                    releaseRecord.set("amountbefore", amtBefore);
                    releaseRecord.set("amountafter", amountAfter);
                    releaseRecord.set("createtime", new Date());
                    releaseRecordList.add(releaseRecord);
                    // The entry loop stops when the amount reaches zero; later pay bills then
                    // release nothing and get no record.
                    if(releaseAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }

                // 记录应付金额为零的分录
                for(DynamicObject entry : payBillEntryList) {
                    // Checks every entry of the bill, not only those released just now, so an
                    // entry that was already at zero is also marked as deleted.
                    boolean isDeleted = entry.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0;
                    if (isDeleted) {
                        deletedPayEntryIdSet.add(entry.getLong("id"));
                    }
                }

                // Must run before the removeIf below, which drops exactly these entries.
                delPayApplyBillIds.addAll(payBillEntryList.stream().filter(o-> o.getBigDecimal("e_payableamt")
                        .compareTo(BigDecimal.ZERO) == 0).map(v -> v.getLong("e_sourcebillid"))
                        .collect(Collectors.toSet()));
                // 删除应付金额为零的分录
                payBillEntryList.removeIf(o->o.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0);
            }
            //记录分录为零的付款单
            deletedPayIdSet.addAll(payBillList.stream().filter(o->o.getDynamicObjectCollection("entry").size() == 0)
                    .map(o->o.getLong("id")).collect(Collectors.toList()));
            //刷新循环付款单列表 删除分录为零的付款单
           payBillList.removeIf(o->o.getDynamicObjectCollection("entry").size() == 0);
        }

        // Runs after all removals, so only bills that still have entries are refilled and saved.
        fixPayBillInfo(payBillList);

        // A new transaction keeps this work apart from the caller's. Any exception marks it for
        // rollback and is rethrown. The in-memory bills and releaseRecordList keep their changes.
        try (TXHandle tx = TX.requiresNew()) {
            try {

                // Records are saved before the bills, inside the same transaction, so a failed
                // bill save also undoes them.
                if (releaseRecordList.size() > 0) {
                    DynamicObject[] records = releaseRecordList.toArray(new DynamicObject[0]);
                    SaveServiceHelper.save(records);
                }

                if (payBillList.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isSchePush", "true");
                    //强校验，失败后回滚事务
                    option.setVariableValue("strictvalidation", "true");
                    // Adds the per-source-entry totals only when something was released; see
                    // addOperationParams.
                    addOperationParams(releaseEntryAmount, option);
                    option.setVariableValue("isStrict", "false");
                    //如果是退单或删除，传入原因backReason
                    if(PayScheOpType.BACK.getValue().equals(opType.getValue())
                            || PayScheOpType.DELETE.getValue().equals(opType.getValue())) {
                        option.setVariableValue("backReason", getBackReason());
                    }
                    // A failed result becomes an exception, which sends control to the rollback
                    // path below.
                    OperationResult result = OperateServiceHelper.execOperate("save",
                            "cas_paybill", payBillList.toArray(new DynamicObject[0]), option);
                    if (!result.isSuccess()) {
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }
                }

                if (!deletedPayIdSet.isEmpty()) {
                    if (isDoPay) {
                        QFilter qFilter = new QFilter("id", "in", deletedPayIdSet);
                        // Loads fresh copies of the emptied bills by id, since they are no longer
                        // in payBillList.
                        DynamicObject[] needDelPayBills = BusinessDataServiceHelper.load("cas_paybill", "id,actpayamt,entry.id,entry.e_payableamt", qFilter.toArray());
                        for(DynamicObject needDelPayBill : needDelPayBills) {
                            // The copy is taken before the zeroing loop, so rollbackReleaseAmt can
                            // write the stored actpayamt and entry amounts back.
                            DynamicObject cloneDelPayBill = (DynamicObject) OrmUtils.clone(needDelPayBill, needDelPayBill.getDataEntityType() , true, false);
                            bakNeedDelPayBillList.add(cloneDelPayBill);
                        }
                        for(DynamicObject needDelPayBill : needDelPayBills) {
                            //设置payBill.actPayAmt为零
                            needDelPayBill.set("actpayamt", BigDecimal.ZERO);
                            //遍历设置entry.e_payableamt为零
                            DynamicObjectCollection entryList = needDelPayBill.getDynamicObjectCollection("entry");
                            for(DynamicObject entryObj : entryList) {
                                entryObj.set("e_payableamt", BigDecimal.ZERO);
                            }
                        }
                        // update writes the zeroed values straight to the stored bills instead of
                        // running an operation.
                        SaveServiceHelper.update(needDelPayBills);
                    } else {
                        OperationResult result = doDelOldPayBills();
                        if (!result.isSuccess()) {
                            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                        }
                    }
                }

            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                // Cleared so getDeletedPayEntryIdSet reports nothing after a failure.
                // deletedPayIdSet is cleared as well, but no getter shown returns it.
                deletedPayIdSet.clear();
                deletedPayEntryIdSet.clear();
                throw e;
            }
        }
    }

    /**
     * Uses the first request's reason when it is not blank. Otherwise it returns a localized
     * default, which is the delete text when the op is "delete" and the back text in every other
     * case.
     */
    private String getBackReason() {
        ReleaseAmtInfo releaseAmtInfo;
        if(releaseAmtInfoList != null // 判空避免空指针
                && !releaseAmtInfoList.isEmpty()
                && (releaseAmtInfo = releaseAmtInfoList.get(0)) != null
                && !StringUtils.isBlank(releaseAmtInfo.getBackReason())) {
            return releaseAmtInfo.getBackReason();
        }
        String reason = ResManager.loadKDString("排程单退单",
                "ReleaseAmountService_01", "fi-cas-business");
        if ("delete".equals(opType.getOp())) {
            reason = ResManager.loadKDString("排程单删除",
                    "ReleaseAmountService_02", "fi-cas-business");
        }
        return reason;
    }

    public List<ChangeLinkInfo> getChangedLinkInfoList() {
        return changedLinkInfoList;
    }

    public Set<Long> getDeletedPayEntryIdSet() {
        return deletedPayEntryIdSet;
    }

    /**
     * Null schedule ids are dropped, and duplicates collapse in the set.
     */
    public Set<Long> getReleaseAmountPayScheIdSet() {
        return releaseAmtInfoList.stream()
                .map(ReleaseAmtInfo::getPayScheId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * 补齐付款单中的原币 本币等字段
     */
    private void fixPayBillInfo (List<DynamicObject> payBillList) {
        for (DynamicObject payBill : payBillList) {
            PaymentFillPropHelper.fillProp(payBill);
        }
    }

    /**
     * 补齐参数
     */
    private void addOperationParams(Map<Long, BigDecimal> releaseEntryAmount, OperateOption option) {
        // With nothing released, none of the four variables is set, so delPayApplyBillIds is not
        // sent either.
        if (releaseEntryAmount.size() <= 0) {
            return;
        }
        // The map keys are source entry ids and the values are the total released from each,
        // serialized as one JSON object.
        String releaseEntry = JSONObject.toJSONString(releaseEntryAmount);
        String delPayApplyBillIdStr = JSONObject.toJSONString(delPayApplyBillIds);
        option.setVariableValue("isPayScheBack", "true");
        option.setVariableValue("payScheRelease", releaseEntry);
        option.setVariableValue("payScheOPType", opType.getOp());
        option.setVariableValue("delPayApplyBillIds", delPayApplyBillIdStr);
    }

    /**
     * Public, so it can also run outside releaseAmt. With no emptied bills it returns a success
     * result without calling any operation.
     */
    public OperationResult doDelOldPayBills() {
        if(deletedPayIdSet.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        OperateOption option = OperateOption.create();
        //强校验，失败后回滚事务
        option.setVariableValue("strictvalidation", "true");
        option.setVariableValue("isdelbypaysche", "true");
        option.setVariableValue("entityname", "cas_paybill");
        option.setVariableValue("dealbypsd", "y");

        //附加参数
        addOperationParams(releaseEntryAmount, option);
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("reason", getBackReason());

        // The operation name comes from opType, and only the ids in deletedPayIdSet are passed.
        return OperateServiceHelper.execOperate(opType.getOp(), "cas_paybill", deletedPayIdSet.toArray(), option);
    }

    /**
     * 回滚释放金额（回滚是指将payBill原始分录的金额设置回去）
     */
    public void rollbackReleaseAmt() {
        if(releaseRecordList.isEmpty()) {
            return;
        }

        // Grouping by payid means each bill is loaded and saved once, however many of its entries
        // changed.
        Map<Long, List<DynamicObject>> recordGroupByPayBill = releaseRecordList.stream().collect(Collectors.groupingBy(r -> r.getLong("payid")));
        List<DynamicObject> payBillList = new ArrayList<>(recordGroupByPayBill.size());
        for (Map.Entry<Long, List<DynamicObject>> recordEn : recordGroupByPayBill.entrySet()) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(recordEn.getKey(), "cas_paybill");
            DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
            List<DynamicObject> recordList = recordEn.getValue();
            // Newest record first, so an entry released twice ends at its first record's amountbefore.
            for(DynamicObject record : Lists.reverse(recordList)) {
                for(DynamicObject payEntry : entryList) {
                    // Entries removed from the stored bill have no match here, so their records
                    // change nothing.
                    if(record.getLong("payentryid") == payEntry.getLong("id")) {
                        payEntry.set("e_payableamt", record.getBigDecimal("amountbefore"));
                        break;
                    }
                }
            }
            payBillList.add(payBill);
        }
        fixPayBillInfo(payBillList);
        // Bills whose entries were all released are saved here as well, with whatever amounts
        // matched.
        SaveServiceHelper.save(payBillList.toArray(new DynamicObject[0]));
        // 恢复需要全部删除的单据，之前已经备份了，在这儿进行修改
        if (CollectionUtils.isNotEmpty(bakNeedDelPayBillList)) {
            // Writes back the copies taken on the isDoPay path, which restores actpayamt and the
            // entry amounts as they were before zeroing.
            SaveServiceHelper.update(bakNeedDelPayBillList.toArray(new DynamicObject[0]));
        }
    }
}
