package kd.bos.servicehelper;

import kd.bos.db.Store;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.DBServiceHelper}: new ids from the
 * store's one counter.
 */
public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
