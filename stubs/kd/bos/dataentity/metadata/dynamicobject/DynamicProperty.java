package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.dynamicobject.DynamicProperty}:
 * a property of a {@link DynamicObjectType}. Besides the name it knows the column that stores it
 * (its alias, empty for entries) and the Java type of its value (Long, Integer, BigDecimal,
 * String, Date or Boolean; references hold the Long id of the target row).
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final Class<?> propertyType;

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    /** The column holding the value; empty for properties without a column of their own. */
    public String getAlias() {
        return alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return name + ":" + alias;
    }
}
