package kd.fi.cas.compare.strategy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.compare.data.CompareData;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.result.CompareResult;

/**
 * Compares source records with target records group by group. Each rule group is applied, in
 * order, to the records still left; the subclass decides which candidates are accepted and takes
 * the consumed records out of the lists, so later groups only see the rest.
 */
public abstract class AbstractMultiRuleCompareStrategy {

    private static final Log log = LogFactory.getLog(AbstractMultiRuleCompareStrategy.class);

    private final List<List<CompareRule>> ruleList;

    public AbstractMultiRuleCompareStrategy(List<List<CompareRule>> ruleList) {
        this.ruleList = ruleList;
    }

    /**
     * Runs every rule group over the given lists (which shrink as records are consumed) and
     * returns all accepted results.
     */
    public List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList) {
        List<CompareResult> successList = new ArrayList<>();
        for (List<CompareRule> rules : ruleList) {
            // Once either side is used up, the remaining groups are not run.
            if (srcDataList.isEmpty() || tarDataList.isEmpty()) {
                break;
            }
            // An empty group is skipped. Otherwise matchAll would accept every pair.
            if (rules.isEmpty()) {
                continue;
            }
            // A source can be in several candidates, one per target it passes. handleResult
            // decides which are taken.
            List<CompareResult> resultList = buildCandidates(rules, srcDataList, tarDataList);
            log.info("rules {} give {} candidates", rules, resultList.size());
            handleResult(successList, resultList, srcDataList, tarDataList);
        }
        return successList;
    }

    /**
     * Decides which candidates are accepted: adds them to successList and removes the consumed
     * records from the data lists.
     */
    protected abstract void handleResult(List<CompareResult> successList, List<CompareResult> resultList,
                                         List<CompareData> srcDataList, List<CompareData> tarDataList);

    protected void removeFromDataList(List<CompareData> dataList, Set<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Ids are compared with equals, and the list passed in is changed in place.
        dataList.removeIf(data -> ids.contains(data.getId()));
    }

    /**
     * One candidate per target: the target and every source that passes all rules of the group
     * against it. Targets without any source give no candidate.
     */
    private List<CompareResult> buildCandidates(List<CompareRule> rules, List<CompareData> srcDataList, List<CompareData> tarDataList) {
        List<CompareResult> resultList = new ArrayList<>();
        // The work is every target times every source times the rules, and each rule compares
        // every value pair.
        for (CompareData tar : tarDataList) {
            Set<Object> srcIds = new LinkedHashSet<>();
            for (CompareData src : srcDataList) {
                if (matchAll(rules, src, tar)) {
                    srcIds.add(src.getId());
                }
            }
            if (!srcIds.isEmpty()) {
                Set<Object> tarIds = new HashSet<>();
                tarIds.add(tar.getId());
                resultList.add(new CompareResult(tarIds, srcIds));
            }
        }
        return resultList;
    }

    private boolean matchAll(List<CompareRule> rules, CompareData src, CompareData tar) {
        for (CompareRule rule : rules) {
            if (!matchAny(rule, src.getValues(rule.getPropNameSrc()), tar.getValues(rule.getPropNameTgt()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A record read from several rows may hold several values; one passing pair is enough.
     */
    private boolean matchAny(CompareRule rule, Set<Object> srcValues, Set<Object> tarValues) {
        for (Object srcValue : srcValues) {
            for (Object tarValue : tarValues) {
                // Values are compared as trimmed text. A null value becomes empty text.
                if (match(rule, toText(srcValue), toText(tarValue))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String toText(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * src and tar must be non-null and already trimmed.
     */
    static boolean match(CompareRule rule, String src, String tar) {
        boolean srcEmpty = src.isEmpty();
        boolean tarEmpty = tar.isEmpty();
        if (srcEmpty && tarEmpty) {
            // Both empty passes only when allNullMatch is TRUE. Exactly one empty passes only when
            // nullMatch is TRUE. A null flag counts as false.
            return Boolean.TRUE.equals(rule.getAllNullMatch());
        }
        if (srcEmpty || tarEmpty) {
            return Boolean.TRUE.equals(rule.getNullMatch());
        }
        switch (rule.getSymbol()) {
            case DATE_DIFF:
                return dateDiffMatch(src, tar, rule.getExtraVal());
            case STR_MATCH:
                return strMatch(src, tar, rule.getExtraVal());
            case CONTAINS:
                String separator = rule.getExtraVal().toString();
                // Both directions are tried. "A;B" against "B" with separator ";" passes whichever
                // side holds the list.
                return splitContains(src, tar, separator) || splitContains(tar, src, separator);
            default:
                return equalsMatch(src, tar);
        }
    }

    private static boolean equalsMatch(String src, String tar) {
        if (src.equals(tar)) {
            return true;
        }
        try {
            // Text that differs can still match as numbers: "1.0" equals "1.00" because compareTo
            // ignores scale. Non-numeric text that differs fails.
            return new BigDecimal(src).compareTo(new BigDecimal(tar)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean dateDiffMatch(String src, String tar, Object extraVal) {
        // extraVal must be whole-number text when set.
        long days = extraVal == null ? 0L : Long.parseLong(extraVal.toString().trim());
        // SimpleDateFormat is not thread-safe, so a new one is made per call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so an impossible day such as February 30 fails instead of rolling into
        // March. Text after the date, such as a time, is ignored by parse.
        format.setLenient(false);
        try {
            // For example, the 1st and the 4th of a month are 3 days apart and pass when extraVal
            // is 3.
            long diff = Math.abs(format.parse(src).getTime() - format.parse(tar).getTime());
            // Whole days between the two dates; rounding absorbs a daylight-saving hour.
            return Math.round(diff / (double) TimeUnit.DAYS.toMillis(1)) <= days;
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean strMatch(String src, String tar, Object extraVal) {
        // extraVal must be an Integer here. A Long or a String fails the cast.
        int type = (Integer) extraVal;
        if (type > 0) {
            return src.startsWith(tar) || tar.startsWith(src);
        } else if (type < 0) {
            return src.endsWith(tar) || tar.endsWith(src);
        }
        // With 0, "ABC" against "B" passes.
        return src.contains(tar) || tar.contains(src);
    }

    private static boolean splitContains(String whole, String part, String separator) {
        // The separator is quoted, so "." or "|" splits literally. Items are trimmed to match the
        // already trimmed part.
        for (String item : whole.split(java.util.regex.Pattern.quote(separator))) {
            if (item.trim().equals(part)) {
                return true;
            }
        }
        return false;
    }
}
