package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * 余额模型数据访问
 */
public interface ICalculateBalanceDao {

    /**
     * The pending init, anti-init and reset log rows, oldest first.
     */
    BalanceInitOrAnti balance4InitORAnti();

    /**
     * The stored balance rows of the orgs, by dimension.
     */
    Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName);

    /**
     * The stored balance rows of the orgs, accounts and currencies (null or empty means all) that
     * begin no later than maxEndDate, by dimension.
     */
    Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String tableName,
                                           String entityName, Date minStartDate, Date maxEndDate);

    /**
     * Ids of the pending bill-log rows.
     */
    Set<Long> getUndoBalanceLogIds();

    /**
     * The movements of the journals or statements from the period of the start date on, summed per
     * dimension and period.
     */
    Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter, String type, String tableName);

    /**
     * The pending bill-log rows of the type, summed per dimension and period; the orgs seen are
     * added to orgIds.
     */
    Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds);
}
