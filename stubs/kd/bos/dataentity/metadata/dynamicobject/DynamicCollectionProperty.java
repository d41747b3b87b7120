package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty}:
 * a property whose value is a {@link DynamicObjectCollection} of rows of the item type, stored in
 * the item type's own table (entries, sub-entries, multi-select base data).
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, "", DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
