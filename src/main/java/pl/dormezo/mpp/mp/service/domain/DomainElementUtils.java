/*
 * Builds a new DomainElement as a copy of an existing one. The DTO is converted into a model and
 * given id 0 and the base element's collection and region version. It is then linked to the given
 * parent, records the base id as its source, and finally has its tags reconciled against the DTO's
 * tags.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.converter.TagConverter;

@Component
class DomainElementUtils {

    private static final Logger log = LoggerFactory.getLogger(DomainElementUtils.class);

    private final DomainElementConverter deConverter;
    private TagConverter tagConverter = new TagConverter();

    DomainElement makeClone(DomainElementBasicDto data, DomainElement baseElement,
                            DomainElement parent, String currentProfileCode) {
        DomainElement model = deConverter.toModel(data, currentProfileCode);
        model.setId(0); //we need new ID for entity since we are cloning
        model.setCollection(baseElement.getCollection());
        model.setParent(parent);
        model.setCopyFromId(baseElement.getId());
        model.setRegionVersion(baseElement.getRegionVersion());
        // Runs after conversion, so the comparison sees the categories that deConverter already
        // placed on the model.
        copyTagsIfDifferent(model, data);
        return model;
    }

    private void copyTagsIfDifferent(DomainElement model, DomainElementBasicDto data) {
        List<Tag> tagList = data.getTags()
            .stream()
            .map(tagConverter::toSimpleModel)
            .collect(Collectors.toList());

        if (tagList.isEmpty() && model.getCategories().isEmpty()) {
            return;
        }

        // isEqualCollection compares how many times each equal element occurs, ignoring order, so
        // it depends on Tag equality. For example, the same two tags in a different order count as
        // no difference, and nothing is replaced.
        boolean isNoDifference = CollectionUtils.isEqualCollection(model.getCategories(), tagList);
        if (!isNoDifference) {
            model.addFreshTags(tagList);
        }
    }

    public DomainElementUtils(DomainElementConverter deConverter) {
        this.deConverter = deConverter;
    }

}
