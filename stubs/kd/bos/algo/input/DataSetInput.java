package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** Stand-in for the host platform's {@code kd.bos.algo.input.DataSetInput}: a DataSet as job input. */
public class DataSetInput implements Input {

    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Not a host member: the DataSet the job reads. */
    public DataSet getDataSet() {
        return dataSet;
    }
}
