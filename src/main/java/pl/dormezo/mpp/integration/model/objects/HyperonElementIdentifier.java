package pl.dormezo.mpp.integration.model.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Getter;

/**
 * Names a parameter or function by type and code, plus an optional region version; a null version
 * marks the non-regional element.
 */
@Getter
public class HyperonElementIdentifier {

    public static final String FUNCTION = "FUNCTION";
    public static final String PARAMETER = "PARAMETER";

    /**
     * A plain string that is never checked against FUNCTION or PARAMETER; allowableValues only
     * documents the API.
     */
    @ApiModelProperty(example = "PARAMETER", allowableValues = "PARAMETER, FUNCTION")
    private String type;

    @NotNull
    private String code;

    /**
     * The single-name factories leave this null to mark a non-regional element.
     */
    private HyperonVersionIdentifier version;

    /**
     * Jackson creates instances through this constructor and binds each argument by JSON property
     * name; the class has no setters.
     */
    @JsonCreator
    public HyperonElementIdentifier(@JsonProperty("type") String type, @JsonProperty("code") String code,
                                    @JsonProperty("version") HyperonVersionIdentifier version) {
        this.type = type;
        this.code = code;
        this.version = version;
    }

    /**
     * Creates a new identifier of parameter (non-regional version)
     *
     * @param name code of parameter
     * @return identifier
     */
    public static HyperonElementIdentifier createParameterIdentifier(String name) {
        return new HyperonElementIdentifier(PARAMETER, name, null);
    }

    /**
     * Creates a new identifier of parameter (regional version)
     *
     * @param name    code of parameter
     * @param profile profile of region
     * @param region  code of region
     * @param version version of region
     * @return identifier
     */
    public static HyperonElementIdentifier createParameterIdentifier(String name, String profile, String region, String version) {
        // Each call builds a new version identifier from the three strings without checking any of
        // them for null.
        return new HyperonElementIdentifier(PARAMETER, name,
                new HyperonVersionIdentifier(profile, region, version));
    }

    /**
     * Passes versionIdentifier through unchanged, so a null gives a non-regional identifier.
     */
    public static HyperonElementIdentifier createParameterIdentifier(String name, HyperonVersionIdentifier versionIdentifier) {
        return new HyperonElementIdentifier(PARAMETER, name, versionIdentifier);
    }

    /**
     * Creates a new identifier of function (non-regional version)
     *
     * @param name code of function
     * @return identifier
     */
    public static HyperonElementIdentifier createFunctionIdentifier(String name) {
        return new HyperonElementIdentifier(FUNCTION, name, null);
    }

    /**
     * Creates a new identifier of function (regional version)
     *
     * @param name    code of function
     * @param profile profile of region
     * @param region  code of region
     * @param version version of function
     * @return identifier
     */
    public static HyperonElementIdentifier createFunctionIdentifier(String name, String profile, String region, String version) {
        return new HyperonElementIdentifier(FUNCTION, name,
                new HyperonVersionIdentifier(profile, region, version));
    }

    /**
     * Passes versionIdentifier through unchanged, so a null gives a non-regional identifier.
     */
    public static HyperonElementIdentifier createFunctionIdentifier(String name, HyperonVersionIdentifier versionIdentifier) {
        return new HyperonElementIdentifier(FUNCTION, name, versionIdentifier);
    }

    /**
     * Example: FUNCTION:calc[--non-regional--] when there is no version; otherwise the version's
     * own toString goes inside the brackets.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append(":");
        sb.append(code);
        sb.append("[");
        if (version != null) {
            sb.append(version.toString());
        } else {
            sb.append("--non-regional--");
        }
        sb.append("]");

        return sb.toString();
    }
}
