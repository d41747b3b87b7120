package kd.bos.algo.output;

import kd.bos.algo.Output;

/** Stand-in for the host platform's {@code kd.bos.algo.output.IgnoreOutput}: runs its branch and keeps nothing. */
public class IgnoreOutput implements Output {

    private static final long serialVersionUID = 1L;

    public IgnoreOutput() {
    }
}
