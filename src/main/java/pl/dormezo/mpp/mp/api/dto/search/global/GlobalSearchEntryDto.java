/*
 * Holds one global search hit as category, element, name wrapper, match count and value, with
 * Lombok-generated getters, toString, equality and all-args constructor but no setters.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class GlobalSearchEntryDto {

    private GlobalSearchCategory category;
    private GlobalSearchElement element;
    private EntryNameWrapper nameWrapper;
    private Integer matchesCount;
    private String value;

    /**
     * Reads the name through the wrapper, so a null nameWrapper makes this throw
     * NullPointerException.
     */
    public String getElementName() {
        return nameWrapper.getName();
    }

    @Data
    @AllArgsConstructor
    public static class EntryNameWrapper {

        private String name;
        private Object additionalInfo;
        private GlobalSearchElement searchElement;

        /**
         * Leaves additionalInfo null.
         */
        public EntryNameWrapper(String name, GlobalSearchElement searchElement) {
            this.name = name;
            this.searchElement = searchElement;
        }
    }
}
