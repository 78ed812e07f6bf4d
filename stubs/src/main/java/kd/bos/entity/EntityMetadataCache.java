// Stands in for the host platform: the entity types by entity number; one MainEntityType per name until reset.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.StandIn;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        StandIn.onReset(TYPES::clear);
    }

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(), k -> new MainEntityType(entityName));
    }
}
