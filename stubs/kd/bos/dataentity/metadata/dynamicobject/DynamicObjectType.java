package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType}:
 * the type of a {@link kd.bos.dataentity.entity.DynamicObject} (a bill head, an entry row, a
 * multi-select row, or the flat row of a query). Properties are found by name ignoring case.
 * The stand-in also keeps where the rows live: table, key column ({@code fid}, {@code fentryid},
 * {@code fdetailid}; none for multi-select rows) and the column pointing at the parent row.
 */
public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;
    private DynamicObjectType parent;
    private String tableName;
    private String pkColumn;
    private String parentColumn;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase(Locale.ROOT));
    }

    /** Adds a property; a simple property stored in the key column becomes the primary key. */
    public void addProperty(DynamicProperty property) {
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (property instanceof ISimpleProperty && pkColumn != null && pkColumn.equalsIgnoreCase(property.getAlias())) {
            primaryKey = (ISimpleProperty) property;
        }
    }

    /** Where the rows of this type are stored: table, key column (or null) and parent column (or null). */
    public void setStore(String tableName, String pkColumn, String parentColumn) {
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    /** The type owning rows of this type (the head for an entry, the entry for a sub-entry). */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** True when this type has a declared property of that name. */
    public boolean hasProperty(String propertyName) {
        return getProperty(propertyName) != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
