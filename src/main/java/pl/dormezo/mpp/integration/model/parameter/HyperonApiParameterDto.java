/*
 * Carries one parameter's metadata as a JSON-mapped object that can be filled either through the
 * Lombok-generated setters or through the nested fluent builder. Each builder method stores a
 * value and returns the same builder, so calls chain. build hands the builder to the constructor,
 * which copies every field across. Collections pass by reference, so the built object and the
 * builder go on sharing the same lists and set. When serialized, optional strings drop out if
 * null, and the level lists and category set drop out if null or empty.
 */
package pl.dormezo.mpp.integration.model.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class HyperonApiParameterDto {

    private int id;
    private String code;
    private boolean nullable;
    private boolean cacheable;
    private boolean archive;
    private Date lastUpdate;
    private boolean head;
    private int sessionId;

    private boolean distinct;
    private boolean slave;

    /**
     * Strings from here down are left out of the JSON when null. The primitives above are always
     * written, so an unset id appears as 0 and an unset flag as false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String label;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sort;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String regionCode;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String regionVersionNumber;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String masterName;
    /**
     * NON_EMPTY omits these collections both when null and when empty, so a parameter built
     * without any levels or categories serializes without those keys.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<HyperonApiOutputLevelDto> outputLevels;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<HyperonApiInputLevelDto> inputLevels;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Set<String> categories;

    /**
     * Assigns the builder's collection references without copying them. Adding levels or
     * categories through the same builder after build therefore changes the lists and set this
     * object already holds.
     */
    public HyperonApiParameterDto(ParameterBuilder builder) {
        this.id = builder.id;
        this.code = builder.code;
        this.nullable = builder.nullable;
        this.cacheable = builder.cacheable;
        this.archive = builder.archive;
        this.lastUpdate = builder.lastUpdate;
        this.head = builder.head;
        this.sessionId = builder.sessionId;
        this.distinct = builder.distinct;
        this.slave = builder.slave;
        this.regionCode = builder.regionCode;
        this.regionVersionNumber = builder.regionVersionNumber;
        this.sort = builder.sort;
        this.masterName = builder.masterName;
        this.label = builder.label;
        this.description = builder.description;
        this.outputLevels = builder.outputLevels;
        this.inputLevels = builder.inputLevels;
        this.categories = builder.categories;
    }

    public static class ParameterBuilder {

        public ParameterBuilder() {
        }

        /**
         * Fields left untouched keep Java defaults, so build works with no setter called and
         * yields id 0, every flag false, and null strings and collections.
         */
        int id;
        String code;
        String label;
        String description;
        List<HyperonApiInputLevelDto> inputLevels;
        List<HyperonApiOutputLevelDto> outputLevels;
        Set<String> categories;
        boolean nullable;
        boolean cacheable;
        boolean archive;
        Date lastUpdate;
        boolean head;
        int sessionId;
        String sort;
        String regionCode;
        String regionVersionNumber;
        boolean slave;
        String masterName;
        boolean distinct;

        public ParameterBuilder id(int id) {
            this.id = id;
            return this;
        }

        public ParameterBuilder code(String code) {
            this.code = code;
            return this;
        }

        public ParameterBuilder label(String label) {
            this.label = label;
            return this;
        }

        public ParameterBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ParameterBuilder inputLevels(List<HyperonApiInputLevelDto> inputLevels) {
            this.inputLevels = inputLevels;
            return this;
        }

        /**
         * Creates the list on first use, then appends. If a list was passed to inputLevels
         * earlier, the element goes into the caller's own list. Calling inputLevels afterwards
         * discards everything appended so far.
         */
        public ParameterBuilder inputLevel(HyperonApiInputLevelDto inputLevel) {
            if (inputLevels == null) {
                inputLevels = new ArrayList<>();
            }
            inputLevels.add(inputLevel);
            return this;
        }

        public ParameterBuilder outputLevels(List<HyperonApiOutputLevelDto> outputLevels) {
            this.outputLevels = outputLevels;
            return this;
        }

        /**
         * Same lazy creation as inputLevel: outputLevel(a) then outputLevel(b) gives a two-element
         * ArrayList in call order.
         */
        public ParameterBuilder outputLevel(HyperonApiOutputLevelDto outputLevel) {
            if (outputLevels == null) {
                outputLevels = new ArrayList<>();
            }
            outputLevels.add(outputLevel);
            return this;
        }

        public ParameterBuilder categories(Set<String> categories) {
            this.categories = categories;
            return this;
        }

        /**
         * Backed by a HashSet, so adding the same category twice keeps one entry, and the
         * serialized order follows the set rather than the call order.
         */
        public ParameterBuilder category(String category) {
            if (categories == null) {
                categories = new HashSet<>();
            }
            categories.add(category);
            return this;
        }

        public ParameterBuilder nullable(boolean nullable) {
            this.nullable = nullable;
            return this;
        }

        public ParameterBuilder cacheable(boolean cacheable) {
            this.cacheable = cacheable;
            return this;
        }

        public ParameterBuilder archive(boolean archive) {
            this.archive = archive;
            return this;
        }

        public ParameterBuilder lastUpdate(Date lastUpdate) {
            this.lastUpdate = lastUpdate;
            return this;
        }

        public ParameterBuilder head(boolean head) {
            this.head = head;
            return this;
        }

        public ParameterBuilder sessionId(int sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public ParameterBuilder sort(String sort) {
            this.sort = sort;
            return this;
        }

        public ParameterBuilder regionCode(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public ParameterBuilder regionVersionNumber(String regionVersionNumber) {
            this.regionVersionNumber = regionVersionNumber;
            return this;
        }

        public ParameterBuilder slave(boolean slave) {
            this.slave = slave;
            return this;
        }

        public ParameterBuilder masterName(String masterName) {
            this.masterName = masterName;
            return this;
        }

        public ParameterBuilder distinct(boolean distinct) {
            this.distinct = distinct;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new object, but those objects share
         * the builder's collections.
         */
        public HyperonApiParameterDto build() {
            return new HyperonApiParameterDto(this);
        }
    }
}
