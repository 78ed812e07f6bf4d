package kd.fi.cas.business.balancemodel.calculate.service;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Entry points of the balance model: init or anti-init, recalculation, and calculation from the
 * log.
 */
public interface ICalculateBalanceService {

	/**
	 * 初始化，反初始化
	 *
	 * @return boolean
	 * @throws Exception Exception
	 */
	boolean doInitOrAntiInit() throws Exception;

	/**
	 * 余额重算
	 *
	 * @param requestBalanceParameter 重算参数
	 * @return boolean
	 * @throws Exception Exception
	 */
	boolean reCalculate(RequestBalanceParameter requestBalanceParameter) throws Exception;

	/**
	 * 按日志计算余额
	 *
	 * @param type 余额类型
	 * @return boolean
	 * @throws Exception ex
	 */
	boolean calculateLog(String type) throws Exception;
}
