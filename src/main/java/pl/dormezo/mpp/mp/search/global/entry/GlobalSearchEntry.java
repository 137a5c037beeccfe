package pl.dormezo.mpp.mp.search.global.entry;

import static pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey.ERROR;
import static pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey.FOUND_ENTRIES_COUNT;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

/**
 * Entries are either found results (element and entry set) or category markers built by the two
 * static factories below (both left null).
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public class GlobalSearchEntry {

    public enum AdditionalInfoKey {
        PARAMETER_CODE, FOUND_ENTRIES_COUNT, MATCHES_COUNT, ERROR
    }

    private int globalSearchJobId;
    private GlobalSearchCategory category;
    private GlobalSearchElement element;
    private Object entry;
    @Getter(AccessLevel.NONE)
    @Singular("additionalInfo")
    private Map<AdditionalInfoKey, Object> additionalInfo;
    private String searchValue;
    
    /**
     * Returns null when the key is absent. Values are untyped: FOUND_ENTRIES_COUNT holds a boxed
     * Integer, ERROR a String, MATCHES_COUNT an Integer.
     */
    public Object getAdditionalInfo(AdditionalInfoKey key) {
        return additionalInfo.get(key);
    }

    public boolean containsAdditionalInfo(AdditionalInfoKey key) {
        return additionalInfo.containsKey(key);
    }
    
    /**
     * Returns true if this is an end entry for whole category search.
     * It's identified simply by having null element and entry, but having {@link AdditionalInfoKey#FOUND_ENTRIES_COUNT}
     * information in available additionalInfo map
     */
    public boolean isCategoryEndJobEntry() {
        return category != null && element == null && entry == null && additionalInfo.containsKey(FOUND_ENTRIES_COUNT);
    }
    
    /**
     * Returns is this entry is a simple error marker belonging to category end job.
     * It carries an error messeage to inform that process of collecting whole search result for this category failed.
     * It's identified simply by having null element and entry, but having {@link AdditionalInfoKey#ERROR}
     * information in available additionalInfo map
     */
    public boolean isCategoryErrorJobEntry() {
        return category != null && element == null && entry == null && additionalInfo.containsKey(ERROR);
    }

    /**
     * Generate simple marker entry stating the end of search job.
     * @param globalSearchJobId used to identify messages generated during search for one user request
     * @param category
     * @param foundEntryCounter amount of found entries.
     */
    public static GlobalSearchEntry getEndJobEntry(int globalSearchJobId, GlobalSearchCategory category, int foundEntryCounter) {
        // Element and entry stay null so isCategoryEndJobEntry recognises this entry. A null
        // category would make it unrecognisable as a marker.
        return builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(FOUND_ENTRIES_COUNT, foundEntryCounter)
                .build();
    }
    
    /**
     * Generate simple marker entry stating the error occured during search job.
     * @param globalSearchJobId used to identify messages generated during search for one user request
     * @param category
     * @param errorMessage the error message
     */
    public static GlobalSearchEntry getErrorJobEntry(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        // Only ERROR is added, so this entry never also counts as an end marker.
        return builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(ERROR, errorMessage)
                .build();
    }
}
