/*
 * Accumulates the outcome of a pack import: the uploaded file, per-step statuses, executed and
 * total step counts, interruption flags and a system message. Each StepStatus counts items to
 * process against items processed and collects distinct problem messages. Adding a step that holds
 * any problems marks the whole import as problematic.
 */
package pl.dormezo.mpp.superpack.imports;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PackImportStatus {
	private boolean problem;
	private int howManyExecuted;
	private String uploadedFile;
	private List<StepStatus> statuses;
	private boolean interruptedByUser;
	private boolean interruptedBySystem;
	private String systemMessage;
	private int howManySteps;


	PackImportStatus(final String uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	/**
	 * The flag is set when the step has any problem set, even one holding only blank messages,
	 * whose joined string is empty but non-null; it is never cleared.
	 */
	void addStepStatus(final StepStatus status) {
		if (status.getProblemsString() != null) {
			problem = true;
		}
		if (statuses == null) {
			statuses = new ArrayList<>();
		}
		statuses.add(status);
	}

	public void incrementHowManyExecuted() {
		this.howManyExecuted++;
	}

	/**
	 * Before any step is added, this returns a fresh empty list, so additions to it are not kept.
	 */
	public List<StepStatus> getStatuses() {
		if (statuses == null) {
			return new ArrayList<>();
		}
		return statuses;
	}

	public boolean isProblem() {
		return problem;
	}

	public int getHowManyExecuted() {
		return howManyExecuted;
	}

	public String getUploadedFile() {
		return uploadedFile;
	}

	public boolean isInterruptedByUser() {
		return interruptedByUser;
	}

	public boolean isInterruptedBySystem() {
		return interruptedBySystem;
	}

	public String getSystemMessage() {
		return systemMessage;
	}

	public int getHowManySteps() {
		return howManySteps;
	}

	public void setInterruptedByUser(boolean interruptedByUser) {
		this.interruptedByUser = interruptedByUser;
	}

	public void setInterruptedBySystem(boolean interruptedBySystem) {
		this.interruptedBySystem = interruptedBySystem;
	}

	public void setSystemMessage(String systemMessage) {
		this.systemMessage = systemMessage;
	}

	public void setHowManySteps(int howManySteps) {
		this.howManySteps = howManySteps;
	}

	public static class StepStatus {
		private final String stepName;
		private int toProcess;
		private int processed;
		private Set<String> problems;

		StepStatus(final String stepName) {
			this.stepName = stepName;
		}

		/**
		 * The LinkedHashSet drops repeated messages and keeps first-seen order in the joined
		 * string.
		 */
		void addProblem(final String problem) {
			if (problems == null) {
				problems = new LinkedHashSet<>();
			}
			problems.add(problem);
		}

		void setToProcess(final int toProcess) {
			this.toProcess = toProcess;
		}

		/**
		 * Lowering both counts by one keeps their difference, so success is unchanged: 11 of 11
		 * becomes 10 of 10.
		 */
		void subtractHeader() {
			toProcess--;
			processed--;
		}

		public String getProblemsString() {
			if (problems == null) {
				return null;
			}
			return problems.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining("<br>"));
		}

		/**
		 * Success means equal counts, so an untouched step, at 0 of 0, counts as succeeded.
		 */
		public boolean isSucceed() {
			return toProcess == processed;
		}

		public String getStepName() {
			return stepName;
		}

		public int getToProcess() {
			return toProcess;
		}

		public int getProcessed() {
			return processed;
		}

		public void setProcessed(final int processed) {
			this.processed = processed;
		}
	}
}
