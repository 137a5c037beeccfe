/*
 * Builds the text keys used in pack step filter strings, such as "multiloadRegion=" and
 * "{profileCode=X}", and parses a filter back into a region code and a list of from/to version
 * pairs. The key getters and the parsers share the private constants, so changing a constant
 * changes both the written and the parsed form. The isNew checks treat a multi-load step as new
 * when its filter, files, region and versions are all blank.
 */
package pl.dormezo.mpp.superpack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class PackStepXMLUtils {

	private static final String COMMA_CHAR = ",";
	private static final String MULTILOAD_REGION = "multiloadRegion";
	private static final String MULTILOAD_VERSIONS = "multiloadVersions";
	private static final String PACK_DEFAULT_SEPARATOR = "packDefault";
	private static final String PROFILE_CODE = "profileCode";

	private PackStepXMLUtils() {
		throw new UnsupportedOperationException();
	}

	public static String getMultiloadRegionKey() {
		return String.format("%s=", MULTILOAD_REGION);
	}

	public static String getMultiloadVersionsKey() {
		return String.format("%s=", MULTILOAD_VERSIONS);
	}

	public static String getPackDefaultKey() {
		return String.format("[%s]", PACK_DEFAULT_SEPARATOR);
	}

	public static String getProfileCodeKey() {
		return String.format("%s=", PROFILE_CODE);
	}

	static String createProfileCode(String profileCode) {
		// For profile code "P1", this yields "{profileCode=P1}".
		return String.format("{%s%s}", getProfileCodeKey(), profileCode);
	}

	public static String getRegionCodeFromFilter(String multiFilter) {
		// The region is the text after "multiloadRegion=" up to the next comma; the result is null
		// when either marker is missing, for example when no comma follows.
		return StringUtils.substringBetween(multiFilter, getMultiloadRegionKey(), COMMA_CHAR);
	}

	/**
	 * Trace: "v=[[from=1;to=2],[from=3;to=4]]" becomes "[from=1;to=2],[from=3;to=4]", splits on
	 * commas, and gives pairs 1→2 and 3→4.
	 */
	static List<VersionToVersionDto> getVersionsFromFilter(String multiFilter) {

		List<VersionToVersionDto> selectedVersions = new ArrayList<>();

		String versionsFromFilter = substringVersionsFromFilter(multiFilter);

		// A blank section returns the immutable shared empty list, not the mutable list above.
		if (StringUtils.isBlank(versionsFromFilter)) {
			return Collections.emptyList();
		}
		final String[] versions = versionsFromFilter.split(COMMA_CHAR);

		for (String version : versions) {
			// Only pieces starting with "[" are read, and each must contain ";", since fromTo[1]
			// is read.
			if (StringUtils.isNotBlank(version) && version.trim().startsWith("[")) {
				String[] fromTo = version.split(";");
				VersionToVersionDto dto = new VersionToVersionDto(StringUtils.substringAfter(fromTo[0], "="));
				dto.setToVersion(StringUtils.substringBetween(fromTo[1], "=", "]"));
				selectedVersions.add(dto);
			}
		}
		return selectedVersions;
	}

	private static String substringVersionsFromFilter(String multiFilter) {
		// This takes the text after the first "=[" up to the last "]", so the outer brackets of
		// the versions section are removed.
		String local = StringUtils.substringAfter(multiFilter, "=[");
		local = StringUtils.substringBeforeLast(local, "]");
		return local;
	}

	static boolean isNewMultiLoadParamsStep(MppPack.MultiLoadParams step) {
		return StringUtils.isBlank(step.getFilter())
				&& StringUtils.isBlank(step.getFiles())
				&& StringUtils.isBlank(step.getRegion())
				&& StringUtils.isBlank(step.getVersions());
	}

	static boolean isNewMultiLoadFunctionsStep(MppPack.MultiLoadFunctions step) {
		return StringUtils.isBlank(step.getFilter())
				&& StringUtils.isBlank(step.getFiles())
				&& StringUtils.isBlank(step.getRegion())
				&& StringUtils.isBlank(step.getVersions());
	}

	static boolean isNewMultiLoadDomainStep(MppPack.MultiLoadDomain step) {
		return StringUtils.isBlank(step.getFilter())
				&& StringUtils.isBlank(step.getFiles())
				&& StringUtils.isBlank(step.getRegion())
				&& StringUtils.isBlank(step.getVersions());
	}
}
