/*
 * Keeps rows as object arrays with their RowMeta and answers each column, row and SQL call by
 * building a new MemDataSet over a new or filtered list, so the source set's rows are never
 * changed. Expressions are parsed and evaluated through the Expr, RowScope and Values helpers, and
 * joins and groupings are handed to MemJoinDataSet and MemGroupbyDataSet, which read this set's
 * row list directly.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.OrderItem;
import kd.bos.algo.expr.RowScope;
import kd.bos.algo.expr.SelectItem;
import kd.bos.algo.expr.SqlSelect;
import kd.bos.algo.expr.Values;

/**
 * Part of the stand-in for the host platform's DataSet engine: the in-memory DataSet. The rows are
 * an immutable list shared between copies; every operation reads all of them, whatever has been
 * read already. Only {@code hasNext/next/iterator/for-each} move this object's own cursor, and
 * {@code copy()} gives a new object with a fresh cursor. {@code isEmpty()} tells whether any row
 * is left to read and does not move the cursor.
 */
public final class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    /** A set over the given rows; the list and the arrays must not change afterwards. */
    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = Collections.unmodifiableList(rows);
    }

    /** All rows, whatever this set's cursor has read. */
    public List<Object[]> rows() {
        return rows;
    }

    /** The rows of any DataSet of this engine. */
    static List<Object[]> rowsOf(DataSet ds) {
        return ((MemDataSet) ds).rows;
    }

    private MemDataSet with(RowMeta meta, List<Object[]> newRows) {
        return new MemDataSet(meta, newRows);
    }

    // ---------------------------------------------------------------- reading

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return RowFactory.createRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /** The number of rows whose field is not null. */
    @Override
    public int count(String field, boolean unused) {
        int index = rowMeta.getFieldIndex(field);
        int n = 0;
        for (Object[] row : rows) {
            if (row[index] != null) {
                n++;
            }
        }
        return n;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return with(rowMeta, rows);
    }

    /**
     * The body is empty, so the rows stay readable after close, whereas the platform's DataSet
     * frees its resources when closed.
     */
    @Override
    public void close() {
    }

    // ---------------------------------------------------------------- columns

    @Override
    public DataSet select(String items) {
        return project(false, SelectItem.parseList(items));
    }

    @Override
    public DataSet select(String... items) {
        List<SelectItem> list = new ArrayList<>();
        for (String item : items) {
            list.addAll(SelectItem.parseList(item));
        }
        return project(false, list);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[] {expr}, new String[] {name});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        List<SelectItem> list = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            list.add(SelectItem.of(Expr.parse(exprs[i]), names[i]));
        }
        return project(true, list);
    }

    private DataSet project(boolean keepAll, List<SelectItem> items) {
        Projection projection = new Projection(rowMeta, keepAll, items);
        return with(projection.getResult(), projection.applyAll(rows));
    }

    @Override
    public DataSet addNullField(String... names) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[rowMeta.getFieldCount() + i] = new Field(names[i], DataType.NullType);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(Arrays.copyOf(row, fields.length));
        }
        return with(new RowMeta(fields), out);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<String> removed = new HashSet<>();
        for (String name : names) {
            removed.add(name.toLowerCase(Locale.ROOT));
        }
        List<Field> fields = new ArrayList<>();
        List<Integer> kept = new ArrayList<>();
        Field[] all = rowMeta.getFields();
        for (int i = 0; i < all.length; i++) {
            if (!removed.contains(all[i].getName().toLowerCase(Locale.ROOT))) {
                fields.add(all[i]);
                kept.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[kept.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row[kept.get(i)];
            }
            out.add(values);
        }
        return with(new RowMeta(fields.toArray(new Field[0])), out);
    }

    // ---------------------------------------------------------------- rows

    @Override
    public DataSet filter(String condition) {
        Expr expr = Expr.parse(condition);
        RowScope scope = new RowScope(rowMeta);
        expr.type(scope);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (expr.test(scope.with(row))) {
                out.add(row);
            }
        }
        return with(rowMeta, out);
    }

    /** One set per filter; with {@code addOther}, a last set of the rows no filter took. */
    @Override
    public DataSet[] splitByFilter(String[] filters, boolean addOther) {
        DataSet[] out = new DataSet[filters.length + (addOther ? 1 : 0)];
        Set<Object[]> taken = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < filters.length; i++) {
            out[i] = filter(filters[i]);
            taken.addAll(rowsOf(out[i]));
        }
        if (addOther) {
            List<Object[]> other = new ArrayList<>();
            for (Object[] row : rows) {
                if (!taken.contains(row)) {
                    other.add(row);
                }
            }
            out[filters.length] = with(rowMeta, other);
        }
        return out;
    }

    /** Rows equal in every column (numbers by value) are kept once, the first time. */
    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row))) {
                out.add(row);
            }
        }
        return with(rowMeta, out);
    }

    /** Stable sort; items {@code "f"}, {@code "f asc"}, {@code "f desc"}; nulls first ascending. */
    @Override
    public DataSet orderBy(String[] items) {
        List<OrderItem> order = OrderItem.parseList(String.join(",", items));
        RowScope scope = new RowScope(rowMeta);
        List<Object[]> keyed = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] keys = new Object[order.size() + 1];
            for (int i = 0; i < order.size(); i++) {
                keys[i] = order.get(i).getExpr().eval(scope.with(row));
            }
            keys[order.size()] = row;
            keyed.add(keys);
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = Values.compareNullsFirst(a[i], b[i]);
                if (c != 0) {
                    return order.get(i).isDescending() ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] keys : keyed) {
            out.add((Object[]) keys[order.size()]);
        }
        return with(rowMeta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    /** By position: the result has this set's columns; nothing is checked or converted. */
    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        int width = rowMeta.getFieldCount();
        for (DataSet other : others) {
            for (Object[] row : rowsOf(other)) {
                out.add(row.length == width ? row : Arrays.copyOf(row, width));
            }
        }
        return with(rowMeta, out);
    }

    // ---------------------------------------------------------------- joins and groups

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new MemJoinDataSet(this, (MemDataSet) other, type == JoinType.LEFT ? MemJoinDataSet.LEFT : MemJoinDataSet.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new MemJoinDataSet(this, (MemDataSet) other, MemJoinDataSet.LEFT);
    }

    @Override
    public JoinDataSet rightJoin(DataSet other) {
        return new MemJoinDataSet(this, (MemDataSet) other, MemJoinDataSet.RIGHT);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new MemGroupbyDataSet(this, keys);
    }

    /**
     * {@code select item, ... [group by key, ...]}. With a group by (or a sum item) there is one
     * row per group in order of first appearance: {@code sum(x)} adds over the group, any other
     * item takes its value from the group's first row.
     */
    @Override
    public DataSet executeSql(String sql) {
        SqlSelect statement = SqlSelect.parse(sql);
        List<SelectItem> items = statement.getItems();
        boolean grouped = !statement.getGroupBy().isEmpty();
        for (SelectItem item : items) {
            grouped |= item.getExpr().isSum();
        }
        if (!grouped) {
            return project(false, items);
        }
        RowScope scope = new RowScope(rowMeta);
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i).getName(), items.get(i).getExpr().type(scope));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            scope.with(row);
            Object[] keys = new Object[statement.getGroupBy().size()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = statement.getGroupBy().get(i).eval(scope);
            }
            groups.computeIfAbsent(key(keys), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Expr expr = items.get(i).getExpr();
                if (expr.isSum()) {
                    values[i] = MemGroupbyDataSet.sum(group, expr.sumArgument(), scope, fields[i].getDataType());
                } else {
                    Object v = expr.eval(scope.with(group.get(0)));
                    values[i] = expr.columnName() != null ? v : Values.coerce(v, fields[i].getDataType());
                }
            }
            out.add(values);
        }
        return with(new RowMeta(fields), out);
    }

    /** A hash key of the values: numbers of equal value give equal keys. */
    static List<Object> key(Object[] values) {
        Object[] keys = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            keys[i] = Values.key(values[i]);
        }
        return Arrays.asList(keys);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(rowMeta.toString());
        for (Object[] row : rows) {
            sb.append('\n').append(Arrays.toString(row));
        }
        return sb.toString();
    }
}
