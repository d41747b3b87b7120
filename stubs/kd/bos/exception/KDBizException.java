package kd.bos.exception;

/**
 * Stand-in for the host platform's {@code kd.bos.exception.KDBizException}: an unchecked business
 * error carrying a message for the user.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
