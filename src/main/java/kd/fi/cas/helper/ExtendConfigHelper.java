package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the module's extended settings (cas_extend_config): an entry applies when it is enabled
 * and its value is "true".
 */
public class ExtendConfigHelper {

    /** 是否启用余额模型 */
    public static final String BALANCE_MODEL = "fi.cas.balancemodel";

    /**
     * Whether balances come from the balance model (the new balance tables) instead of the old
     * balance table.
     */
    public static boolean useBalanceModel() {
        return isTrue(BALANCE_MODEL);
    }

    private static boolean isTrue(String number) {
        QFilter config = new QFilter("number", "=", number);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{config, enable});
        return setting != null && "true".equals(setting.getString("configvalue"));
    }
}
