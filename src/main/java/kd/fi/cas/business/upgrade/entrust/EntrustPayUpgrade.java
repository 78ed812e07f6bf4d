/*
 * Before the upgrade SQL runs, recalculates the entrusted amount of historical payment bills and
 * agent payment bills. Each kind is first counted with raw SQL to size the loop, then paged by
 * ascending id in batches of 3000, each batch in its own new transaction. For each batch it finds
 * the downstream bills of the same type generated from those bills and writes back the newest
 * one's dpamt minus totalrefundedamt. Payment bills are done before agent bills. A failing batch
 * is rolled back and logged while later batches continue, and an exception escaping a method marks
 * the whole result as failed.
 */
package kd.fi.cas.business.upgrade.entrust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;

/**
 * <h1>升级历史付款单、代发单的已委托金额数据。</h1>
 */
public class EntrustPayUpgrade implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(EntrustPayUpgrade.class);
    /**
     * Source bills in status A, G or H are skipped. The downstream lookups exclude only G and H.
     */
    private static final String[] STATUS_ARR = new String[]{"A", "G", "H"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String appnumber, String dbroute, String sql) {
        //返回升级执行结果
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(EntrustPayUpgrade.class.getName());
        
        try {
            result.setLog(ResManager.loadKDString("委托付款开始执行历史数据升级。", "EntrustPayUpgrade_1", "fi-cas-business"));

            // Exceptions inside a batch are caught within each method. So only a failure outside
            // the batch loop, such as the count query, reaches the catch below, and a failure in
            // the payment-bill step also skips the agent-bill step.
            updatePayBillEntrustAmt();

            updateAgentBillEntrustAmt();

            result.setLog(ResManager.loadKDString("委托付款历史数据升级完毕。", "EntrustPayUpgrade_2", "fi-cas-business"));
        } catch (Exception e) {
            logger.error("entrust pay update history error", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新payBill已委托金额
     */
    private static void updatePayBillEntrustAmt() {
        // The count only decides the number of loop passes. The rows are then fetched through the
        // ORM filter below, which also excludes null entrust orgs.
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_PaymentBill t inner join T_CAS_PaymentBill_e e on t.fid =e.fid where t.fbillstatus not in ('A','G','H') and e.fentrustorgid != 0";
        try (DataSet countDataSet = DB.queryDataSet("EntrustPayUpgrade_queryPayBillEntrustCount", DBRouteConst.cas, sql)) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Row countData = countDataSet.next();
            Long count = countData.getLong("cnt");
            logger.info("需要更新已委托金额的付款单数量: " + count);

            // A null or zero count ends the method before any transaction is opened.
            if (count == null || count.equals(0L)) {
                return;
            }
            int pageSize = 3000;

            // Ceiling division: 7001 bills gives 7001 / 3000 = 2 full pages plus a remainder of 1,
            // so 3 batches.
            int totalPage = (int) (count / pageSize);
            if (count % pageSize > 0) {
                totalPage++;
            }
            // Keyset paging: each batch asks for ids greater than the last id of the previous
            // batch. This works because the query sorts by id ascending and caps the batch at
            // pageSize.
            long lastId = 0;
            for (int i = 0; i < totalPage; i++) {
                // 每批次创建一个独立事务
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        QFilter filter = new QFilter("billstatus", "not in", STATUS_ARR)
                                .and("entrustorg", "is not null", null)
                                .and("entrustorg", "!=", 0)
                                .and("id", ">", lastId);
                        DynamicObjectCollection sourcePayBills = QueryServiceHelper.query("EntrustPayUpgrade_queryPayBillEntrustData", "cas_paybill", "id,entrustamt", filter.toArray(), "id asc", pageSize);
                        if (CollectionUtils.isEmpty(sourcePayBills)) {
                            // Fewer matching rows than the count predicted ends the loop early
                            // rather than running empty passes.
                            break;
                        }
                        // lastId moves forward before the downstream work. If a later step in this
                        // batch throws, the next pass skips these bills instead of retrying them.
                        // If the query above throws, lastId is unchanged and the next pass retries
                        // the same range.
                        lastId = sourcePayBills.get(sourcePayBills.size() - 1).getLong("id");
                        logger.info("开始更新第" + i + "批付款单的委托金额, 数量:" + sourcePayBills.size());
                        Set<Long> sourceIds = sourcePayBills.stream().map(sourceBill -> sourceBill.getLong("id")).collect(Collectors.toSet());
                        // Downstream bills are payment bills created from one of this batch's
                        // bills, matched by source id. Their status must not be G or H, and their
                        // apply org must be non-zero.
                        filter = new QFilter("sourcebillid", "in", sourceIds)
                                .and("sourcebilltype", "=", "cas_paybill")
                                .and("billstatus", "not in", new String[]{"G", "H"})
                                .and("applyorg", "!=", 0);
                        // No row limit is applied, so every downstream bill of up to 3000 sources
                        // is loaded at once.
                        DynamicObjectCollection targetBills = QueryServiceHelper.query("cas_paybill",
                                "id,sourcebillid,billno,dpamt,totalrefundedamt",
                                filter.toArray());

                        logger.info("第" + i + "批获取更新委托金额付款单的下游付款单数量: " + targetBills.size());
                        if (CollectionUtils.isEmpty(targetBills)) {
                            continue;
                        }
                        // When a source has several downstream bills, the merge keeps the one with
                        // the highest id. For example, downstream ids 501 and 620 for source 10
                        // leave 620.
                        Map<Long, DynamicObject> targetBillMap = targetBills.stream().collect(Collectors.toMap(t -> t.getLong("sourcebillid"), t -> t, BinaryOperator.maxBy(Comparator.comparingLong(a -> a.getLong("id")))));

                        List<Object[]> paramList = new ArrayList<>(sourcePayBills.size());
                        for (DynamicObject sourcePayBill : sourcePayBills) {
                            DynamicObject targetBill = targetBillMap.get(sourcePayBill.getLong("id"));
                            if (targetBill == null) {
                                continue;
                            }
                            // The entrusted amount is the downstream dpamt less its total refunded
                            // amount, e.g. 1000 - 200 = 800.
                            BigDecimal dpAmt = targetBill.getBigDecimal("dpamt");
                            BigDecimal totalRefundedAmt = targetBill.getBigDecimal("totalrefundedamt");
                            Object[] param = {
                                    dpAmt.subtract(totalRefundedAmt),
                                    sourcePayBill.getLong("id")
                            };
                            paramList.add(param);
                        }
                        // Source bills with no downstream match get no parameters, so their stored
                        // amount is left unchanged.
                        if (!paramList.isEmpty()) {
                            String updateSql = "update T_CAS_PaymentBill set fentrustamt = ? where fid = ?";
                            // Written to the payment bill header table by fid, in one batched
                            // statement per page.
                            DB.executeBatch(DBRouteConst.cas, updateSql, paramList);
                        }
                        logger.info("已更新付款单已委托金额批次: " + i + ", 更新数量: " + paramList.size());
                    } catch (Exception e) {
                        // Undoes this batch's updates only. The loop then moves on to the next
                        // batch.
                        tx.markRollback();
                        logger.error("update paybill entrust amount error batch no: " + i,e);
                    }
                }
            }
        }
    }

    /**
     * 更新代发单已委托金额
     */
    private void updateAgentBillEntrustAmt() {
        // Agent bills are counted on the header table by their delegate org.
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_AgentPayBill where fbillstatus not in ('A','G','H') and fdelegorgid != 0";
        try (DataSet countDataSet = DB.queryDataSet("EntrustPayUpgrade_queryAgentBillEntrustCount", DBRouteConst.cas, sql)) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Row countData = countDataSet.next();
            Long count = countData.getLong("cnt");
            logger.info("需要更新已委托金额的代发单数量: " + count);

            if (count == null || count.equals(0L)) {
                return;
            }
            int pageSize = 3000;

            int totalPage = (int) (count / pageSize);
            if (count % pageSize > 0) {
                totalPage++;
            }
            long lastId = 0;
            for (int i = 0; i < totalPage; i++) {
                // 每批次创建一个独立事务
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        QFilter filter = new QFilter("billstatus", "not in", STATUS_ARR)
                                .and("delegorg", "is not null", null)
                                .and("delegorg", "!=", 0)
                                .and("id", ">", lastId);
                        // Same paging scheme as payment bills, with delegorg as the org filter.
                        DynamicObjectCollection sourceAgentBills = QueryServiceHelper.query("EntrustPayUpgrade_queryAgentBillEntrustData",
                                "cas_agentpaybill", "id,billno,entrustamt", filter.toArray(), "id asc", pageSize);
                        if (CollectionUtils.isEmpty(sourceAgentBills)) {
                            break;
                        }
                        lastId = sourceAgentBills.get(sourceAgentBills.size() - 1).getLong("id");
                        logger.info("开始更新第" + i + "批代发单的委托金额, 数量:" + sourceAgentBills.size());
                        // Agent bills are linked by bill number rather than by id. Downstream
                        // agent bills carry the source billno in sourcebillnumber and have source
                        // type "repay".
                        Set<String> sourceBillNos = sourceAgentBills.stream().map(sourceBill -> sourceBill.getString("billno")).collect(Collectors.toSet());
                        filter = new QFilter("sourcebillnumber", "in", sourceBillNos)
                                .and("sourcebilltype", "=", "repay")
                                .and("billstatus", "not in", new String[]{"G", "H"})
                                .and("applyorg", "!=", 0);
                        DynamicObjectCollection targetBills = QueryServiceHelper.query("cas_agentpaybill",
                                "id,billno,sourcebillnumber,dpamt,totalrefundedamt",
                                filter.toArray());

                        logger.info("第" + i + "批获取更新委托金额代发单的下游代发单数量: " + targetBills.size());
                        if (CollectionUtils.isEmpty(targetBills)) {
                            continue;
                        }
                        // Keyed by source bill number. Duplicates again resolve to the highest
                        // downstream id.
                        Map<String, DynamicObject> targetBillMap = targetBills.stream().collect(Collectors.toMap(t -> t.getString("sourcebillnumber"), t -> t, BinaryOperator.maxBy(Comparator.comparingLong(a -> a.getLong("id")))));

                        List<Object[]> updateParamList = new ArrayList<>(sourceAgentBills.size());
                        for (DynamicObject sourceAgentBill : sourceAgentBills) {
                            // Looked up by the source's billno so that it matches the map key
                            // built above.
                            DynamicObject targetBill = targetBillMap.get(sourceAgentBill.getString("billno"));
                            if (targetBill == null) {
                                continue;
                            }
                            BigDecimal dpAmt = targetBill.getBigDecimal("dpamt");
                            BigDecimal totalRefundedAmt = targetBill.getBigDecimal("totalrefundedamt");
                            Object[] param = {
                                    dpAmt.subtract(totalRefundedAmt),
                                    sourceAgentBill.getLong("id")
                            };
                            updateParamList.add(param);
                        }
                        if (!updateParamList.isEmpty()) {
                            // For agent bills the amount goes to the entry table
                            // T_CAS_AgentPayBill_e by fid, not to the header table used for
                            // counting.
                            String updateSql = "update T_CAS_AgentPayBill_e set fentrustamt = ? where fid = ?";
                            DB.executeBatch(DBRouteConst.cas, updateSql, updateParamList);
                        }
                        logger.info("已更新代发单已委托金额批次: " + i + ", 更新数量: " + updateParamList.size());
                    } catch (Exception e) {
                        // Only this batch is rolled back. The error is logged with the batch
                        // index, and the loop continues.
                        tx.markRollback();
                        logger.error("update agentbill entrust amount error batch no: " + i, e);
                    }

                }
            }
        }
    }
}
