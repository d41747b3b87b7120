package kd.bos.db.tx;

import kd.bos.db.Store;

/**
 * Stand-in for the host platform's {@code kd.bos.db.tx.TX}. The store has one connection, so
 * there is at most one transaction: {@link #required()} and {@link #requiresNew()} begin it when
 * none is open and otherwise join the open one; {@link #notSupported()} runs on as it is (writes
 * commit at once outside a transaction). The handle that began the transaction ends it on
 * commit or close, with a rollback when any handle of it was marked for rollback.
 */
public class TX {

    public static TXHandle notSupported() {
        return new TXHandle(TXHandle.Kind.NONE);
    }

    public static TXHandle required() {
        return new TXHandle(Store.beginTransaction() ? TXHandle.Kind.OWNER : TXHandle.Kind.JOINED);
    }

    public static TXHandle requiresNew() {
        return required();
    }
}
