package kd.fi.cas.business.balancemodel.calculate;

import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

/**
 * 余额计算工厂：a new calculator per call, since a calculator holds the state of one run.
 */
public class CalculateServiceFactory {

    private CalculateServiceFactory() {
    }

    /**
     * Holder class: INSTANCE is built when getInstance first loads this class, once per class
     * loader.
     */
    static class Singleton {
        private static final CalculateServiceFactory INSTANCE = new CalculateServiceFactory();
    }

    public static CalculateServiceFactory getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * BALANCE_INIT, BALANCE_ANTI_INIT, BALANCE_RECALCULATE or BALANCE_LOG, over the stored rows and
     * the rows to deal with.
     */
    public ICalculateBalance getBean(String beanName, Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        // A switch on a String throws NullPointerException for a null name; any other unknown name
        // gets IllegalArgumentException.
        switch (beanName) {
            case "BALANCE_INIT":
                return new InitCalculateBalance(dataSourceBalances, dealBalanceData);
            case "BALANCE_ANTI_INIT":
                return new AntiInitCalculateBalance(dataSourceBalances, dealBalanceData);
            case "BALANCE_RECALCULATE":
                return new RecalculateBalance(dataSourceBalances, dealBalanceData);
            case "BALANCE_LOG":
                return new LogCalculateBalance(dataSourceBalances, dealBalanceData);
            default:
                throw new IllegalArgumentException("unknown balance calculation: " + beanName);
        }
    }
}
