/*
 * Supplies the grid's name column for a search result: context attribute names and domain
 * attribute values are formatted through localized messages combining the entry's name with its
 * additional info, and every other element shows its plain element name.
 */
package pl.dormezo.mpp.ui.search.global;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.ValueProvider;

import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto.EntryNameWrapper;

/**
 * Value provider for global search results
 * @see GlobalSearchView
 */

class SearchEntryNameProvider implements ValueProvider<GlobalSearchEntryDto, Object> {

    @Override
    public Object apply(GlobalSearchEntryDto searchEntry) {
        // A null element would make this switch throw NullPointerException; the two special cases
        // also rely on the entry carrying a name wrapper.
        switch (searchEntry.getElement()) {
            case CONTEXT_ATTRIBUTE_NAME:
                return getContextAttributeName(searchEntry);
            case DOMAIN_ATTRIBUTE_VALUE:
                return getDomainAttributeValueName(searchEntry);
            default:
                return searchEntry.getElementName();
        }
    }

    private Object getDomainAttributeValueName(GlobalSearchEntryDto searchEntry) {
        EntryNameWrapper nameWrapper = searchEntry.getNameWrapper();
        return message("global.search.grid.name.domain.attribute.value.name", nameWrapper.getName(), nameWrapper.getAdditionalInfo());
    }

    private Object getContextAttributeName(GlobalSearchEntryDto searchEntry) {
        EntryNameWrapper nameWrapper = searchEntry.getNameWrapper();
        return message("global.search.grid.name.context.attribute.name.name", nameWrapper.getName(), nameWrapper.getAdditionalInfo());
    }

}
