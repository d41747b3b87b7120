package kd.bos.servicehelper.operation;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.operation.DeleteServiceHelper}:
 * deletes the objects matching the filters with their entry rows; returns how many.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(entityName, filters);
    }
}
