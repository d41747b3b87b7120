package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Values;

/**
 * Part of the stand-in for the host platform's AlgoX: a step of a job. Its RowMeta is worked out
 * when it is built; its rows are computed when first asked for (during commit) and kept. The
 * relational steps apply the DataSet engine's operation (applied to an empty set for the RowMeta).
 * {@code reduceGroup} and {@code map} set the function's {@code sourceRowMeta} at once and give the
 * function fresh RowX copies: groups in order of first appearance, rows in input order; without
 * groupBy, one call with all rows, even none.
 */
class MemDataSetX implements DataSetX {

    final MemJobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> compute;
    private List<Object[]> rows;

    MemDataSetX(MemJobSession session, RowMeta rowMeta, Supplier<List<Object[]>> compute) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.compute = compute;
    }

    /** The step's rows, computed once. */
    List<Object[]> rows() {
        if (rows == null) {
            rows = compute.get();
        }
        return rows;
    }

    DataSet dataSet() {
        return new MemDataSet(rowMeta, rows());
    }

    private static List<Object[]> rowsOf(DataSet ds) {
        return ((MemDataSet) ds).rows();
    }

    private DataSetX derive(UnaryOperator<DataSet> op) {
        RowMeta meta = op.apply(new MemDataSet(rowMeta, Collections.emptyList())).getRowMeta();
        return new MemDataSetX(session, meta, () -> rowsOf(op.apply(dataSet())));
    }

    private DataSetX derive(MemDataSetX other, BinaryOperator<DataSet> op) {
        RowMeta meta = op.apply(new MemDataSet(rowMeta, Collections.emptyList()),
                new MemDataSet(other.rowMeta, Collections.emptyList())).getRowMeta();
        return new MemDataSetX(session, meta, () -> rowsOf(op.apply(dataSet(), other.dataSet())));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSetX filter(String condition) {
        return derive(ds -> ds.filter(condition));
    }

    @Override
    public DataSetX select(String... items) {
        return derive(ds -> ds.select(items));
    }

    @Override
    public DataSetX orderBy(String[] items) {
        return derive(ds -> ds.orderBy(items));
    }

    @Override
    public DataSetX union(DataSetX other) {
        return derive((MemDataSetX) other, DataSet::union);
    }

    /** Appends constant columns of the declared types. */
    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        int width = rowMeta.getFieldCount();
        return new MemDataSetX(session, new RowMeta(all), () -> {
            List<Object[]> out = new ArrayList<>(rows().size());
            for (Object[] row : rows()) {
                Object[] extended = Arrays.copyOf(row, all.length);
                System.arraycopy(values, 0, extended, width, fields.length);
                out.add(extended);
            }
            return out;
        });
    }

    @Override
    public GroupedDataSetX groupBy(String... keys) {
        return new Grouped(this, keys, new String[0]);
    }

    @Override
    public JoinDataSetX join(DataSetX other) {
        return new Join(this, (MemDataSetX) other, JoinType.INNER);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX other) {
        return new Join(this, (MemDataSetX) other, JoinType.LEFT);
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduce(this, new String[0], function);
    }

    @Override
    public DataSetX map(MapFunction function) {
        function.sourceRowMeta = rowMeta;
        RowMeta resultMeta = function.getResultRowMeta();
        return new MemDataSetX(session, resultMeta, () -> {
            List<Object[]> out = new ArrayList<>(rows().size());
            for (Object[] row : rows()) {
                RowX result = function.map(new RowX(row.clone()));
                if (result != null) {
                    out.add(laidOut(result, resultMeta));
                }
            }
            return out;
        });
    }

    @Override
    public void output(Output output) {
        session.register(this, output);
    }

    private static DataSetX reduce(MemDataSetX source, String[] keys, GroupReduceFunction function) {
        function.sourceRowMeta = source.rowMeta;
        int[] keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = source.rowMeta.getFieldIndex(keys[i]);
        }
        RowMeta resultMeta = function.getResultRowMeta();
        return new MemDataSetX(source.session, resultMeta, () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            if (keys.length == 0) {
                groups.put(Collections.emptyList(), new ArrayList<>());
            }
            for (Object[] row : source.rows()) {
                Object[] key = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    key[i] = Values.key(row[keyIndexes[i]]);
                }
                groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, row -> out.add(laidOut(row, resultMeta)));
            }
            return out;
        });
    }

    /** A copy of an emitted row's values, as wide as the step's RowMeta. */
    private static Object[] laidOut(RowX row, RowMeta meta) {
        Object[] values = row.values();
        return meta == null || values.length == meta.getFieldCount() ? values.clone() : Arrays.copyOf(values, meta.getFieldCount());
    }

    /** groupBy(keys): as a step, the keys plus one column per sum; or the input of reduceGroup. */
    private static final class Grouped extends MemDataSetX implements GroupedDataSetX {

        private final MemDataSetX source;
        private final String[] keys;
        private final String[] sums;

        Grouped(MemDataSetX source, String[] keys, String[] sums) {
            super(source.session, groupMeta(source, keys, sums), () -> rowsOf(group(source.dataSet(), keys, sums)));
            this.source = source;
            this.keys = keys;
            this.sums = sums;
        }

        private static RowMeta groupMeta(MemDataSetX source, String[] keys, String[] sums) {
            return group(new MemDataSet(source.rowMeta, Collections.emptyList()), keys, sums).getRowMeta();
        }

        private static DataSet group(DataSet ds, String[] keys, String[] sums) {
            GroupbyDataSet grouped = ds.groupBy(keys);
            for (String sum : sums) {
                grouped.sum(sum);
            }
            return grouped.finish();
        }

        @Override
        public GroupedDataSetX sum(String field) {
            String[] more = Arrays.copyOf(sums, sums.length + 1);
            more[sums.length] = field;
            return new Grouped(source, keys, more);
        }

        @Override
        public DataSetX reduceGroup(GroupReduceFunction function) {
            return reduce(source, keys, function);
        }
    }

    private static final class Join implements JoinDataSetX {

        private final MemDataSetX left;
        private final MemDataSetX right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();

        Join(MemDataSetX left, MemDataSetX right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSetX on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public DataSetX select(String[] leftItems, String[] rightItems) {
            List<String[]> pairs = new ArrayList<>(on);
            return left.derive(right, (l, r) -> {
                JoinDataSet join = l.join(r, type);
                for (String[] pair : pairs) {
                    join.on(pair[0], pair[1]);
                }
                return join.select(leftItems, rightItems).finish();
            });
        }
    }
}
