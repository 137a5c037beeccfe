/*
 * Holds the time windows of one named job and answers whether a date falls in any of them. Windows
 * are appended unsorted. The list is sorted lazily, by day and then by start offset within the
 * day, the first time a reader asks for it after a change. Every reader (contains, toString,
 * equals, hashCode) goes through getWindows, so each one sees the sorted order.
 */
package pl.dormezo.mpp.mp.service.job.config;

import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.dormezo.mpp.mp.service.job.JobWindow;

public class JobSchedule {

	private final String jobName;

	private final List<JobWindow> windows;

	/**
	 * Cleared by each add and set by sort, so the list is sorted at most once per batch of
	 * additions.
	 */
	private boolean sorted;

	public JobSchedule(String jobName) {
		this(jobName, new ArrayList<>());
	}

	private JobSchedule(String jobName, List<JobWindow> windows) {
		this.jobName = jobName;
		this.windows = windows;
	}

	public void addJobWindow(JobWindow w) {
		windows.add(w);
		sorted = false;
	}

	public void addAll(Collection<JobWindow> coll) {
		windows.addAll(coll);
		sorted = false;
	}

	/**
	 * Sorts in place on the first call after a change and returns the internal list itself, not a
	 * copy.
	 */
	public List<JobWindow> getWindows() {
		if (!sorted) {
			sort();
		}
		return windows;
	}

	/**
	 * Scans the sorted windows and stops at the first hit; an empty schedule gives false.
	 */
	public boolean contains(Date date) {
		for (JobWindow window : getWindows()) {
			if (window.contains(date)) {
				return true;
			}
		}
		return false;
	}

	private void sort() {
		// order by day, then by start offset within the day
		windows.sort((o1, o2) -> {
			int daydiff = o1.getDay().getValue() - o2.getDay().getValue();
			// Example: two windows on the same day with offsets 3600000 and 0 give daydiff 0 and a
			// positive result, so the window at offset 0 comes first.
			return (daydiff != 0) ? daydiff : (int)(o1.getOffsetFromMillis() - o2.getOffsetFromMillis());
		});
		sorted = true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("JobSchedule[");
		sb.append(" jobName=").append(jobName);
		for (JobWindow window : getWindows()) {
			line(sb, Separator.DEFAULT.getValue(), window);
		}
		line(sb, Separator.DEFAULT.getValue(), "]");
		return sb.toString();
	}

	private void line(StringBuilder sb, Object... texts) {
		for (Object obj : texts) {
			sb.append(obj);
		}
		// new line
		sb.append(Separator.DEFAULT.getValue());
	}

	@Override
	public int hashCode() {
		return 31 * jobName.hashCode() + getWindows().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof JobSchedule that)) return false;
		// Both sides are sorted first, so windows that differ in day or start offset compare equal
		// whatever order they were added in.
		return Objects.equals(jobName, that.jobName) && Objects.equals(getWindows(), that.getWindows());
	}

	public String getJobName() {
		return jobName;
	}
}
