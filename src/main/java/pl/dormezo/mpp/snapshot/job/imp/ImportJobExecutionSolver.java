/*
 * Groups import jobs into numbered stages by their snapshot element and returns them as a queue
 * that releases the lowest stage number first. Each addJob call looks up the element's stage in
 * the static table and appends the job to that stage's list. getJobs wraps each stage list in a
 * SnapshotPriorityJobHolder, whose ordering puts tags first, then profiles, then functions,
 * parameters and domains together, then tests and test packages.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TAG;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST_PACKAGE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import pl.dormezo.mpp.snapshot.SnapshotElement;

public class ImportJobExecutionSolver {

    /**
     * Elements that share a number share one holder, so FUNCTION, PARAM and DOMAIN jobs come out
     * together as stage 3.
     */
    private static final Map<SnapshotElement, Integer> elementToPriorityMapping = new EnumMap<>(SnapshotElement.class);

    static {
        elementToPriorityMapping.put(TAG, 1);
        elementToPriorityMapping.put(PROFILE, 2);
        elementToPriorityMapping.put(FUNCTION, 3);
        elementToPriorityMapping.put(PARAM, 3);
        elementToPriorityMapping.put(DOMAIN, 3);
        elementToPriorityMapping.put(TEST, 4);
        elementToPriorityMapping.put(TEST_PACKAGE, 4);
    }


    /**
     * Keyed by stage number, with each list kept in the order addJob received the jobs.
     */
    private final Map<Integer, Collection<ImportJob>> priorityToJobMapping = new HashMap<>();

    public void addJob(SnapshotElement element, ImportJob job) {
        Integer jobPriority = elementToPriorityMapping.get(element);
        Collection<ImportJob> importJobs = priorityToJobMapping.computeIfAbsent(jobPriority, k -> new ArrayList<>());
        importJobs.add(job);
    }

    /**
     * Builds a new queue on each call from copies of the current lists, so jobs added later don't
     * appear in a queue that was already returned.
     */
    public Queue<SnapshotPriorityJobHolder> getJobs() {
        return createPriorityQueue();
    }

    private Queue<SnapshotPriorityJobHolder> createPriorityQueue() {
        Queue<SnapshotPriorityJobHolder> queue = new PriorityQueue<>();
        for (Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
            queue.add(new SnapshotPriorityJobHolder(entry.getKey(), entry.getValue()));
        }
        return queue;
    }

    /**
     * Returns the size of the largest stage, e.g. one tag job and three stage-3 jobs give 3.
     * Returns 0 when no job was added.
     */
    public int getMaxJobsCount() {
        int count = 0;
        for (Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
            count = Math.max(count, entry.getValue().size());
        }
        return count;
    }

}
