// Stands in for the host platform: the fund-plan (fpm) fast status sync of write-back source bills.
// A source entity has a business-mapping config when a stored "fpm_syncconfig" object names it in
// "sourceentity". Ids passed to writeBack are recorded as synced on commit.
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StandIn;

public class SyncStatusManager {

    private static final Map<String, List<Long>> SYNCED = new ConcurrentHashMap<>();

    static {
        StandIn.onReset(SYNCED::clear);
    }

    private final String entityName;
    private final List<Long> pending = new ArrayList<>();

    private SyncStatusManager(String entityName) {
        this.entityName = entityName;
    }

    public static SyncStatusManager getCasWriteBackManager(MainEntityType entityType) {
        return new SyncStatusManager(entityType.getName());
    }

    public boolean hasConfig() {
        return !QueryServiceHelper.query("fpm_syncconfig", "id",
                new QFilter[]{new QFilter("sourceentity", "=", entityName)}).isEmpty();
    }

    public void writeBack(List<Long> sourceIds) {
        pending.addAll(sourceIds);
    }

    public void commit() {
        SYNCED.computeIfAbsent(entityName, key -> new CopyOnWriteArrayList<>()).addAll(pending);
        pending.clear();
    }

    /** Stand-in only: the source ids of the entity synced so far. */
    public static List<Long> getSyncedIds(String entityName) {
        return new ArrayList<>(SYNCED.getOrDefault(entityName, new ArrayList<>()));
    }
}
