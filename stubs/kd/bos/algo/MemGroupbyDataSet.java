package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.RowScope;
import kd.bos.algo.expr.Values;

/**
 * Part of the stand-in for the host platform's DataSet engine: a grouping being built. Every
 * aggregate method adds itself and returns this same object. {@code finish()} gives one row per
 * group in order of first appearance (keys compare numbers by value; nulls group together): the
 * keys, then one column per aggregate in call order. With no keys all rows form one group (no
 * row when there are none).
 * <ul>
 * <li>{@code sum(f)} / {@code sum(expr, alias)}: nulls skipped, null when all are null; Long for
 * whole numbers, else BigDecimal;</li>
 * <li>{@code count(alias)}: the row count (Long);</li>
 * <li>{@code countDistinct(fields, alias)}: the number of distinct non-null value combinations
 * (Long);</li>
 * <li>{@code maxP(field, alias)}: the greatest non-null value;</li>
 * <li>{@code groupConcat(field)}: the non-null texts joined with ",".</li>
 * </ul>
 */
final class MemGroupbyDataSet implements GroupbyDataSet {

    private enum Kind { SUM, COUNT, COUNT_DISTINCT, MAX, CONCAT }

    private static final class Aggregate {
        final Kind kind;
        final Expr[] args;
        final String name;

        Aggregate(Kind kind, String[] args, String name) {
            this.kind = kind;
            this.args = new Expr[args.length];
            for (int i = 0; i < args.length; i++) {
                this.args[i] = Expr.parse(args[i]);
            }
            this.name = name;
        }
    }

    private final MemDataSet source;
    private final String[] keys;
    private final List<Aggregate> aggregates = new ArrayList<>();

    MemGroupbyDataSet(MemDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    @Override
    public GroupbyDataSet sum(String expr, String alias) {
        aggregates.add(new Aggregate(Kind.SUM, new String[] {expr}, alias));
        return this;
    }

    @Override
    public GroupbyDataSet count(String alias) {
        aggregates.add(new Aggregate(Kind.COUNT, new String[0], alias));
        return this;
    }

    @Override
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        aggregates.add(new Aggregate(Kind.COUNT_DISTINCT, fields, alias));
        return this;
    }

    @Override
    public GroupbyDataSet maxP(String field, String alias) {
        aggregates.add(new Aggregate(Kind.MAX, new String[] {field}, alias));
        return this;
    }

    @Override
    public GroupbyDataSet groupConcat(String field) {
        aggregates.add(new Aggregate(Kind.CONCAT, new String[] {field}, field));
        return this;
    }

    @Override
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        RowScope scope = new RowScope(meta);
        int[] keyIndexes = new int[keys.length];
        Field[] fields = new Field[keys.length + aggregates.size()];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = meta.getFieldIndex(keys[i]);
            fields[i] = new Field(keys[i], meta.getDataType(keyIndexes[i]));
        }
        for (int i = 0; i < aggregates.size(); i++) {
            Aggregate a = aggregates.get(i);
            DataType type;
            switch (a.kind) {
                case SUM:
                    type = Values.sumType(a.args[0].type(scope));
                    break;
                case MAX:
                    type = a.args[0].type(scope);
                    break;
                case CONCAT:
                    type = DataType.StringType;
                    break;
                default:
                    type = DataType.LongType;
            }
            fields[keys.length + i] = new Field(a.name, type);
        }

        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            Object[] keyValues = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyValues[i] = row[keyIndexes[i]];
            }
            groups.computeIfAbsent(MemDataSet.key(keyValues), k -> new ArrayList<>()).add(row);
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = group.get(0)[keyIndexes[i]];
            }
            for (int i = 0; i < aggregates.size(); i++) {
                values[keys.length + i] = aggregate(aggregates.get(i), group, scope, fields[keys.length + i].getDataType());
            }
            out.add(values);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Object aggregate(Aggregate a, List<Object[]> group, RowScope scope, DataType type) {
        switch (a.kind) {
            case SUM:
                return sum(group, a.args[0], scope, type);
            case COUNT:
                return (long) group.size();
            case COUNT_DISTINCT:
                Set<List<Object>> seen = new HashSet<>();
                for (Object[] row : group) {
                    Object[] values = new Object[a.args.length];
                    boolean hasNull = false;
                    for (int i = 0; i < values.length; i++) {
                        values[i] = a.args[i].eval(scope.with(row));
                        hasNull |= values[i] == null;
                    }
                    if (!hasNull) {
                        seen.add(MemDataSet.key(values));
                    }
                }
                return (long) seen.size();
            case MAX:
                Object max = null;
                for (Object[] row : group) {
                    Object v = a.args[0].eval(scope.with(row));
                    if (v != null && (max == null || Values.compare(v, max) > 0)) {
                        max = v;
                    }
                }
                return max;
            default:
                StringBuilder sb = new StringBuilder();
                for (Object[] row : group) {
                    Object v = a.args[0].eval(scope.with(row));
                    if (v != null) {
                        sb.append(sb.length() == 0 ? "" : ",").append(Values.toStr(v));
                    }
                }
                return sb.toString();
        }
    }

    /** The sum of expr over the rows, as the given type; null when every value is null. */
    static Object sum(List<Object[]> rows, Expr expr, RowScope scope, DataType type) {
        BigDecimal total = null;
        for (Object[] row : rows) {
            Object v = expr.eval(scope.with(row));
            if (v != null) {
                total = total == null ? Values.toBigDecimal(v) : total.add(Values.toBigDecimal(v));
            }
        }
        return Values.coerce(total, type);
    }
}
