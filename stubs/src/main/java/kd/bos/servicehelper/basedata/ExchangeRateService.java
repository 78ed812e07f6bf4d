// Stands in for the host platform: the exchange-rate settings of an exchange-rate table (bd_exratetable).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public class ExchangeRateService {

    /** Whether the stored exchange-rate table has its expiry date enabled (its "enableexpirydate" flag). */
    public static boolean isEnableExchangeRateExpiryDate(Long exchangeTableId) {
        DynamicObject table = EntityStore.find("bd_exratetable", exchangeTableId);
        return table != null && table.getBoolean("enableexpirydate");
    }
}
