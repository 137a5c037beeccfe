/*
 * Counts how often each tag occurs across views, then splits a full tag list into selected tags
 * and tags still to add, once without regions and once for regions. Callers feed counts through
 * the add and increment methods, set allCategories, call prepareAllList, and then read the four
 * lists. Each getter sorts its list in place by tag name.
 */
package pl.dormezo.mpp.mp.api.dto.category;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoriesManagerDto {

    private static final Comparator<TagDto> COMPARE_BY_CODE = Comparator.comparing(TagDto::getName);

    /**
     * Expected number of active-view lists; a tag counted exactly this many times is selected
     * without regions.
     */
    private final int inActiveView;
    /**
     * Raised only by incrementInOtherVersions, separately from addCategoryInOtherVersions, so
     * callers must raise it once per other version they add.
     */
    private int inOtherVersions;

    private Map<TagDto, Integer> catInActiveView = new HashMap<>();
    private Map<TagDto, Integer> catInOtherVersions = new HashMap<>();

    private List<TagDto> allCategories;
    private List<TagDto> toAddWithoutRegions = new ArrayList<>();
    private List<TagDto> selectedWithoutRegions = new ArrayList<>();
    private List<TagDto> toAddForRegions = new ArrayList<>();
    private List<TagDto> selectedForRegions = new ArrayList<>();

    public CategoriesManagerDto(int inActiveView) {
        this.inActiveView = inActiveView;
    }

    public void incrementInOtherVersions() {
        inOtherVersions++;
    }

    public void addCategoryInActiveView(List<TagDto> categories) {
        storeIncrementedCategory(categories, catInActiveView);
    }

    public void addCategoryInOtherVersions(List<TagDto> categories) {
        storeIncrementedCategory(categories, catInOtherVersions);
    }

    /**
     * Counts every occurrence. A category listed twice in one list counts twice. The maps rely on
     * TagDto equality.
     */
    private void storeIncrementedCategory(List<TagDto> categories,
                                          Map<TagDto, Integer> categoriesWithCounter) {
        for (TagDto cat : categories) {
            Integer count = categoriesWithCounter.getOrDefault(cat, 0);
            count++;
            categoriesWithCounter.put(cat, count);
        }
    }

    /**
     * allCategories must be set first, or the loop throws NullPointerException. The result lists
     * are not cleared, so a second call appends each tag again.
     */
    public void prepareAllList() {
        for (TagDto categoryDto : allCategories) {
            Integer forRegion = catInOtherVersions.get(categoryDto);

            boolean toSelect = processWithoutRegion(categoryDto);
            processWithRegion(categoryDto, forRegion, toSelect);
        }
    }

    private void processWithRegion(TagDto categoryDto, Integer forRegion, boolean toSelect) {
        if (forRegion != null) {
            // The Integer is unboxed and compared as a number. A tag reaches selectedForRegions
            // only if it was also selected without regions. For example, with inOtherVersions 2, a
            // count of 2 selects it and a count of 1 sends it to toAddForRegions.
            boolean toSelectInRegion = forRegion == inOtherVersions;
            if (toSelect && toSelectInRegion) {
                selectedForRegions.add(categoryDto);
            } else {
                toAddForRegions.add(categoryDto);
            }
        } else {
            toAddForRegions.add(categoryDto);
        }
    }

    private boolean processWithoutRegion(TagDto categoryDto) {
        boolean toSelect = false;
        Integer withoutRegion = catInActiveView.get(categoryDto);
        if (withoutRegion != null) {
            // For example, with inActiveView 3, a count of 3 selects the tag. A count of 2, or no
            // entry at all, puts it in toAddWithoutRegions.
            if (withoutRegion == inActiveView) {
                selectedWithoutRegions.add(categoryDto);
                toSelect = true;
            } else {
                toAddWithoutRegions.add(categoryDto);
            }
        } else {
            toAddWithoutRegions.add(categoryDto);
        }
        return toSelect;
    }

    /**
     * Returns the live list after sorting, so changes the caller makes affect this object.
     */
    public List<TagDto> getToAddWithoutRegions() {
        toAddWithoutRegions.sort(COMPARE_BY_CODE);
        return toAddWithoutRegions;
    }

    public List<TagDto> getSelectedWithoutRegions() {
        selectedWithoutRegions.sort(COMPARE_BY_CODE);
        return selectedWithoutRegions;
    }

    public List<TagDto> getToAddForRegions() {
        toAddForRegions.sort(COMPARE_BY_CODE);
        return toAddForRegions;
    }

    public List<TagDto> getSelectedForRegions() {
        selectedForRegions.sort(COMPARE_BY_CODE);
        return selectedForRegions;
    }

    public void setAllCategories(List<TagDto> allCategories) {
        this.allCategories = allCategories;
    }
}
