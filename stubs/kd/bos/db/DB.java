package kd.bos.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform's {@code kd.bos.db.DB}: raw SQL on the one {@link Store}, the
 * same database the ORM reads and writes. The route is ignored. Parameters may be plain values or
 * {@link SqlParameter}s (see {@link SqlRows#param(Object)}); result columns are named in lower
 * case. Ids come from the store's counter.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        SqlRows.update(sql, Collections.emptyList());
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        SqlRows.update(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlRows.batch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlRows.query(sql, Collections.emptyList(), true).toDataSet(algoKey);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlRows.query(sql, params == null ? Collections.emptyList() : Arrays.asList(params), true).toDataSet(algoKey);
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }
}
