package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.entity.DynamicObjectCollection}: the
 * rows of an entry (or of a multi-select field, or of a query result), in order.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    /** Appends a new row of the collection's type (fields at their defaults) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }
}
