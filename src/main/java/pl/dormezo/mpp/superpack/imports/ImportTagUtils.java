/*
 * Resolves imported tag names against the active tags and returns one TagDto per input name, in
 * input order, keeping duplicates. Each name is upper-cased and matched exactly. A name with only
 * a case-insensitive match is handed to the tag service to be upper-cased. A name with no match at
 * all becomes an unsaved tag that carries the original name.
 */
package pl.dormezo.mpp.superpack.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Service
public class ImportTagUtils {

	private final TagService tagService;

	/**
	 * Reduces the tags to their names and resolves them through the name-based overload, where a
	 * null name fails when it is upper-cased.
	 */
	public List<TagDto> getExistingTags(final List<TagDto> elementTags) {
		List<String> tagNames = elementTags.stream()
				.map(TagDto::getName)
				.collect(Collectors.toList());
		return getExistingTags(tagNames);
	}

	public List<TagDto> getExistingTags(final Collection<String> elementTagName) {
		final List<TagDto> tags = new ArrayList<>();
		// The active tags are fetched once per call and reused for every name.
		final List<TagDto> activeEnvironmentTags = tagService.getAllActiveTags();
		for (final String tagName : elementTagName) {
			final String upperCasedTagName = tagName.toUpperCase();
			final TagDto categoryDto = activeEnvironmentTags.stream()
					.filter(tag -> StringUtils.equals(tag.getName(), upperCasedTagName))
					.findFirst()
					.orElseGet(() -> upperCaseTagOnEnvironment(tagName, upperCasedTagName, activeEnvironmentTags));
			tags.add(categoryDto);
		}
		return tags;
	}

	/**
	 * Example: with active tag "Red" and input "red", "RED" has no exact match but
	 * equalsIgnoreCase finds "Red", so the tag service path is taken.
	 */
	private TagDto upperCaseTagOnEnvironment(final String tagName, final String upperCasedTagName, final Collection<TagDto> activeCategories) {
		if (thereIsNoEqualTag(upperCasedTagName, activeCategories)) {
			return createTemporaryTag(tagName);
		}
		return upperCaseTagName(tagName);
	}

	private TagDto upperCaseTagName(final String tagName) {
		return tagService
				.upperCaseTagName(tagName)
				.orElseThrow(() -> getCanNotFindTagException(tagName));
	}

	private IllegalStateException getCanNotFindTagException(String tagName) {
		return new IllegalStateException("Can not find tag: " + tagName);
	}

	private boolean thereIsNoEqualTag(final String upperCasedTagName, final Collection<TagDto> activeCategories) {
		return activeCategories
				.stream()
				.noneMatch(tag -> StringUtils.equalsIgnoreCase(tag.getName(), upperCasedTagName));
	}

	private TagDto createTemporaryTag(final String tagCode) {
		final TagDto cat = new TagDto();
		cat.setName(tagCode);
		return cat;
	}

	public ImportTagUtils(final TagService tagService) {
		this.tagService = tagService;
	}

}
