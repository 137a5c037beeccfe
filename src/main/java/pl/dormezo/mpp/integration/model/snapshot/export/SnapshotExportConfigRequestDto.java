/*
 * Request options for a snapshot export: profile names, per-area settings for domain, functions
 * and parameters, and flags for tags and profile.
 */
package pl.dormezo.mpp.integration.model.snapshot.export;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import lombok.Data;

/**
 * Serialization omits fields that are null or empty, such as an absent or empty profile set.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SnapshotExportConfigRequestDto {

    private static final String NOT_SUPPORTED_ELEMENT = "Given %s is not supported by this method";

    @ApiModelProperty(example = "[TEST_PROFILE, ANOTHER_TEST_PROFILE]")
    private Set<String> profiles;

    private SessionExportConfigRequestDto domain;

    private FunctionAndParamConfigRequestDto functions;

    private FunctionAndParamConfigRequestDto parameters;

    /**
     * These plain boolean flags default to false when not given.
     */
    private boolean tags;

    private boolean profile;

}
