/*
 * Turns the tag names of an XML domain element into the matching existing TagDto objects through
 * TagService, in the order the names are listed, skipping and debug-logging any name with no tag.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagService;

class DomainTagsHelper {
	private static final Logger log = LoggerFactory.getLogger(DomainTagsHelper.class);

	private TagService tagService;

	/**
	 * Expects getTags() to be non-null; a null there throws NullPointerException.
	 */
	List<TagDto> getExistingTagDtos(DomainElement xmlElement) {
		return xmlElement
				.getTags()
				.getTagName()
				.stream()
				.map(this::getExistingTagDtoOrNull)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private TagDto getExistingTagDtoOrNull(String tagName) {
		Optional<TagDto> optionalTagDto = tagService.get(tagName);
		// Returning null here lets the nonNull filter drop names that TagService cannot find.
		return optionalTagDto.orElseGet(() -> {
			log.debug("Can not find tag with name: '{}', this element will be omitted", tagName);
			return null;
		});
	}


	public DomainTagsHelper(TagService tagService) {
		this.tagService = tagService;
	}
}
