/*
 * Upgrades payment application bills in the beforeExecuteSqlWithResult hook by copying refund and
 * returned-ticket data from the cas_paybill records that name them as source back onto their
 * cas_payinfo entries. updatePayApplyPayInfo counts the bills and splits them into pages of 5000.
 * For each page it loads the application bills, loads the payment bills whose sourcebillid is
 * among them, indexes their entries by source entry id, sets the matching fields and saves the
 * page. Each page runs in its own new transaction, and a failed page is logged and rolled back
 * without stopping later pages or failing the result.
 */
package kd.fi.cas.business.upgrade.payapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>付款申请单分录退款退票数据升级。
 */
@SuppressWarnings("unchecked")
public class PayApplyRefundUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(PayApplyRefundUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Only exceptions that escape updatePayApplyPayInfo reach this catch, for example one from
        // the count query; errors inside a page are handled there.
        try {
            result.setLog(ResManager.loadKDString("开始执行付款申请单分录退款退票历史数据升级。",
                    "PayApplyRefundUpgradeService_1", "fi-cas-business", new Object[0]));
            // 更新付款申请单付款信息退款退票信息
            updatePayApplyPayInfo();
            result.setLog(ResManager.loadKDString("付款申请单分录退款退票历史数据升级完毕。",
                    "PayApplyRefundUpgradeService_2", "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            LOGGER.error("[PayApplyRefundUpgradeService]付款申请单分录退款退票历史数据升级异常。", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新付款申请单付款信息退款退票信息。
     */
    private static void updatePayApplyPayInfo() {
        // The total row count only sizes the loop. When the query returns no data set or no row,
        // nothing is updated.
        String sql = "SELECT COUNT(1) as cnt FROM t_cas_payapplybill";
        DataSet countDataSet = DB.queryDataSet(PayApplyRefundUpgradeService.class.getName() + "_queryPayApplyCount", DBRouteConst.cas, sql);
        if (countDataSet != null && countDataSet.hasNext()) {
            Row row = countDataSet.next();
            Long count = row.getLong("cnt");
            countDataSet.close();
            LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级数量：{}。", count);
            if (EmptyUtil.isEmpty(count)) {
                return;
            }
            // 分页保存，每页条数
            int patchSize = 5000;
            // Ceiling division: 12001 bills give 12001 / 5000 = 2 with remainder 2001, hence 3
            // pages; exactly 10000 gives 2.
            int patchCount = (int) (count / patchSize);
            patchCount = ((count % patchSize == 0) ? patchCount : (patchCount + 1));
            LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，批次数：{}。", patchCount);
            // 分批处理，每批单独事务
            for (int i = 0; i < patchCount; i++) {
                LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，当前页数：{}。", i + 1);
                try(TXHandle tx = TX.requiresNew()) {
                    try {
                        Map<Long, Pair<DynamicObject, String>> payApplyEntryIdAndPayPairMap = new HashMap<>(16);
                        // i and patchSize are passed as page index and page size with ordering by
                        // id, so successive iterations take successive id-ordered slices. Only the
                        // listed cas_payinfo fields are loaded, and these include every field set
                        // below.
                        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("cas_payapplybill", "id,cas_payinfo," +
                                        "cas_payinfo.entry_refundamount,cas_payinfo.entry_remainrfamount,cas_payinfo.entry_backbill,cas_payinfo.entry_paidamount,cas_payinfo.entry_refund",
                                new QFilter[]{}, "id asc", i, patchSize);
                        // This return, unlike a continue, leaves the whole method once a page
                        // comes back empty, so no later page is tried; the transaction handle is
                        // still closed by the try-with-resources.
                        if (EmptyUtil.isEmpty(payApplyBills)) {
                            return;
                        }
                        LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级， ：{}。", payApplyBills.length);
                        // 根据付款申请单分录关联的付款单分录退款金额回显到付款申请单分录
                        Set<Long> payApplyIdSet = Arrays.stream(payApplyBills).map(payApplyBill -> payApplyBill.getLong("id")).collect(Collectors.toSet());
                        // Payment bills are matched on their header sourcebillid against this
                        // page's application ids; their entries are then tied to application
                        // entries by e_sourcebillentryid.
                        QFilter idFilter = new QFilter("sourcebillid", "in", payApplyIdSet);
                        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,entry,entry.e_sourcebillid,entry.e_sourcebillentryid,entry.e_refundamt,entry.e_remainrefundamt", idFilter.toArray());
                        // 转换一个map用于查询
                        if (EmptyUtil.isNoEmpty(payBills)) {
                            Arrays.stream(payBills).forEach(payBill -> {
                                DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
                                if (EmptyUtil.isNoEmpty(entries)) {
                                    String payBillStatus = payBill.getString("billstatus");
                                    // Entries without a source entry id are skipped. If two
                                    // payment bill entries share one, the later put replaces the
                                    // earlier, so the last one loaded wins along with its bill's
                                    // status.
                                    entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("e_sourcebillentryid"))).forEach(e -> {
                                        payApplyEntryIdAndPayPairMap.put(e.getLong("e_sourcebillentryid"), new Pair<>(e, payBillStatus));
                                    });
                                }
                            });
                        }
                        LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，map大小：{}。", payApplyEntryIdAndPayPairMap.size());
                        for (DynamicObject payApplyBill : payApplyBills) {
                            DynamicObjectCollection entries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                            if (EmptyUtil.isNoEmpty(entries)) {
                                for (DynamicObject entry : entries) {
                                    // The key is the application entry's own id, matching the
                                    // e_sourcebillentryid stored above. Entries with no match keep
                                    // their values but are still saved with the page.
                                    Pair<DynamicObject, String> pair = payApplyEntryIdAndPayPairMap.get(entry.getLong("id"));
                                    if (pair != null) {
                                        String billStatus = pair.getValue();
                                        DynamicObject payEntry = pair.getKey();
                                        // 单据状态为退票或退款时，直接更新分录的退票字段和退款字段
                                        boolean isRefundOrReNote = StringUtils.equals(billStatus, BillStatusEnum.RENOTE.getValue()) || StringUtils.equals(billStatus, BillStatusEnum.REFUND.getValue());
                                        // For example, a REFUND bill with e_refundamt 300 sets
                                        // entry_refund true, entry_backbill false and
                                        // entry_refundamount 300. Any other status leaves both
                                        // flags unchanged and sets the refund amount to zero. The
                                        // remaining refundable amount is copied in every matched
                                        // case.
                                        if (isRefundOrReNote) {
                                            entry.set("entry_backbill", StringUtils.equals(billStatus, BillStatusEnum.RENOTE.getValue()));
                                            entry.set("entry_refund", StringUtils.equals(billStatus, BillStatusEnum.REFUND.getValue()));
                                        }
                                        entry.set("entry_refundamount", isRefundOrReNote ? payEntry.getBigDecimal("e_refundamt") : BigDecimal.ZERO);
                                        entry.set("entry_remainrfamount", payEntry.getBigDecimal("e_remainrefundamt"));
                                    }
                                }
                            }
                        }
                        // 保存付款信息分录
                        SaveServiceHelper.save(payApplyBills);
                    } catch (Exception e) {
                        // Marking rollback undoes only this page's transaction. The exception is
                        // not rethrown, so the loop moves on to the next page and the upgrade
                        // result still reports success.
                        tx.markRollback();
                        LOGGER.error("批量更新付款申请单分录信息失败。", e);
                    }

                }

            }

        }
    }
}
