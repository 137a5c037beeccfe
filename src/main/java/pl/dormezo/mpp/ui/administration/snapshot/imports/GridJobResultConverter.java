/*
 * Turns a mixed collection of import job results into grid row DTOs, one per job of a recognised
 * type, each filled with rows for the element results that the status checker reports as invalid.
 * convert dispatches on the runtime type of each job. Tag, profile, function and parameter jobs
 * are handled here through the shared GridImportResultConverter, while domain jobs go to a
 * DomainJobResultConverter built over the same checker and converter. Once a job row is built,
 * convert copies the job's invalid, unpublished, skipped and deleted counters and support flags
 * onto it. Profile jobs expand further into context, profile configuration and region rows.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.JobResultConverter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.impl.DomainJobResultConverter;

/**
 * Converts job results to UI Grid DTOs.
 */
class GridJobResultConverter {

	private GridImportResultConverter resultConverter;
	/**
	 * One checker instance is shared with both converters created in the constructor, so all three
	 * filter element results by the same invalid-result rule.
	 */
	private SnapshotImportStatusChecker checker = new SnapshotImportStatusChecker();
	private JobResultConverter<DomainJobResult> domainConverter;

	/**
	 * Order matters here: resultConverter must be created before the domain converter, because it
	 * is passed into the domain converter's constructor.
	 */
	GridJobResultConverter() {
		this.resultConverter = new GridImportResultConverter(checker);
		this.domainConverter = new DomainJobResultConverter(checker, resultConverter);
	}

	/**
	 * Returns one DTO per job of a recognised type, in input iteration order. A job of any other
	 * ImportJobResult subtype leaves jobResultDto null and is dropped, so five jobs with one
	 * unknown kind yield four rows. An empty input gives an empty list.
	 */
	Collection<GridJobResultDto> convert(Collection<? extends ImportJobResult> jobResults) {
		Collection<GridJobResultDto> results = new ArrayList<>();
		for (ImportJobResult jobResult : jobResults) {
			GridJobResultDto jobResultDto = null;
			if (jobResult instanceof TagJobResult) {
				jobResultDto = getInvalidTagJobResultDto((TagJobResult) jobResult);
			} else if (jobResult instanceof ProfileJobResult) {
				jobResultDto = getInvalidProfileJobResultDto((ProfileJobResult) jobResult);
			} else if (jobResult instanceof DomainJobResult) {
				// If the domain converter returns null, the job is dropped from the output just
				// like an unmatched type.
				jobResultDto = domainConverter.getInvalidJobResultDto((DomainJobResult) jobResult);
			} else if (jobResult instanceof FunctionJobResult) {
				jobResultDto = getInvalidFunctionJobResultDto((FunctionJobResult) jobResult);
			} else if (jobResult instanceof ParameterJobResult) {
				jobResultDto = getInvalidParameterJobResultDto((ParameterJobResult) jobResult);
			}
			if (jobResultDto != null) {
				jobResultDto.setInvalidResultCounter(jobResult.getInvalidCounter());
				// The unpublished flag is switched on when there are pending unpublished changes
				// or when the job status is PUBLISHED. For example, a PUBLISHED job with zero
				// unpublished changes still gets the flag, with a counter of 0. This code only
				// ever sets the flag to true.
				if (!jobResult.getUnpublishedChanges().isEmpty() || jobResult.getJobStatus() == GeneralImportStatus.PUBLISHED) {
					jobResultDto.setUnpublishedSupported(true);
				}
				jobResultDto.setUnpublishedResultsCounter(jobResult.getUnpublishedChanges().size());
				// Skipped and deleted counters are optional. An empty Optional marks the feature
				// unsupported and leaves the DTO counter untouched. A present value, including
				// zero, marks it supported and copies the count.
				jobResultDto.setSkippedSupported(jobResult.getSkippedCounter().isPresent());
				jobResultDto.setDeletedSupported(jobResult.getDeletedCounter().isPresent());
				jobResult.getSkippedCounter().ifPresent(jobResultDto::setSkippedResultsCounter);
				jobResult.getDeletedCounter().ifPresent(jobResultDto::setDeletedResultsCounter);
				results.add(jobResultDto);
			}
		}
		return results;
	}

	private GridJobResultDto getInvalidTagJobResultDto(TagJobResult jobResult) {
		// The job-level row is created first, and only tag results accepted by the checker become
		// child rows, converted with the category code as their path.
		GridJobResultDto tagJobResultDto = getSnapshotJobResultDto(jobResult);
		jobResult.getResults().stream()
				.filter(checker::isNonNullInvalidImportResult)
				.forEach(categoryImportResult -> tagJobResultDto.addImportResultDto(resultConverter.convertCategoryResult(categoryImportResult)));
		return tagJobResultDto;
	}

	private GridJobResultDto getInvalidProfileJobResultDto(ProfileJobResult jobResult) {
		GridJobResultDto profileJobResult = getSnapshotJobResultDto(jobResult);
		jobResult.getResults().stream()
				.filter(checker::isNonNullInvalidImportResult)
				.forEach(profileImportResult -> processGridResult(profileJobResult, profileImportResult));
		return profileJobResult;
	}

	/**
	 * For one invalid profile, this adds the profile row, then the context and configuration rows
	 * when the checker accepts them. It then passes all region results to the shared converter,
	 * which keeps invalid regions and expands each into region, version schedule and version rows.
	 */
	private void processGridResult(GridJobResultDto profileJobResult, ProfileImportResult profileImportResult) {
		profileJobResult.addImportResultDto(resultConverter.convertProfileResult(profileImportResult));
		mapContext(profileJobResult, profileImportResult);
		mapProfileConfig(profileJobResult, profileImportResult);
		Collection<RegionImportResult> regionResults = profileImportResult.getRegionImportResults();
		profileJobResult.setImportResultDtos(resultConverter.convertInvalidRegionResults(regionResults));
	}

	private void mapProfileConfig(GridJobResultDto profileJobResult, ProfileImportResult profileImportResult) {
		ProfileConfigurationImportResult configResult = profileImportResult.getConfigurationImportResult();
		// The configuration row's path is the profile code joined by "/" to the profile-config
		// path segment, so profile "P1" gives "P1/" followed by that segment.
		if (checker.isNonNullInvalidImportResult(configResult)) {
			profileJobResult.addImportResultDto(resultConverter.convertProfileConfigResult(configResult));
		}
	}

	private void mapContext(GridJobResultDto profileJobResult, ProfileImportResult profileImportResult) {
		ContextImportResult contextResult = profileImportResult.getContextImportResult();
		// The context row's path is the profile code followed by "/" and the localised context
		// label.
		if (checker.isNonNullInvalidImportResult(contextResult)) {
			profileJobResult.addImportResultDto(resultConverter.convertContextResult(contextResult));
		}
	}

	private GridJobResultDto getInvalidFunctionJobResultDto(FunctionJobResult jobResult) {
		GridJobResultDto functionJobResult = getSnapshotJobResultDto(jobResult);
		// Function jobs expose their element results through getImportResults rather than
		// getResults. Each accepted result becomes a row keyed by the function's path.
		jobResult.getImportResults().stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(resultConverter::convertFunctionResult)
				.forEach(functionJobResult::addImportResultDto);
		return functionJobResult;
	}

	private GridJobResultDto getInvalidParameterJobResultDto(ParameterJobResult jobResult) {
		GridJobResultDto parameterJobResult = getSnapshotJobResultDto(jobResult);
		// Each parameter row's message joins the result's error messages with the platform line
		// separator, so several errors appear as separate lines in one cell.
		jobResult.getResults().stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(resultConverter::convertParameterResult)
				.forEach(parameterJobResult::addImportResultDto);
		return parameterJobResult;
	}

	private GridJobResultDto getSnapshotJobResultDto(ImportJobResult jobResult) {
		// The import counter comes from the job here, while the remaining counters and flags are
		// set afterwards in convert.
		return new GridJobResultDto(jobResult.getElement(), jobResult.getJobStatus(), jobResult.getImportCounter());
	}
}
