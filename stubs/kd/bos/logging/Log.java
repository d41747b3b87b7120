package kd.bos.logging;

/**
 * Stand-in for the host platform's {@code kd.bos.logging.Log}. Messages may carry {} placeholders,
 * filled from the arguments in order.
 */
public interface Log {

    boolean isDebugEnabled();

    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
