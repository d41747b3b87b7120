package kd.bos.id;

import kd.bos.db.Store;

/**
 * Stand-in for the host platform's {@code kd.bos.id.IDService}: new ids from the store's one
 * counter.
 */
public class IDService {

    private static final IDService INSTANCE = new IDService();

    public long genLongId() {
        return Store.nextId();
    }

    public static IDService get() {
        return INSTANCE;
    }
}
