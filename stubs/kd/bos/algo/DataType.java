package kd.bos.algo;

import java.io.Serializable;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.DataType}: the kind of a column. Types are
 * equal by kind, so {@code createBigDecimalType(5)} equals {@code BigDecimalType}.
 */
public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");
    public static final DataType TimestampType = new DataType("Timestamp");
    /** Not a host member: the type of a column that holds only nulls (addNullField, a null literal). */
    public static final DataType NullType = new DataType("Null");

    private final String kind;

    private DataType(String kind) {
        this.kind = kind;
    }

    public static DataType createBigDecimalType(int scale) {
        return new DataType(BigDecimalType.kind);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).kind.equals(kind);
    }

    @Override
    public int hashCode() {
        return kind.hashCode();
    }

    @Override
    public String toString() {
        return kind;
    }
}
