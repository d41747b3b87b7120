package kd.bos.algox;

/**
 * Stand-in for the host platform's grouped DataSetX (the return of {@code DataSetX.groupBy}). As a
 * DataSetX it is the keys plus one column per {@code sum}, in call order.
 */
public interface GroupedDataSetX extends DataSetX {
    DataSetX reduceGroup(GroupReduceFunction function);
    GroupedDataSetX sum(String field);
}
