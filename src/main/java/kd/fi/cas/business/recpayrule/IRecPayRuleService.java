package kd.fi.cas.business.recpayrule;

import java.util.List;

import kd.fi.cas.business.recpayrule.bean.MatchResultBean;

/**
 * Identifies the receipt/payment rule of each transaction detail.
 */
public interface IRecPayRuleService {

    /**
     * Gives a MatchResultBean for each bill the matching covers.
     */
    List<MatchResultBean> match();
}
