/*
 * Carries a domain profile's code, description, default tag and six flags that say whether that
 * tag is added automatically to, or used to filter, new parameters, functions and flows. The used
 * flag is derived from a relations count in the two explicit constructors. The code is upper-cased
 * only when it goes through setCode, not through any constructor or the builder. Equality and hash
 * codes depend on the code alone.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import javax.validation.constraints.Size;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(doNotUseGetters = true)
public class DomainProfileDto implements Serializable {

    private static final long serialVersionUID = 5701608615479738526L;

    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESCRIPTION = "description";

    @EqualsAndHashCode.Include
    @Size(min = 1, max = 240, message = "{common.incorrect.code.length}")
    @Getter
    private String code;


    @Size(max = 240, message = "{common.incorrectDescription}")
    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    private String defaultTag;

    @Getter
    @Setter
    private boolean addTagAutomaticallyToNewParameters;

    @Getter
    @Setter
    private boolean addTagAutomaticallyToNewFunctions;

    @Getter
    @Setter
    private boolean addTagAutomaticallyToNewFlows;

    @Getter
    @Setter
    private boolean useTagToFilterParameters;

    @Getter
    @Setter
    private boolean useTagToFilterFunctions;

    @Getter
    @Setter
    private boolean useTagToFilterFlows;

    @Getter
    @Setter
    private boolean used;

    /**
     * relationsSize is reduced to a flag: 3 gives used true, while 0 or any negative count gives
     * false.
     */
    public DomainProfileDto(String code, String description, long relationsSize) {
        this.code = code;
        this.description = description;
        this.used = relationsSize > 0;
    }

    public DomainProfileDto(String code, String description, long relationsSize, String defaultTag, boolean addTagAutomaticallyToNewParameters, boolean addTagAutomaticallyToNewFunctions, boolean addTagAutomaticallyToNewFlows, boolean useTagToFilterParameters, boolean useTagToFilterFunctions, boolean useTagToFilterFlows) {
        this.code = code;
        this.description = description;
        this.used = relationsSize > 0;
        this.defaultTag = defaultTag;
        this.addTagAutomaticallyToNewParameters = addTagAutomaticallyToNewParameters;
        this.addTagAutomaticallyToNewFunctions = addTagAutomaticallyToNewFunctions;
        this.addTagAutomaticallyToNewFlows = addTagAutomaticallyToNewFlows;
        this.useTagToFilterParameters = useTagToFilterParameters;
        this.useTagToFilterFunctions = useTagToFilterFunctions;
        this.useTagToFilterFlows = useTagToFilterFlows;
    }

    /**
     * Takes the place of the Lombok-generated setter; StringUtils.upperCase returns null for null,
     * so a null code stays null.
     */
    public void setCode(String code) {
        this.code = StringUtils.upperCase(code);
    }

}
