package kd.bos.algox;

/**
 * Stand-in for the host platform's {@code kd.bos.algox.CommitTimeoutException} (unchecked). Jobs
 * here run synchronously inside {@code commit}, so nothing throws it.
 */
public class CommitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
