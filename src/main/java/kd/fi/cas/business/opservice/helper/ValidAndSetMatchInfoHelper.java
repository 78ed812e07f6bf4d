/*
 * Matches a counterparty name, taken from a bank transaction detail or a claim notice, to a
 * customer, supplier, organisation or user record through BasedataMatcher. It then writes the
 * matched id, name and number into the payer fields of a receipt or the payee fields of a payment.
 * Each public method loads the source record for the bill's sourcebillid and hands it to
 * matchBaseData. matchBaseData picks the matcher by contact type, then either updates the bill or
 * builds an error message. The bill is changed in memory only and is never saved here. An empty
 * string means success or nothing to match.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.func.BaseDataBean;
import kd.bos.ext.fi.func.BasedataMatcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 查询交易明细基础资料匹配信息,使用BasedataMatcher赋值
 */
public class ValidAndSetMatchInfoHelper {

    // 防止实例化
    private ValidAndSetMatchInfoHelper(){
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 根据CAS交易明细的对方户名，匹配出的BOS基础资料的ID和ENTITY设置给生单的来源单据字段。
     * 来源单据bizDy更新后不在此处保存。
     * @param bizDy CAS收付款单对象
     * @param eType 往来类型
     * @param thisType 当前的收付类型，付为pay，收为rec
     * @param isThrowErr 未匹配到基础资料是否抛出异常
     */
    public static String validAndSetMatchInfo(DynamicObject bizDy, String eType, String thisType, boolean isThrowErr) {
        //获取sourceId 再次查询交易明细
        long sourcebillid = bizDy.getLong("sourcebillid");
        // The transaction detail is re-read by the bill's sourcebillid. Its oppunit name and
        // company id drive the match.
        String sourceSelector = "id,billno,oppunit,company.id,oppBankNumber";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject transDetailDy = QueryServiceHelper.queryOne("bei_transdetail_cas", sourceSelector,
                new QFilter[] { sourceFilter });

        String oppUnitName = transDetailDy.getString("oppunit");
        Long companyId = transDetailDy.getLong("company.id");

        return matchBaseData(bizDy, transDetailDy, eType, thisType, oppUnitName, companyId, isThrowErr);
    }

    /**
     * 根据认领通知单的对方户名，匹配出的基础资料的ID和ENTITY设置给生单的来源单据字段。
     * 来源单据bizDy更新后不在此处保存。
     */
    public static String validClaimNoticeInfo(DynamicObject bizDy, String eType, String thisType, boolean isThrowErr){
        //获取sourceId 再次查询认领通知单
        Long sourcebillid = bizDy.getLong("sourcebillid");
        String sourceSelector = "id,billno,oppunit,description,org.id,org";
        QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject claimBillDy = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", sourceSelector,
                new QFilter[] { sourceFilter });

        String oppUnitName = claimBillDy.getString("oppunit");
        // A claim notice with a blank counterparty name returns "" at once, without matching or
        // changing the bill.
        if(StringUtils.isBlank(oppUnitName)){
            return "";
        }
        Long companyId = claimBillDy.getLong("org.id");

        return matchBaseData(bizDy, claimBillDy, eType, thisType, oppUnitName, companyId, isThrowErr);

    }

    private static String matchBaseData(DynamicObject bizDy, DynamicObject transDetailDy, String eType, String thisType,
                                      String oppUnitName, Long companyId, boolean isThrowErr) {
        String errInfo ="";
        // For contact type OTHER nothing is matched and "" is returned, so the bill is left
        // untouched.
        if (AsstActTypeEnum.OTHER.getValue().equals(eType)){
            return errInfo;
        }

        BaseDataBean baseDataBean = null;

        // The entity name "bei_transdetail_cas" is passed to the matcher on both the
        // transaction-detail path and the claim-notice path.
        if(AsstActTypeEnum.CUSTOMER.getValue().equals(eType) || AsstActTypeEnum.SUPPLIER.getValue().equals(eType)) {
            baseDataBean = new BasedataMatcher().dealCustomerOrSupplier(eType, transDetailDy, oppUnitName, "bei_transdetail_cas",
                    companyId, false);
        }else if(AsstActTypeEnum.COMPANY.getValue().equals(eType)) {
            baseDataBean = new BasedataMatcher().dealBosOrg(null, transDetailDy, oppUnitName, "bei_transdetail_cas", companyId);
        } else if(AsstActTypeEnum.EMPLOYEE.getValue().equals(eType)) {
            baseDataBean = new BasedataMatcher().dealBosUser(transDetailDy, oppUnitName, "bei_transdetail_cas", companyId, false);
        }

        // A contact type outside the four handled ones also leaves baseDataBean null, so it goes
        // to the error branch. The bill's existing payer or payee is kept in that case.
        if(baseDataBean != null) {
            //用BasedataMatcher匹配到主数据档案
            updatePayRecId(baseDataBean, bizDy, thisType);
        }else{
            //没匹配到档案，不删除原来的基础资料，返回错误信息或抛出异常
            errInfo = throwException(transDetailDy, thisType, AsstActTypeEnum.getName(eType), isThrowErr);
        }
        return errInfo;
    }


    /**
     * 直接修改bizDy上的收付款人信息，此处有副作用。
     */
    private static void updatePayRecId(BaseDataBean baseDataBean, DynamicObject bizDy, String thisType) {
        // The ids are compared as strings. Example: if the matched pk is 123 and the payer is
        // already 123, nothing is set and no query runs.
        String pkValueString = baseDataBean.getPkId() + "";
        if ("rec".equals(thisType)) {
            long payer = bizDy.getLong("payer");
            if (!pkValueString.equals(payer + "")) {
                bizDy.set("payer", baseDataBean.getPkId());
                // Name and number are fetched only when the id actually changes. They are written
                // only into properties that exist on this bill's entity.
                DynamicObject baseData = QueryServiceHelper.queryOne(baseDataBean.getEntity(),
                        "id,number,name", new QFilter("id", "=", baseDataBean.getPkId()).toArray());

                if(bizDy.containsProperty("itempayer")) {
                    bizDy.set("itempayer", baseDataBean.getPkId());
                }
                if(bizDy.containsProperty("payername")) {
                    bizDy.set("payername", baseData.getString("name"));
                }
                if(bizDy.containsProperty("payernumber")) {
                    bizDy.set("payernumber", baseData.getString("number"));
                }
            }
        } else if ("pay".equals(thisType)) {
            // For "pay" only the payee, payee number and payee name are updated. Any thisType
            // other than "rec" or "pay" leaves the bill unchanged.
            long payee = bizDy.getLong("payee");
            if (!pkValueString.equals(payee + "")) {
                bizDy.set("payee", baseDataBean.getPkId());
                DynamicObject baseData = QueryServiceHelper.queryOne(baseDataBean.getEntity(),
                        "id,number,name", new QFilter("id", "=", baseDataBean.getPkId()).toArray());

                if(bizDy.containsProperty("payeenumber")) {
                    bizDy.set("payeenumber", baseData.getString("number"));
                }
                if(bizDy.containsProperty("payeename")) {
                    bizDy.set("payeename", baseData.getString("name"));
                }
            }
        }
    }


    /**
     * "rec" and "pay" use the same message text, filled with the bill number, the counterparty
     * name and the contact type name. Any other thisType yields an empty message, which is thrown
     * or returned depending on isThrowErr.
     */
    private static String throwException(DynamicObject transDetailDy, String thisType, String name, boolean isThrowErr) {
        String oppUnitName = transDetailDy.getString("oppunit");
        String billno = transDetailDy.getString("billno");
        String errorMsg = "";
        if ("rec".equals(thisType)) {
            errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败，“%2$s”%3$s基础数据不存在。", "validatorMatchType_0",
                    "fi-cas-business", new Object[0]), billno, oppUnitName, name);
        }else if("pay".equals(thisType)) {
            errorMsg = String.format(
                    ResManager.loadKDString("交易明细（编号：%1$s）生单失败，“%2$s”%3$s基础数据不存在。", "validatorMatchType_0",
                            "fi-cas-business", new Object[0]),
                    billno, oppUnitName, name);
        }
        if(isThrowErr) {
            throw new KDBizException(errorMsg);
        }
        return errorMsg;
    }

}
