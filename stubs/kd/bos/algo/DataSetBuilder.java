package kd.bos.algo;

/** Stand-in for the host platform's {@code kd.bos.algo.DataSetBuilder}: collects rows for a DataSet. */
public interface DataSetBuilder {
    DataSet build();
    DataSetBuilder append(Object[] values);
    DataSetBuilder append(Row row);
}
