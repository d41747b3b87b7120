/*
 * Runs SQL on the one connection from Store and holds a query result as column labels, JDBC type
 * codes and rows. Each statement runs while holding the lock on Store.class, so statements from
 * several threads do not overlap on that connection. query, update and batch each strip trailing
 * semicolons, bind parameters in order through param, and wrap any SQLException in an
 * IllegalStateException that carries the SQL. toDataSet maps each JDBC type to a DataSet type, and
 * types it does not list become strings.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Part of the stand-in for the host platform (not a host class): runs SQL on the {@link Store}
 * and holds a result as column names, JDBC types and rows. Parameters are converted the way the
 * host's database layer stores them: {@link SqlParameter} gives its value, Boolean '1'/'0', a
 * character a string, a date a timestamp, a DynamicObject its id. Timestamps read come back as
 * {@link Date}.
 */
public final class SqlRows {

    private final String[] names;
    private final int[] sqlTypes;
    private final List<Object[]> rows;

    private SqlRows(String[] names, int[] sqlTypes, List<Object[]> rows) {
        this.names = names;
        this.sqlTypes = sqlTypes;
        this.rows = rows;
    }

    public String[] getNames() {
        return names;
    }

    public int[] getSqlTypes() {
        return sqlTypes;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** Runs a query; column names are the labels in lower case unless quoted labels are kept. */
    public static SqlRows query(String sql, List<?> params, boolean lowerCaseNames) {
        Connection conn = Store.connection();
        synchronized (Store.class) {
            try (PreparedStatement statement = conn.prepareStatement(trim(sql))) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int count = meta.getColumnCount();
                    String[] names = new String[count];
                    int[] types = new int[count];
                    for (int i = 0; i < count; i++) {
                        String label = meta.getColumnLabel(i + 1);
                        names[i] = lowerCaseNames ? label.toLowerCase(Locale.ROOT) : label;
                        types[i] = meta.getColumnType(i + 1);
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[count];
                        for (int i = 0; i < count; i++) {
                            row[i] = value(rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                    return new SqlRows(names, types, rows);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    /** Runs one statement; returns the update count. */
    public static int update(String sql, List<?> params) {
        Connection conn = Store.connection();
        synchronized (Store.class) {
            try (PreparedStatement statement = conn.prepareStatement(trim(sql))) {
                bind(statement, params);
                statement.execute();
                return Math.max(statement.getUpdateCount(), 0);
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    /** Runs one statement once per parameter row. */
    public static int[] batch(String sql, List<Object[]> paramRows) {
        Connection conn = Store.connection();
        synchronized (Store.class) {
            try (PreparedStatement statement = conn.prepareStatement(trim(sql))) {
                for (Object[] params : paramRows) {
                    bind(statement, java.util.Arrays.asList(params));
                    statement.addBatch();
                }
                return statement.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    /** The result as a DataSet of the DataSet engine. */
    public DataSet toDataSet(String algoKey) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], dataType(sqlTypes[i]));
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** A value as the store takes it. */
    public static Object param(Object value) {
        if (value instanceof SqlParameter) {
            value = ((SqlParameter) value).getValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return value;
    }

    private static Object value(Object value) {
        if (value instanceof Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static void bind(PreparedStatement statement, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, param(params.get(i)));
        }
    }

    /** Host SQL may end in ';'. */
    private static String trim(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }
}
