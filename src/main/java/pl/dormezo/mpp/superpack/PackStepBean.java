/*
 * Adds to the basic step a description, validation state and the writing of chosen versions back
 * into the step. setSelectedVersions stores the region and versions and rewrites the step's
 * comma-separated file and version lists, and getFilterString renders the same choice as filter
 * text. Validation collects keyed messages and formatted incorrect-value texts in two sets, which
 * isValid checks and getErrorMessages renders.
 */
package pl.dormezo.mpp.superpack;

import pl.dormezo.mpp.utils.Messages;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

/**
 * Class which stores elements of the mppPack - Val /Exp - Step
 */
@Getter
public class PackStepBean extends BasicPackStepBean {

	public static final String ORDER_PROP = "reOrder";
	public static final String NAME_PROP = "name";
	public static final String DESCRIPTION_PROP = "description";
	private static final String LINE_SEPARATOR = "<br>";

	private final String description;
	/**
	 * Sets drop duplicates: the same key and argument added twice yields one entry.
	 */
	private Set<MessageHolder> problems = new HashSet<>();
	private Set<String> incorrectValues = new HashSet<>();

	public PackStepBean(Object object) {
		super(object);
		description = Messages.superpackMessage(name);
		resetValidation();
	}

	/**
	 * Replaces the list rather than appending, then writes files and versions into the step.
	 */
	public void setSelectedVersions(String regionCode, List<VersionToVersionDto> selectedVersions) {
		this.regionCode = regionCode;
		this.selectedVersions = selectedVersions;
		getFilesVersions(selectedVersions);
	}


	/**
	 * The prefix is computed once, so all files in a call share one timestamp. Example: targets 5
	 * and 6 on a MultiLoadParams step give two files, each multipar_ plus the timestamp plus 5.zip
	 * or 6.zip, joined by a comma, and versions "5,6". An empty list gives two empty strings and
	 * still overwrites the step's values.
	 */
	public String[] getFilesVersions(List<VersionToVersionDto> selectedVersions) {
		StringBuilder files = new StringBuilder();
		StringBuilder versions = new StringBuilder();
		String prefix = initPrefix();

		for (VersionToVersionDto versionToVersionDto : selectedVersions) {
			if (versions.length() > 0) versions.append(',');
			versions.append(versionToVersionDto.getToVersion());
			if (files.length() > 0) files.append(',');
			files.append(prefix).append(versionToVersionDto.getToVersion()).append(".zip");
		}

		if (step instanceof MppPack.MultiLoadParams) {
			MppPack.MultiLoadParams loadParams = (MppPack.MultiLoadParams) step;
			loadParams.setFiles(files.toString());
			loadParams.setVersions(versions.toString());
		}
		if (step instanceof MppPack.MultiLoadFunctions) {
			MppPack.MultiLoadFunctions loadParams = (MppPack.MultiLoadFunctions) step;
			loadParams.setFiles(files.toString());
			loadParams.setVersions(versions.toString());
		}
		if (step instanceof MppPack.MultiLoadDomain) {
			MppPack.MultiLoadDomain loadParams = (MppPack.MultiLoadDomain) step;
			loadParams.setFiles(files.toString());
			loadParams.setVersions(versions.toString());
		}

		return new String[]{files.toString(), versions.toString()};
	}

	private String initPrefix() {
		// Yields two-digit year, month and day, then hour, minute and second, each group ending in
		// an underscore, in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss_");
		StringBuilder prefix;
		if(step instanceof MppPack.MultiLoadParams){
			prefix = new StringBuilder("multipar_");
		} else if (step instanceof MppPack.MultiLoadFunctions){
			prefix = new StringBuilder("multifun_");
		} else {
			prefix = new StringBuilder("multidomain_");
		}

		prefix.append(formatter.format(new Date()));
		return prefix.toString();
	}

	public boolean isImport() {
		return PackNodes.isImportAction(name);
	}

	public boolean isFilterSet() {
		return false;
	}

	public String getFilterString() {
		StringBuilder fullFilter = new StringBuilder();

		if(isMultiLoad()) {
			// Non-multi-load steps get an empty string; otherwise the versions list's toString
			// follows, e.g. "[[fromVersion=1;toVersion=2]]".
			fullFilter.append(PackStepXMLUtils.getMultiloadRegionKey()).append(regionCode);
			fullFilter.append(",multiloadVersions=").append(getSelectedVersions().toString());
		}

		return fullFilter.toString();
	}

	public void resetValidation() {
		problems.clear();
		incorrectValues.clear();
	}

	public void addProblem(String fieldName) {
		problems.add(MessageHolder.createMessageHolderWithOneArgument("superpack.exp.incorrectDesc", fieldName));
	}

	public void addCustomProblem(String message) {
		problems.add(MessageHolder.createMessageHolderWithoutArguments(message));
	}

	/**
	 * Both sets must be empty; isNewVersionOK and the add methods fill them.
	 */
	public boolean isValid() {
		return problems.isEmpty() && incorrectValues.isEmpty();
	}

	public String getErrorMessages() {
		// Each set is joined with LINE_SEPARATOR, and the two results are concatenated with no
		// separator between them.
		return getProblems() + getIncorrectValues();
	}

	private String getProblems() {
		return problems.stream()
				.map(MessageHolder::toString)
				.collect(Collectors.joining(LINE_SEPARATOR));
	}

	private String getIncorrectValues() {
		return incorrectValues.stream()
				.map(Object::toString)
				.collect(Collectors.joining(LINE_SEPARATOR));
	}

	public void addIncorrectValue(String field, String pattern) {
		// Stores the formatted text, so removal must rebuild identical text from the same field
		// and pattern.
		incorrectValues.add(Messages.message("superpack.exp.incorrectValueDesc", new Object[]{field, pattern}));
	}

	public void removeIncorrectValueIfExists(String field, String pattern) {
		incorrectValues.removeIf(incorrectValue -> incorrectValue.equals(Messages.message("superpack.exp.incorrectValueDesc", new Object[]{field, pattern})));
	}


	public void removeProblemIfExists(String messageKey, String messageArgument) {
		// Compares key and argument; a problem from addCustomProblem has a null argument.
		problems.removeIf(messageHolder -> messageHolder.equals(new MessageHolder(messageKey, messageArgument)));
	}

	/**
	 * Adds a problem, keyed by source version, for each mapping with a blank target and returns
	 * false if any exists; earlier problems are kept.
	 */
	public boolean isNewVersionOK() {
		boolean ok = true;
		for(VersionToVersionDto version : getSelectedVersions()) {
			if(StringUtils.isBlank(version.getToVersion())) {
				problems.add(MessageHolder.createMessageHolderWithOneArgument("superpack.exp.empty.to.version",version.getFromVersion()));
				ok = false;
			}
		}
		return ok;
	}

	@Getter
	public static final class MessageHolder {

		private final String messageKey;
		private final String messageArgument;

		private static MessageHolder createMessageHolderWithoutArguments(String messageKey) {
			return new MessageHolder(messageKey, null);
		}

		private static MessageHolder createMessageHolderWithOneArgument(String messageKey, String messageArgument) {
			return new MessageHolder(messageKey, messageArgument);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) return false;
			MessageHolder that = (MessageHolder) o;
			return Objects.equals(messageKey, that.messageKey) &&
					Objects.equals(messageArgument, that.messageArgument);
		}

		@Override
		public int hashCode() {
			return Objects.hash(messageKey, messageArgument);
		}

		@Override
		public String toString() {
			// A blank or null argument resolves the key without arguments.
			return (StringUtils.isNotBlank(messageArgument)) ? Messages.message(messageKey, new Object[]{messageArgument}) : Messages.message(messageKey);
		}

		private MessageHolder(String messageKey, String messageArgument) {
			this.messageKey = messageKey;
			this.messageArgument = messageArgument;
		}
	}

}
