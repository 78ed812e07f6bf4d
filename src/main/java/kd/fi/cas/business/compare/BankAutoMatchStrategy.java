/*
 * Turns candidate bank reconciliation results, with bank statement ids as sources and bank journal
 * ids as targets, into final pairings over three passes. First, sources that reach more than one
 * target are grouped or paired by their check codes, and every such source is then withdrawn from
 * later matching. Next, a remaining result is accepted whole when it holds a target that only one
 * source reaches. Last, targets reached by several sources are checked against their sources'
 * flags, or paired with the first source when they have no flag. Matched ids leave the data lists,
 * and accepted results go to successList.
 */
package kd.fi.cas.business.compare;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.compare.strategy.AbstractMultiRuleCompareStrategy;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账单对账策略
 *
 */
public class BankAutoMatchStrategy extends AbstractMultiRuleCompareStrategy {

    public BankAutoMatchStrategy(List<List<CompareRule>> ruleList) {
        super(ruleList);
    }

    private static final Log logger = LogFactory.getLog(BankAutoMatchStrategy.class);

    @Override
    protected void handleResult(List<CompareResult> successList, List<CompareResult> resultList, List<CompareData> srcDataList, List<CompareData> tarDataList) {
        // For each source, this adds up the sizes of the target sets of every result the source
        // appears in. For example, a source in one result with targets {x} and in another with
        // {y,z} gets 3, and any count above 1 marks a one-to-many source.
        Map<Object, Integer> srcIdPresentCntMap = new HashMap<>();
        for (CompareResult result : resultList) {
            Set<Object> srcIdSet = result.getSrcIdSet();
            for (Object srcId : srcIdSet){
                Integer pCnt = srcIdPresentCntMap.computeIfAbsent(srcId, t -> 0);
                int tarSize = result.getTarIdSet().size();
                srcIdPresentCntMap.put(srcId, pCnt + tarSize);
            }
        }
        // Ids and results marked for removal, collected across all three passes.
        Set<Object> waitRemoveSrcIdSet = new HashSet<>();
        Set<Object> waitRemoveTarIdSet = new HashSet<>();
        List<CompareResult> waitRemoveResultList = new ArrayList<>();
        // This does the same count from the target side, before any source is stripped from the
        // results, so the later passes use the original counts.
        Map<Object, Integer> tarIdPresentCntMap = new HashMap<>();
        for (CompareResult result : resultList){
            Set<Object> tarIdSet = result.getTarIdSet();
            for (Object tarId : tarIdSet){
                Integer pCnt = tarIdPresentCntMap.computeIfAbsent(tarId, t -> 0);
                int srcSize = result.getSrcIdSet().size();
                tarIdPresentCntMap.put(tarId, pCnt + srcSize);
            }
        }
        
        Set<Object> multiMatchSrcIdSet = srcIdPresentCntMap.entrySet().stream().
                filter(o -> o.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        Set<Object> successSrcId = new HashSet<>();
        Set<Object> successTarId = new HashSet<>();
        logger.info("开始查找SRC:TAR一对多场景的数据,一对多SRCID："+multiMatchSrcIdSet);
        // This joins every target a one-to-many source reaches, only so that the check codes of
        // those sources and targets can be loaded in two queries.
        Map<Object, Set<Object>> mergeSrcMapTarSet = getMergeSrcMapTarSet(resultList, multiMatchSrcIdSet);
        logger.info("合并多对一结果集："+mergeSrcMapTarSet);

        Map<String, String> srcChecCodeMap = getBankCheckFlagMap("cas_bankstatement", mergeSrcMapTarSet.keySet());
        Map<String, String> tarCheckCodeMap = getBankCheckFlagMap("cas_bankjournal", mergeSrcMapTarSet.values().stream().
                flatMap(tarSet -> tarSet.stream()).collect(Collectors.toSet()));

        // Maps a source id to the targets grouped under it when their check codes agree.
        Map<Object, Set<Object>> matchedResultMap = new HashMap<>(resultList.size());
        for (CompareResult result : resultList) {
            Set<Object> srcIdSet = result.getSrcIdSet();
            Set<Object> matchedSrcIdSet = new HashSet<>();
            Set<Object> tarIdSet = result.getTarIdSet();
            if (tarIdSet.size() == 0){
                continue;
            }
            // With no one-to-many sources nothing below can match, so the loop ends at the first
            // result that has targets.
            if (multiMatchSrcIdSet.isEmpty()){
                logger.info("不存在一对多的数据");
                break;
            }
            for (Object srcId : srcIdSet){
                if (!multiMatchSrcIdSet.contains(srcId)){
                    continue;
                }
                //一方只有一个
                Object tarId = tarIdSet.iterator().next();
                // Only the first target of each result is tried. A grouped target is claimed but
                // its source is not, so later results can add more targets to the same group.
                if (!successTarId.contains(tarId) && !successSrcId.contains(srcId)) {
                    // When check codes agree, several targets are grouped under this source.
                    // Otherwise the first unclaimed pair becomes a one-to-one match, unless the
                    // source already has a group, and the source is then closed to further pairings.
                    if (checCodeContains(srcId, tarId, srcChecCodeMap, tarCheckCodeMap)){
                        //一对多，移除旧的CompareResult
                        waitRemoveSrcIdSet.add(srcId);
                        waitRemoveTarIdSet.add(tarId);
                        waitRemoveResultList.add(result);
                        successTarId.add(tarId);
                        Set<Object> matchedTarIdSet = matchedResultMap.get(srcId);
                        if (matchedTarIdSet == null){
                            matchedTarIdSet = new HashSet<>(tarIdSet.size());
                            matchedResultMap.put(srcId, matchedTarIdSet);
                        }
                        matchedTarIdSet.add(tarId);
                    } else {
                        // matchedSrcIdSet is local to the current result; across results, a second
                        // pairing of the same source is stopped by successSrcId.
                        if (!matchedResultMap.containsKey(srcId) && matchedSrcIdSet.add(srcId)){
                            successTarId.add(tarId);
                            successSrcId.add(srcId);
                            waitRemoveSrcIdSet.add(srcId);
                            waitRemoveTarIdSet.add(tarId);
                            waitRemoveResultList.add(result);
                            successList.add(new CompareResult(Collections.singleton(tarId), Collections.singleton(srcId)));
                        }
                    }
                }
            }
        }
        //添加一对多到结果集中
        for (Map.Entry<Object, Set<Object>> entry : matchedResultMap.entrySet()){
            logger.info("添加一对多匹配到结果集中,SRCID" + entry.getKey() + ",TARIDS:" + entry.getValue());
            // Each group becomes one result holding all its grouped targets and the single source.
            successList.add(new CompareResult(entry.getValue(), Collections.singleton(entry.getKey())));
        }
        //校验之后，将成功数据移除掉
        resultList.removeAll(waitRemoveResultList);
        // Every one-to-many source is stripped from the remaining results and passed to
        // removeFromDataList, matched or not, so the later passes never see it.
        for (CompareResult compareResult : resultList){
            compareResult.getSrcIdSet().removeAll(multiMatchSrcIdSet);
        }
        removeFromDataList(srcDataList, multiMatchSrcIdSet);

        // A target that exactly one source reaches (count 1) qualifies a result for the one-to-one
        // pass; flags are loaded only for results that still have sources.
        Set<Object> singleMatchTarIdSet = tarIdPresentCntMap.entrySet().stream().filter(o1 -> o1.getValue() == 1).map(Map.Entry::getKey).collect(Collectors.toSet());
        Set<Object> allTarIdSet = resultList.stream().filter(o -> o.getSrcIdSet().size() > 0).map(CompareResult::getTarIdSet).flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Object> allSrcIdSet = resultList.stream().filter(o -> o.getSrcIdSet().size() > 0).map(CompareResult::getSrcIdSet).flatMap(Collection::stream).collect(Collectors.toSet());
        Map<String, String> srcIdToBankNoMap = getBankCheckFlagMap("cas_bankstatement", allSrcIdSet);
        Map<String, String> tarToBankNoMap = getBankCheckFlagMap("cas_bankjournal", allTarIdSet);
        //一对一
        for (CompareResult result : resultList){
            if (result.getSrcIdSet().size() == 0){
                continue;
            }
            // One such target is enough: the whole result, all its sources and targets, is
            // accepted and marked for removal.
            Set<Object> intersection = Sets.intersection(singleMatchTarIdSet, result.getTarIdSet());
            if (intersection.size() > 0){
                logger.info("存在一对一的场景的数据，匹配上的源单：{}，目标单：{}", result.getSrcIdSet(), result.getTarIdSet());
                waitRemoveSrcIdSet.addAll(result.getSrcIdSet());
                waitRemoveTarIdSet.addAll(result.getTarIdSet());
                waitRemoveResultList.add(result);
                successList.add(result);
            }
        }
        //校验之后，将成功数据移除掉
        resultList.removeAll(waitRemoveResultList);
        //校验多对一
        Set<Object> multiMatchTarIdSet = tarIdPresentCntMap.entrySet().stream().filter(o1 -> o1.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());

        // Holds the targets already handled, so a target shared by several results is checked only
        // in the first of them.
        Set<Object> matchedTarIdSet = new HashSet<>();

        for (CompareResult result : resultList){
            Set<Object> tarIdSet = result.getTarIdSet();
            if (result.getSrcIdSet().size() == 0){
                continue;
            }
            for (Object tarId : tarIdSet) {
                if (multiMatchTarIdSet.contains(tarId) && matchedTarIdSet.add(tarId)){
                    logger.info("存在多对一场景的数据:{}", result);
                    //先校验checkFlag
                    String tarBankCheckFlag = tarToBankNoMap.get(String.valueOf(tarId));
                    if (EmptyUtil.isNoEmpty(tarBankCheckFlag)){
                        logger.info("目标单据:{},存在对账标识码：{}", tarId, tarBankCheckFlag);
                        // The target's flag string may be comma-joined from its journal rows. Each
                        // non-empty piece must equal one of the sources' flag strings, so a target
                        // with 'F1,F2' needs sources whose flags include both 'F1' and 'F2'.
                        String[] bankCheckFlags = tarBankCheckFlag.split(",");
                        Set<Object> srcIdSet = result.getSrcIdSet();
                        Set<String> srcBankCheckFlags = getBankCheckFlagSet(srcIdToBankNoMap, srcIdSet);
                        boolean legal = true;
                        for (String bankCheckFlag : bankCheckFlags){
                            if (CasHelper.isNotEmpty(bankCheckFlag) && !srcBankCheckFlags.contains(bankCheckFlag)){
                                logger.info("源单对账标识码：{}，不包含目标单中的对账标识码:{}", srcBankCheckFlags, bankCheckFlag);
                                legal = false;
                                break;
                            }
                        }
                        // Sources and target are marked for removal even when the flags disagree,
                        // so a failed check also takes them out of the data lists.
                        waitRemoveSrcIdSet.addAll(srcIdSet);
                        waitRemoveTarIdSet.add(tarId);
                        if (legal) {
                            logger.info("匹配上多对一的数据，原单id:{},目标单id:{}", srcIdSet, tarId);
                            // The accepted result keeps every source of the candidate against the
                            // single target.
                            successList.add(new CompareResult(Collections.singleton(tarId), srcIdSet));
                        }
                    }
                    //不存在检查标识码，数据直接匹配
                    else {
                        // Without a target flag only the first source is paired; the other sources
                        // of this result are not marked for removal here.
                        Object srcId = result.getSrcIdSet().iterator().next();
                        logger.info("目标单：{}不存在对账标识码，随机取第一条srcId:{}", tarId, srcId);
                        waitRemoveSrcIdSet.add(srcId);
                        waitRemoveTarIdSet.add(tarId);
                        successList.add(new CompareResult(Collections.singleton(tarId), Collections.singleton(srcId)));
                    }
                }
            }
        }
        //成功的结果集，移除
        logger.info("匹配成功的结果集：{}", successList);
        // The ids collected over all passes are removed in one step; the one-to-many sources were
        // already removed before the one-to-one pass.
        removeFromDataList(srcDataList, waitRemoveSrcIdSet);
        removeFromDataList(tarDataList, waitRemoveTarIdSet);
    }

    /**
     * Returns false when either code is empty. Otherwise it returns true when the source code
     * contains the whole target code, or when every non-empty comma piece of the target appears in
     * it. For example, source 'A1,B2' with target 'B2,A1' fails the first test, but both pieces
     * appear, so the result is true. Both tests use String.contains, so a piece only has to appear
     * as a substring.
     */
    private boolean checCodeContains(Object srcId, Object tarId, Map<String, String> srcChecCodeMap, Map<String, String> tarCheckCodeMap) {
        String srcCheckCode = srcChecCodeMap.get(srcId);
        String tarCheckCode = tarCheckCodeMap.get(tarId);
        logger.info("检查对账码：SRC对账码:"+srcCheckCode+",TAR对账码"+tarCheckCode);
        if (CasHelper.isEmpty(tarCheckCode) || CasHelper.isEmpty(srcCheckCode)) {
            return false;
        } else if (CasHelper.isNotEmpty(tarCheckCode) && !srcCheckCode.contains(tarCheckCode)){
            String[] splitTarCheckCode = tarCheckCode.split(",");
            for (String checkCode : splitTarCheckCode) {
                if (CasHelper.isNotEmpty(checkCode) && !srcCheckCode.contains(checkCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each id in needMergeSet, this joins the target sets of all results that contain it; an
     * empty needMergeSet returns an empty map without scanning.
     */
    private Map<Object, Set<Object>> getMergeSrcMapTarSet(List<CompareResult> resultList, Set<Object> needMergeSet) {
        if (needMergeSet.isEmpty()){
            return new HashMap<>(2);
        }
        Map<Object, Set<Object>> resultMap = new HashMap<>(resultList.size());
        for (CompareResult compareResult : resultList){
            Set<Object> srcIdSet = compareResult.getSrcIdSet();
            Set<Object> tarIdSet = compareResult.getTarIdSet();
            for (Object srcId : srcIdSet){
                if (!needMergeSet.contains(srcId)){
                    continue;
                }
                Set<Object> resultSet = resultMap.get(srcId);
                if (resultSet == null){
                    resultSet = new HashSet<>(tarIdSet.size());
                    resultMap.put(srcId, resultSet);
                }
                resultSet.addAll(tarIdSet);
            }
        }
        return resultMap;
    }

    /**
     * Ids must be Strings holding numbers, since each one is cast and parsed to Long for the
     * query. The map goes from id string to flag. Statements give bankcheckflag directly, and
     * journals join their entry rows' ebankcheckflag with commas, so rows 'F1' and 'F2' give
     * 'F1,F2'. A journal with no rows falls back to bankcheckflag_tag.
     */
    private Map<String, String> getBankCheckFlagMap(String entityName, Set<Object> idSet) {
        List<Long> idList = new ArrayList<>(10);
        for (final Iterator<Object> idIt = idSet.iterator(); idIt.hasNext(); ) {
            String next = (String) idIt.next();
            idList.add(Long.valueOf(next));
        }
        Map<String, String> map = null;
        if ("cas_bankstatement".equals(entityName)){
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,bankcheckflag", new QFilter[]{new QFilter("id", "in", idList)});
            map = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                map.put(bill.getString("id"), bill.getString("bankcheckflag"));
            }
        } else {
            // 银行日记账这里取bankcheckentity.ebankcheckflag
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,bankcheckflag_tag,bankcheckentity.ebankcheckflag", new QFilter[]{new QFilter("id", "in", idList)});
            map = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection bankCheckEntity = bill.getDynamicObjectCollection("bankcheckentity");
                List<String> flagList = new ArrayList<>(10);
                if (bankCheckEntity != null && bankCheckEntity.size() > 0){
                    for (DynamicObject entry : bankCheckEntity){
                        flagList.add(entry.getString("ebankcheckflag"));
                    }
                }
                if (flagList.size() > 0) {
                    map.put(bill.getString("id"), String.join(",", flagList));
                } else {
                    map.put(bill.getString("id"), bill.getString("bankcheckflag_tag"));
                }
            }
        }
        return map;
    }

    /**
     * Collects each source's whole flag string without splitting it; a source missing from the map
     * adds null, and equal flags merge into one element.
     */
    private Set<String> getBankCheckFlagSet(Map<String, String> srcIdToBankNoMap, Set<Object> srcIds) {
        Set<String> set = new HashSet<>();
        srcIds.forEach(s -> set.add(srcIdToBankNoMap.get(String.valueOf(s))));
        return set;
    }
}
