/*
 * Immutable JSON model of the export options for functions and parameters: name prefixes, tag
 * filter, and the removeNotInSnapshot and forceDelete flags.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;

@Value
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class FunctionAndParamConfigModel {

    /**
     * Filled from the JSON key "nameStartWith" through the constructor, not from a key matching
     * this field name.
     */
    Set<String> nameStartsWith;
    boolean removeNotInSnapshot;
    boolean forceDelete;
    Set<TagDto> containsTags;

    /**
     * When keys are missing, Jackson passes false for the booleans and null for the sets.
     */
    @JsonCreator
    public FunctionAndParamConfigModel(@JsonProperty("nameStartWith")Set<String> nameStartsWith,
                                       @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
                                       @JsonProperty("forceDelete") boolean forceDelete,
                                       @JsonProperty("containsTags") Set<TagDto> containsTags) {
        this.nameStartsWith = nameStartsWith;
        this.removeNotInSnapshot = removeNotInSnapshot;
        this.forceDelete = forceDelete;
        this.containsTags = containsTags;
    }
}
