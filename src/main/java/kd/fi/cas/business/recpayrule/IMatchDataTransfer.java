package kd.fi.cas.business.recpayrule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

/**
 * Supplied by whoever runs rule matching: the bills to match, grouped with their rules, and the
 * bill properties the rule conditions may name.
 */
public interface IMatchDataTransfer {

    /**
     * Bills are grouped with their rules, and either rule in a bean may be null.
     */
    List<MatchBean> buildMatchBean();

    /**
     * Formula variable name to the property of the bill's type that holds its value.
     */
    Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill);
}
