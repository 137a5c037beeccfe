/*
 * Immutable JSON model of the domain export options, which Jackson builds through the annotated
 * constructor.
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
public class DomainConfigModel {

    boolean removeNotInSnapshot;
    Set<TagDto> containsTags;

    /**
     * When a key is missing, Jackson gives false for removeNotInSnapshot and null, not an empty
     * set, for containsTags.
     */
    @JsonCreator
    public DomainConfigModel(@JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
                             @JsonProperty("containsTags") Set<TagDto> containsTags) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        this.containsTags = containsTags;
    }
}
