package kd.fi.cas.business.recpayrule.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bills (transaction details) to match together with the rule of their main org and the common
 * rule; either rule may be missing.
 */
public class MatchBean {

    private final List<DynamicObject> billList;

    private final DynamicObject mainOrgRule;

    private final DynamicObject commonRule;

    /**
     * The list is kept as passed, not copied. Callers must handle a null main-org rule or common
     * rule.
     */
    public MatchBean(List<DynamicObject> billList, DynamicObject mainOrgRule, DynamicObject commonRule) {
        this.billList = billList;
        this.mainOrgRule = mainOrgRule;
        this.commonRule = commonRule;
    }

    public List<DynamicObject> getBillList() {
        return billList;
    }

    public DynamicObject getMainOrgRule() {
        return mainOrgRule;
    }

    public DynamicObject getCommonRule() {
        return commonRule;
    }
}
