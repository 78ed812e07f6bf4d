// Stands in for the host platform: finds customer, supplier, org or user master data by name in the entity store.
package kd.bos.ext.fi.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each method looks up the master-data entity for a record whose name equals the counterparty
 * name (trimmed) and returns it, or null when none exists.
 */
public class BasedataMatcher {

    public BaseDataBean dealCustomerOrSupplier(String asstType, DynamicObject srcRow, String oppUnitName, String srcEntity,
                                               Long orgId, boolean fuzzy) {
        return findByName(asstType, oppUnitName);
    }

    public BaseDataBean dealBosOrg(String orgViewType, DynamicObject srcRow, String oppUnitName, String srcEntity, Long orgId) {
        return findByName("bos_org", oppUnitName);
    }

    public BaseDataBean dealBosUser(DynamicObject srcRow, String oppUnitName, String srcEntity, Long orgId, boolean fuzzy) {
        return findByName("bos_user", oppUnitName);
    }

    private BaseDataBean findByName(String entity, String name) {
        if (entity == null || name == null || name.trim().isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("name", "=", name.trim())});
        return row == null ? null : new BaseDataBean(row.getLong("id"), entity);
    }
}
