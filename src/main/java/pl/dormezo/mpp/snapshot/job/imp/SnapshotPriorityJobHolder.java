/*
 * Pairs a stage number with its own copy of that stage's import jobs and orders holders by
 * ascending stage number, so a PriorityQueue of holders releases the lowest number first.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class SnapshotPriorityJobHolder implements Comparable<SnapshotPriorityJobHolder> {

    private final int priority;
    private final Collection<ImportJob> jobs = new ArrayList<>();

    public SnapshotPriorityJobHolder(int priority, Collection<ImportJob> jobs) {
        this.priority = priority;
        this.jobs.addAll(jobs);
    }

    @Override
    public int compareTo(SnapshotPriorityJobHolder o) {
        // A negative result means this stage runs earlier, e.g. stage 1 against stage 3 gives -2.
        return priority - o.getPriority();
    }

    public int getPriority() {
        return priority;
    }

    public Collection<ImportJob> getJobs() {
        return jobs;
    }

}
