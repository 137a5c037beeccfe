/*
 * Describes a tree update in one of three modes: unchanged, a list of integer segments, or a full
 * path string. Listeners tell them apart with isChanged and isPathChanged.
 */
package pl.dormezo.mpp.ui.bus.event;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpdateTreeParameters {
	private String fullPath;
	private List<Integer> segments;

	public static UpdateTreeParameters createUnchangedPath() {
		return new UpdateTreeParameters();
	}

	public static UpdateTreeParameters createPath(List<Integer> segments) {
		UpdateTreeParameters parameters = new UpdateTreeParameters();
		// The list is stored as given, not copied, and passing null gives the unchanged mode.
		parameters.segments = segments;
		return parameters;
	}

	public static UpdateTreeParameters createWithFullPath(String fullPath) {
		UpdateTreeParameters parameters = new UpdateTreeParameters();
		parameters.fullPath = fullPath;
		return parameters;
	}

	public boolean isChanged() {
		// An empty list still counts as a change; only null means unchanged.
		return segments != null;
	}

	public boolean isPathChanged() {
		// Blank strings such as " " count as no path.
		return StringUtils.isNotBlank(fullPath);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UpdateTreeParameters [segments=");
		if (segments == null) {
			builder.append("UNCHANGED");
		} else {
			builder.append(segments);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getFullPath() {
		return fullPath;
	}

	public List<Integer> getSegments() {
		return segments;
	}
}
