package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.MainEntityType}: the type of a bill or
 * base data head, read from its metadata file by {@link EntityMetaReader}. {@link #getAlias()} is
 * the main table.
 */
public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the head and of its entries and sub-entries (keys left out), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        collectEntryFields(this, fields);
        return fields;
    }

    /** The fields of the head (its key left out), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property != getPrimaryKey() && (!(property instanceof DynamicCollectionProperty) || property instanceof MulBasedataProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public String getAlias() {
        return getTableName();
    }

    /** A property of the head, or else of an entry or sub-entry, or an entry itself. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                IDataEntityProperty found = find(((DynamicCollectionProperty) p).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectEntryFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType entryType = ((DynamicCollectionProperty) p).getItemType();
                for (IDataEntityProperty field : entryType.getProperties()) {
                    String fieldName = field.getName();
                    if (field != entryType.getPrimaryKey() && !"seq".equals(fieldName)
                            && (!(field instanceof DynamicCollectionProperty) || field instanceof MulBasedataProp)) {
                        fields.putIfAbsent(fieldName, field);
                    }
                }
                collectEntryFields(entryType, fields);
            }
        }
    }
}
