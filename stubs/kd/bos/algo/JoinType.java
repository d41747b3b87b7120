package kd.bos.algo;

/** Stand-in for the host platform's {@code kd.bos.algo.JoinType}. */
public enum JoinType {
    INNER, LEFT
}
