/*
 * Tells whether a pay bill was generated from another pay bill that carries an entrusting
 * organisation.
 */
package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 付款单辅助类
 */
public class PsdUtils {
    /**
     * Only a bill whose source type is cas_paybill and whose source id is non-empty triggers the
     * query. The result is true only when that source bill is found and its entrustorg is set, and
     * false in every other case.
     */
    public static boolean isEntrust(DynamicObject payBill) {
        boolean isEntrust = false;
        if (StringUtils.equals(payBill.getString("sourcebilltype"), "cas_paybill")
                && EmptyUtil.isNoEmpty(payBill.getLong("sourcebillid"))) {
            DynamicObject entrustPayBill = QueryServiceHelper.queryOne("cas_paybill", "entrustorg",
                    new QFilter[]{new QFilter("id", "=", payBill.getLong("sourcebillid"))});
            return EmptyUtil.isNoEmpty(entrustPayBill) && EmptyUtil.isNoEmpty(entrustPayBill.getLong("entrustorg"));
        }
        return isEntrust;
    }
}
