/*
 * Loads balances for requests served by the balance model by passing the org, account and currency
 * sets and the date bounds to CalculateBalanceDao. The table and entity names come from
 * BalanceUtil based on the request type, and balParams is not used.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * 根据余额模型取余额
 */
public class BalanceNewData extends BalanceDataAbstract{
    @Override
    protected Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String type, Date minStartDate, Date maxEndDate, RequestBalanceParameter balParams) {
        return CalculateBalanceDao.getInstance().getDataSource(
                orgIds, accountIds, currencyIds, BalanceUtil.getTableName(type),
                BalanceUtil.getEntityName(type), minStartDate, maxEndDate);
    }
}
