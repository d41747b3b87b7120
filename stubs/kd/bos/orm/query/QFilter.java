package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlRows;

/**
 * Stand-in for the host platform's {@code kd.bos.orm.query.QFilter}: a condition on a property
 * path of an entity ({@code "material.number"}, {@code "entryentity.qty"}), or an expression
 * ({@link #of}).
 * <ul>
 * <li>Operators: {@code = == != <> > >= < <= in, not in, like, not like, is null, is not null}
 * (the {@link QCP} constants are these strings).</li>
 * <li>Values: a single value, a collection or an array. {@code in} / {@code not in} take any of
 * them (a single value is a one-element list; an empty list matches nothing / everything);
 * {@code =} / {@code !=} with a collection or array act as {@code in} / {@code not in}, with null
 * as {@code is null} / {@code is not null}. Booleans compare as '1'/'0', a DynamicObject by its
 * id; numbers and text are converted to the property's type.</li>
 * <li>{@link #and} and {@link #or} change this filter and return it: the filter so far becomes the
 * left operand, so {@code a.or(b).and(c)} is {@code (a OR b) AND c}.</li>
 * </ul>
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = null;
        this.expressionParams = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.expressionParams = params == null ? new Object[0] : params;
    }

    /** A filter given as an expression on property paths, with '?' placeholders for the values. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The SQL condition, with its values appended to params. */
    String toSql(OrmQuery query, List<Object> params) {
        String sql = expression != null ? expressionSql(query, params) : conditionSql(query, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(query, params) + ")";
        }
        return sql;
    }

    private String expressionSql(OrmQuery query, List<Object> params) {
        params.addAll(Arrays.asList(expressionParams));
        return query.expression(expression);
    }

    private String conditionSql(OrmQuery query, List<Object> params) {
        OrmQuery.Column column = query.column(property);
        String op = normalize(cp);
        boolean many = value instanceof Collection || value != null && value.getClass().isArray();
        if ("=".equals(op) && many) {
            op = "in";
        } else if ("<>".equals(op) && many) {
            op = "not in";
        } else if ("=".equals(op) && value == null) {
            op = "is null";
        } else if ("<>".equals(op) && value == null) {
            op = "is not null";
        }
        switch (op) {
            case "is null":
                return column.sql + " IS NULL";
            case "is not null":
                return column.sql + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(column.sql).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(adapt(values.get(i), column.type));
                }
                return sql.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(value == null ? null : value.toString());
                return column.sql + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
            default:
                params.add(adapt(value, column.type));
                return column.sql + " " + op + " ?";
        }
    }

    private static String normalize(String cp) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "=":
            case "==":
                return "=";
            case "!=":
            case "<>":
                return "<>";
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return op;
            default:
                throw new IllegalArgumentException("Unknown QFilter operator: " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /** A value converted to the type of the property it is compared with. */
    private static Object adapt(Object value, Class<?> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || type == null) {
            return SqlRows.param(value);
        }
        if (type == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0 ? "1" : "0";
            }
            String text = value.toString().trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text) ? "1" : "0";
        }
        if (type == String.class && (value instanceof Number || value instanceof Character)) {
            return value.toString();
        }
        if ((type == Long.class || type == Integer.class || type == BigDecimal.class) && value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if (type == Date.class && value instanceof Number) {
            return new java.sql.Timestamp(((Number) value).longValue());
        }
        return SqlRows.param(value);
    }

    @Override
    public String toString() {
        String text;
        if (expression != null) {
            text = expression + (expressionParams.length == 0 ? "" : " " + Arrays.toString(expressionParams));
        } else {
            Object shown = value != null && value.getClass().isArray() ? values(value) : value;
            text = property + " " + cp + " " + (shown instanceof String ? "'" + shown + "'" : shown);
        }
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return text;
    }
}
