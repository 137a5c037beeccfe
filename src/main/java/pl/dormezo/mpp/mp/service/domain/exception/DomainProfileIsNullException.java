/*
 * Unchecked exception that extends RuntimeException directly and carries only its message.
 */
package pl.dormezo.mpp.mp.service.domain.exception;

public class DomainProfileIsNullException extends RuntimeException {

    private static final long serialVersionUID = -1011263471568539270L;

    public DomainProfileIsNullException(String message) {
        super(message);
    }

}
