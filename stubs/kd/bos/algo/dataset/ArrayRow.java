package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Values;

/** Part of the stand-in for the host platform's DataSet engine: a row over an array of values. */
class ArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    @Override
    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    @Override
    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public Integer getInteger(String name) {
        return Values.toInteger(get(name));
    }

    @Override
    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    @Override
    public String getString(String name) {
        return Values.toStr(get(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
