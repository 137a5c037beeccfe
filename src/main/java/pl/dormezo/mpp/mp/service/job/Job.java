package pl.dormezo.mpp.mp.service.job;

/** A system job started and stopped by {@link MppJobService} according to its schedule windows. */
public interface Job {

    void start();

    void stop();

    boolean isRunning();
}
