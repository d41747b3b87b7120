package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.property.MulBasedataProp}: a multi-select
 * base data field. Its value is a collection of rows, each holding the selected target in
 * {@code fbasedataid}, stored in a child table ({@code fid} parent, {@code fbasedataid}).
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(getName());
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
