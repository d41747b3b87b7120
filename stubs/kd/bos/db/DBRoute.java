package kd.bos.db;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.db.DBRoute}: the name of a database route. The
 * stand-in has one store, so every route leads to it.
 */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
