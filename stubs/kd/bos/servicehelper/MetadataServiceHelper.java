package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.MetadataServiceHelper}: the entity
 * types read from the metadata files.
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
