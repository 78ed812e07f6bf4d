// Stands in for the host platform: loads objects from the in-memory entity store. Every load returns deep copies
// of the stored objects (whole objects, whatever the selected fields); changes count only once saved.
// The "FromCache" forms read the store the same way. An entity the metadata file maps to a table is loaded from
// that table instead.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityMetadata;
import kd.bos.stub.EntityStore;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        String table = EntityMetadata.table(entityName);
        return table == null ? load(entityName, selectProperties, filters, null)
                : array(loadFromTable(entityName, table, selectProperties, filters));
    }

    /**
     * One object per row of the table with the selected properties: a property p is read as a reference from
     * column F&lt;p&gt;ID when the table has one, else from column F&lt;p&gt;. The filters are evaluated on these objects.
     */
    private static List<DynamicObject> loadFromTable(String entityName, String table, String selectProperties,
                                                     QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(entityName, DBRoute.of("fi"), "SELECT * FROM " + table)) {
            for (Row row : rows) {
                DynamicObject o = newDynamicObject(entityName);
                for (String property : selectProperties.trim().split("\\s*,\\s*")) {
                    String column = "F" + property;
                    boolean reference = row.getRowMeta().findFieldIndex(column + "ID") >= 0;
                    o.set(property, reference ? EntityStore.refStub(row.get(column + "ID")) : row.get(column));
                }
                if (EntityStore.matchesAll(filters, o, null)) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // The platform loads only the selected properties, but this stub ignores the selection and
        // returns whole objects, so code that reads a property it never selected works here.
        return array(EntityStore.load(entityName, filters, orderBy, 0, -1));
    }

    /** The first {@code top} objects in this order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return array(EntityStore.load(entityName, filters, orderBy, 0, top));
    }

    /** Page {@code pageIndex} (from 0) of {@code pageSize} objects in this order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return array(EntityStore.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize));
    }

    /** The stored objects of these ids (missing ones left out), in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return array(byPks(pks, type.getName()));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.load(entityName, filters, null, 0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityStore.get(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The matching objects keyed by their id (Long). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return byId(EntityStore.load(entityName, filters, null, 0, -1));
    }

    /** The stored objects of these ids keyed by their id (Long); missing ones are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(byPks(pks, entityName));
    }

    private static List<DynamicObject> byPks(Object[] pks, String entityName) {
        List<DynamicObject> result = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = EntityStore.get(entityName, pk);
                if (o != null) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    private static DynamicObject[] array(List<DynamicObject> objects) {
        return objects.toArray(new DynamicObject[0]);
    }
}
