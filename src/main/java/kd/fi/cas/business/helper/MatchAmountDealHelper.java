/*
 * Keeps matched amount, unmatched amount and match flag fields on business bills in step when
 * amounts are matched to them or a match is cancelled. For the pay/receive bill types, the field
 * names are built from a "pay" or "rec" suffix, and AutoMatchHelper computes the new values that
 * are written back. For agent-pay and transfer bills, dealWithMatchProperty applies an amount to
 * one entry row or to the header, capped at the unmatched amount, and returns what is left. This
 * lets a caller spread one total across several bills. Exchange bills keep separate buy and sell
 * fields plus a combined flag, and cancellation reuses the same calculation with the amount
 * negated.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;

public class MatchAmountDealHelper {
    /**
     * Bill types whose header carries direction-suffixed match fields (for example
     * "matchamountpay"); checked by the two methods that take a pay/receive type, and by
     * dealCancelMatchInfo.
     */
    public static final Set<String> BUSINESS_TYPE = Stream.of(
            SourceBillTypeEnum.PAYBILL_SPAN.getValue(),
            SourceBillTypeEnum.PAYBILL.getValue(),
            SourceBillTypeEnum.PAYBILL_SYNONYM.getValue(),
            SourceBillTypeEnum.PAYCASHBILL.getValue(),
            SourceBillTypeEnum.RECBILL.getValue(),
            SourceBillTypeEnum.TRANSHANDLEBILL.getValue(),
            SourceBillTypeEnum.PAYBILL_DCEP.getValue())
            .collect(Collectors.toSet());

    /**
     * Bill types that can be matched per entry row or by header; these go through
     * dealWithMatchProperty, and on cancel they pick the "matcherrmsg" or "entrymatcherrmsg"
     * fields and maintain "ismatchbyhead".
     */
    public static final Set<String> A_BUSINESS_TYPE = Stream.of(
            SourceBillTypeEnum.AGENTPAYBILL.getValue(),
            SourceBillTypeEnum.TRANSDOWNBILL.getValue(),
            SourceBillTypeEnum.TRANSUPBILL.getValue())
            .collect(Collectors.toSet());

    /**
     * Field-name stems that are joined with a "pay"/"rec" suffix or a "buy"/"sell" prefix, e.g.
     * "matchamount" + "rec" gives "matchamountrec", and "buy" + "matchamount" gives
     * "buymatchamount".
     */
    private final static String MATCH_AMT = "matchamount";
    private final static String UN_MATCH_AMT = "unmatchamount";
    private final static String MATCH_FLAG = "matchflag";
    private final static String MATCH_FLAG_MSG = "matchflagmsg";

    /**
     * Prefixes of the exchange bill's two sides; the set's iteration order is unspecified, which
     * is harmless because updataExchangeBill only tests the flags with allMatch and anyMatch.
     */
    private final static Set<String> TRACE_TYPE = Stream.of(
            "buy",
            "sell")
            .collect(Collectors.toSet());


    /**
     * 匹配调用总金额方法
     * @param businessBill 业务单据
     * @param type 类型（收款，付款）
     * @param thisMatchAmount 本次匹配单据总金额
     * @param billType 单据类型 如cas_paybill
     */
    public static void matchManyToOne(DynamicObject businessBill,String type, BigDecimal thisMatchAmount,String billType) {
        // Bill types outside BUSINESS_TYPE are left unchanged.
        if(!BUSINESS_TYPE.contains(billType)){
            return;
        }
        // Any value other than "pay", including null, is treated as receive, so the field names
        // always end in "pay" or "rec".
        if("pay".equals(type)){
            type = "pay";
        }else{
            type = "rec";
        }
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        //获取配置好属性值
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        Map<String, Object> tMatchResult;
        //如果是表示关联其他流程时，计算需要用到总金额，总已匹配金额
        boolean flag = Stream.of("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill", "cas_recbill").anyMatch(b -> b.equals(businessBill.getDataEntityType().getName()));
        if(flag){
            // The opposite direction, e.g. for "pay" the receive fields "matchamountrec" and
            // "unmatchamountrec" are read.
            String otype = "pay".equals(type) ? "rec" : "pay";
            //根据父类匹配的金额，更新子类数据
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, businessBill.getBoolean("relateotherflow"), businessBill.getBigDecimal(MATCH_AMT + otype), businessBill.getBigDecimal(UN_MATCH_AMT + otype));
        }else{
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }
        // Writes the computed result into the same direction's amount fields and the header's
        // shared "matchflag"/"matchflagmsg" fields.
        AutoMatchHelper.initMatchAmount(businessBill,tMatchResult,matchAmt,unMatchAmt,MATCH_FLAG,MATCH_FLAG_MSG);

    }

    /**
     * 一对多匹配时更新业务单据的匹配金额
     * @param businessBill 业务单据
     * @param billType 单据类型
     * @param type 类型（收款，付款）
     * @param thisMatchAmount 本次匹配单据总金额
     */
    public static void matchOneToMany(DynamicObject businessBill, String billType,String type,BigDecimal thisMatchAmount) {
        // Same steps as the first matchManyToOne with the parameters in another order: the
        // direction is normalised to "pay"/"rec", and the same entity-name test chooses the
        // getMatchAmount overload.
        if(!BUSINESS_TYPE.contains(billType)){
            return;
        }
        if("pay".equals(type)){
            type = "pay";
        }else{
            type = "rec";
        }
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        //获取配置好属性值
        BigDecimal matchAmount = businessBill.getBigDecimal(matchAmt);
        BigDecimal unMatchAmount = businessBill.getBigDecimal(unMatchAmt);
        Map<String, Object> tMatchResult;
        //需要用到总金额，总已匹配金额
        boolean flag = Stream.of("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill", "cas_recbill").anyMatch(b -> b.equals(businessBill.getDataEntityType().getName()));
        if(flag){
            String otype = "pay".equals(type) ? "rec" : "pay";
            //根据父类匹配的金额，更新子类数据
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, businessBill.getBoolean("relateotherflow"), businessBill.getBigDecimal(MATCH_AMT + otype), businessBill.getBigDecimal(UN_MATCH_AMT + otype));
        }else{
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        }
        AutoMatchHelper.initMatchAmount(businessBill,tMatchResult,matchAmt,unMatchAmt,MATCH_FLAG,MATCH_FLAG_MSG);
    }

    /**
     * pc端手工多对一匹配处理
     * @param busnessBill
     * @param billtype
     * @param totalamount
     * @param billEntryId
     */
    public static void matchManyToOne(DynamicObject busnessBill, String billtype, BigDecimal totalamount, Object billEntryId) {
        // After this guard billtype is one of the three A_BUSINESS_TYPE values, so entryName below
        // is always set to a real collection name.
        if (!A_BUSINESS_TYPE.contains(billtype)){
            return;
        }
        String entryName = "";
        if ((SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)){
            entryName = "entrys";
        }else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)){
            entryName = "entry";
        }
        // billEntryId's string form must parse as a long; a positive id selects a row, whose
        // primary key must equal billEntryId by equals() and must exist, since get() throws when
        // no row matches.
        if (Long.parseLong(billEntryId.toString()) > 0L) {
            DynamicObjectCollection entries = busnessBill.getDynamicObjectCollection(entryName);
            DynamicObject first = entries.stream().filter(y -> y.getPkValue().equals(billEntryId)).findFirst().get();
            //需要在表体的匹配属性
            dealWithMatchProperty(first,busnessBill,totalamount,"entry");
        }else{
            //需要在表头的匹配属性
            dealWithMatchProperty(busnessBill,busnessBill,totalamount,"");
        }
    }
    /**
     * pc端手工一对多匹配处理(生单处理)
     * @param busnessBill
     * @param billEntryId
     * @param billtype
     * @param totalAmount
     * @return
     */
    public static BigDecimal matchOneToMany(DynamicObject busnessBill, Long billEntryId, String billtype,BigDecimal totalAmount) {
        // Other bill types take nothing, so zero is returned as the amount still left to spread.
        if (!A_BUSINESS_TYPE.contains(billtype)){
            return BigDecimal.ZERO;
        }
        String entryName = "";
        if ((SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)){
            entryName = "entrys";
        }else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)){
            entryName = "entry";
        }
        //当前分录可匹配总金额
        BigDecimal canMatchAmount = totalAmount;
        DynamicObjectCollection entrys = busnessBill.getDynamicObjectCollection(entryName);
        // A null billEntryId, or an id that matches no row, falls through to header matching
        // instead of failing.
        List<DynamicObject> selectedEntry = entrys.stream().filter(y -> billEntryId != null && billEntryId.equals(y.getLong("id"))).collect(Collectors.toList());
        if (selectedEntry != null && selectedEntry.size() > 0){
            //需要在表体的匹配属性
            canMatchAmount = dealWithMatchProperty(selectedEntry.get(0), busnessBill, canMatchAmount, "entry");
        }else{
            //需要在表头的匹配属性
            canMatchAmount = dealWithMatchProperty(busnessBill, busnessBill, canMatchAmount, "");
        }
        //可匹配总金额
        return canMatchAmount;
    }

    /**
     * 匹配调用总金额方法
     * 匹配买入或者卖出的金额
     * @param businessBill 业务单据
     * @param tracetype 类型（买入卖出）
     * @param thisMatchAmount 本次匹配单据总金额
     */
    public static void matchExchangeBill(DynamicObject businessBill,String tracetype, BigDecimal thisMatchAmount) {
        if (businessBill == null){
            return ;
        }
        if (!SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(businessBill.getDataEntityType().getName())){
            return ;
        }
        if(!TRACE_TYPE.contains(tracetype)) {
            return ;
        }
        // Both amount fields and the flag fields carry the side prefix, e.g. "sellmatchamount",
        // "sellunmatchamount", "sellmatchflag".
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, businessBill.getBigDecimal(tracetype + MATCH_AMT), businessBill.getBigDecimal(tracetype +UN_MATCH_AMT));
        AutoMatchHelper.initMatchAmount(businessBill,tMatchResult,tracetype + MATCH_AMT,tracetype + UN_MATCH_AMT,tracetype + MATCH_FLAG,tracetype + MATCH_FLAG_MSG);
        // Recomputed after every side update so the combined flag follows the side flags.
        updataExchangeBill(businessBill);
    }

    /**
     * 维护外汇单上的匹配状态
     * @param businessBill
     */
    public static void updataExchangeBill(DynamicObject businessBill) {
        List<String> matchflagList = new ArrayList<>(TRACE_TYPE.size());
        TRACE_TYPE.stream().forEach(o->matchflagList.add(businessBill.getString(o + "matchflag")));
        // Priority: both NONE gives NONE, both ALL gives ALL, otherwise any ERROR wins, then any
        // NONEED, else SOME; e.g. buy ALL and sell NONE gives SOME, and buy ALL and sell NONEED
        // gives NONEED.
        if (matchflagList.stream().allMatch(o->AutoMatchFlagEnum.NONE.getValue().equals(o))){
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.NONE.getValue());
        }else if (matchflagList.stream().allMatch(o->AutoMatchFlagEnum.ALL.getValue().equals(o))){
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ALL.getValue());
        }else if (matchflagList.stream().anyMatch(o->AutoMatchFlagEnum.ERROR.getValue().equals(o))){
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
        }else if (matchflagList.stream().anyMatch(o->AutoMatchFlagEnum.NONEED.getValue().equals(o))){
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.NONEED.getValue());
        }else {
            businessBill.set(MATCH_FLAG, AutoMatchFlagEnum.SOME.getValue());
        }
    }


    /**
     * 需要在表头的匹配属性
     * @param dy 业务单据或者业务单据分录
     * @param billDy 业务单据
     * @param totalamount 可匹配总金额
     * @return
     */
    public static BigDecimal dealWithMatchProperty(DynamicObject dy, DynamicObject billDy, BigDecimal totalamount,String type) {
        Map<String, Object> tMatchResult = new HashMap<>(4);
        //可匹配总金额
        BigDecimal canMatchAmount = BigDecimal.ZERO;
        // type is "entry" for a row (fields "entrymatchamount" etc.) or "" for the header.
        BigDecimal matchAmount = dy.getBigDecimal(type + "matchamount");
        BigDecimal unMatchAmount = dy.getBigDecimal(type + "unmatchamount");
        //当前可用的可匹配总金额
        BigDecimal thisMatchAmount = BigDecimal.ZERO;
        //已匹配总金额中>可匹配总金额 取可匹配的待匹配总金额
        if (totalamount.compareTo(unMatchAmount) > 0) {
            thisMatchAmount = unMatchAmount;
            //可匹配总金额=总匹配金额减去可匹配的待匹配总金额
            canMatchAmount = totalamount.subtract(unMatchAmount);
        } else {
            thisMatchAmount = totalamount;
        }
        //重新计算已匹配金额，未匹配总金额，匹配状态
        tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
        // A null result leaves the fields untouched.
        if (tMatchResult != null) {
            dy.set(type + "matchamount", tMatchResult.get("matchAmount"));
            dy.set(type + "unmatchamount", tMatchResult.get("unMatchAmount"));
            dy.set(type + "matchflag", tMatchResult.get("matchFlag"));
            if(tMatchResult.containsKey("matchFlagMsg")){
                dy.set(type + "matcherrmsg", tMatchResult.get("matchFlagMsg"));
            }
        }
        // Row matching also applies the same amount to the header totals, so the header follows
        // the sum of its matched rows.
        if(!type.isEmpty()){
            //需要在表头的匹配属性
            matchAmount = billDy.getBigDecimal("matchamount");
            unMatchAmount = billDy.getBigDecimal("unmatchamount");
            tMatchResult = AutoMatchHelper.getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount);
            if (tMatchResult != null) {
                billDy.set("matchamount", tMatchResult.get("matchAmount"));
                billDy.set("unmatchamount", tMatchResult.get("unMatchAmount"));
                billDy.set("matchflag", tMatchResult.get("matchFlag"));
                if(tMatchResult.containsKey("matchFlagMsg")){
                    billDy.set("matcherrmsg", tMatchResult.get("matchFlagMsg"));
                }
            }
        }else{
            //按表头匹配时，标识表头匹配方式为按表头
            dy.set("ismatchbyhead","1");
        }
        return canMatchAmount;
    }

    /**
     * 取消匹配回滚时 转回匹配属性
     * @param type
     * @param amount
     * @param entryId
     * @param bizDto
     */
    public static void dealCancelMatchInfo(String type, BigDecimal amount,Long entryId,DynamicObject bizDto) {
        // The entity name must be in one of the two sets, otherwise nothing is rolled back.
        if (!BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName()) && !A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName())){
            return;
        }
        BigDecimal totalAmt = BigDecimal.ZERO;
        // type is appended unchanged, without the pay/rec normalisation used when matching, so it
        // has to be the exact suffix of the bill's fields.
        String matchAmt = MATCH_AMT + type;
        String unMatchAmt = UN_MATCH_AMT + type;
        if ("cas_recbill".equals(bizDto.getDataEntityType().getName())){
            totalAmt = bizDto.getBigDecimal("actrecamt");
        }else if ("ifm_transhandlebill".equals(bizDto.getDataEntityType().getName())){
            totalAmt = bizDto.getBigDecimal("actpayamt");
        }else if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName()) || "fca_transupbill".equals(bizDto.getDataEntityType().getName()) || "fca_transdownbill".equals(bizDto.getDataEntityType().getName())){
            //交易上、下划单取消匹配回滚信息时，需要按表头或者表体区分，1、按照表头匹配单据时，只更新表头的匹配属性，2、按照分录匹配单据时，先更新分录的匹配属性，然后根据分录回写表头的匹配属性
            if (Long.compare(entryId,0L) != 0) {
                String entityName = "entrys";
                String totalAmtKey = "transamt";
                if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())) {
                    entityName = "entry";
                    totalAmtKey = "e_amount";
                }
                dealCancelMatchEntryInfo(bizDto, entryId, amount, entityName, totalAmtKey);
            }
            // The header match fields of these three bill types carry no direction suffix.
            matchAmt = "matchamount";
            unMatchAmt = "unmatchamount";
            //代付单需要特殊处理
            if ("cas_agentpaybill".equals(bizDto.getDataEntityType().getName())){
                totalAmt = bizDto.getBigDecimal("payamount");
            }else {
                totalAmt = bizDto.getBigDecimal("amount");
            }
        }else {
            totalAmt = bizDto.getBigDecimal("totalpayamt");
        }
        // Header rollback; isEntry is false, and the bill is its own parent for choosing the
        // message field.
        dealCancelMatchObj(bizDto,matchAmt,unMatchAmt,amount,totalAmt,"matchflag",Boolean.FALSE, bizDto);
    }

    private static void dealCancelMatchObj(DynamicObject bizDto, String matchAmt, String unMatchAmt, BigDecimal amount, BigDecimal totalAmt, String matchFlag, Boolean isEntry, DynamicObject billDy) {
        //重新计算已匹配金额，未匹配总金额，匹配状态
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(amount.negate(), bizDto.getBigDecimal(matchAmt), bizDto.getBigDecimal(unMatchAmt));
        if(tMatchResult!=null && tMatchResult.size() > 0){
            bizDto.set(matchAmt, tMatchResult.get("matchAmount"));
            bizDto.set(unMatchAmt, tMatchResult.get("unMatchAmount"));
            bizDto.set(matchFlag, tMatchResult.get("matchFlag"));
            // Message field: A_BUSINESS_TYPE bills use "entrymatcherrmsg" on rows and
            // "matcherrmsg" on the header, and other bills use "matchflagmsg".
            if(tMatchResult.containsKey("matchFlagMsg")){
                if (A_BUSINESS_TYPE.contains(billDy.getDataEntityType().getName())){
                    if (isEntry){
                        bizDto.set("entrymatcherrmsg",tMatchResult.get("matchFlagMsg"));
                    }else {
                        bizDto.set("matcherrmsg",tMatchResult.get("matchFlagMsg"));
                    }
                }else {
                    bizDto.set("matchflagmsg",tMatchResult.get("matchFlagMsg"));
                }

            }
        }
        //根据匹配总金额是否大于零更新表头匹配方式，
        String isMatchByHead = "1";
        // Read after the update above, so "0" means the header no longer has any matched amount,
        // e.g. after a full cancel.
        if (bizDto.getBigDecimal(matchAmt).compareTo(BigDecimal.ZERO) == 0){
            isMatchByHead = "0";
        }
        // Only the header of an agent-pay or transfer bill gets this flag; rows and pay/receive
        // bills are skipped.
        if (A_BUSINESS_TYPE.contains(bizDto.getDataEntityType().getName()) && !isEntry){
            bizDto.set("ismatchbyhead",isMatchByHead);
        }
    }

    /**
     * 交易上、下划单取消匹配时更新分录匹配属性信息
     * @param bizDto
     * @param entryId
     * @param amount
     */
    public static void dealCancelMatchEntryInfo(DynamicObject bizDto, Long entryId, BigDecimal amount,String entityName,String totalAmtKey) {
        DynamicObjectCollection entry = bizDto.getDynamicObjectCollection(entityName);
        // entryId is a Long, so the row's primary key must also be a Long equal to it, and the row
        // must exist, since get() throws otherwise.
        DynamicObject row = entry.stream().filter(y -> y.getPkValue().equals(entryId)).findFirst().get();
        BigDecimal totalAmt = row.getBigDecimal(totalAmtKey);
        // Row fields use the "entry" prefix, the same names dealWithMatchProperty writes with type
        // "entry".
        String matchAmtKey = "entrymatchamount";
        String unMatchAmtKey = "entryunmatchamount";
        String matchFlagKey = "entrymatchflag";
        //回写分录的匹配属性
        dealCancelMatchObj(row,matchAmtKey,unMatchAmtKey,amount,totalAmt,matchFlagKey,Boolean.TRUE, bizDto);
    }

}
