package pl.dormezo.mpp.mp.api.exception;

import org.springframework.core.NestedRuntimeException;

/**
 * General exception for hyperon logic.
 *
 */
public class HyperonException extends NestedRuntimeException {
    /**
     * Kept constant so serialized instances stay readable while the class stays compatible with
     * this version.
     */
    private static final long serialVersionUID = 8425515881783163016L;

    /**
     * Constructor specifying an exception message.
     *
     * @param msg the detail message
     */
    public HyperonException(String msg) {
        super(msg);
    }

    /**
     * Constructor specifying an exception message and the root cause.
     *
     * @param msg   the detail message
     * @param cause the root cause
     */
    public HyperonException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
