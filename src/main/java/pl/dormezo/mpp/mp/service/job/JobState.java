/*
 * The two states of a job: running or stopped.
 */
package pl.dormezo.mpp.mp.service.job;

public enum JobState {
    RUNNING, STOPPED
}
