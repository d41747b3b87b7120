package kd.bos.algo;

/** Stand-in for the host platform's {@code kd.bos.algo.JoinDataSet} (see {@link MemJoinDataSet}). */
public interface JoinDataSet {
    DataSet finish();
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet select(String... items);
    JoinDataSet select(String[] leftItems, String[] rightItems);
}
