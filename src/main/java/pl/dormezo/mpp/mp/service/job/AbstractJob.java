/*
 * Base for jobs that keep a synchronized RUNNING/STOPPED flag, toggled by start and stop and
 * polled by the pause helpers. onRun wraps the subclass's doRun in a scheduler security context
 * that is reset even when doRun throws. An interrupted thread counts as not running and as
 * stopped.
 */
package pl.dormezo.mpp.mp.service.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.SecurityHelper;

public abstract class AbstractJob implements Job {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Starts STOPPED, so isRunning is false until start is called.
     */
    private JobState state = JobState.STOPPED;

    @Override
    public synchronized void start() {
        state = JobState.RUNNING;
    }

    @Override
    public synchronized void stop() {
        state = JobState.STOPPED;
    }

    @Override
    public synchronized boolean isRunning() {
        return getState() == JobState.RUNNING && !Thread.currentThread().isInterrupted();
    }

    public synchronized boolean isStopped() {
        return getState() == JobState.STOPPED || Thread.currentThread().isInterrupted();
    }

    public synchronized JobState getState() {
        return state;
    }

    protected abstract void doRun();

    protected void onRun() {
        SecurityHelper.setSchedulerContext();
        try {
            doRun();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
    }

    /* support methods for job breaking */
    protected void pause() {
        log.debug("pause job after report is done");
        // Blocks while the job stays RUNNING, polling every 10 seconds, and returns once stop is
        // called or the thread is interrupted.
        while (isRunning()) {
            sleepSeconds(10);
        }
        log.debug("pause finished");
    }

    protected void pause(long timeoutSeconds, int delaySeconds) {
        log.debug("pause job after cycle fully done");
        long timeoutMillis = timeoutSeconds * 1000;
        long start = System.currentTimeMillis();
        while (true) {
            // The timeout is checked before each sleep, so the wait can overrun by up to
            // delaySeconds; with timeout 60 and delay 25 it returns after about 75 seconds.
            boolean timedOut = System.currentTimeMillis() > start + timeoutMillis;
            if (timedOut || isStopped()) {
                break;
            }
            sleepSeconds(delaySeconds);
        }

        log.debug("pause finished");
    }

    protected void sleepSeconds(int seconds) {
        try {
            // The 1000L multiplier makes the product a long, so large second counts do not
            // overflow int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.warn("thread sleep was interrupted", e);
            // Restores the interrupt flag so that isRunning and isStopped see the interruption and
            // loops exit.
            Thread.currentThread().interrupt();
        }
    }

}
