package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** Stand-in for the host platform's {@code kd.bos.algox.JobSession} (see {@link MemJobSession}). */
public interface JobSession {
    DataSet readDataSet(String outputId);
    DataSetX fromInput(Input input);
    void commit(int timeout, TimeUnit unit);
}
