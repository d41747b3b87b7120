package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.expr.RowScope;
import kd.bos.algo.expr.SelectItem;
import kd.bos.algo.expr.Values;

/**
 * Part of the stand-in for the host platform's DataSet engine: select items evaluated over the
 * rows of one RowMeta, optionally after all the source columns (addField). A bare column name is
 * copied as it is; a computed value is converted to the numeric type worked out for its column.
 */
final class Projection {

    private final int keep;
    private final SelectItem[] items;
    private final int[] direct;
    private final DataType[] types;
    private final RowScope scope;
    private final RowMeta result;

    Projection(RowMeta source, boolean keepAll, List<SelectItem> items) {
        this.keep = keepAll ? source.getFieldCount() : 0;
        this.items = items.toArray(new SelectItem[0]);
        this.direct = new int[this.items.length];
        this.types = new DataType[this.items.length];
        this.scope = new RowScope(source);
        Field[] fields = new Field[keep + this.items.length];
        System.arraycopy(source.getFields(), 0, fields, 0, keep);
        for (int i = 0; i < this.items.length; i++) {
            SelectItem item = this.items[i];
            String column = item.getExpr().columnName();
            direct[i] = column == null ? -1 : source.getFieldIndex(column);
            types[i] = column == null ? item.getExpr().type(scope) : source.getDataType(direct[i]);
            fields[keep + i] = new Field(item.getName(), types[i]);
        }
        this.result = new RowMeta(fields);
    }

    RowMeta getResult() {
        return result;
    }

    Object[] apply(Object[] row) {
        Object[] out = new Object[result.getFieldCount()];
        System.arraycopy(row, 0, out, 0, keep);
        for (int i = 0; i < items.length; i++) {
            out[keep + i] = direct[i] >= 0 ? row[direct[i]]
                    : Values.coerce(items[i].getExpr().eval(scope.with(row)), types[i]);
        }
        return out;
    }

    List<Object[]> applyAll(List<Object[]> rows) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(apply(row));
        }
        return out;
    }
}
