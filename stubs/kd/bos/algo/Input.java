package kd.bos.algo;

import java.io.Serializable;

/** Stand-in for the host platform's {@code kd.bos.algo.Input}: what an AlgoX job reads. */
public interface Input extends Serializable {
}
