package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * Part of the stand-in for the host platform's DataSet engine ({@code kd.bos.algo}): value rules
 * shared by the expression engine, rows, grouping and joins. Getters convert leniently; numbers
 * compare by value across Integer, Long and BigDecimal; {@link #key} gives a value that is equal
 * for numbers of equal value, for use in hash keys.
 */
public final class Values {

    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return new BigDecimal(v.toString().trim()).intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** Boolean as is; "1"/"true" and "0"/"false" strings; a number other than 0 is true. */
    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException("not a date: " + v);
    }

    static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /**
     * Orders two non-null values: numbers by value, strings with compareTo, booleans false first,
     * dates by time. A number against a string compares by value when the string is a number.
     */
    public static int compare(Object a, Object b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                // not a number: fall back to the text
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Sort order with nulls first. */
    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** A stand-in for v in hash keys: numbers of equal value give equal keys. */
    public static Object key(Object v) {
        if (isIntegral(v)) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            if (d.signum() == 0) {
                return 0L;
            }
            d = d.stripTrailingZeros();
            if (d.scale() <= 0 && d.precision() - d.scale() <= 18) {
                return d.longValueExact();
            }
            return d;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    // ---- arithmetic: null passes through; BigDecimal if any operand is decimal, Long if any is
    // Long, else Integer; division is always BigDecimal and x/0 gives null

    public static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return toStr(a) + toStr(b);
        }
        if (op == '/') {
            BigDecimal divisor = toBigDecimal(b);
            return divisor.signum() == 0 ? null : toBigDecimal(a).divide(divisor, MathContext.DECIMAL128);
        }
        if (isIntegral(a) && isIntegral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case '+': r = x + y; break;
                case '-': r = x - y; break;
                case '*': r = x * y; break;
                default:
                    if (y == 0) {
                        return null;
                    }
                    r = x % y;
            }
            return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
        }
        BigDecimal x = toBigDecimal(a);
        BigDecimal y = toBigDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    public static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (v instanceof Long) {
            return -(Long) v;
        }
        return toBigDecimal(v).negate();
    }

    // ---- types

    public static boolean isNumeric(DataType t) {
        return DataType.IntegerType.equals(t) || DataType.LongType.equals(t) || DataType.BigDecimalType.equals(t)
                || DataType.DoubleType.equals(t);
    }

    /** The type of a + b, a - b... as {@link #arith} computes it. */
    public static DataType arithType(char op, DataType a, DataType b) {
        if (op == '+' && (DataType.StringType.equals(a) || DataType.StringType.equals(b))) {
            return DataType.StringType;
        }
        if (op == '/' || DataType.BigDecimalType.equals(a) || DataType.BigDecimalType.equals(b)
                || DataType.DoubleType.equals(a) || DataType.DoubleType.equals(b)) {
            return DataType.BigDecimalType;
        }
        if (DataType.LongType.equals(a) || DataType.LongType.equals(b)) {
            return DataType.LongType;
        }
        if (DataType.IntegerType.equals(a) && DataType.IntegerType.equals(b)) {
            return DataType.IntegerType;
        }
        return DataType.NullType.equals(a) ? b : DataType.NullType.equals(b) ? a : DataType.BigDecimalType;
    }

    /** The wider of two branch types: numbers widen, a null type gives way to the other. */
    public static DataType wider(DataType a, DataType b) {
        if (DataType.NullType.equals(a)) {
            return b;
        }
        if (DataType.NullType.equals(b) || a.equals(b)) {
            return a;
        }
        if (isNumeric(a) && isNumeric(b)) {
            return arithType('+', a, b);
        }
        return a;
    }

    /** The type of sum(x): Long for whole numbers, else BigDecimal. */
    public static DataType sumType(DataType t) {
        return DataType.IntegerType.equals(t) || DataType.LongType.equals(t) ? DataType.LongType : DataType.BigDecimalType;
    }

    /** A number converted to the numeric type t; anything else is returned as it is. */
    public static Object coerce(Object v, DataType t) {
        if (!(v instanceof Number)) {
            return v;
        }
        if (DataType.LongType.equals(t)) {
            return toLong(v);
        }
        if (DataType.IntegerType.equals(t)) {
            return toInteger(v);
        }
        if (DataType.BigDecimalType.equals(t)) {
            return toBigDecimal(v);
        }
        return v;
    }

    /** The type of a value as the engine reports it. */
    public static DataType typeOf(Object v) {
        if (v == null) {
            return DataType.NullType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
