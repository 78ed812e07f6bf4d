/*
 * Picks which receipt bills should get a matching payment bill in the payer's organisation, builds
 * those payment bills by BOTP push and saves them in one batch; it also tells whether a receipt
 * needs validation or write-back based on its claim-notice source. checkConditionToRecBatch runs a
 * first filter on settlement type, source type and hot-account flag. genPayBillBatch then resolves
 * the payer and payee bank accounts and keeps only receipts whose two accounts belong to different
 * companies. For each kept receipt it applies the payer organisation's parameters, the payer's
 * current period and the organisation's initialisation status before pushing. Any exception thrown
 * during the second loop stops the batch before the single save at the end, so no payment bill
 * from that call is saved.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceServiceHelper {


    private static Log logger = LogFactory.getLog(ReceServiceHelper.class);


    /**
     * A new set is built on each call. checkConditionToRecBatch drops every receipt whose
     * sourcebilltype is in this set.
     */
    public static Set<String> getSourceBillType(){
        Set<String> set = new HashSet<>();
        set.add("cas_paybill");
        set.add("fca_transdownbill");
        set.add("fca_transupbill");
        set.add("bei_transdetail");
        set.add("cas_betransdetail");
        set.add("bei_intelrec");
        set.add("cfm_loanbill"); // 借款单
        set.add("cim_invest_repaybill"); //还本金
        set.add("cim_invest_interestbill"); //付利息
        return  set;
    }

    /**
     * 批量生成付款单-筛选需要生成付款单的收款单
     */
    public static List<DynamicObject> checkConditionToRecBatch(DynamicObject[] recBills){
        List<Long> payIdList = Arrays.stream(recBills).filter(o -> "cas_paybill".equals(o.getString("sourcebilltype")))
                .map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObjectCollection payDts = QueryServiceHelper.query("cas_paybill", "id,paymenttype.biztype,inneraccount.id", new QFilter[]{
                new QFilter("id", "in", payIdList)
        });
        Map<Long, DynamicObject> payMap = payDts.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        // 收款单判断是否需要生成付款单
        List<DynamicObject> recBillList = new ArrayList<>();
        // Checks run in this order: cash settlement type, listed source type, hot-account flag
        // "2", then the funds-up test. Receipts that pass all of them are returned in input order.
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            // 非现金类型生成付款单
            if(isCash){
                logger.info("cash settletype");
                continue;
            }
            // 收款单来源于商业汇票、内部提款、监管系统、网银回单、银企联等系统,则不生成
            if(getSourceBillType().contains(recBill.getString("sourcebilltype"))){
                logger.info("sourcebilltype not");
                continue;
            }
            // 非热启动阶段或非热启动单据
            String hotAccount = recBill.getString("hotaccount");
            // Receipts with hotaccount "2" are dropped. Any other value, including null, lets the
            // receipt through.
            if("2".equals(hotAccount)){
                continue;
            }
            // 根据接口数据上的资金上划生成的收款单-不自动勾上
            String sourceBillType = recBill.getString("sourcebilltype");
            Long sourceBillId = recBill.getLong("sourcebillid");
            if("cas_paybill".equals(sourceBillType)){
                DynamicObject pay = payMap.get(sourceBillId);
                if(EmptyUtil.isNoEmpty(pay)) {
                    String biztype = pay.getString("paymenttype.biztype");
                    Object innerAcc = pay.get("inneraccount.id");
                    if(EmptyUtil.isNoEmpty(innerAcc)
                            && (PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(biztype))){
                        continue;
                    }
                }
            }
            recBillList.add(recBill);
        }
        return recBillList;
    }

    /**
     * Generates and saves payment bills for the receipts that pass both filters. A receipt that
     * fails a condition is skipped and only logged, while push or initialisation failures throw.
     */
    public static void genPayBillBatch(DynamicObject[] recBills){
        List<DynamicObject> firstFilterBills = checkConditionToRecBatch(recBills);
        // Both account caches are loaded from all the input receipts, not only the filtered ones,
        // with one batched cache load per account kind. Nulls are filtered out before loading.
        Set<Long> payerAcctBankSet = Arrays.stream(recBills).map(o -> o.getLong("payeracctbank")).collect(Collectors.toSet());
        Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache(payerAcctBankSet.stream().filter(Objects::nonNull).toArray(), "bd_accountbanks");
        Set<Long> payeeAccountBankSet = Arrays.stream(recBills).map(o -> o.getLong("accountbank.id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> payeeMap = BusinessDataServiceHelper.loadFromCache(payeeAccountBankSet.stream().filter(Objects::nonNull).toArray(), "bd_accountbanks");
        List<DynamicObject> secondFilterBills = new ArrayList<>(10);
        Set<Long> payerAcctOrgPkSet = new HashSet<>(10);
        Map<Long, Long> recPayerOrgIdMap = new HashMap<>(10);
        Map<Long, DynamicObject> recPayerAcctMap = new HashMap<>(10);
        List<DynamicObject> payBills = new ArrayList<>();
        // Called once, before any receipt is pushed to cas_paybill.
        CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_paybill"});
        // The first loop keeps a receipt only when a payer account and a payee account are found
        // and both have a company. It also records the payer account and its company per receipt
        // id, because the second loop reads them from these maps.
        for (DynamicObject recBill : firstFilterBills) {
            // 生成付款信息
            DynamicObject payerAccountBank = acctMap.get(recBill.getLong("payeracctbank"));
            // When the account id is missing, the account is looked up by account number among
            // accounts in normal status. The account found either way is kept per receipt for the
            // second loop.
            if (CasHelper.isEmpty(payerAccountBank)) {
                // 根据付款方银行账号反查
                String payeracctbanknum = recBill.getString("payeracctbanknum");
                QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeracctbanknum);
                QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
                payerAccountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "company,bank",
                        new QFilter[]{banknumFilter,acctstatusFilter});
            }
            DynamicObject payeeAccountBank = payeeMap.get(recBill.getLong("accountbank.id"));
            if (payeeAccountBank == null || payerAccountBank == null) {
                logger.info("genPayBillBatch1");
                continue;
            }
            DynamicObject payerAcctOrg = payerAccountBank.getDynamicObject("company");
            DynamicObject payeeAcctOrg = payeeAccountBank.getDynamicObject("company");
            if (payerAcctOrg == null || payeeAcctOrg == null) {
                logger.info("genPayBillBatch2");
                continue;
            }
            Object payerAcctOrgPk = payerAcctOrg.getPkValue();
            Object payeeAcctOrgPk = payeeAcctOrg.getPkValue();
            // 付款账号与收款账号属于同一组织，不生成
            if (Objects.equals(payerAcctOrgPk, payeeAcctOrgPk)) {
                logger.info("genPayBillBatch3");
                continue;
            }
            secondFilterBills.add(recBill);
            // The company pk is cast to Long here, and the same id is used for the parameter
            // lookup and as the default payment-bill org.
            payerAcctOrgPkSet.add((Long)payerAcctOrgPk);
            recPayerOrgIdMap.put(recBill.getLong("id"), (Long) payerAcctOrgPk);
            recPayerAcctMap.put(recBill.getLong("id"), payerAccountBank);
        }
        // The second stage runs only when at least one receipt survived the first loop.
        if (EmptyUtil.isNoEmpty(secondFilterBills) && EmptyUtil.isNoEmpty(payerAcctOrgPkSet)) {
            Map<Long, Long> payerCompany = getPayerCompany(secondFilterBills);
            // 根据收款业务组织及付款账户组织查询使用资金平台的组织是否已经完成期初初始化
            Set<Long> orgIdSet = secondFilterBills.stream().map(o -> o.getLong("org.id")).collect(Collectors.toSet());
            orgIdSet.addAll(payerAcctOrgPkSet);
            DynamicObjectCollection inits = QueryServiceHelper.query("cas_cashmgtinit","org.id,isfinishinit",new QFilter[] {
                    new QFilter("org", "in", orgIdSet)
            });
            // orgInit stays null when the query returns no rows. In that case the check further
            // down fails for every bill and throws the not-initialised error.
            Map<Long, Boolean> orgInit = null;
            if (inits != null && inits.size() > 0){
                orgInit = new HashMap<>();
                for (DynamicObject init : inits) {
                    orgInit.put(init.getLong("org.id"), init.getBoolean("isfinishinit"));
                }
            }
            // Parameters come back keyed by org id as a string, which is why the payer org id is
            // turned into a String before the lookup below.
            Map<String, Map<String, Object>> orgParamMap = SystemParameterHelper.
                    getSystemParamsByOrgIds(new ArrayList<Long>(payerAcctOrgPkSet));
            for (DynamicObject secondFilterBill : secondFilterBills) {
                DynamicObject payerAccountBank = recPayerAcctMap.get(secondFilterBill.getLong("id"));
                if(null == payerAccountBank){
                    logger.info("genPayBillBatch4");
                    continue;
                }
                String payerAcctOrgPk = String.valueOf(recPayerOrgIdMap.get(secondFilterBill.getLong("id")));
                // Parameter cs048 of the payer account's organisation decides whether a payment
                // bill is generated for this receipt.
                boolean isAutoGenPayBill = (Boolean) orgParamMap.get(payerAcctOrgPk).get("cs048");
                DynamicObject payeeAccountBank = payeeMap.get(secondFilterBill.getLong("accountbank.id"));
                if(isAutoGenPayBill) {
                    String payerType = secondFilterBill.getString("payertype");
                    Long payer = secondFilterBill.getLong("payer");
                    // A supplier or customer payer is replaced by its internal company from
                    // getPayerCompany, and a receipt with no internal company is skipped. A
                    // company payer is used as is, and any other payer type is skipped.
                    if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)
                            || AsstActTypeEnum.CUSTOMER.getValue().equals(payerType) ) {
                    	Long payerCompanyId = payerCompany.get(payer);
                        if (CasHelper.isEmpty(payerCompanyId)) {
                            logger.info("genPayBillBatch5");
                            continue;
                        } else {
                            payer = payerCompanyId;
                        }
                    } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                        logger.info("genPayBillBatch6");
                        continue;
                    }
                    // 收款方：校验是否允许录入非当前期间的单据
                    if(EmptyUtil.isNoEmpty(payer)) {
                        Date bizDate = secondFilterBill.getDate("bizdate");
                        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(payer);
                        if(EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)
                                && bizDate.before(currentPeriod.getDate("begindate"))){
                            Object allowObj = SystemParameterHelper.getCASParamByOrgIds(payer, "cs103");
                            if(EmptyUtil.isNoEmpty(allowObj)) {
                                boolean allow = (boolean) allowObj;
                                logger.info("genPayBillBatch6 allow:{}",allow);
                                if (!allow) {
                                    continue;
                                }
                            }
                        }
                    }
                    //从CAS_RECBILL push到PAYMENTBILL的符合付款条件的下游单据
                    DynamicObject[] paymentBills = CasBotpHelper.push(secondFilterBill, "cas_paybill");
                    if (paymentBills.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("收付协同未生成付款单。",
                                "ReceServiceHelper_0", "fi-cas-business", new Object[0]));

                    }
                    if (paymentBills.length > 1) {
                        throw new KDBizException(ResManager.loadKDString("收付协同生成付款单数量大于1，请检查BOTP配置。",
                                "ReceServiceHelper_1", "fi-cas-business", new Object[0]));

                    }
                    logger.info("genPayBillBatch7");
                    DynamicObject paybill = paymentBills[0];
                    // When the pushed bill has no org, it is set to the payer account's
                    // organisation id.
                    DynamicObjectHelper.setValueIfAbsent(paybill, "org", payerAcctOrgPk);
                    // 根据付款单的业务组织判断组织是否已完成初始化
                    Long orgId = DynamicObjectHelper.getPk(paybill, "org");
                    // Example: an org with no init row counts as initialised, and an org with
                    // isfinishinit true passes. An org with isfinishinit false, or a run with no
                    // init rows at all, goes to the else branch and throws.
                    if (null != orgInit && (null ==  orgInit.get(orgId) || orgInit.get(orgId))) {
                        // Payee bank details are filled from the payee account only when payeebank
                        // or payeebankname is empty, and each of the three fields is set only if
                        // it is still empty.
                        if (CasHelper.isEmpty(paybill.get("payeebank")) || CasHelper.isEmpty(paybill.getString("payeebankname"))) {
                            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(payeeAccountBank);
                            DynamicObjectHelper.setValueIfAbsent(paybill, "recaccbankname", paymentPayeeInfo.getPayeeRecName());
                            DynamicObjectHelper.setValueIfAbsent(paybill, "payeebankname", paymentPayeeInfo.getBankName());
                            DynamicObjectHelper.setValueIfAbsent(paybill, "recbanknumber", paymentPayeeInfo.getBankNumber());
                        }
                        // The payer bank defaults to the payer account's bank, and any value
                        // already present after the push is kept.
                        DynamicObjectHelper.setValueIfAbsent(paybill, "payerbank", payerAccountBank.get("bank"));
                        DynamicObject payerbank = secondFilterBill.getDynamicObject("f7_payerbank");
                        if(!CasHelper.isEmpty(payerbank)){
                            DynamicObject finorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "fid",new QFilter[]{
                                    new QFilter("bebank.id", "=", payerbank.getPkValue())
                            });
                            // An explicit payer bank on the receipt overrides the account-derived
                            // bank set just above when it has a financial organisation record.
                            if (finorginfo != null) {
                                paybill.set("payerbank", finorginfo);
                            }
                        }
                    } else {
                        // The org name is loaded only to build the error message.
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
                        throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org,"name")));
                    }
                    payBills.add(paybill);
                }
            }
        }
        // All collected payment bills go through a single save operation.
        if (payBills.size() > 0) {
            logger.info("genPayBillBatch8");
            OperateServiceHelper.execOperate("save", "cas_paybill",
                    payBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 根据客户、供应商查内部公司
     */
    private static Map<Long, Long> getPayerCompany(List<DynamicObject> recbills) {
        // Maps each supplier or customer payer id to its internal company id. Receipts are grouped
        // by payertype, and each type value is queried as its own entity, so there is one query
        // per payer type present. The maps for all types are merged into one result.
        Map<Long, Long> companyMap = new HashMap<>(recbills.size());
        List<String> supplierCustom = Arrays.asList(new String[]{AsstActTypeEnum.SUPPLIER.getValue(), AsstActTypeEnum.CUSTOMER.getValue()});
        Map<String, List<DynamicObject>> listMap = recbills.parallelStream().
                filter(d -> supplierCustom.contains(d.getString("payertype"))).
                collect(Collectors.groupingBy(d -> d.getString("payertype")));
        if (EmptyUtil.isNoEmpty(listMap)) {
            for (Map.Entry<String, List<DynamicObject>> payerTypeBills : listMap.entrySet()) {
                String payerType = payerTypeBills.getKey();
                List<DynamicObject> list = listMap.get(payerType);
                Long[] payers = list.parallelStream().map(d -> d.getLong("payer")).toArray(Long[]::new);
                DynamicObjectCollection companyList = QueryServiceHelper.query(payerType, "id,internal_company.id", new QFilter[]{
                        new QFilter("id", "in", payers)
                });
                Map<Long, Long> subMap = companyList.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getLong("internal_company.id")));
                companyMap.putAll(subMap);
            }
        }
        return companyMap;

    }

    /**
     * 判断收款单是否需要校验
     * ①是否通知单
     * ②通知单的关联单据是否是指定的核心单据
     */
    public static boolean isNeedValidate(DynamicObject info) {
        // Other entities read their lines from "entryentity". cas_recbill and cas_recbill_change
        // read from "entry" instead, and they return false early when confirmlogo is set.
        String entryName ="entryentity";
        if ("cas_recbill".equals(info.getDataEntityType().getName())
                ||"cas_recbill_change".equals(info.getDataEntityType().getName())) {
            //是否根据通知单核销
            if (info.getBoolean("confirmlogo")) {
                return false;
            }
            entryName = "entry";
        }

        return isNoClaimBillPush(info, entryName);
    }

    /**
     * 判断是否需要反写通知单
     * ①是否通知单
     * ②通知单的关联单据是否是指定的核心单据
     */
    public static boolean isNeedWriteBack(DynamicObject info) {
        // Unlike isNeedValidate, this one always reads lines from "entry" and does not check
        // confirmlogo.
        return isNoClaimBillPush(info, "entry");
    }

    /**
     * Returns true only when the bill has no source type, or has cas_claimcenterbill as its
     * source, and at least one line's e_corebilltype is one of the four listed core bill types.
     * The first matching line ends the loop.
     */
    private static boolean isNoClaimBillPush(DynamicObject info, String entryKey) {
        //1.是否通知单(无来源或来源为认领通知单)
        String sourcebilltype = info.getString("sourcebilltype");
        if (CasHelper.isNotEmpty(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
            return false;
        }

        //2.通知单的关联单据是否是指定的核心单据
        DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entrys) {
            if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype"))) {
                //清帐应付单
                return true;
            }
            if ("fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                //清帐应收单
                return true;
            }
            if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
                //财务应收单
                return true;
            }
            if ("sm_salorder".equals(entry.getString("e_corebilltype"))) {
                //销售订单
                return true;
            }
        }
        return false;
    }

}
