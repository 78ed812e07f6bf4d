/*
 * Two static checks used on payment bills: whether a cash account may be used for a payee, given
 * the settlement type and the payee kind, and whether a bill type is one of the two payment bill
 * types.
 */
package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 收款人辅助类
 */
public class PayeeInfoHelper {

    /**
     * The checks run in a fixed order. A non-cash settlement type rejects. A company payee accepts
     * even without a payee id. An empty id rejects. A supplier or customer accepts only when its
     * record has internal_company set. Any other payee type rejects.
     */
    public static boolean useCashAccount(DynamicObject settleType, long payeeId, String payeeType) {
        //如果结算方式不是现金结算类型，则在收款人银行账号不可用
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        if (!isCash) {
            return false;
        }
        //收款人类型为公司，可用
        if (StringUtils.equals(payeeType, AsstActTypeEnum.COMPANY.getValue())) {
            return true;
        }
        //收款人为空，收款账号不可用
        if (EmptyUtil.isEmpty(payeeId)) {
            return false;
        }
        //供应商
        if (StringUtils.equals(payeeType, AsstActTypeEnum.SUPPLIER.getValue())) {
            // The payee type value also serves as the entity name when the record is loaded from
            // cache.
            DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache(payeeId, AsstActTypeEnum.SUPPLIER.getValue());
            return EmptyUtil.isNoEmpty(supplierDO.getDynamicObject("internal_company"));
        }
        //客户
        if (StringUtils.equals(payeeType, AsstActTypeEnum.CUSTOMER.getValue())) {
            DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache(payeeId, AsstActTypeEnum.CUSTOMER.getValue());
            return EmptyUtil.isNoEmpty(customerDO.getDynamicObject("internal_company"));
        }
        return false;
    }

    /**
     * A null bill type gives false; otherwise its primary key must equal one of the two pay bill
     * type constants.
     */
    public static boolean isPaymentBill(DynamicObject billType) {
        return EmptyUtil.isNoEmpty(billType) && (BillTypeConstants.PAYBILL_PUR.equals(billType.getPkValue()) || BillTypeConstants.PAYBILL_OTR.equals(billType.getPkValue()));
    }

}
