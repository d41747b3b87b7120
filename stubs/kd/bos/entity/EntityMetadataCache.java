package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.EntityMetadataCache}: the entity types,
 * each read once from {@code metadata/<entity>.meta} on the classpath (see {@link EntityMetaReader}).
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = EntityMetaReader.read(entityName);
            TYPES.putIfAbsent(entityName, type);
        }
        return type;
    }

    /** Stand-in helper: whether a metadata file exists for the entity. */
    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetaReader.exists(entityName);
    }
}
