package kd.fi.cas.helper;

import java.util.List;

import com.alibaba.fastjson.JSON;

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

    /**
     * Config entry whose value is a JSON array of the settlement types (settlementtype codes) that
     * book journals when the org books by bill.
     */
    private static final String BOOK_SETTLETYPE_CONFIG = "fi.cas.journal.booksettletype";

    /**
     * Whether a bill of this settlement type books journals; false when no enabled entry lists
     * it.
     */
    public static boolean bookBySettleType(String settlementtype) {
        QFilter number = new QFilter("number", "=", BOOK_SETTLETYPE_CONFIG);
        QFilter enable = new QFilter("enable", "=", "1");
        // Read through the platform cache rather than a fresh query.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{number, enable});
        // A missing, disabled or blank entry means no settlement type books journals.
        if (config == null || CasHelper.isEmpty(config.getString("configvalue"))) {
            return false;
        }
        // The value must be a JSON array of strings, e.g. ["1","2"]; malformed JSON throws. Codes
        // match as exact text.
        List<String> settleTypes = JSON.parseArray(config.getString("configvalue"), String.class);
        return settleTypes.contains(settlementtype);
    }

    private static boolean isTrue(String number) {
        QFilter config = new QFilter("number", "=", number);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{config, enable});
        // Only the exact text true enables the entry; TRUE, 1 or blank count as off.
        return setting != null && "true".equals(setting.getString("configvalue"));
    }
}
