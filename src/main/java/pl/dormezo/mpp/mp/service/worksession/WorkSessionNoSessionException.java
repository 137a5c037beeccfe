package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionNoSessionException extends RuntimeException {

    public WorkSessionNoSessionException(String message) {
        super(message);
    }
}
