package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.expr.Values;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.RowX}: a mutable row read and written by
 * index. The getters convert leniently, as {@code Row}'s do.
 */
public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public Object get(int index) {
        return values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    /** The values themselves, not a copy. */
    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
