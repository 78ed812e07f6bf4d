/*
 * Migrates one balance type (cash, journal or statement) from the old T_CAS_JournalBalance table
 * into the new balance model, and tracks each org's progress by status in t_cas_balance_upgrade.
 * doUpgrade runs the steps in a fixed order. It registers orgs with status 0, copies their old
 * rows page by page and moves them to status 1, recalculates them and moves them to status 2, then
 * resets every status-2 org. Each step selects its orgs by the status the previous step wrote, so
 * an org that fails or is skipped keeps its status and is picked up on a later run.
 */
package kd.fi.cas.business.balancemodel.up;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 余额模型升级逻辑
 *
 */
public class BalanceModelUpService {

    private static Log logger = LogFactory.getLog(BalanceModelUpService.class);

    /**
     * Type codes are compared with the type argument and written to ftype. "1" reads the old
     * accountcash column, and the other codes read accountbank.
     */
    private static final String TYPE_CASH = "1";

    private static final String TYPE_JOURNAL = "2";

    /**
     * The statement type keeps debit and credit in place when rows are copied, and it uses
     * start-state periods instead of journal reset flags.
     */
    private static final String TYPE_STATE = "3";

    /**
     * Separator for balance keys and lock names; batchLock relies on it to split the org id back
     * out of a lock key.
     */
    private static final String SPLIT = "_";

    /**
     * 执行具体的升级逻辑
     *
     * @param type
     */
    public void doUpgrade(String type, Set<Long> orgIds, Map<Long, DynamicObject> orgPeriods) throws Exception {
        // When the balance model is switched off in the extended config, nothing is read or
        // written.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        if (!useBalanceModel){
            return;
        }
        // 查询已存在的升级表里的信息
        Set<Long> existOrgIds = this.searchExistUpgrade(type);
        // Orgs that already have an upgrade row for this type are dropped from the caller's set,
        // which is changed in place, so moveOld2Upgrade does not register them a second time.
        orgIds.removeAll(existOrgIds);
        // 将已有的旧余额信息插入到升级表中
        this.moveOld2Upgrade(existOrgIds, type, orgIds);
        //重置期初期初数据
        Map<Long, DynamicObject> startStates = new HashMap<>(64);
        // upgradeData fills startStates and resetJournals, and reCalculate reads them; they only
        // cover orgs that were at status 0 in this run. Orgs registered without old rows find
        // nothing to copy and stay at status 0, so reCalculateWaitUp recalculates them from the
        // start period in orgPeriods. reset then works on every status-2 org, including orgs
        // finished in earlier runs.
        Map<String, Boolean> resetJournals = new HashMap<>(64);
        //读取升级表，迁移旧余额数据到新的余额表
        this.upgradeData(type, startStates, resetJournals);
        //重算已迁移组织的余额
        this.reCalculate(type, startStates, resetJournals);
        //为没有旧余额数据的组织重算
        this.reCalculateWaitUp(type, orgPeriods);
        //执行余额表的重置
        this.reset(type);
    }

    /**
     * Returns every org id that already has an upgrade row for the type, whatever its status; an
     * empty table gives an empty set.
     */
    private Set<Long> searchExistUpgrade(String type) {
        String sqlUpgrade = "SELECT forgid FROM t_cas_balance_upgrade WHERE ftype = ?";
        Set<Long> existOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), sqlUpgrade, new Object[]{type})) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long orgId = row.getLong("forgid");
                existOrgIds.add(orgId);
            }
        }
        return existOrgIds;
    }

    /**
     * Registers orgs at status 0 in the upgrade table. Orgs found in the old table get
     * fcomebalance 1, and requested orgs with no old rows get 0. Orgs in existOrgIds are not
     * inserted again, and a null or zero org id is ignored. The orgIds set is narrowed in place.
     */
    private void moveOld2Upgrade(Set<Long> existOrgIds, String type, Set<Long> orgIds) {
        List<Object[]> batchParameters = new ArrayList<>(64);
        List<SqlParameter> sqlParams = new ArrayList<>(4);
        // 从旧余额表中将已经有余额存在的数据查询出来迁移到升级表当中
        String sqlBalance = "SELECT distinct forgid from T_CAS_JournalBalance WHERE ftype=?";
        Set<Long> balanceOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectOldBalance", DBRoute.of("fi"), sqlBalance, new Object[]{type})) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long orgId = row.getLong("forgid");
                // Old rows with a missing or zero org are not registered.
                if (orgId == null || orgId.equals(0L)){
                    continue;
                }
                // The org is added before the existOrgIds check, so orgs that are already
                // registered are also removed from orgIds below.
                balanceOrgIds.add(orgId);
                long[] ids = DBServiceHelper.genLongIds("t_cas_balance_upgrade", 1);
                if (existOrgIds.contains(orgId)){
                    continue;
                }
                sqlParams.clear();
                sqlParams.add(new SqlParameter(":FID", Types.BIGINT, ids[0]));
                sqlParams.add(new SqlParameter(":FORGID", Types.BIGINT, orgId));
                sqlParams.add(new SqlParameter(":FSTATUS", Types.NCHAR, "0"));
                sqlParams.add(new SqlParameter(":FCREATEDATE", Types.DATE, new Date()));
                sqlParams.add(new SqlParameter(":FTYPE", Types.NCHAR, type));
                sqlParams.add(new SqlParameter(":FCOMEBALANCE", Types.NCHAR, "1"));
                // The list is copied into a new array, so clearing sqlParams for the next org does
                // not change batches already queued.
                batchParameters.add(sqlParams.toArray(new SqlParameter[sqlParams.size()]));
            }
        }
        // 过滤掉已有旧余额的组织
        orgIds.removeAll(balanceOrgIds);
        // 余下的orgIds都还没有被迁移到新的余额模型中，因此也需要加入迁移的列表中
        if (orgIds.size() > 0) {
            // Orgs left here were requested but have no old balance rows. They are registered with
            // fcomebalance 0, which reCalculateWaitUp later selects by.
            for (Long orgId : orgIds) {
                if (orgId.equals(0L)) {
                    continue;
                }
                sqlParams.clear();
                long[] ids = DBServiceHelper.genLongIds("t_cas_balance_upgrade", 1);
                sqlParams.add(new SqlParameter(":FID", Types.BIGINT, ids[0]));
                sqlParams.add(new SqlParameter(":FORGID", Types.BIGINT, orgId));
                sqlParams.add(new SqlParameter(":FSTATUS", Types.NCHAR, "0"));
                sqlParams.add(new SqlParameter(":FCREATEDATE", Types.DATE, new Date()));
                sqlParams.add(new SqlParameter(":FTYPE", Types.NCHAR, type));
                sqlParams.add(new SqlParameter(":FCOMEBALANCE", Types.NCHAR, "0"));
                batchParameters.add(sqlParams.toArray(new SqlParameter[sqlParams.size()]));
            }
        }

        // When there is nothing to register, no transaction is opened.
        if (batchParameters.size() == 0) {
            return;
        }

        // The insert runs in its own new transaction. A failure is logged, rolled back and
        // rethrown, so the upgrade stops instead of going on without these orgs.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String insertUpgrade = "INSERT INTO t_cas_balance_upgrade (fid, forgid, fstatus, fcreatedate, ftype, fcomebalance) VALUES (?, ?, ?, ?, ?, ?)";
                // The six values of each queued array bind in the order of the column list.
                DB.executeBatch(DBRoute.of("fi"), insertUpgrade, batchParameters);
                tx.commit();
            } catch (Exception e2) {
                tx.markRollback();
                logger.error("余额模型升级时，旧信息插入升级表失败，失败信息：\n", e2);
                throw e2;
            }
        }
    }

    /**
     * Copies the old rows of every status-0 org into the new table for the type. It then marks the
     * org status 1 and stores the id of its last row and fcaldate. Orgs whose lock is held
     * elsewhere are skipped and keep status 0. Rows are inserted in pages of 1000 with one new
     * transaction per page, so pages committed before a failure stay in place, and the
     * existing-key check lets a rerun skip them.
     */
    private void upgradeData(String type, Map<Long, DynamicObject> startStates, Map<String, Boolean> resetJournals) throws Exception {

        // Only orgs still at status 0 are migrated; orgs at status 1 or 2 are left to the later
        // steps.
        String sqlUpgrade = "SELECT forgid FROM t_cas_balance_upgrade WHERE fstatus = '0' and ftype = ?";
        Set<Long> existUpgradeOrgIds = new HashSet<>(64);
        try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalanceOrg", DBRoute.of("fi"), sqlUpgrade, new Object[]{type})) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long orgId = row.getLong("forgid");
                existUpgradeOrgIds.add(orgId);
            }
        }

        // Picks the new entity and table for the type; for any other type both stay empty.
        String entityName = "";
        String tableName = "";
        if (TYPE_CASH.equals(type)) {
            entityName = BalanceModelMeta.CASH.getMetaName();
            tableName = BalanceModelMeta.CASH.getTableName();
        } else if (TYPE_JOURNAL.equals(type)) {
            entityName = BalanceModelMeta.JOURNAL.getMetaName();
            tableName = BalanceModelMeta.JOURNAL.getTableName();
        } else if (TYPE_STATE.equals(type)) {
            entityName = BalanceModelMeta.STATE.getMetaName();
            tableName = BalanceModelMeta.STATE.getTableName();
        }
        //重置期初期初数据
        Map<Long, DynamicObject> startState = new HashMap<>(2);
        Map<String, Boolean> resetJournal = new HashMap<>(2);
        // Statement upgrades compute a start-state period per org, and the other types compute
        // reset flags per journal key. The result is kept locally for insertBatchFields and is
        // also merged into the caller's map for reCalculate.
        if (TYPE_STATE.equals(type)) {
            startState = BalanceModelBalanceHelper.resetStatement(existUpgradeOrgIds);
            startStates.putAll(startState);
        } else {
            resetJournal = BalanceModelBalanceHelper.resetJournal(existUpgradeOrgIds, type);
            resetJournals.putAll(resetJournal);
        }

        Set<String> successLock = new HashSet<>(existUpgradeOrgIds.size());
        Set<String> failedLock = new HashSet<>(existUpgradeOrgIds.size());
        // Only orgs whose lock was granted end up in dealOrgIds; the rest are not touched in this
        // run.
        Set<Long> dealOrgIds = new HashSet<>(existUpgradeOrgIds.size());
        // 执行加锁操作，以免执行过程中的重复执行
        this.batchLock(existUpgradeOrgIds, successLock, failedLock, dealOrgIds);

        // 分批读取数据准备插入数据到新余额表中
        try {
            // Any exception inside this loop ends it for all remaining orgs, and those orgs keep
            // status 0 for the next run.
            for (Long orgId : dealOrgIds) {
                // lastPageId and lastPeriod carry across pages and decide whether the org can be
                // marked finished.
                Long lastPageId = null;
                DynamicObject lastPeriod = null;
                int pageSize = 1000;
                int page = 0;
                // Keys already handled for this org across all its pages. The first old row with a
                // key, in id order, wins, and later rows with the same key are dropped.
                Set<String> existJournalBalances = new HashSet<>(64);
                while (true) {
                    // Reads the org's old rows ordered by id and skips page * pageSize rows. For
                    // example, page 2 starts after 2000 rows and reads up to 1000.
                    DataSet data = ORM.create().queryDataSet(HisBalanceModelUpService.class.getName(), "cas_journalbalance",
                            "id, org, accountbank, accountcash, currency, type, period, monthstart, monthbalance, monthdebit, monthcredit, "
                                    + "yearstart, yearbalance, yeardebit, yearcredit",
                            new QFilter[]{new QFilter("type", "=", type), new QFilter("org", "=", orgId)},
                            "id",
                            page * pageSize,
                            pageSize);

                    // An empty page ends the org. The status moves to 1 only if at least one row
                    // was read and at least one row had a known period. fcaldate gets that
                    // period's begin date, which reCalculate later uses as its date.
                    if (data.isEmpty()) {
                        data.close();
                        if (lastPageId != null && lastPeriod != null) {
                            try (TXHandle tx = TX.requiresNew()) {
                                try {
                                    List<Object[]> paramList = new ArrayList<>(8);
                                    // Values bind in statement order: status, last id, finish date
                                    // and calc date, then type and org for the WHERE clause.
                                    paramList.add(new Object[]{"1", lastPageId, new Date(), lastPeriod.getDate("begindate"), type, orgId});
                                    String updateUpgrade = "UPDATE t_cas_balance_upgrade SET fstatus=?, flastpageid=?, ffinishdate=?, fcaldate=? WHERE ftype=? and forgid =?";
                                    DB.executeBatch(DBRouteConst.cas, updateUpgrade, paramList);
                                    tx.commit();
                                } catch (Exception e2) {
                                    tx.markRollback();
                                    logger.error("余额模型升级时，更新升级表状态失败，失败信息：\n", e2);
                                    // Like a failed page insert, a failed status update is
                                    // rethrown. This stops processing of all remaining orgs, but
                                    // the finally block still releases the locks.
                                    throw e2;
                                }
                            }
                            break;
                        } else {
                            // Orgs with no old rows, or with no row that has a known period, end
                            // here and keep status 0.
                            logger.info("the next period is null or lastPageId is null or isUpdate is false, org id is:{}, type is :{}", orgId, type);
                            break;
                        }
                    }

                    // 查询这些期间id的数据存起来
                    Set<Long> periodIds = new HashSet<>(64);
                    // A copy is scanned for period ids, so that data itself is still unread for
                    // the insert loop below.
                    DataSet dataCopy = data.copy();
                    for (Row row : dataCopy) {
                        periodIds.add(row.getLong("period"));
                    }
                    dataCopy.close();
                    // Reloaded for each page, so rows committed by earlier pages count as existing
                    // and are not inserted twice.
                    Set<String> existKey = existBalanceKey(orgId, entityName);
                    DynamicObject[] periods = PeriodHelper.getPeriodByIds(periodIds);
                    // Period lookup for this page, keyed by period id.
                    Map<Long, DynamicObject> periodMap = Arrays.stream(periods).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            List<Object[]> batchUpdateParameters = new ArrayList<>(64);

                            for (Row row : data) {
                                // Recorded for every row, including rows insertBatchFields skips,
                                // so the stored id is the last old row read.
                                lastPageId = row.getLong("id");
                                this.insertBatchFields(row, batchUpdateParameters, existKey, type, periodMap,
                                        existJournalBalances, startState, resetJournal);

                                Long periodId = row.getLong("period");
                                DynamicObject period = periodMap.get(periodId);
                                // Rows whose period is not found take no part in choosing
                                // lastPeriod.
                                if (period == null || EmptyUtil.isEmpty(period)) {
                                    continue;
                                }
                                // For the statement type, the row's period replaces lastPeriod
                                // when PeriodHelper.after(lastPeriod, period) holds; for the other
                                // types, it replaces it when PeriodHelper.before holds.
                                if (TYPE_STATE.equals(type)) {
                                    if (lastPeriod == null || PeriodHelper.after(lastPeriod, period)) {
                                        lastPeriod = period;
                                    }
                                } else {
                                    if (lastPeriod == null || PeriodHelper.before(lastPeriod, period)) {
                                        lastPeriod = period;
                                    }
                                }
                            }

                            // The column order here must match the order in which
                            // insertBatchFields adds its 18 parameters.
                            String insertBalance = "INSERT INTO " + tableName
                                    + "  (FID, FORGID, FACCOUNTID, FCURRENCYID, FMONTHSTART, FMONTHBALANCE, "
                                    + "FSTARTDATE, FENDDATE, FYEAR, FMONTH, FPAYAMOUNT, FREVENUEAMOUNT, FISRESET, FISUPGRADE, "
                                    + "FYEARSTART, FYEARBALANCE, FYEARPAYAMOUNT, FYEARRECAMOUNT) VALUES "
                                    + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                            // A page whose rows were all skipped runs no insert.
                            if (batchUpdateParameters.size() > 0) {
                                DB.executeBatch(DBRoute.of("fi"), insertBalance, batchUpdateParameters);
                                tx.commit();
                            }
                        } catch (Exception e2) {
                            // A failed page insert is logged and rethrown, so the org keeps
                            // status "0" and is migrated again on the next run.
                            tx.markRollback();
                            // The failed page's rows are not in the new table, and the org's lock
                            // is still released by the finally block.
                            logger.error("余额模型升级时，旧信息插入新余额表失败，失败信息：\n", e2);
                            throw e2;
                        }
                    }
                    // The offset moves by a full page even when rows were skipped, because it
                    // counts old rows, not inserted ones.
                    page++;
                    data.close();
                }
            }
        } catch (Exception e) {
            // Errors from any org, including the rethrown insert and status-update failures, are
            // logged once more here before they reach doUpgrade.
            logger.error("error:", e);
            throw e;
        } finally {
            // 释放锁
            this.batchRelease(successLock);
        }
    }

    /**
     * Recalculates every status-1 org of the type from its fcaldate and moves it to status 2. This
     * includes orgs copied in earlier runs that did not reach status 2.
     */
    private void reCalculate(String type, Map<Long, DynamicObject> startStates, Map<String, Boolean> resetJournals) throws Exception {
        // All orgs are recalculated in one transaction. If any org fails, the whole transaction is
        // rolled back, no status is moved to '2', and the error is logged and rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus = '1' and ftype=?";
                Set<Long> reCalOrgIds = new HashSet<>(64);
                ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
                try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                    while (queryDataSet.hasNext()) {
                        Row row = queryDataSet.next();
                        Long orgId = row.getLong("forgid");
                        Date date = row.getDate("fcaldate");
                        RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
                        requestBalanceParameter.setOrgIds(Collections.singleton(orgId));
                        requestBalanceParameter.setType(type);
                        // Start and end are both the fcaldate written by upgradeData, so each
                        // request names a single date.
                        requestBalanceParameter.setStartDate(date);
                        requestBalanceParameter.setEndDate(date);
                        requestBalanceParameter.setRecomputeCurrent(false);
                        // The whole startStates or resetJournals map is passed, not only this
                        // org's entry.
                        if (TYPE_STATE.equals(type)) {
                            requestBalanceParameter.setStartInitState(startStates);
                        } else {
                            requestBalanceParameter.setResetJournals(resetJournals);
                        }
                        calculateBalanceService.reCalculate(requestBalanceParameter);
                        reCalOrgIds.add(orgId);
                        // A second pass is only made for the statement type, and only when this
                        // org has a start-state period in the map.
                        if (!TYPE_STATE.equals(type) || startStates == null || startStates.size() == 0) {
                            continue;
                        }
                        DynamicObject period  = startStates.get(orgId);
                        if (period == null || EmptyUtil.isEmpty(period)){
                            continue;
                        }
                        Date startDate = period.getDate("begindate");
                        // If the start period begins on the date just recalculated, the first pass
                        // already covered it.
                        if (date.getTime() == startDate.getTime()){
                            continue;
                        }
                        // 再针对期初期间重新计算一次
                        logger.info("recalculate statement data again, date:{}", startDate);
                        // The second request carries no start-state map and repeats the
                        // single-date setup for the start period.
                        requestBalanceParameter = new RequestBalanceParameter();
                        requestBalanceParameter.setOrgIds(Collections.singleton(orgId));
                        requestBalanceParameter.setType(type);
                        requestBalanceParameter.setStartDate(startDate);
                        requestBalanceParameter.setEndDate(startDate);
                        requestBalanceParameter.setRecomputeCurrent(false);
                        calculateBalanceService.reCalculate(requestBalanceParameter);
                    }
                }
                if (reCalOrgIds.size() > 0) {
                    // The ids are written into the SQL text through
                    // TmcBusinessBaseHelper.idListToString, and only the type is bound as a
                    // parameter.
                    String sql = "UPDATE t_cas_balance_upgrade " + " SET fstatus = '2' "
                            + " WHERE forgid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(reCalOrgIds)) + ") AND ftype=?";
                    DB.execute(DBRouteConst.cas, sql, new Object[]{type});
                }

                tx.commit();
            } catch (Exception e) {
                tx.markRollback();
                logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
                throw e;
            }
        }
    }

    /**
     * 为没有旧余额数据的组织按起始期间重算
     *
     * @param type
     * @throws Exception
     */
    private void reCalculateWaitUp(String type, Map<Long, DynamicObject> orgPeriods) throws Exception {
        // Runs in one new transaction, as reCalculate does, so a failure rolls back and leaves
        // every org's status unchanged.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Matches orgs registered without old rows that are not yet at status 2, whether
                // or not they reached status 1.
                String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus != '2' and fcomebalance = '0' and ftype=?";
                Set<Long> reCalOrgIds = new HashSet<>(64);
                ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
                try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                    while (queryDataSet.hasNext()) {
                        Row row = queryDataSet.next();
                        Long orgId = row.getLong("forgid");
                        DynamicObject startPeriod = orgPeriods.get(orgId);
                        // Orgs with no start period from the caller are left as they are and are
                        // tried again on a later run.
                        if (startPeriod == null){
                            continue;
                        }
                        // The start and end date are both the begin date of that start period.
                        Date date = startPeriod.getDate("begindate");
                        RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
                        requestBalanceParameter.setOrgIds(Collections.singleton(orgId));
                        requestBalanceParameter.setType(type);
                        requestBalanceParameter.setStartDate(date);
                        requestBalanceParameter.setEndDate(date);
                        requestBalanceParameter.setRecomputeCurrent(false);
                        calculateBalanceService.reCalculate(requestBalanceParameter);
                        reCalOrgIds.add(orgId);
                    }
                }

                if (reCalOrgIds.size() > 0) {
                    String sql = "UPDATE t_cas_balance_upgrade" + " SET fstatus = '2' "
                            + " WHERE forgid IN(" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(reCalOrgIds)) + ") AND ftype=?";
                    DB.execute(DBRouteConst.cas, sql, new Object[]{type});
                }

                tx.commit();
            } catch (Exception e) {
                tx.markRollback();
                logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
                throw e;
            }
        }
    }

    /**
     * Collects every status-2 org of the type, including orgs finished in earlier runs, and passes
     * them to BalanceModelBalanceHelper.reset inside a new transaction. An empty set is still
     * passed.
     */
    private void reset(String type) throws Exception {
        try {
            String selectUpgrade = "SELECT forgid, fcaldate FROM t_cas_balance_upgrade WHERE fstatus = '2' and ftype=?";
            Set<Long> resetOrgIds = new HashSet<>(64);
            try (DataSet queryDataSet = DB.queryDataSet("selectUpgradeBalance", DBRoute.of("fi"), selectUpgrade, new Object[]{type})) {
                while (queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    Long orgId = row.getLong("forgid");
                    resetOrgIds.add(orgId);
                }
            }

            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BalanceModelBalanceHelper.reset(type, resetOrgIds, null);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }

        } catch (Exception e) {
            // Failures from the query or the reset are logged here and rethrown to doUpgrade.
            logger.error("余额模型升级时，执行重算失败，失败信息：\n", e);
            throw e;
        }
    }

    /**
     * Builds the keys of balances already in the new entity for one org. Each key joins org,
     * account, currency, year and month with SPLIT, the same parts insertBatchFields uses, so the
     * two can be compared. A null org gives an empty set.
     */
    private Set<String> existBalanceKey(Long orgId, String entityName) {
        Set<String> existKey = new HashSet<>(64);
        if (orgId == null) {
            return existKey;
        }
        DynamicObject[] balances = BusinessDataServiceHelper.load(entityName,
                "org, account, currency, year, month",
                new QFilter[]{new QFilter("org", "=", orgId)});

        for (DynamicObject balance : balances) {
            DynamicObject org = balance.getDynamicObject("org");
            DynamicObject account = balance.getDynamicObject("account");
            // Balances without an account or currency produce no key, so matching old rows are not
            // seen as existing.
            if (account == null || EmptyUtil.isEmpty(account)) {
                continue;
            }
            Long accountId = account.getLong("id");
            DynamicObject currency = balance.getDynamicObject("currency");
            if (currency == null || EmptyUtil.isEmpty(currency)) {
                continue;
            }
            Long currencyId = currency.getLong("id");
            int year = balance.getInt("year");
            int month = balance.getInt("month");
            String keyStr = StringUtils.joinKeyString(SPLIT, org.getLong("id"), accountId, currencyId, year, month);
            existKey.add(keyStr);
        }
        return existKey;
    }

    /**
     * Appends one 18-value parameter array for an old row, or nothing if the row is skipped. A row
     * is skipped when its org or account is missing or zero, its period is not in periodMap, its
     * key was already seen for this org, or its key exists in the new table. Parameters must be
     * added in the column order of the insert in upgradeData.
     */
    private void insertBatchFields(Row row, List<Object[]> batchUpdateParameters, Set<String> existKey, String type,
                                   Map<Long, DynamicObject> periodMap, Set<String> existJournalBalances,
                                   Map<Long, DynamicObject> startState,
                                   Map<String, Boolean> resetJournal) throws Exception {

        List<SqlParameter> params = new ArrayList<>(32);

        Long rowOrgId = row.getLong("org");
        if (rowOrgId == null || rowOrgId == 0L) {
            this.logWarn("it shows the dirty data, that would be had org data。。。。。。");
            return;
        }
        // The new row takes the old row's id.
        params.add(new SqlParameter(":FID", Types.BIGINT, row.getLong("id")));
        params.add(new SqlParameter(":forgid", Types.BIGINT, row.getLong("org")));
        Long rowAccountId = null;
        // Cash balances take the account from accountcash; journal and statement balances take it
        // from accountbank.
        if (TYPE_CASH.equals(type)) {
            rowAccountId = row.getLong("accountcash");
            params.add(new SqlParameter(":faccountid", Types.BIGINT, rowAccountId));
        } else {
            rowAccountId = row.getLong("accountbank");
            params.add(new SqlParameter(":faccountid", Types.BIGINT, rowAccountId));
        }
        // The account parameter is added before this check, and returning discards the partly
        // built list.
        if (rowAccountId == null || rowAccountId == 0L) {
            this.logWarn("it displays the dirty data, that would be had account data。。。。。。");
            return;
        }
        Long rowCurrencyId = row.getLong("currency");
        params.add(new SqlParameter(":FCurrencyID", Types.BIGINT, rowCurrencyId));
        params.add(new SqlParameter(":FMonthStart", Types.DECIMAL, row.getBigDecimal("monthstart")));
        params.add(new SqlParameter(":FMonthBalance", Types.DECIMAL, row.getBigDecimal("monthbalance")));
        Long periodId = row.getLong("period");
        DynamicObject period = periodMap.get(periodId);
        if (period == null || EmptyUtil.isEmpty(period)) {
            logger.warn("org:{}, account:{}, currency:{},the period is null in journal balance table, that should do continue......",
                    rowOrgId, rowAccountId, rowCurrencyId);
            return;
        }
        int year = period.getInt("periodyear");
        int month = period.getInt("periodnumber");
        // Same five-part key as existBalanceKey, built from the period's year and number.
        String key = StringUtils.joinKeyString(SPLIT, rowOrgId, rowAccountId, rowCurrencyId, year, month);
        if (existJournalBalances.contains(key)) {
            this.logWarn("the key :{" + key + "} is exist on old balance table, so return operation。。。。。");
            return;
        }
        //标记处理过的数据
        existJournalBalances.add(key);
        // The key is recorded before the new-table check, so a later old row with the same key is
        // skipped even when this one was not inserted.
        if (existKey.contains(key)) {
            this.logWarn("the key :{" + key + "} is exist on new table, so not do save operation。。。。。");
            return;
        }

        Date beginDate = period.getDate("begindate");
        Date endDate = period.getDate("enddate");
        params.add(new SqlParameter(":fstartdate", Types.DATE, beginDate));
        params.add(new SqlParameter(":fenddate", Types.DATE, endDate));
        params.add(new SqlParameter(":fyear", Types.INTEGER, year));
        params.add(new SqlParameter(":fmonth", Types.INTEGER, month));
        // Statement rows keep debit as payment and credit as revenue. Cash and journal rows both
        // take the else branch and swap the two.
        if (TYPE_STATE.equals(type)) {
            params.add(new SqlParameter(":fpayamount", Types.DECIMAL, row.getBigDecimal("monthdebit")));
            params.add(new SqlParameter(":frevenueamount", Types.DECIMAL, row.getBigDecimal("monthcredit")));
            // Adds exactly one fisreset value on every path, which keeps the parameter count at
            // 18.
            setStateReset(startState, rowOrgId, periodId, params);

        } else {
            // 日记账需要进行借贷交换
            params.add(new SqlParameter(":fpayamount", Types.DECIMAL, row.getBigDecimal("monthcredit")));
            params.add(new SqlParameter(":frevenueamount", Types.DECIMAL, row.getBigDecimal("monthdebit")));
            // The reset key joins type, org, account, currency and period id with SPLIT.
            String resetKey = StringUtils.joinKeyString(SPLIT, type, rowOrgId, rowAccountId, rowCurrencyId, periodId);
            setJournalReset(resetKey, params, resetJournal);
        }
        // 从旧模型中迁移到新模型中的数据都为已升级的数据
        params.add(new SqlParameter(":fisupgrade", Types.NCHAR, "1"));
        params.add(new SqlParameter(":fyearstart", Types.DECIMAL, row.getBigDecimal("yearstart")));
        params.add(new SqlParameter(":fyearbalance", Types.DECIMAL, row.getBigDecimal("yearbalance")));
        // Year totals follow the same rule as month totals: in place for statement rows, swapped
        // for cash and journal rows.
        if (TYPE_STATE.equals(type)) {
            params.add(new SqlParameter(":fyearpayamount", Types.DECIMAL, row.getBigDecimal("yeardebit")));
            params.add(new SqlParameter(":fyearrecamount", Types.DECIMAL, row.getBigDecimal("yearcredit")));
        } else {
            params.add(new SqlParameter(":fyearpayamount", Types.DECIMAL, row.getBigDecimal("yearcredit")));
            params.add(new SqlParameter(":fyearrecamount", Types.DECIMAL, row.getBigDecimal("yeardebit")));
        }

        batchUpdateParameters.add(params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Sets fisreset to 1 only when the org's start-state period has the same id as the row's
     * period. An empty map, no entry for the org, or another period gives 0.
     */
    private void setStateReset(Map<Long, DynamicObject> startState, Long rowOrgId, Long periodId, List<SqlParameter> params) {
        if (startState.size() == 0) {
            params.add(new SqlParameter(":fisreset", Types.NCHAR, "0"));
            return;
        }
        DynamicObject statePeriod = startState.get(rowOrgId);
        if (statePeriod != null && EmptyUtil.isNoEmpty(statePeriod)) {
            Long statePeriodId = statePeriod.getLong("id");
            if (statePeriodId.compareTo(periodId) == 0) {
                params.add(new SqlParameter(":fisreset", Types.NCHAR, "1"));
                return;
            }
        }
        params.add(new SqlParameter(":fisreset", Types.NCHAR, "0"));
    }

    /**
     * Sets fisreset to 1 only when resetJournal maps the key to true; a missing key, null or false
     * gives 0.
     */
    private void setJournalReset(String resetKey, List<SqlParameter> params, Map<String, Boolean> resetJournal) {
        if (!resetJournal.containsKey(resetKey)) {
            params.add(new SqlParameter(":fisreset", Types.NCHAR, "0"));
            return;
        }
        Boolean isReset = resetJournal.get(resetKey);
        if (isReset != null && isReset) {
            params.add(new SqlParameter(":fisreset", Types.NCHAR, "1"));
            return;
        }
        params.add(new SqlParameter(":fisreset", Types.NCHAR, "0"));
    }

    /**
     * 执行批量加锁操作
     *
     * @param orgIds
     */
    private void batchLock(Set<Long> orgIds, Set<String> successLockKeys, Set<String> failedLockKeys, Set<Long> dealOrgIds) {
        // Lock names are BALANCEUPGRADE_ plus the org id and are requested in one batch. The
        // result map says, per key, whether the lock was granted.
        try {
            List<String> lockKeys = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                String lockStr = "BALANCEUPGRADE_" + orgId;
                lockKeys.add(lockStr);
            }

            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(lockKeys, "fi-cas-business", "upgradeBalance");
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (Boolean.TRUE.equals(next.getValue())) {
                    // For BALANCEUPGRADE_42, splitting on SPLIT gives BALANCEUPGRADE and 42, so
                    // keys[1] is the org id.
                    String[] keys = key.split(SPLIT);
                    Long orgId = Long.valueOf(keys[1]);
                    dealOrgIds.add(orgId);
                    successLockKeys.add(key);
                    continue;
                }
                // Orgs whose lock was refused are only logged; they are not processed and keep
                // status 0.
                failedLockKeys.add(key);
            }
            if (failedLockKeys != null && failedLockKeys.size() > 0) {
                logWarn(ResManager.loadKDString("加锁：旧余额升级到新余额表: %s 已被锁定，请稍后再试",
                        "BalanceModelUpService_0", "fi-cas-business",
                        failedLockKeys));
            }
        } catch (Exception e1) {
            // Lock request failures are logged and rethrown. This happens before upgradeData
            // enters its try block, so no release is attempted.
            logger.error("to get lock Exception is:", e1);
            throw e1;
        }
    }

    /**
     * 批量释放锁
     *
     * @param successLockKeys
     */
    private void batchRelease(Set<String> successLockKeys) {
        // Releases only the locks this run acquired; with none, it returns at once.
        try {
            if (successLockKeys.size() == 0) {
                return;
            }
            List<String> keys = new ArrayList<>(successLockKeys.size());
            keys.addAll(successLockKeys);
            logger.info("释放锁：旧余额升级到新余额表：{}", successLockKeys);
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(keys, "fi-cas-business", "upgradeBalance");
            logger.info("释放锁：旧余额升级到新余额表结果集信息: {}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            // Any failure is logged and replaced by a KDBizException. When this is called from
            // upgradeData's finally block, this exception takes the place of one already being
            // thrown.
            logger.error(e1);
            throw new KDBizException(ResManager.loadKDString("释放锁：旧余额升级到新余额表:失败", "BalanceModelUpService_3", "fi-cas-business"));
        }
    }

    /**
     * Used for the skipped-row and refused-lock messages, at warn level.
     */
    private void logWarn(String msg) {
        logger.warn(msg);
    }

}
