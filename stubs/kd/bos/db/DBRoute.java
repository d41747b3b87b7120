package kd.bos.db;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.db.DBRoute}: a database route. The stand-in has
 * one store, so every route leads to it and the route's name is not kept.
 */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
