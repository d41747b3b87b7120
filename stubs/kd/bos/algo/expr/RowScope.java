package kd.bos.algo.expr;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * Part of the stand-in for the host platform's DataSet engine: the scope of one row laid out by a
 * RowMeta. {@link #with} points it at the next row's values, so one scope serves a whole pass.
 */
public final class RowScope implements Scope {

    private final RowMeta rowMeta;
    private Object[] values;

    public RowScope(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowScope with(Object[] values) {
        this.values = values;
        return this;
    }

    @Override
    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    @Override
    public DataType typeOf(String name) {
        return rowMeta.getDataType(rowMeta.getFieldIndex(name));
    }
}
