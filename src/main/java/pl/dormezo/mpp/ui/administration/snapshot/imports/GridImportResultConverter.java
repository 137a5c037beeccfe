package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileConfigurationImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.ui.Messages;

/**
 * Component converting internal import result objects to DTOs used by the GUI grid.
 */
public class GridImportResultConverter {
	private static final String SEPARATOR = "/";
	private static final String REGIONS = "regions";
	private static final String VERSIONS = "versions";

	private final SnapshotImportStatusChecker checker;

	/**
	 * Converts given collection of import results to collection of DTOs to UI grid. Only results accepted by the status checker will be included.
	 *
	 * @param regionImportResults results
	 * @return collection of grid rows
	 */
	Collection<GridImportResultDto> convertInvalidRegionResults(@NotNull Collection<RegionImportResult> regionImportResults) {
		// Null results and results the checker rejects produce no rows. Each accepted region can
		// expand into several rows: itself, its schedules and its versions.
		Collection<GridImportResultDto> results = regionImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.flatMap(this::convertInvalidRegionResult)
				.collect(Collectors.toList());
		return results;
	}

	/**
	 * Converts given category result to DTO for UI Grid.
	 *
	 * @param result import result on category
	 * @return grid row with category result;
	 */
	GridImportResultDto convertCategoryResult(TagImportResult result) {
		return createResult(result.getImportStatus(), result.getCategoryCode(), result.getMessage());
	}

	/**
	 * Converts given profile result to DTO for UI Grid.
	 *
	 * @param result import result on profile
	 * @return grid row with profile result;
	 */
	GridImportResultDto convertProfileResult(ProfileImportResult result) {
		return createResult(result.getImportStatus(), result.getProfileCode(), result.getMessage());
	}

	public Collection<GridImportResultDto> convertInvalidDomainImportResult(DomainImportResult result) {
		return processValidationResults(result);
	}

	private Collection<GridImportResultDto> processValidationResults(DomainImportResult result) {
		if (result.getValidationResult() == null) {
			// Without a validation result there are no per-level messages. One ERROR row under the
			// fixed "DOMAIN_DEFINITION" path carries the overall message instead.
			return Collections.singletonList(createResult(GeneralImportStatus.ERROR, "DOMAIN_DEFINITION", result.getMessage()));
		}
		// Each validation message becomes an ERROR row whose path is its level, whatever the
		// result's own status. An empty message list gives an empty collection.
		return result.getValidationResult().getValidationErrorMessages().stream()
				.map(v -> createResult(GeneralImportStatus.ERROR, v.getLevel(), v.getMessage()))
				.collect(Collectors.toList());

	}

	/**
	 * Converts given function result to DTO for UI Grid.
	 *
	 * @param result import result on function
	 * @return grid row with function result;
	 */
	GridImportResultDto convertFunctionResult(FunctionImportResult result) {
		return createResult(result.getImportStatus(), result.getPath(), result.getMessage());
	}

	/**
	 * Converts given context result to DTO for UI Grid.
	 *
	 * @param result import result on context
	 * @return grid row with context result;
	 */
	GridImportResultDto convertContextResult(ContextImportResult result) {
		return createResult(result.getImportStatus(), prepareImportPath(result.getProfileCode(), Messages.message("snapshot.element.context")), result.getMessage());
	}

	/**
	 * Converts given profile configuration result to DTO for UI Grid.
	 *
	 * @param result import result on profile configuration
	 * @return grid row with profile configuration result;
	 */
	GridImportResultDto convertProfileConfigResult(ProfileConfigurationImportResult result) {
		return createResult(result.getImportStatus(), prepareImportPath(result.getProfileCode(), SnapshotPath.PROFILE_CONFIG.getPath()), result.getMessage());
	}

	/**
	 * Converts given parameter result to DTO for UI Grid.
	 *
	 * @param result import result on parameter
	 * @return grid row with parameter result;
	 */
	GridImportResultDto convertParameterResult(ParameterImportResult result) {
		// Several parameter errors are joined with the platform line separator, so they share one
		// grid cell on separate lines.
		return createResult(result.getImportStatus(), result.getPath(), result.getErrorMessages(System.lineSeparator()));
	}

	private GridImportResultDto createResult(GeneralImportStatus status, String importPath, String message) {
		return new GridImportResultDto(status, importPath, message);
	}

	private Stream<GridImportResultDto> convertInvalidRegionResult(RegionImportResult regionImportResult) {
		Collection<GridImportResultDto> regionResults = new ArrayList<>();
		// A region the checker rejects yields an empty stream. An accepted one yields its own row
		// first, then schedule rows, then version rows.
		if (checker.isNonNullInvalidImportResult(regionImportResult)) {
			regionResults.add(createResult(regionImportResult.getImportStatus(),
					prepareImportPath(regionImportResult.getProfileCode(), REGIONS, regionImportResult.getRegionCode()),
					regionImportResult.getMessage()));
			regionResults.addAll(convertInvalidVersionScheduleResults(regionImportResult.getVersionScheduleImportResults()));
			regionResults.addAll(convertInvalidVersionResults(regionImportResult.getRegionVersionImportResults()));
		}
		return regionResults.stream();
	}

	private Collection<GridImportResultDto> convertInvalidVersionResults(Collection<RegionVersionImportResult> versionImportResults) {
		return versionImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(result -> createResult(result.getImportStatus(),
						prepareImportPath(result.getProfileCode(), REGIONS, result.getRegionCode(), VERSIONS, result.getVersion()),
						result.getMessage()))
				.collect(Collectors.toList());
	}

	private Collection<GridImportResultDto> convertInvalidVersionScheduleResults(Collection<VersionScheduleImportResult> scheduleImportResults) {
		return scheduleImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(result -> createResult(result.getImportStatus(),
						prepareImportPath(result.getProfileCode(), REGIONS, result.getRegionCode(), result.getVersion())
								+ Messages.message("snapshot.window.import.grid.schedule.marker"),
						result.getMessage()))
				.collect(Collectors.toList());
	}

	/**
	 * The first element is always kept, even if empty, while later null or empty elements are
	 * dropped along with their separator. For example ("P1", "regions", "", "versions", "3") gives
	 * "P1/regions/versions/3". A null first element throws, and an empty argument list fails on
	 * elements[0].
	 */
	private String prepareImportPath(String... elements) {
		StringBuilder path = new StringBuilder(elements[0]);
		for (int i = 1; i < elements.length; i++) {
			String element = elements[i];
			if (StringUtils.isNotEmpty(element)) {
				path.append(SEPARATOR).append(element);
			}
		}
		return path.toString();
	}

	public GridImportResultConverter(SnapshotImportStatusChecker checker) {
		this.checker = checker;
	}
}
