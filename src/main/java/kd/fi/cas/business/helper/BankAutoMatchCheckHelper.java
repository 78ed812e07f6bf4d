/*
 * Matches bank statement records against bank journal records, one account, currency and date
 * range per input map. autoMatchCal passes the maps to a multi-threaded batch executor, and
 * calForThread turns each map into MatchData through getMatchData. It then runs CompareEngine with
 * a BankAutoMatchStrategy built from the configured rules and wraps the results with the map's
 * dates and unreached-data flag. getMatchData reads the enabled reconciliation rule for the
 * organisation, falling back to the base organisation, and turns each rule entry's JSON plan into
 * CompareRule lists. It queries both entities for only the fields those rules name and normalises
 * their values to strings. A map with no rules, or with no data on either side, yields no result.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.compare.BankAutoMatchStrategy;
import kd.fi.cas.compare.CompareEngine;
import kd.fi.cas.compare.concurrent.MultiThreadOperationExecutor;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.dao.CheckMatch;
import kd.fi.cas.dao.MatchData;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @类名：BankAutoMatchCheckHelper
 * @描述 对账单匹配日记账工具类
 */
public class BankAutoMatchCheckHelper {
    /**
     * Organisation whose reconciliation rules are used when the requested organisation has no
     * enabled rule.
     */
    private static final Long BASE_ORGID=100000000000000001L;
    private static final Log logger = LogFactory.getLog(BankAutoMatchCheckHelper.class);
    /**
     * Rule id, entry rule name and the entry's JSON match plan; rows come back one per rule entry.
     */
    private static final String[] staticMatchField=new String[]{"id","entryentity.e_rulesname","entryentity.e_datafilterdesc_real_TAG"};
    /**
     * @描述：多线程处理对账单匹配日记账
     */
    public static List<CheckResult> autoMatchCal(List<Map<String, Object>> dataMap) {
        // The list is copied before it is handed over, and each batch returns only its non-null
        // results, so maps that produced no match data simply drop out of the returned list.
        return new MultiThreadOperationExecutor().doBatchOperation(new ArrayList<>(dataMap), 4, dataList -> {
            List<CheckResult> results = new ArrayList<>();
            for (Object o : dataList) {
                CheckResult result = calForThread(o);
                if (result!=null) {
                    results.add(result);
                }
            }
            return results;
        });
    }

    /**
     * Returns null for a null item or when getMatchData finds no rules or no statement or journal
     * rows; the casts below throw ClassCastException if the map holds other types under org,
     * bizdate, bizdateend or unreachdata.
     */
    private static CheckResult calForThread(Object o) {
        if (o==null) {
            return null;
        }
        Map<String, Object> dataMap= (Map<String, Object>) o;
        MatchData matchData = getMatchData(dataMap);
        if (matchData==null||matchData.getSrcDataList()==null||matchData.getTarDataList()==null){
            return null;
        }
        CompareEngine engine = new CompareEngine(matchData.getSrcDataList(),matchData.getTarDataList());
        BankAutoMatchStrategy strategy = new BankAutoMatchStrategy(matchData.getRules());
        List<CompareResult> resultList = engine.compare(strategy);
        CheckResult result = new CheckResult();
        result.setRuleId(matchData.getRuleId());
        result.setCompareResults(resultList);
        // The period and unreached-data flag are copied from the input so the caller can tell
        // which date range each result covers.
        result.setBizData((Date) dataMap.get("bizdate"));
        result.setBizDataEnd((Date) dataMap.get("bizdateend"));
        result.setUnReachData((Boolean) dataMap.get("unreachdata"));
        return result;
    }

    private static MatchData getMatchData(Map<String, Object> dataMap) {
        //获取对账单匹配日记账基础资料的配置数据，本组织没有时取默认组织的
        QFilter smartListFilter = new QFilter("enable", "=", "1").and(new QFilter("orgfield", "=", dataMap.get("org")));
        String[] matchField = staticMatchField;
        DynamicObjectCollection smartmatchDCs = QueryServiceHelper.query("cas_reconciliationrule",
                String.join(",", matchField), new QFilter[]{smartListFilter}, "entryentity.seq");
        // Only when the organisation has no enabled rule rows is the query repeated for the base
        // organisation; if that also finds none, the method returns null.
        if (smartmatchDCs == null || smartmatchDCs.size() <= 0) {
            smartListFilter = new QFilter("enable", "=", "1").and(new QFilter("orgfield", "=", BASE_ORGID));
            smartmatchDCs = QueryServiceHelper.query("cas_reconciliationrule",
                    String.join(",", matchField), new QFilter[]{smartListFilter}, "entryentity.seq");
        }
            if (smartmatchDCs != null  && smartmatchDCs.size() > 0) {
                // Rows are ordered by entry seq, so the first row's rule name and id stand for the
                // whole rule.
                logger.info("=======使用对账匹配规则名称："+smartmatchDCs.get(0).getString("entryentity.e_rulesname"));
                List<List<CompareRule>> ruleList = new ArrayList<>();
                Set<String> detailFields = new HashSet<>();
                Set<String> bizFields = new HashSet<>();
                String matchplan="";
                // Each entry with a non-empty JSON plan becomes one inner list of CompareRule;
                // entries with an empty plan add nothing. Every statement and journal field the
                // plans mention is collected, so the queries below fetch only those columns.
                for (DynamicObject smartmatchDC : smartmatchDCs) {
                    matchplan = smartmatchDC.getString("entryentity.e_datafilterdesc_real_TAG");
                    if (CasHelper.isEmpty(matchplan)) {
                        continue;
                    }
                    JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
                    //bankstatement:对账单字段  bankjournal:日记账字段
                    List<CheckMatch> matches = matchplanArr.toJavaList(CheckMatch.class);
                    List<CompareRule> rules = new ArrayList<>(matches.size());
                    for (CheckMatch sm : matches) {
                        detailFields.add(sm.getBankstatement());
                        bizFields.add(sm.getBankjournal());
                        rules.add(transRule(sm));
                    }
                    ruleList.add(rules);
                }
                // id is always fetched for logging, and bankcheckflag_tag is fetched for journals
                // because a bankcheckflag rule reads its value from that column.
                bizFields.add("id");
                detailFields.add("id");
                //添加银行勾兑标记
                bizFields.add("bankcheckflag_tag");
                logger.info("=======对账单匹配字段：{},日记账匹配字段：{}",String.join(",", detailFields),String.join(",", bizFields));

                List<Map<String, Object>> srcDataList = new ArrayList<>();
                // Statements are limited by account, currency, unchecked and valid status, the
                // bizdate range, and isbank = 1; with none found the whole map is skipped.
                DynamicObjectCollection statems = QueryServiceHelper.query("cas_bankstatement", String.join(",", detailFields), new QFilter[]{getQfilter(dataMap, "bizdate"),new QFilter("isbank","=","1")});
                if (statems == null || statems.size() == 0) {
                    return null;
                }
                //对账单日期字段
                Set<String> StatmDateFields = getDateFields("cas_bankstatement");
                List<String> ids = new ArrayList<>();
                statems.forEach(state -> {
                    Map<String, Object> srcDataMap = new HashMap<>(detailFields.size());
                    for (String detailField : detailFields) {
                        String value = "";
                        // Date fields are formatted as yyyy-MM-dd, so the time of day is dropped
                        // before comparison and a missing date becomes an empty string.
                        if(StatmDateFields.contains(detailField)) {
                            Date date = state.getDate(detailField);
                            if (date == null) {
                                value = "";
                            } else {
                                value = DateUtils.formatString(date, "yyyy-MM-dd");
                            }
                        }else{
                            // An empty check flag becomes the marker "statm", and the journal side
                            // uses "journal", so an empty flag on one side never equals an empty
                            // flag on the other. Other blank values stay as empty strings and
                            // non-blank ones are trimmed.
                            if (getNoNullColunm().contains(detailField) && CasHelper.isEmpty(state.getString(detailField))) {
                                value = "statm";
                            } else if (StringUtils.isNotBlank(state.getString(detailField))) {
                                value = state.getString(detailField).trim();
                            }
                        }
                        srcDataMap.put(detailField, value);
                    }
                    ids.add(state.getString("id"));
                    srcDataList.add(srcDataMap);
                });
                logger.info("=======对账单ID:"+String.join(",",ids));

                List<Map<String, Object>> tarDataList = new ArrayList<>();
                // Journals use the same filter on bookdate; getQfilter adds an organisation
                // condition unless the account is an authority account of that organisation.
                DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal", String.join(",", bizFields), new QFilter[]{getQfilter(dataMap, "bookdate")});
                if (journals == null || journals.size() == 0) {
                    return null;
                }
                //日记账日期字段
                Set<String> journalDateFields = getDateFields("cas_bankjournal");
                ids.clear();
                journals.forEach(journal -> {
                    Map<String, Object> tarDataMap = new HashMap<>(bizFields.size());
                    for (String bizField : bizFields) {
                        String value="";
                        //日期字段按日期取值并格式化，空值保留为空字符串
                        if(journalDateFields.contains(bizField)) {
                            Date date = journal.getDate(bizField);
                            if (date == null) {
                                value = "";
                            } else {
                                value = DateUtils.formatString(date, "yyyy-MM-dd");
                            }

                        }else{
                            if (getNoNullColunm().contains(bizField) && CasHelper.isEmpty(journal.getString(bizField))) {
                                value = "journal";
                            } else {
                                logger.info("=======对账单bizField:{},String bizField:{}",bizField,journal.getString(bizField));
                                // For bankcheckflag the value is taken from the bankcheckflag_tag
                                // column, not the flag column itself.
                                if("bankcheckflag".equals(bizField)){
                                    value = journal.getString("bankcheckflag_tag").trim();
                                }else if(StringUtils.isNotBlank(journal.getString(bizField))) {
                                    value = journal.getString(bizField).trim();
                                }
                            }
                        }
                        tarDataMap.put(bizField, value);
                    }
                    ids.add(journal.getString("id"));
                    tarDataList.add(tarDataMap);
                });
                logger.info("=======日记账ID:"+String.join(",",ids));
                MatchData md = new MatchData();
                // The rule id stored with the result is that of the first returned entry row.
                md.setRuleId(smartmatchDCs.get(0).getLong("id"));
                md.setRules(ruleList);
                md.setSrcDataList(srcDataList);
                md.setTarDataList(tarDataList);
                return md;
            } else {
                return null;
            }
    }

    /**
     * Collects the full names of all filterable fields whose property is a date, time, date-time,
     * create-date or modify-date type; the callers use this set to choose between getDate and
     * getString.
     */
    private static Set<String> getDateFields(String entityName) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entityName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            //getString()为字符串类型,getDate()为日期类型
            IDataEntityProperty fieldProp = transField.getFieldProp();
            if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp || fieldProp instanceof CreateDateProp) {
                dateFields.add(transField.getFullFieldName());
            }
        }
        return dateFields;
    }

    /**
     * Builds the shared filter for statements (dateColunm "bizdate") and journals ("bookdate").
     * The lower date bound is applied only when unreachdata is present and false and bizdate is
     * set; the upper bound applies whenever bizdateend is set. For example, with unreachdata true
     * only the upper bound is used, so earlier unchecked records are included.
     */
    private static QFilter getQfilter(Map<String, Object> dataMap,String dateColunm) {
        QFilter filter = new QFilter("accountbank", "=", dataMap.get("accountbank"))
                .and("currency", "=", dataMap.get("currency"))
                .and("ischeck", "=", "0")
                .and("isvalid", "=", "1");
        Object unreachdata = dataMap.get("unreachdata");
        if("bookdate".equals(dateColunm)){
            boolean authorityAccount = AccountBankHelper.isAuthorityAccount(AccountBankHelper.getAccountBankById((Long) dataMap.get("accountbank")), (Long) dataMap.get("org"));
            if(!authorityAccount){
                filter.and("org", "=", dataMap.get("org"));
            }
        }
        if (CasHelper.isNotEmpty(unreachdata) && !(Boolean) unreachdata &&dataMap.get("bizdate")!=null) {
            filter.and(dateColunm, ">=", dataMap.get("bizdate"));
        }
        if(dataMap.get("bizdateend")!=null) {
            filter.and(dateColunm, "<=", dataMap.get("bizdateend"));
        }
        return filter;
    }

    /**
     * Converts one plan line into a CompareRule whose source field is the statement field and
     * whose target field is the journal field.
     */
    private static CompareRule transRule(CheckMatch sm) {
        CompareRule r = new CompareRule();
        r.setSymbol(transSymbol(sm.getCondition()));
        // A numeric num becomes extraVal; Integer.valueOf throws NumberFormatException for
        // non-numeric text.
        if (CasHelper.isNotEmpty(sm.getNum())) {
            r.setExtraVal(Integer.valueOf(sm.getNum()));
        }
        // CONTAIN overrides extraVal with a comma.
        if (MatchPlanEnum.CONTAIN.getValue().equals(sm.getCondition())) {
            r.setExtraVal(",");
        }
        //支持空值相等的匹配规则
        if(StringUtils.isNotBlank(sm.getIsnullmatch())) {
            r.setNullMatch(sm.getIsnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        }
        // When isallnullmatch is blank but isnullmatch is "true", all-null matching is turned on
        // as well; when both are blank neither flag is set on the rule.
        if(StringUtils.isNotBlank(sm.getIsallnullmatch())) {
            r.setAllNullMatch(sm.getIsallnullmatch().equals("true") ? Boolean.TRUE : Boolean.FALSE);
        }else if("true".equals(sm.getIsnullmatch())){
            r.setAllNullMatch(true);
        }
        r.setPropNameSrc(sm.getBankstatement());
        r.setPropNameTgt(sm.getBankjournal());
        // 字符串匹配时，extraVal标识模糊类型
        if (CompareRule.Symbol.STR_MATCH == r.getSymbol()) {
            if (MatchPlanEnum.LIKE.getValue().equals(sm.getCondition())) {
                r.setExtraVal(1);
            } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(sm.getCondition())) {
                r.setExtraVal(-1);
            } else {
                r.setExtraVal(0);
            }
        }
        return r;
    }


    /**
     * DIFF maps to DATE_DIFF, the three LIKE variants to STR_MATCH and CONTAIN to CONTAINS; any
     * other value, null included, falls back to EQUALS.
     */
    private static CompareRule.Symbol transSymbol(String relation) {
        if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
            return CompareRule.Symbol.DATE_DIFF;
        } else if (MatchPlanEnum.LIKE.getValue().equals(relation)||MatchPlanEnum.LIKERIGHT.getValue().equals(relation)||MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
            return CompareRule.Symbol.STR_MATCH;
        } else if (MatchPlanEnum.CONTAIN.getValue().equals(relation)) {
            return CompareRule.Symbol.CONTAINS;
        }
        return CompareRule.Symbol.EQUALS;
    }


    /**
     * Check flag fields whose empty values are replaced by side-specific markers during loading.
     */
    private static List<String> getNoNullColunm(){
        List<String> colunms = new ArrayList<>();
        colunms.add("bankcheckflag");
        colunms.add("bankcheckentity.ebankcheckflag");
        return colunms;
    }

    /**
     * Runs the same statement and journal filters as getMatchData but fetches only ids; if no
     * statements are found, the journal query is skipped and both lists are empty.
     */
    private static Pair<List<Object>, List<Object>> getMatchIdList(Map<String, Object> dataMap) {
        List<Object> srcIdList = new ArrayList<>(10);
        List<Object> tarIdList = new ArrayList<>(10);
        DynamicObjectCollection statementColl = QueryServiceHelper.query("cas_bankstatement", "id", new QFilter[]{getQfilter(dataMap, "bizdate"),new QFilter("isbank","=","1")});
        if(statementColl == null || statementColl.size() == 0){
            return Pair.of(srcIdList, tarIdList);
        }else{
            srcIdList = statementColl.stream().map(e->e.get("id")).collect(Collectors.toList());
        }
        DynamicObjectCollection journalColl = QueryServiceHelper.query("cas_bankjournal", "id", new QFilter[]{getQfilter(dataMap, "bookdate")});
        if(journalColl == null || journalColl.size() == 0){
            return Pair.of(srcIdList, tarIdList);
        }else{
            tarIdList = journalColl.stream().map(e->e.get("id")).collect(Collectors.toList());
        }
        return Pair.of(srcIdList, tarIdList);
    }

}
