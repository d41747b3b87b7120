package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Scope;
import kd.bos.algo.expr.SelectItem;
import kd.bos.algo.expr.Values;

/**
 * Part of the stand-in for the host platform's DataSet engine: a join being built. {@code on}
 * pairs are ANDed and compare numbers by value; null keys match each other (BasicProdAlloc joins
 * its source type A rows, whose entryid is null, to their totals on entryid). An item of the left
 * select list looks a name up on the left row first, then on the right; an item of the right list
 * the other way round; a single list ({@code select(String...)}) is a left list. Output: left row
 * order, then right order within a left row; a LEFT join keeps unmatched left rows with the right
 * side null, a RIGHT join adds the unmatched right rows at the end with the left side null.
 */
final class MemJoinDataSet implements JoinDataSet {

    static final int INNER = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;

    private final MemDataSet left;
    private final MemDataSet right;
    private final int kind;
    private final List<String[]> on = new ArrayList<>();
    private final List<SelectItem> leftItems = new ArrayList<>();
    private final List<SelectItem> rightItems = new ArrayList<>();
    private boolean selected;

    MemJoinDataSet(MemDataSet left, MemDataSet right, int kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String... items) {
        return select(items, new String[0]);
    }

    @Override
    public JoinDataSet select(String[] leftList, String[] rightList) {
        selected = true;
        for (String item : leftList) {
            leftItems.addAll(SelectItem.parseList(item));
        }
        for (String item : rightList) {
            rightItems.addAll(SelectItem.parseList(item));
        }
        return this;
    }

    @Override
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (!selected) {
            select(lm.getFieldNames(), rm.getFieldNames());
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        List<Column> columns = new ArrayList<>();
        for (SelectItem item : leftItems) {
            columns.add(new Column(item, new PairScope(lm, rm, false)));
        }
        for (SelectItem item : rightItems) {
            columns.add(new Column(item, new PairScope(lm, rm, true)));
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = columns.get(i).field;
        }

        Map<List<Object>, List<Integer>> index = new HashMap<>();
        List<Object[]> rightRows = right.rows();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = key(rightRows.get(r), rk);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        boolean[] matched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> key = key(l, lk);
            List<Integer> partners = key == null ? Collections.emptyList() : index.getOrDefault(key, Collections.emptyList());
            for (int r : partners) {
                matched[r] = true;
                out.add(row(columns, l, rightRows.get(r)));
            }
            if (partners.isEmpty() && kind == LEFT) {
                out.add(row(columns, l, null));
            }
        }
        if (kind == RIGHT) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!matched[r]) {
                    out.add(row(columns, null, rightRows.get(r)));
                }
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static List<Object> key(Object[] row, int[] fields) {
        Object[] key = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            key[i] = row[fields[i]] == null ? null : Values.key(row[fields[i]]);
        }
        return Arrays.asList(key);
    }

    private static Object[] row(List<Column> columns, Object[] l, Object[] r) {
        Object[] out = new Object[columns.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = columns.get(i).value(l, r);
        }
        return out;
    }

    /** One output column: a bare name resolved to a side and index once, or an expression. */
    private static final class Column {
        final Field field;
        final Expr expr;
        final PairScope scope;
        final boolean fromRight;
        final int index;

        Column(SelectItem item, PairScope scope) {
            this.expr = item.getExpr();
            this.scope = scope;
            String name = expr.columnName();
            DataType type;
            if (name != null) {
                int i = scope.first().getFieldIndex(name, false);
                fromRight = (i >= 0) == scope.rightFirst;
                index = i >= 0 ? i : scope.second().getFieldIndex(name);
                type = (fromRight ? scope.rm : scope.lm).getDataType(index);
            } else {
                fromRight = false;
                index = -1;
                type = expr.type(scope);
            }
            this.field = new Field(item.getName(), type);
        }

        Object value(Object[] l, Object[] r) {
            if (index >= 0) {
                Object[] side = fromRight ? r : l;
                return side == null ? null : side[index];
            }
            return Values.coerce(expr.eval(scope.with(l, r)), field.getDataType());
        }
    }

    /** The scope of a left and a right row (either may be null), preferring one side. */
    private static final class PairScope implements Scope {
        final RowMeta lm;
        final RowMeta rm;
        final boolean rightFirst;
        Object[] l;
        Object[] r;

        PairScope(RowMeta lm, RowMeta rm, boolean rightFirst) {
            this.lm = lm;
            this.rm = rm;
            this.rightFirst = rightFirst;
        }

        RowMeta first() {
            return rightFirst ? rm : lm;
        }

        RowMeta second() {
            return rightFirst ? lm : rm;
        }

        PairScope with(Object[] l, Object[] r) {
            this.l = l;
            this.r = r;
            return this;
        }

        @Override
        public Object get(String name) {
            int i = first().getFieldIndex(name, false);
            Object[] side = i >= 0 == rightFirst ? r : l;
            if (i < 0) {
                i = second().getFieldIndex(name);
            }
            return side == null ? null : side[i];
        }

        @Override
        public DataType typeOf(String name) {
            int i = first().getFieldIndex(name, false);
            return i >= 0 ? first().getDataType(i) : second().getDataType(second().getFieldIndex(name));
        }
    }
}
