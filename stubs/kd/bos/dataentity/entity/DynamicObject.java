/*
 * Values live in one map keyed by each property's declared name, whatever case the caller used.
 * The constructor fills it with defaults and empty collections, leaving references absent. A
 * reference holds an id until the first read() loads it through OrmStore and writes the loaded
 * object back into the map, so later reads reuse it. get() tries a declared property first, then a
 * dotted path whose first part is a reference, then a name ending in "_id". Setting an entry
 * empties its existing collection and copies the given rows in, rather than replacing it.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.OrmStore;

/**
 * Stand-in for the host platform's {@code kd.bos.dataentity.entity.DynamicObject}: one row of an
 * entity (a head, an entry row, a multi-select row) or of a query result.
 * <ul>
 * <li>Properties are found by name ignoring case; an unknown name fails.</li>
 * <li>A new object starts with its fields at their defaults (0, "", false; dates and references
 * null) and empty collections for its entries.</li>
 * <li>A reference holds a target row: set it with a DynamicObject or with an id; read it as the
 * target DynamicObject (loaded from the store on first read; null for id 0; an object holding
 * only the id when the row is not in the store).
 * {@code <ref>_id} reads and writes the id; {@code <ref>.id} reads the id and
 * {@code <ref>.<field>} reads through the target.</li>
 * <li>Values set are converted to the field's type (e.g. an int set on a text field becomes
 * "3", a Boolean on a text field "1"/"0"); getters convert leniently.</li>
 * </ul>
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty p : dataEntityType.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty) {
                values.put(property.getName(),
                        new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType()));
            } else if (!(property instanceof BasedataProp)) {
                values.put(property.getName(), defaultValue(property.getPropertyType()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperty(name) != null;
    }

    public Object getPkValue() {
        if (dataEntityType.getPrimaryKey() == null) {
            return null;
        }
        return values.get(dataEntityType.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty first = dataEntityType.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (first instanceof BasedataProp) {
                if ("id".equalsIgnoreCase(rest)) {
                    return refId(first);
                }
                DynamicObject target = (DynamicObject) read(first);
                return target == null ? null : target.get(rest);
            }
        }
        DynamicProperty ref = refOfIdName(name);
        if (ref != null) {
            return refId(ref);
        }
        throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
    }

    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property == null) {
            property = refOfIdName(name);
            if (property == null) {
                throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
            }
            values.put(property.getName(), toId(value));
            return;
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(property.getName());
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
        } else if (property instanceof BasedataProp) {
            values.put(property.getName(), value instanceof DynamicObject ? value : toId(value));
        } else {
            values.put(property.getName(), convert(value, property.getPropertyType()));
        }
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return (BigDecimal) convert(value, BigDecimal.class);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = convert(get(name), Boolean.class);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    /** Stand-in helper for the store: puts a value read from a row without converting it. */
    public void putValue(String name, Object value) {
        DynamicProperty property = dataEntityType.getProperty(name);
        values.put(property != null ? property.getName() : name, value);
    }

    /** Stand-in helper for the store: the value as held (a reference may be an id not yet loaded). */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(dataEntityType.getName()).append('{');
        boolean first = true;
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            Object value = values.get(property.getName());
            if (!first) {
                text.append(", ");
            }
            first = false;
            text.append(property.getName()).append('=');
            text.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return text.append('}').toString();
    }

    private Object read(DynamicProperty property) {
        Object value = values.get(property.getName());
        if (!(property instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toLong(value);
        if (id == 0L) {
            return null;
        }
        DynamicObject target = OrmStore.loadReference(((BasedataProp) property).getBaseEntityId(), id);
        values.put(property.getName(), target);
        return target;
    }

    private Long refId(DynamicProperty ref) {
        Object value = values.get(ref.getName());
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return toLong(value);
    }

    private DynamicProperty refOfIdName(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = dataEntityType.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                return ref;
            }
        }
        return null;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == Long.class) {
            return 0L;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == String.class) {
            return "";
        }
        return null;
    }

    private static Object toId(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        try {
            return toLong(value);
        } catch (RuntimeException e) {
            return value;
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        throw new ClassCastException(value.getClass().getName() + " is not a number");
    }

    /** Converts a value to a field type; a value that does not convert is kept as it is. */
    static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value) && !(value instanceof java.sql.Timestamp)) {
            return value;
        }
        try {
            if (type == Long.class) {
                return toLong(value);
            } else if (type == Integer.class) {
                return (int) toLong(value);
            } else if (type == BigDecimal.class) {
                if (value instanceof Double || value instanceof Float) {
                    return BigDecimal.valueOf(((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    return new BigDecimal(value.toString());
                } else if (value instanceof String) {
                    String text = ((String) value).trim();
                    return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
                }
            } else if (type == String.class) {
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                return value.toString();
            } else if (type == Boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).doubleValue() != 0;
                }
                String text = value.toString().trim();
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            } else if (type == Date.class) {
                if (value instanceof Date) {
                    return new Date(((Date) value).getTime());
                } else if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }
}
