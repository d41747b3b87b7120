package kd.bos.algox;

/** Stand-in for the host platform's {@code kd.bos.algox.Collector}: takes the rows a reduce function emits. */
public interface Collector {
    void collect(RowX row);
}
