package kd.bos.algo;

/** Stand-in for the host platform's {@code kd.bos.algo.GroupbyDataSet} (see {@link MemGroupbyDataSet}). */
public interface GroupbyDataSet {
    DataSet finish();
    GroupbyDataSet count(String alias);
    GroupbyDataSet countDistinct(String[] fields, String alias);
    GroupbyDataSet groupConcat(String field);
    GroupbyDataSet maxP(String field, String alias);
    GroupbyDataSet sum(String field);
    GroupbyDataSet sum(String expr, String alias);
}
