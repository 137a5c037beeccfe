/*
 * Declares what a filter needs supplied: user names, distinct regions as a set, tags, and the
 * serializer for filter state.
 */
package pl.dormezo.mpp.ui.filter.data;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

public interface FilterDataProvider {
    Collection<String> getUsers();

    Set<String> getRegions();

    Collection<TagDto> getTags();

    FilterSerializator getFilterSerializator();
}
