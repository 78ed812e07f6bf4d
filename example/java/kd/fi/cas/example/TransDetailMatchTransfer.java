/*
 * Supplies rule matching with its input. buildMatchBean loads the transaction details by id,
 * groups them by company in first-seen order and pairs each group with that company's rule and one
 * shared common rule. buildFilterProperties exposes a bill's dynamic properties by name.
 */
package kd.fi.cas.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.recpayrule.IMatchDataTransfer;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

/**
 * What a caller of rule matching hands in: the stored transaction details (bei_transdetail_cas)
 * with the given ids, grouped by company, each group with the rule of that company
 * (cas_recpayrule with org = company) and the common rule (cas_recpayrule with iscommon).
 */
public class TransDetailMatchTransfer implements IMatchDataTransfer {

    /**
     * Ids of bei_transdetail_cas records, kept as given; the list is only read when buildMatchBean
     * runs.
     */
    private final List<Object> detailIds;

    public TransDetailMatchTransfer(List<Object> detailIds) {
        this.detailIds = detailIds;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        MainEntityType detailType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
        Map<Long, List<DynamicObject>> billsByCompany = new LinkedHashMap<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load(detailIds.toArray(), detailType)) {
            // LinkedHashMap keeps companies in the order their first detail was loaded, so beans
            // come out in that order.
            billsByCompany.computeIfAbsent(detail.getLong("company.id"), k -> new ArrayList<>()).add(detail);
        }
        // Looked up once and shared by every bean; it is null when no rule row has iscommon set.
        DynamicObject commonRule = loadRule(new QFilter("iscommon", "=", "1"));
        List<MatchBean> beans = new ArrayList<>(billsByCompany.size());
        for (Map.Entry<Long, List<DynamicObject>> group : billsByCompany.entrySet()) {
            beans.add(new MatchBean(group.getValue(), loadRule(new QFilter("org", "=", group.getKey())), commonRule));
        }
        return beans;
    }

    @Override
    public Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill) {
        Map<String, DynamicProperty> properties = new HashMap<>();
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            // Only DynamicProperty entries are kept, and other property kinds are skipped. A later
            // property with the same name replaces an earlier one.
            if (property instanceof DynamicProperty) {
                properties.put(property.getName(), (DynamicProperty) property);
            }
        }
        return properties;
    }

    private static DynamicObject loadRule(QFilter filter) {
        // queryOne fetches just the id, and the full rule, with its entry rows, is then loaded by
        // that id. If no row matches, null is returned and passed straight into MatchBean.
        DynamicObject row = QueryServiceHelper.queryOne("cas_recpayrule", "id", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        return BusinessDataServiceHelper.load(new Object[]{row.getLong("id")},
                MetadataServiceHelper.getDataEntityType("cas_recpayrule"))[0];
    }
}
