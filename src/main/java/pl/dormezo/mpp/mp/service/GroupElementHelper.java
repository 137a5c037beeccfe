/*
 * Static checks used on parameter and function groups: whether every element shares one region,
 * and whether a tag list holds a given tag id. The class cannot be instantiated.
 */
package pl.dormezo.mpp.mp.service;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.manager.group.GroupElement;

public class GroupElementHelper {
    private static final Logger log = LoggerFactory.getLogger(GroupElementHelper.class);

    private GroupElementHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Every element is compared with the first element's region, so an empty collection passes. On
     * a mismatch the whole collection is logged and an exception is thrown.
     */
    public static <E extends GroupElement> void assertSameRegion(Collection<E> list) {
        RegionDto region = list.isEmpty() ? null : list.iterator().next().getRegion();

        for (E f : list) {
            RegionDto r = f.getRegion();
            if (!eqRegion(r, region)) {
                log.error("{}", Printer.print(list, "inconsistent parameter/function group"));
                throw new OblevikRuntimeException(
                        "Illegal state: inconsistent regions in parameter/function group");
            }
        }
    }

    /**
     * Two nulls are equal, and a null and a non-null are not. Otherwise region ids are compared,
     * with a null id counted as 0, so a region with a null id equals one with id 0.
     */
    private static boolean eqRegion(RegionDto r1, RegionDto r2) {
        if (r1 == null || r2 == null) {
            return r1 == r2;
        } else {
            int rid1 = r1.getId() != null ? r1.getId() : 0;
            int rid2 = r2.getId() != null ? r2.getId() : 0;
            return rid1 == rid2;
        }
    }

    public static boolean hasAnyTagsAndContainUpdateTag(int tagId, List<TagDto> tagDtoList) {
        // Gives false for an empty list. Otherwise it is true if any tag has the given id.
        return !tagDtoList.isEmpty() && containsUpdatedTag(tagDtoList, tagId);
    }

    private static boolean containsUpdatedTag(List<TagDto> tagsList, int tagId) {
        return tagsList.stream()
                .anyMatch(tag -> tag.getId() == tagId);
    }
}
