package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 余额日志基类：把单据的发生额写入余额日志表，由余额计算按日志更新余额。
 * <p>Each row gets the first 13 columns of its insert fields here (fid, fsourcebillid,
 * fsourcebillno, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdebit, foperatetype,
 * fisdo, fcreatdate, fcreater); a subclass adds the rest through getExtendObjs.
 */
public abstract class AbstractBalanceModelLog {

    private static final Log log = LogFactory.getLog(AbstractBalanceModelLog.class);

    /** 日志表 */
    protected String logTable;

    /** 插入字段，顺序与值一致 */
    protected List<String> insertFields;

    /** Whether earlier log rows must be read first; no log type here needs them. */
    protected boolean isNeedOldData;

    /** 当前单据标识 */
    protected static String formId;

    /** 当前操作 */
    protected OperateType operate;

    protected AbstractBalanceModelLog() {
    }

    /**
     * Writes one log row per movement of the bills; a delete writes the amounts negated. Errors are
     * logged, not thrown, so the bill operation goes on.
     */
    public void doLog(DynamicObject[] bills, OperateType operateType) {
        try {
            this.operate = operateType;
            boolean isDel = isDeleteBalance(operateType);
            Collection<BillDataInfo> rows = buildBillInfos(bills);
            // With no rows, nothing is written and no ids are requested.
            if (rows.isEmpty()) {
                return;
            }
            // One id per row. i walks the ids in step with the iteration order of rows.
            long[] ids = DBServiceHelper.genLongIds(logTable, rows.size());
            Object creator = RequestContext.get().getUserId();
            Date now = new Date();
            List<Object[]> params = new ArrayList<>(rows.size());
            int i = 0;
            for (BillDataInfo row : rows) {
                List<Object> values = new ArrayList<>(insertFields.size());
                values.add(ids[i++]);
                values.add(row.getBillid());
                values.add(row.getBillno());
                values.add(row.getOrgid());
                // A cash row puts 0 in fbankacctid and its account in fcashacctid. A bank row does
                // the reverse.
                values.add(row.isCashAcct() ? Long.valueOf(0L) : row.getAcctid());
                values.add(row.isCashAcct() ? row.getAcctid() : Long.valueOf(0L));
                values.add(row.getCurrencyid());
                BigDecimal amount = getAmount(row);
                // A delete writes the amount negated, so 500 becomes -500 and an add plus a delete
                // of the same bill sum to zero. A null amount stays null.
                values.add(isDel && amount != null ? amount.negate() : amount);
                // fisdebit is "1" for any non-zero debit, negative included, and "0" otherwise.
                // The debit must not be null here.
                values.add(row.getDebitamount().signum() != 0 ? "1" : "0");
                values.add(operateType.name());
                values.add("0");
                values.add(now);
                values.add(creator);
                // Subclass values must follow the first 13 in insertFields order, or the insert
                // puts them in the wrong columns.
                getExtendObjs(values, row, isDel);
                params.add(values.toArray());
                // Each full batch of SQLBATCH rows is sent at once; the remainder goes after the
                // loop.
                if (params.size() >= BalanceModelLogConstant.SQLBATCH) {
                    DB.executeBatch(BalanceModelLogConstant.dbRoute, getInsertSql(), params);
                    params.clear();
                }
            }
            if (!params.isEmpty()) {
                DB.executeBatch(BalanceModelLogConstant.dbRoute, getInsertSql(), params);
            }
        } catch (Exception e) {
            // Any Exception is logged with the form id and swallowed, so none reaches the caller
            // and the bill operation goes on.
            log.error(BalanceModelLogConstant.LOGTIP + formId, e);
        }
    }

    private String getInsertSql() {
        // One ? per insert field, e.g. 3 fields give "?, ?, ?".
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < insertFields.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return "INSERT INTO " + logTable + " (" + String.join(", ", insertFields) + ") VALUES (" + marks + ")";
    }

    /**
     * The movements to log. An empty collection writes nothing.
     */
    protected abstract Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills);

    /**
     * Adds the values of the columns after the first 13, in insert-field order.
     */
    protected abstract void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel);

    /**
     * The amount written to famount, before any negation for a delete.
     */
    protected abstract BigDecimal getAmount(BillDataInfo row);

    protected abstract BalanceType getBalanceType(BillDataInfo row);

    /**
     * Whether this operation writes negated amounts.
     */
    protected abstract boolean isDeleteBalance(OperateType operate);
}
