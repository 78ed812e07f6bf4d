// Stands in for the host platform: id generation; ids are unique across the stand-in until reset.
package kd.bos.servicehelper;

import kd.bos.stub.EntityStore;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.newId();
        }
        return ids;
    }
}
