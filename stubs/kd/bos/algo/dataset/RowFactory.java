package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Stand-in for the host platform's {@code kd.bos.algo.dataset.RowFactory}. */
public class RowFactory {

    /** A row over the given values, kept as they are. */
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new ArrayRow(rowMeta, values);
    }
}
