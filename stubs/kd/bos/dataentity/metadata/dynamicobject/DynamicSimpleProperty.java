package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty}:
 * a plain value stored in one column (text, numbers, dates, booleans, and the primary key).
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private static final long serialVersionUID = 1L;

    public DynamicSimpleProperty(String name, String alias, Class<?> propertyType) {
        super(name, alias, propertyType);
    }
}
