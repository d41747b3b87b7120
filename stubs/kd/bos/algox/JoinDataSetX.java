package kd.bos.algox;

/**
 * Stand-in for the host platform's DataSetX join (the return of {@code DataSetX.join/leftJoin}):
 * {@code on} pairs, then {@code select}, which gives the joined step (same rules as the DataSet join).
 */
public interface JoinDataSetX {
    DataSetX select(String[] leftItems, String[] rightItems);
    JoinDataSetX on(String leftField, String rightField);
}
