package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.GroupReduceFunction}. The engine sets
 * {@link #sourceRowMeta} to the input's layout when {@code reduceGroup} is called; the step's
 * layout is then {@link #getResultRowMeta()}. {@link #reduce} is called once per group with fresh
 * rows in input order.
 */
public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public GroupReduceFunction() {
    }

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
