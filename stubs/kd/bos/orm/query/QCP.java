package kd.bos.orm.query;

/**
 * Stand-in for the host platform's {@code kd.bos.orm.query.QCP}: the compare operators of a
 * {@link QFilter}, as the SQL-like strings the code also passes directly ("=", "in", ...).
 */
public class QCP {
    public static String equals = "=";
    public static String in = "in";
    public static String is_null = "is null";
    public static String large_than = ">";
    public static String large_than_or_equals = ">=";
    public static String less_equals = "<=";
    public static String less_than_or_equals = "<=";
    public static String like = "like";
    public static String not_equals = "!=";
    public static String not_in = "not in";
}
