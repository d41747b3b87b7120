/*
 * Builds in-memory DataSets from row arrays, cloning each array as stored; build() copies the
 * builder's list, so later appends leave built sets unchanged.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.Algo}: makes in-memory DataSets. Values are
 * kept exactly as given (the arrays are copied, not converted).
 */
public abstract class Algo {

    public static Algo create(String key) {
        return new Algo() {
        };
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new MemDataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                list.add(values.clone());
                return this;
            }

            @Override
            public DataSetBuilder append(Row row) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                list.add(values);
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, new ArrayList<>(list));
            }
        };
    }
}
