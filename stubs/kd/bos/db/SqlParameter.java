package kd.bos.db;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.db.SqlParameter}: a named, typed value bound to
 * the next '?' of a statement.
 */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + dbType + ")=" + value;
    }
}
