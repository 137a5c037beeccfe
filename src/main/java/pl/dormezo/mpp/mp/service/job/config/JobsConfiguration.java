/*
 * Keeps job schedules keyed by job name and renders them as a text block between two rules of
 * equals signs. get creates and registers an empty schedule for an unknown name, so after any get
 * that name counts as present for hasJob.
 */
package pl.dormezo.mpp.mp.service.job.config;

import io.oblevik.runtime.engine.util.Separator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.job.JobWindow;

/**
 * represents configuration of jobs
 *
 */
public class JobsConfiguration {

	private final Map<String, JobSchedule> jobMap = new HashMap<>();

	public void add(JobSchedule schedule) {
		// A schedule whose name is already in use replaces the old one.
		jobMap.put(schedule.getJobName(), schedule);
	}

	public JobSchedule get(String jobName) {
		JobSchedule schedule = jobMap.get(jobName);
		if (schedule == null) {
			schedule = new JobSchedule(jobName);
			add(schedule);
		}
		return schedule;
	}

	public boolean hasJob(String jobName) {
		return jobMap.containsKey(jobName);
	}

	@Override
	public int hashCode() {
		return jobMap.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JobsConfiguration && jobMap.equals(((JobsConfiguration)o).jobMap);
	}

	@Override
	public String toString() {
		return print();
	}

	public String print() {
		String hr = StringUtils.repeat('=', 40);
		StringBuilder sb = new StringBuilder();
		line(sb, hr);
		line(sb, "jobs configuration:");
		// Iterates a HashMap, so jobs print in no defined order; each job's windows print sorted
		// because getWindows sorts them.
		for (JobSchedule schedule : jobMap.values()) {
			// Writes a blank line between jobs.
			line(sb);
			line(sb, "job name : ", schedule.getJobName());
			for (JobWindow window : schedule.getWindows()) {
				line(sb, "  * ", window);
			}
		}
		line(sb, hr);
		return sb.toString();
	}

	private void line(StringBuilder sb, Object... texts) {
		for (Object obj : texts) {
			sb.append(obj);
		}
		// new line
		sb.append(Separator.DEFAULT.getValue());
	}

}
