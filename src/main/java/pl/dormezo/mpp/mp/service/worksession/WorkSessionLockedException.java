/*
 * Unchecked exception whose message describes a locked work session.
 */
package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionLockedException extends RuntimeException{
    public WorkSessionLockedException(String message) {
        super(message);
    }
}
