package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.property.BasedataProp}: a reference to a
 * row of another entity. The column holds the target id; the value read from a loaded object is
 * the target row as a {@link DynamicObject}.
 */
public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
