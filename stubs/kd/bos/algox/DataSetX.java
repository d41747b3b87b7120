package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.DataSetX}: one step of a job. Building a
 * step runs nothing; its RowMeta is known at once (see {@link MemDataSetX}).
 */
public interface DataSetX {
    RowMeta getRowMeta();
    DataSetX addFields(Field[] fields, Object[] values);
    DataSetX filter(String condition);
    DataSetX map(MapFunction function);
    DataSetX orderBy(String[] items);
    DataSetX reduceGroup(GroupReduceFunction function);
    DataSetX select(String... items);
    DataSetX union(DataSetX other);
    GroupedDataSetX groupBy(String... keys);
    JoinDataSetX join(DataSetX other);
    JoinDataSetX leftJoin(DataSetX other);
    void output(Output output);
}
