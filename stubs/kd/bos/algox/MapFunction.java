package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.MapFunction}. The engine sets
 * {@link #sourceRowMeta} when {@code map} is called; {@link #map} gets a fresh copy of each row
 * and its result (unless null) is the output row.
 */
public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public MapFunction() {
    }

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }
}
