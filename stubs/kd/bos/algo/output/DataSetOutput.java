package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.output.DataSetOutput}: a job output that the
 * session keeps under {@link #getId()}, laid out by the given RowMeta, for
 * {@code JobSession.readDataSet}.
 */
public class DataSetOutput implements Output {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    /** Not a host member: the layout the rows are read back with. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
