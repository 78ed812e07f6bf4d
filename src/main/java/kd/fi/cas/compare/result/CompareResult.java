package kd.fi.cas.compare.result;

import java.util.Set;

/**
 * A group of target ids and source ids that belong together. The sets are kept as given.
 */
public class CompareResult {

    /**
     * Candidates from AbstractMultiRuleCompareStrategy hold exactly one target id here.
     */
    private final Set<Object> tarIdSet;

    private final Set<Object> srcIdSet;

    /**
     * The sets are not copied, so later changes to them show in this result.
     */
    public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet) {
        this.tarIdSet = tarIdSet;
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public String toString() {
        return "CompareResult{src=" + srcIdSet + ", tar=" + tarIdSet + "}";
    }
}
