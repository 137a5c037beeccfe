package pl.dormezo.mpp.snapshot.job.imp.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.history.jackson.FunctionJobResultDeserializer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
@JsonDeserialize(using = FunctionJobResultDeserializer.class)
public class FunctionJobResult extends ImportJobResult<FunctionImportResult> {

	private final Collection<FunctionImportResult> results = new ArrayList<>();

	@JsonIgnore
	private int invalidCounter;

	@JsonIgnore
	@Setter
	private int skippedCounter;

	@JsonIgnore
	@Setter
	private int deletedCounter;

	public FunctionJobResult() {
		super(SnapshotElement.FUNCTION);
	}

	public FunctionJobResult(GeneralImportStatus jobStatus) {
		this(jobStatus, null);
	}

	public FunctionJobResult(GeneralImportStatus jobStatus, String message) {
		super(SnapshotElement.FUNCTION, jobStatus, message);
	}

	@Override
	public OptionalInt getSkippedCounter() {
		return OptionalInt.of(skippedCounter);
	}

	@Override
	public OptionalInt getDeletedCounter() {
		return OptionalInt.of(deletedCounter);
	}

	@Override
	public void addImportResult(FunctionImportResult importResult) {
		final GeneralImportStatus importStatus = importResult.getImportStatus();

		synchronized (this) {
			results.add(importResult);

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

	public Collection<FunctionImportResult> getImportResults() {
		return new HashSet<>(results);
	}
}
