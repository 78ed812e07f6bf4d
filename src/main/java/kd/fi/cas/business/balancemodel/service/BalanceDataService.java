/*
 * Answers a list of balance requests by sending each one to one of three loaders and joining their
 * results in request order. BEI-type requests go to BalanceBei, and every other request goes to
 * BalanceOldData or BalanceNewData depending on the balance-model config switch. One shared
 * instance is reached through getInstance. Any failure is logged and replaced by a business
 * exception that carries the request's trace id.
 */
package kd.fi.cas.business.balancemodel.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceBei;
import kd.fi.cas.business.balancemodel.service.balance.BalanceNewData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceOldData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.helper.ExtendConfigHelper;

/**
 * 账户余额加载
 */
public class BalanceDataService {
    private static Log logger = LogFactory.getLog(BalanceDataService.class);

    /**
     * Holder idiom: the JVM runs this class's initializer on the first getInstance call, so the
     * single instance is built lazily and exactly once without explicit locking.
     */
    static class Singleton {
        private static final BalanceDataService instance = new BalanceDataService();
    }

    public static BalanceDataService getInstance() {
        return Singleton.instance;
    }

    public List<ResponseBalances> getBalances(List<RequestBalanceParameter> balParams, BalanceQueryType queryType) throws Exception {
        List<ResponseBalances> returns = new ArrayList<>(16);
        try {
            logger.info("BalanceDataService.getBalances.begin.");
            // Read once per call, so every parameter in one call sees the same model choice.
            boolean useBalance = ExtendConfigHelper.useBalanceModel();//是否使用余额模型
            // The loaders are created per call and reused for every parameter in the list.
            BalanceOldData oldCls = new BalanceOldData();
            BalanceNewData newCls = new BalanceNewData();
            BalanceBei beiCls = new BalanceBei();
            for (RequestBalanceParameter balParam : balParams) {
                //设置使用旧模型标识
                balParam.setOldBalance(!useBalance);
                // Tested before the old/new flag, so BEI requests always reach beiCls, whatever
                // the switch says.
                if (BalanceType.BEI.getValue().equals(balParam.getType())) {
                    returns.addAll(beiCls.getBalances(balParam, queryType));
                } else if (balParam.isOldBalance()) {
                    returns.addAll(oldCls.getBalances(balParam, queryType));
                } else {
                    returns.addAll(newCls.getBalances(balParam, queryType));
                }
            }
            logger.info("BalanceDataService.getBalances.end.");
            return returns;
        } catch (Exception e) {
            logger.error(e);
            // The cause is only logged, not chained; the trace id in the message lets an
            // administrator find that log entry.
            throw new KDBizException(String.format(ResManager.loadKDString("报表查询发生异常，请联系管理员查看日志[traceId:%1$s]", "BalanceDataService_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        }
    }
}
