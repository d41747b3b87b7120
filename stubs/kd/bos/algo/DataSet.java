package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.DataSet}: a set of rows with a RowMeta,
 * read once through {@code hasNext/next}, {@code iterator()} or for-each. The in-memory
 * implementation is {@link MemDataSet}; {@link Algo} creates sets.
 */
public interface DataSet extends Iterable<Row> {
    Iterator<Row> iterator();
    boolean hasNext();
    boolean isEmpty();
    int count(String field, boolean unused);
    DataSet addField(String expr, String name);
    DataSet addFields(String[] exprs, String[] names);
    DataSet addNullField(String... names);
    DataSet copy();
    DataSet distinct();
    DataSet executeSql(String sql);
    DataSet filter(String condition);
    DataSet orderBy(String[] items);
    DataSet removeFields(String... names);
    DataSet select(String items);
    DataSet select(String... items);
    DataSet union(DataSet other);
    DataSet union(DataSet... others);
    DataSet[] splitByFilter(String[] filters, boolean addOther);
    GroupbyDataSet groupBy();
    GroupbyDataSet groupBy(String[] keys);
    JoinDataSet join(DataSet other);
    JoinDataSet join(DataSet other, JoinType type);
    JoinDataSet leftJoin(DataSet other);
    JoinDataSet rightJoin(DataSet other);
    Row next();
    RowMeta getRowMeta();
    void close();
}
