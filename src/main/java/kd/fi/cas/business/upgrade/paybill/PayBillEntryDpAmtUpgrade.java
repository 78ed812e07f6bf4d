/*
 * Recomputes the foreign-currency pay amount (e_dpamt) on payment-bill entries during an upgrade,
 * before the upgrade SQL runs. beforeExecuteSqlWithResult wraps updatePayBillEntryDpAmt. That
 * method counts matching rows, turns the count into a number of pages of 1000, then loads bills in
 * ascending id order. It lets PaymentPayHelper refresh each bill and batch-writes every entry's
 * e_dpamt with plain SQL. Each page runs in its own new transaction, so a failing page is rolled
 * back without undoing earlier pages.
 */
package kd.fi.cas.business.upgrade.paybill;

import java.util.ArrayList;
import java.util.List;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.payment.PaymentPayHelper;

import org.apache.commons.lang.ArrayUtils;

public class PayBillEntryDpAmtUpgrade implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PayBillEntryDpAmtUpgrade.class);

    /**
     * Statuses used by the bill load filter; the count query in updatePayBillEntryDpAmt lists its
     * status codes as literals instead.
     */
    private static final String[] NEED_UPDATE_STATUS = new String[]{
            BillStatusEnum.PAY.getValue(),
            BillStatusEnum.RENOTE.getValue(),
            BillStatusEnum.REFUND.getValue(),
            BillStatusEnum.CHARGEBANK.getValue(),
            BillStatusEnum.DEAD.getValue()
    };

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(PayBillEntryDpAmtUpgrade.class.getCanonicalName());
        // Per-page errors are caught inside the loop, so this catch only sees errors from the
        // count query or from opening a transaction.
        try {
            result.setLog(ResManager.loadKDString("付款单分录异币种付款金额执行历史数据升级。", "PayBillEntryDpAmtUpgrade_1", "fi-cas-business", new Object[0]));
            updatePayBillEntryDpAmt();
            result.setLog(ResManager.loadKDString("付款单分录异币种付款金额历史数据升级完毕。", "PayBillEntryDpAmtUpgrade_2", "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            logger.error("entrust pay update history error", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private static void updatePayBillEntryDpAmt() {
        //查询分录是异币种的付款单个数
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_PaymentBill t inner join T_CAS_PaymentBill_e e on t.fid = e.fid where t.fbillstatus in ('D','F','I','G','H') and e.fisdiffcur = '1'";
        try (DataSet countDataSet = DB.queryDataSet("queryPayBillIsDiffcurCount", DBRouteConst.cas, sql)) {
            if (!countDataSet.hasNext()) {
                return;
            }
            Row countData = countDataSet.next();
            Long count = countData.getLong("cnt");
            logger.info("需要更新分录异币种付款金额的付款单数量: "+ count);
            if (count == null || count.equals(0L)) {
                return;
            }
            int pageSize = 1000;
            // Ceiling division: a count of 2500 gives 2 full pages plus a remainder of 500, so
            // totalPage becomes 3.
            int totalPage = (int) (count/pageSize);
            if (count%pageSize>0) {
                totalPage =totalPage+1;
            }
            // Keyset cursor: each page asks for ids greater than the previous page's last id, and
            // "id asc" ordering keeps pages from overlapping.
            long lastId = 0L;
            for (int i = 0; i < totalPage; i++) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        QFilter filter = new QFilter("billstatus","in", NEED_UPDATE_STATUS)
                                .and("isdiffcur","=","1")
                                .and("id",">",lastId);
                        DynamicObject[] needUpdatePayBills = BusinessDataServiceHelper.load("cas_paybill",
                                "id,isdiffcur,dpcurrency.amtprecision,agreedrate,agreedquotation,dpamt,entry.id,entry.e_actamt,entry.e_dpamt",
                                filter.toArray(), "id asc", pageSize);
                        if (!ArrayUtils.isEmpty(needUpdatePayBills)) {
                            // lastId moves forward before the entries are processed, so the next
                            // iteration starts after this page even if it later fails and is
                            // rolled back.
                            lastId = needUpdatePayBills[needUpdatePayBills.length-1].getLong("id");
                            logger.info("开始更新第" + i + "批付款单的分录异币种付款金额, 数量:" + needUpdatePayBills.length);
                            List<Object[]> paramList = new ArrayList<>((int)(needUpdatePayBills.length*1.5));
                            for (DynamicObject needUpdatePayBill : needUpdatePayBills) {
                                // Only the fields listed in the load are present; the value
                                // written is whatever e_dpamt this call leaves on each entry.
                                PaymentPayHelper.updateEntryDpAmt(needUpdatePayBill);
                                DynamicObjectCollection entryList = needUpdatePayBill.getDynamicObjectCollection("entry");
                                if (!CollectionUtils.isEmpty(entryList)) {
                                    for (DynamicObject entry : entryList) {
                                        // Order matches the placeholders: the amount for fedpamt
                                        // first, then the entry id for FEntryID.
                                        paramList.add(new Object[]{entry.getBigDecimal("e_dpamt"), entry.getLong("id")});
                                    }
                                }
                            }
                            if (!paramList.isEmpty()) {
                                String updateSql = "update T_CAS_PaymentBillEntry set fedpamt = ? where FEntryID = ?";
                                DB.executeBatch(DBRouteConst.cas, updateSql, paramList);
                                // Commit happens only when the page produced rows to write.
                                tx.commit();
                            }
                            logger.info("已更新付款单已委托金额批次: " + i + ", 更新数量: " + paramList.size());
                        } else {
                            // 没有更多待更新的付款单
                            break;
                        }
                    } catch (Exception e) {
                        // The page's writes are rolled back, and the loop goes on to the next page
                        // instead of ending the upgrade.
                        tx.markRollback();
                        logger.error("update paybill e_dpamt error batch no: " + i, e);
                    }
                }
            }
        }
    }
}
