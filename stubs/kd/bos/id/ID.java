package kd.bos.id;

import kd.bos.db.Store;

/**
 * Stand-in for the host platform's {@code kd.bos.id.ID}: new ids from the store's one counter.
 */
public class ID {

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }

    public static long genLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
