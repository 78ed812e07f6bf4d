// Stands in for the host platform: the ORM entry; queries the in-memory entity store like QueryServiceHelper.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityDataSets;
import kd.bos.stub.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Flat rows as QueryServiceHelper.query gives them. */
    public List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    /** Rows {@code start} to {@code start + limit - 1} in this order, as a DataSet. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int start, int limit) {
        return EntityDataSets.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, start, limit);
    }
}
