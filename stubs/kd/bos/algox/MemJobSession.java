package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

/**
 * Part of the stand-in for the host platform's AlgoX: a job session in this process.
 * {@code fromInput} takes the input DataSet's rows; steps are only described until
 * {@code commit}, which runs the outputs' steps in the order they were registered, synchronously
 * (the timeout is not applied). Each step runs at most once and its rows are reused by every step
 * that reads it, since functions write to the database. A {@link DataSetOutput} keeps its rows,
 * laid out by its own RowMeta, for {@link #readDataSet}; an {@code IgnoreOutput} keeps nothing.
 */
final class MemJobSession implements JobSession {

    private final String name;
    private final List<Object[]> outputs = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();

    MemJobSession(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input input) {
        MemDataSet ds = (MemDataSet) ((DataSetInput) input).getDataSet();
        List<Object[]> rows = ds.rows();
        return new MemDataSetX(this, ds.getRowMeta(), () -> rows);
    }

    void register(MemDataSetX step, Output output) {
        outputs.add(new Object[] {step, output});
    }

    @Override
    public void commit(int timeout, TimeUnit unit) {
        List<Object[]> pending = new ArrayList<>(outputs);
        outputs.clear();
        for (Object[] pair : pending) {
            List<Object[]> rows = ((MemDataSetX) pair[0]).rows();
            if (pair[1] instanceof DataSetOutput) {
                DataSetOutput out = (DataSetOutput) pair[1];
                RowMeta meta = out.getRowMeta();
                List<Object[]> laidOut = new ArrayList<>(rows.size());
                for (Object[] row : rows) {
                    laidOut.add(row.length == meta.getFieldCount() ? row : Arrays.copyOf(row, meta.getFieldCount()));
                }
                results.put(out.getId(), new MemDataSet(meta, laidOut));
            }
        }
    }

    @Override
    public DataSet readDataSet(String outputId) {
        DataSet ds = results.get(outputId);
        if (ds == null) {
            throw new IllegalStateException("Session " + name + " has no committed output " + outputId);
        }
        return ds.copy();
    }
}
