package kd.fi.cas.business.balancemodel.log.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogInit;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogReset;

/**
 * 余额日志入口：按单据类型选择日志类型写余额日志。
 */
public class BalanceModelLogHelper {

    private static final Log log = LogFactory.getLog(BalanceModelLogHelper.class);

    /**
     * Writes the balance log of the bills, which are all of one entity: the init bills
     * (cas_rec_init, cas_cashmgtinit) and the reset bill (cas_resetinitbalance) write init-log rows.
     */
    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        // Null or empty bills write nothing.
        if (bills == null || bills.length == 0) {
            return;
        }
        // Only the first bill's entity is read; every bill is taken to be of that entity.
        String entityName = bills[0].getDataEntityType().getName();
        switch (entityName) {
            case "cas_rec_init":
            case "cas_cashmgtinit":
                // Each init bill gets the log instance for its own entity name.
                BalanceModelLogInit.getInstance(entityName).doLog(bills, operateType);
                break;
            case "cas_resetinitbalance":
                BalanceModelLogReset.getInstance().doLog(bills, operateType);
                break;
            default:
                // Other entities write no log; the call only notes this at info level.
                log.info("no balance log for {}", entityName);
        }
    }
}
