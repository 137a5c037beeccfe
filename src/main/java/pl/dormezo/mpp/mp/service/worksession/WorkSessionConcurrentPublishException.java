package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionConcurrentPublishException extends RuntimeException {

    public WorkSessionConcurrentPublishException(String message) {
        super(message);
    }
}
