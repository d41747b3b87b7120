/*
 * Each method builds an OrmQuery for the entity and asks it for ids or selected rows. The exists
 * checks and queryOne ask for one row, and the list queries pass -1 as the row count.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.QueryServiceHelper}: ORM queries on
 * the stand-in store (see {@link OrmQuery} for select lists, paths, filters and order).
 */
public class QueryServiceHelper {

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return OrmQuery.of(entityName).ids(filters, orderBy, top);
    }

    public static boolean exists(String entityName, Object pk) {
        if (pk == null) {
            return false;
        }
        return !OrmQuery.of(entityName).ids(new QFilter[] {new QFilter("id", "=", pk)}, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmQuery.of(entityName).ids(filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmQuery.of(entityName).select(selectFields, filters, orderBy, -1).toDataSet(algoKey);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmQuery.of(entityName).select(selectFields, filters, null, 1).toCollection(entityName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmQuery.of(entityName).select(selectFields, filters, orderBy, -1).toCollection(entityName);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmQuery.of(entityName).select(selectFields, filters, orderBy, -1).toCollection(entityName);
    }
}
