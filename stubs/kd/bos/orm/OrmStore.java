package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlRows;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Part of the stand-in for the host platform (not a host class): DynamicObject trees in the store.
 * <ul>
 * <li>Loading reads whole objects: every field of the head, every entry row (ordered by
 * {@code fseq}, then id) with its sub-entry rows, every multi-select row. References are read
 * lazily, as whole target objects, when first asked for.</li>
 * <li>Saving writes the head (insert, or update when its id exists) and replaces the rows of its
 * entries, sub-entries and multi-select fields with those in memory. Objects and rows without an
 * id get one from the store's counter; an entry row without {@code seq} gets its position (1, 2,
 * ...). Empty text is stored as ' ' (the column default).</li>
 * <li>Deleting removes the heads matching the filters with all their entry rows.</li>
 * </ul>
 */
public final class OrmStore {

    private static final int CHUNK = 1000;
    private static final Map<String, DynamicObjectType> BARE_TYPES = new ConcurrentHashMap<>();

    private OrmStore() {
    }

    /** The objects of the entity matching the filters, whole, in the order given (top < 0 for all). */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return load(type, new OrmQuery(type).ids(filters, orderBy, top));
    }

    /** The objects with these ids, whole, in the order of the ids; missing ids are left out. */
    public static DynamicObject[] load(DynamicObjectType type, List<?> ids) {
        Map<Object, DynamicObject> heads = new LinkedHashMap<>();
        for (Object id : ids) {
            heads.put(toLong(id), null);
        }
        Map<Object, DynamicObject> loaded = readRows(type, type.getPkColumn(), new ArrayList<>(heads.keySet()), null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : heads.keySet()) {
            DynamicObject object = loaded.get(id);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The target of a reference: the whole row. A target that is not in the store (or whose
     * entity has no metadata file) reads as an object holding its id only, so the id survives
     * being copied and saved again.
     */
    public static DynamicObject loadReference(String entityName, long id) {
        if (EntityMetadataCache.exists(entityName)) {
            DynamicObject[] objects = load(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(id));
            if (objects.length > 0) {
                return objects[0];
            }
        }
        DynamicObjectType bare = BARE_TYPES.computeIfAbsent(entityName, name -> {
            DynamicObjectType t = new DynamicObjectType(name);
            t.setStore(null, "fid", null);
            t.addProperty(new DynamicSimpleProperty("id", "fid", Long.class));
            return t;
        });
        DynamicObject object = new DynamicObject(bare);
        object.putValue("id", id);
        return object;
    }

    /** Saves objects of the given type (or each of its own type when null); returns them. */
    public static Object[] save(MainEntityType type, DynamicObject[] objects) {
        if (objects == null) {
            return new Object[0];
        }
        for (DynamicObject object : objects) {
            DynamicObjectType objectType = type != null ? type : object.getDataEntityType();
            Object id = ensureId(objectType, object);
            boolean exists = !SqlRows.query("SELECT 1 FROM " + objectType.getTableName() + " WHERE "
                    + objectType.getPkColumn() + " = ?", Collections.singletonList(id), true).getRows().isEmpty();
            if (exists) {
                update(objectType, object, id);
                deleteChildren(objectType, Collections.singletonList(id));
            } else {
                insert(objectType, object, null, 0);
            }
            insertChildren(objectType, object, id);
            object.getDataEntityState().setFromDatabase(true);
        }
        return objects.clone();
    }

    /** Deletes the objects matching the filters with their entry rows; returns how many heads. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = new OrmQuery(type).ids(filters, null, -1);
        for (List<Object> chunk : chunks(ids)) {
            deleteChildren(type, chunk);
            SqlRows.update("DELETE FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " IN (" + marks(chunk.size()) + ")", chunk);
        }
        return ids.size();
    }

    private static Map<Object, DynamicObject> readRows(DynamicObjectType type, String keyColumn, List<Object> keys,
                                                       Map<Object, DynamicObject> parents) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (List<Object> chunk : chunks(keys)) {
            String order = type.getPkColumn() == null ? "_ROWID_"
                    : (type.hasProperty("seq") ? "fseq, " : "") + type.getPkColumn();
            SqlRows rows = SqlRows.query("SELECT * FROM " + type.getTableName() + " WHERE " + keyColumn + " IN ("
                    + marks(chunk.size()) + ") ORDER BY " + order, chunk, true);
            Map<String, Integer> index = new HashMap<>();
            for (int i = 0; i < rows.getNames().length; i++) {
                index.put(rows.getNames()[i], i);
            }
            for (Object[] row : rows.getRows()) {
                DynamicObject object = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    DynamicProperty property = (DynamicProperty) p;
                    if (!(property instanceof DynamicCollectionProperty)) {
                        Integer i = index.get(property.getAlias().toLowerCase());
                        object.putValue(property.getName(), i == null ? null : fromColumn(property, row[i]));
                    }
                }
                object.getDataEntityState().setFromDatabase(true);
                if (parents != null) {
                    DynamicObject parent = parents.get(row[index.get(type.getParentColumn().toLowerCase())]);
                    String collection = type.getName();
                    parent.getDynamicObjectCollection(collection).add(object);
                }
                byId.put(type.getPkColumn() == null ? object : object.getPkValue(), object);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !byId.isEmpty() && type.getPkColumn() != null) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                readRows(itemType, itemType.getParentColumn(), new ArrayList<>(byId.keySet()), byId);
            }
        }
        return byId;
    }

    private static Object ensureId(DynamicObjectType type, DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || toLong(id) == 0L) {
            id = Store.nextId();
            object.putValue(type.getPrimaryKey().getName(), id);
        }
        return toLong(id);
    }

    private static void update(DynamicObjectType type, DynamicObject object, Object id) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columnValues(type, object, columns, values);
        StringBuilder sql = new StringBuilder("UPDATE ").append(type.getTableName()).append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
        }
        values.add(id);
        SqlRows.update(sql.append(" WHERE ").append(type.getPkColumn()).append(" = ?").toString(), values);
    }

    private static void insert(DynamicObjectType type, DynamicObject object, Object parentId, int position) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (type.getPkColumn() != null) {
            columns.add(type.getPkColumn());
            values.add(ensureId(type, object));
        }
        if (type.getParentColumn() != null && parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        if (type.hasProperty("seq") && object.getInt("seq") == 0) {
            object.putValue("seq", position);
        }
        columnValues(type, object, columns, values);
        SqlRows.update("INSERT INTO " + type.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + marks(columns.size()) + ")", values);
    }

    private static void insertChildren(DynamicObjectType type, DynamicObject object, Object id) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
                int position = 0;
                for (DynamicObject row : rows) {
                    insert(itemType, row, id, ++position);
                    row.getDataEntityState().setFromDatabase(true);
                    if (itemType.getPkColumn() != null) {
                        insertChildren(itemType, row, row.getPkValue());
                    }
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> ids) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (List<Object> chunk : chunks(ids)) {
                    String where = " WHERE " + itemType.getParentColumn() + " IN (" + marks(chunk.size()) + ")";
                    if (itemType.getPkColumn() != null && hasCollections(itemType)) {
                        List<Object> childIds = new ArrayList<>();
                        for (Object[] row : SqlRows.query("SELECT " + itemType.getPkColumn() + " FROM " + itemType.getTableName() + where,
                                chunk, true).getRows()) {
                            childIds.add(row[0]);
                        }
                        deleteChildren(itemType, childIds);
                    }
                    SqlRows.update("DELETE FROM " + itemType.getTableName() + where, chunk);
                }
            }
        }
    }

    private static boolean hasCollections(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                return true;
            }
        }
        return false;
    }

    /** The stored columns of a type other than its key and parent, with the object's values. */
    private static void columnValues(DynamicObjectType type, DynamicObject object, List<String> columns, List<Object> values) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty || property == type.getPrimaryKey()) {
                continue;
            }
            columns.add(property.getAlias());
            values.add(toColumn(property, object.getRawValue(property.getName())));
        }
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
        }
        Class<?> type = property.getPropertyType();
        if (type == Boolean.class) {
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            String text = value == null ? "" : value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text) ? "1" : "0";
        } else if (type == String.class) {
            return value == null || value.toString().isEmpty() ? " " : value.toString();
        }
        return SqlRows.param(value);
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return value;
        }
        Class<?> type = property.getPropertyType();
        if (type == Boolean.class) {
            return value != null && "1".equals(value.toString().trim());
        } else if (type == Long.class && value instanceof Number && !(value instanceof Long)) {
            return ((Number) value).longValue();
        } else if (type == Integer.class && value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        } else if (type == BigDecimal.class && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        } else if (type == String.class && value != null && !(value instanceof String)) {
            return value.toString();
        } else if (type == Date.class && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static List<List<Object>> chunks(List<?> ids) {
        List<List<Object>> chunks = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += CHUNK) {
            chunks.add(new ArrayList<>(ids.subList(i, Math.min(ids.size(), i + CHUNK))));
        }
        return chunks;
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }
}
