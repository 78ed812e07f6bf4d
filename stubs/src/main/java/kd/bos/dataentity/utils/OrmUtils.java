// Stands in for the host platform: object cloning.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;

public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A deep copy of the object (entry rows and references included). onlyDbProperty makes no difference in the
     * stand-in; clearPrimaryKey clears the ids of the object and its entry rows.
     */
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject c = EntityStore.copy(obj);
        if (clearPrimaryKey) {
            clearIds(c);
        }
        return c;
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", null);
        for (String name : o.getPropertyNames()) {
            Object v = o.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
