// Stands in for the host platform: flat queries on the in-memory entity store. A column's key is the selected
// text ("org.id" stays "org.id"; "x as y" and "x y" give "y"; 'text' and number literals allowed); a reference
// selected bare gives its id; selecting entry fields gives one row per entry row.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityDataSets;
import kd.bos.stub.EntityStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    /** The first {@code top} rows in this order. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entityName, selectFields, filters, orderBy, 0, top);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return EntityDataSets.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, -1);
    }
}
