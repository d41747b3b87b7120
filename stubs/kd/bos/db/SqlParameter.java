package kd.bos.db;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.db.SqlParameter}: a named, typed value bound to
 * the next '?' of a statement.
 */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    /** The store takes the value as it is; name and type are not kept. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
