// Stands in for the host platform: saves objects into the in-memory entity store (new ones get fresh ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new Object[0];
        }
        for (DynamicObject o : objects) {
            EntityStore.save(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
