/*
 * Turns reset bills into init-log rows. buildBillInfos makes one movement per usable entry, with
 * the new opening as its debit. The base doLog then writes it, and getExtendObjs appends the
 * balance type, the period, the source RESET and zero year amounts. A delete writes the same
 * amount negated, which cancels the earlier add.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 期初余额重置：each entry of a reset bill (cas_resetinitbalance) writes the new opening of its
 * account for the reset period into the init log. Bank entries go to the bank journal balance, cash
 * entries to the cash balance.
 */
public class BalanceModelLogReset extends AbstractBalanceModelLog {

    public BalanceModelLogReset() {
        super();
        logTable = "t_cas_balancelog_init";
        // The reset field list must hold the 13 base columns followed by the five values that
        // getExtendObjs appends, in that order.
        insertFields = BalanceModelLogConstant.LOGINSERTFIELDS_RESET;
        isNeedOldData = false;
    }

    static class Singleton {
        private static final BalanceModelLogReset instance = new BalanceModelLogReset();
    }

    /**
     * Sets the shared static formId before returning the single instance, so an error logged
     * afterwards names the reset bill even if another log type ran before.
     */
    public static BalanceModelLogReset getInstance() {
        formId = "cas_resetinitbalance";
        return Singleton.instance;
    }

    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject period = bill.getDynamicObject("resetinitbalperiod");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // A bill missing its org, reset period or entries writes nothing and raises no error.
            if (org == null || period == null || entrys == null) {
                continue;
            }
            for (DynamicObject entry : entrys) {
                // Any entry type other than "cash" is treated as a bank entry.
                boolean isCash = "cash".equals(entry.getString("type"));
                DynamicObject account = entry.getDynamicObject(isCash ? "cash_accountcash" : "bank_accountbank");
                DynamicObject currency = entry.getDynamicObject("currency");
                if (account == null || currency == null) {
                    continue;
                }
                // The new opening goes in as the debit with zero credit. For example, initbalance
                // 500 logs amount 500 with fisdebit "1", while a zero or null initbalance logs 0
                // with fisdebit "0".
                BillDataInfo dataInfo = BalanceModelLogUtil.buildDataInfo(bill.getLong("id"), bill.getString("billno"), org.getLong("id"),
                        account.getLong("id"), currency.getLong("id"), entry.getBigDecimal("initbalance"), BigDecimal.ZERO, null,
                        period.getLong("id"), false);
                dataInfo.setCashAcct(isCash);
                dataInfo.setYearDebit(BigDecimal.ZERO);
                dataInfo.setYearCredit(BigDecimal.ZERO);
                returns.add(dataInfo);
            }
        }
        return returns;
    }

    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        // The balance type here is "1" for cash entries and "2" for bank entries. isDel does not
        // change these extra values; only the amount is negated, by doLog.
        valueLst.add(getBalanceType(row).getValue());
        valueLst.add(row.getPeriod());
        valueLst.add(FromType.RESET.getValue());
        valueLst.add(row.getYearDebit());
        valueLst.add(row.getYearCredit());
    }

    @Override
    protected BigDecimal getAmount(BillDataInfo row) {
        return row.getDebitamount();
    }

    @Override
    protected BalanceType getBalanceType(BillDataInfo row) {
        return row.isCashAcct() ? BalanceType.CASH : BalanceType.JOURNAL;
    }

    @Override
    protected boolean isDeleteBalance(OperateType operate) {
        return operate == OperateType.DELETE;
    }
}
