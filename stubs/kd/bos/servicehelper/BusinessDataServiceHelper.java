/*
 * Each method forwards to OrmStore.load, either by primary keys through the entity type or by
 * filters with an order and a row count. The single-row variants keep the first object found, or
 * give null when nothing matches.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.BusinessDataServiceHelper}: whole
 * DynamicObjects from the stand-in store (see {@link OrmStore}). The select list only names what
 * the caller needs; the stand-in always loads every field. Nothing is cached, so the "FromCache"
 * variants read the store as well.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] objects = OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(pk));
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = OrmStore.load(entityName, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.load(type, Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmStore.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return OrmStore.load(entityName, filters, orderBy, top);
    }
}
