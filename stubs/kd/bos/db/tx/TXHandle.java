package kd.bos.db.tx;

import kd.bos.db.Store;

/**
 * Stand-in for the host platform's {@code kd.bos.db.tx.TXHandle}: see {@link TX}. Closing (or
 * committing) the handle that began the transaction ends it, by a commit unless it was marked for
 * rollback.
 */
public class TXHandle implements AutoCloseable {

    enum Kind { OWNER, JOINED, NONE }

    private final Kind kind;
    private boolean ended;

    TXHandle(Kind kind) {
        this.kind = kind;
    }

    public void close() {
        end();
    }

    public void commit() {
        end();
    }

    public void markRollback() {
        if (kind != Kind.NONE && !ended) {
            Store.markRollbackOnly();
        }
    }

    private void end() {
        if (!ended) {
            ended = true;
            if (kind == Kind.OWNER) {
                Store.endTransaction();
            }
        }
    }
}
