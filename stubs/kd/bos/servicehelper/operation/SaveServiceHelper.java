package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.operation.SaveServiceHelper}: writes
 * DynamicObjects with their entries to the stand-in store (see {@link OrmStore}); new objects get
 * ids. Returns the saved objects.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return OrmStore.save(null, objects);
    }

    public static Object[] save(MainEntityType type, DynamicObject[] objects) {
        return OrmStore.save(type, objects);
    }

    public static void update(DynamicObject object) {
        OrmStore.save(null, new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        OrmStore.save(null, objects);
    }
}
