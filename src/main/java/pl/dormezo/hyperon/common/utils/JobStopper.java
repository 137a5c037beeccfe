package pl.dormezo.hyperon.common.utils;

/**
 * Stop flag shared by the tasks of one job: a task checks it between steps and ends early once the
 * job has been stopped.
 */
public final class JobStopper {

    private volatile boolean stopped;

    public static JobStopper working() {
        return new JobStopper();
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isWorking() {
        return !stopped;
    }
}
