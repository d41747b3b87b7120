package kd.bos.algox;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.AlgoX}: jobs run in this process, over the
 * in-memory DataSet engine, when their session commits (see {@link MemJobSession}).
 */
public class AlgoX {

    public static JobSession createSession(String name) {
        return new MemJobSession(name);
    }
}
