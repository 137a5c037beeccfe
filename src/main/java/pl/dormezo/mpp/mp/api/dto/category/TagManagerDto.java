/*
 * Counts how many items in the active view, and how many in other versions, carry each tag. It
 * then sorts every known tag into a "selected" list and a "to add" list for each of the two
 * groups. Callers fix the totals through the constructor and `incrementInOtherVersions`, feed tags
 * in through the add methods, set `allTags`, and only then call `prepareAllList` before reading
 * the getters. A second call to `prepareAllList` appends every tag again. Counts are keyed by
 * `TagDto`, so they depend on its `equals` and `hashCode`.
 */
package pl.dormezo.mpp.mp.api.dto.category;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagManagerDto {

    /**
     * Despite its name, this comparator orders tags by `getName`.
     */
    private static final Comparator<TagDto> COMPARE_BY_CODE = Comparator.comparing(TagDto::getName);

    public TagManagerDto(int inActiveView) {
        this.inActiveView = inActiveView;
    }

    /**
     * This is the number of items in the active view. A tag is selected there only when its count
     * equals this value.
     */
    private final int inActiveView;

    /**
     * This must be incremented once for each other-version item, so that the equality test in
     * `processWithRegion` compares like with like.
     */
    private int inOtherVersions;

    private Map<TagDto, Integer> tagInActiveView = new HashMap<>();

    private Map<TagDto, Integer> tagInOtherVersions = new HashMap<>();

    private List<TagDto> allTags;

    private List<TagDto> toAddWithoutRegions = new ArrayList<>();

    private List<TagDto> selectedWithoutRegions = new ArrayList<>();

    private List<TagDto> toAddForRegions = new ArrayList<>();

    private List<TagDto> selectedForRegions = new ArrayList<>();

    public void incrementInOtherVersions() {
        inOtherVersions++;
    }

    public void addTagInActiveView(List<TagDto> tags) {
        storeIncrementedTag(tags, this.tagInActiveView);
    }

    public void addTagInOtherVersions(List<TagDto> tags) {
        storeIncrementedTag(tags, this.tagInOtherVersions);
    }

    /**
     * A tag repeated in one list is counted twice. For example, tags [A, A] leave A with a count
     * of 2.
     */
    private void storeIncrementedTag(List<TagDto> tags, Map<TagDto, Integer> tagsWithCounter) {
        for (TagDto tag : tags) {
            Integer sum = tagsWithCounter.getOrDefault(tag, 0);
            sum++;
            tagsWithCounter.put(tag, sum);
        }
    }

    /**
     * przygotowuje dane dla formatki, na podstawie info, w ilu wersjach wystepuje tag
     */
    public void prepareAllList() {
        // `allTags` must be set first; a null list throws.
        for (TagDto allElem : this.allTags) {
            Integer forRegion = this.tagInOtherVersions.get(allElem);
            boolean toSelect = processWithoutRegion(allElem);
            processWithRegion(allElem, forRegion, toSelect);
        }
    }

    private void processWithRegion(TagDto allElem, Integer forRegion, boolean toSelect) {
        if (forRegion != null) {
            // The `Integer` is unboxed, so this compares values. A tag is selected for regions
            // only when it appears in every other version and is also selected in the active view.
            // For example, with `inOtherVersions` 3 and a count of 3, a tag missing from some
            // active item still goes to "to add".
            boolean toSelectInRegion = forRegion == this.inOtherVersions;
            if (toSelect && toSelectInRegion) {
                selectedForRegions.add(allElem);
            } else {
                toAddForRegions.add(allElem);
            }
        } else {
            toAddForRegions.add(allElem);
        }
    }

    private boolean processWithoutRegion(TagDto tagDto) {
        boolean toSelect = false;
        Integer withoutRegion = this.tagInActiveView.get(tagDto);
        if (withoutRegion != null) {
            // For example, with `inActiveView` 4, a tag found 4 times is selected and one found 2
            // times goes to "to add".
            if (withoutRegion == this.inActiveView) {
                selectedWithoutRegions.add(tagDto);
                toSelect = true;
            } else {
                toAddWithoutRegions.add(tagDto);
            }
        } else {
            toAddWithoutRegions.add(tagDto);
        }
        return toSelect;
    }

    public List<TagDto> getToAddWithoutRegions() {
        // Each getter sorts the stored list in place on every call, so the list the caller holds
        // is the same list, reordered.
        toAddWithoutRegions.sort(COMPARE_BY_CODE);
        return this.toAddWithoutRegions;
    }


    public List<TagDto> getSelectedWithoutRegions() {
        selectedWithoutRegions.sort(COMPARE_BY_CODE);
        return this.selectedWithoutRegions;
    }

    public List<TagDto> getToAddForRegions() {
        toAddForRegions.sort(COMPARE_BY_CODE);
        return this.toAddForRegions;
    }


    public List<TagDto> getSelectedForRegions() {
        selectedForRegions.sort(COMPARE_BY_CODE);
        return this.selectedForRegions;
    }


    public void setAllTags(List<TagDto> allTags) {
        this.allTags = allTags;
    }

}
