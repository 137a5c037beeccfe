package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionInvalidStatusException extends RuntimeException {

    public WorkSessionInvalidStatusException(String message) {
        super(message);
    }
}
