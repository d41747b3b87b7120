package kd.bos.algo;

import java.io.Serializable;

/** Stand-in for the host platform's {@code kd.bos.algo.Output}: where an AlgoX job writes. */
public interface Output extends Serializable {
}
