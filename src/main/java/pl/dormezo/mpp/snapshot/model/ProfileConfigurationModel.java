package pl.dormezo.mpp.snapshot.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Represents the configuration for a profile model.
 */
@Data
@ToString
@EqualsAndHashCode(of = "defaultTag")
public class ProfileConfigurationModel {

    /**
     * The description of the profile configuration.
     */
    private String description;

    /**
     * The default tag associated with the profile configuration.
     */
    private String defaultTag;

    /**
     * Flag indicating whether newly created parameters should be automatically tagged with the default tag.
     */
    private boolean addTagAutomaticallyToNewParameters;

    /**
     * Flag indicating whether newly created functions should be automatically tagged with the default tag.
     */
    private boolean addTagAutomaticallyToNewFunctions;

    /**
     * Flag indicating whether newly created flows should be automatically tagged with the default tag.
     */
    private boolean addTagAutomaticallyToNewFlows;

    /**
     * Flag indicating whether parameters should be filtered based on tags.
     */
    private boolean shouldFilterParameters;

    /**
     * Flag indicating whether functions should be filtered based on tags.
     */
    private boolean shouldFilterFunctions;

    /**
     * Flag indicating whether flows should be filtered based on tags.
     */
    private boolean shouldFilterFlows;
}
