package pl.dormezo.mpp.snapshot.job.imp.result;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.domain.history.jackson.ParameterJobResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonDeserialize(using = ParameterJobResultDeserializer.class)
public class ParameterJobResult extends ImportJobResult<ParameterImportResult> {

	private final Set<ParameterImportResult> parameterImportResults = new HashSet<>();

	private int invalidCounter;
	private int skippedCounter;
	private int deletedCounter;

	public ParameterJobResult() {
		super(SnapshotElement.PARAM);
	}

	public ParameterJobResult(GeneralImportStatus jobStatus) {
		this(jobStatus, null);
	}

	public ParameterJobResult(GeneralImportStatus jobStatus, String message) {
		super(SnapshotElement.PARAM, jobStatus, message);
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.of(skippedCounter);
	}

	@Override
	public void addImportResult(ParameterImportResult importResult) {
		if (importResult == null) {
			return;
		}

		final GeneralImportStatus importStatus = importResult.getImportStatus();

		synchronized (this) {
			parameterImportResults.add(importResult);

			if (GeneralImportStatus.ERROR == importStatus || GeneralImportStatus.WARNING == importStatus) {
				invalidCounter++;
			} else if (GeneralImportStatus.SKIP == importStatus) {
				skippedCounter++;
			}

			if (ImportResult.ImportAction.REMOVAL == importResult.getAction() && GeneralImportStatus.OK == importStatus) {
				deletedCounter++;
			} else {
				importCounter++;
			}
		}
	}

	@Override
	public Collection<ParameterImportResult> getResults() {
		return new HashSet<>(parameterImportResults);
	}

	@Override
	public OptionalInt getDeletedCounter() {
		return OptionalInt.of(deletedCounter);
	}
}
