/*
 * Converts between DomainProfile entities and DomainProfileDto objects in both directions. toDto
 * copies the code and description, derives a used flag from three collections, and flattens the
 * nested ProfileConfiguration tag settings into the DTO. toModel builds a new profile and a fresh
 * configuration, then links the two to each other. The active elements, types and regions are
 * never copied; toDto only reads them to compute the flag.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.ProfileConfiguration;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

public class DomainProfileConverter extends AbstractModelConverter<DomainProfile, DomainProfileDto> {

    @Override
    public DomainProfileDto toDto(DomainProfile model) {
        // A null model gives a null DTO rather than an empty one.
        if (model == null) {
            return null;
        }
        DomainProfileDto dto = new DomainProfileDto();
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        // Used is true as soon as any of the three collections has an entry. For example, no
        // active elements and no active types but one active profile region still gives true. Each
        // getter must return a non-null collection, or this line throws NullPointerException.
        dto.setUsed(!model.getDomainActiveElements().isEmpty() || !model.getActiveDomainTypes().isEmpty()
            || !model.getActiveProfileRegions().isEmpty());

        ProfileConfiguration profileConfiguration = model.getProfileConfiguration();
        // A profile without a configuration leaves the tag fields of the DTO at their own
        // defaults.
        if (profileConfiguration != null) {
            dto.setDefaultTag(profileConfiguration.getDefaultTag());
            dto.setAddTagAutomaticallyToNewParameters(profileConfiguration.isAddTagAutomaticallyToNewParameters());
            dto.setAddTagAutomaticallyToNewFunctions(profileConfiguration.isAddTagAutomaticallyToNewFunctions());
            dto.setAddTagAutomaticallyToNewFlows(profileConfiguration.isAddTagAutomaticallyToNewFlows());
            // The model's shouldFilter flags map onto the DTO's useTagToFilter flags.
            dto.setUseTagToFilterParameters(profileConfiguration.isShouldFilterParameters());
            dto.setUseTagToFilterFunctions(profileConfiguration.isShouldFilterFunctions());
            dto.setUseTagToFilterFlows(profileConfiguration.isShouldFilterFlows());
        }
        return dto;
    }

    @Override
    public DomainProfile toModel(DomainProfileDto dto) {
        if (dto == null) {
            return null;
        }
        DomainProfile model = new DomainProfile();
        model.setCode(dto.getCode());
        model.setDescription(dto.getDescription());

        // A configuration is always created, even when the DTO carries no tag settings, and it
        // takes the profile's code.
        ProfileConfiguration configuration = new ProfileConfiguration();
        configuration.setCode(model.getCode());
        configuration.setDefaultTag(dto.getDefaultTag());
        configuration.setAddTagAutomaticallyToNewFunctions(dto.isAddTagAutomaticallyToNewFunctions());
        configuration.setAddTagAutomaticallyToNewParameters(dto.isAddTagAutomaticallyToNewParameters());
        configuration.setAddTagAutomaticallyToNewFlows(dto.isAddTagAutomaticallyToNewFlows());
        configuration.setShouldFilterFunctions(dto.isUseTagToFilterFunctions());
        configuration.setShouldFilterParameters(dto.isUseTagToFilterParameters());
        configuration.setShouldFilterFlows(dto.isUseTagToFilterFlows());
        // Both sides of the association are set, so each object can reach the other.
        model.setProfileConfiguration(configuration);
        configuration.setProfile(model);
        return model;
    }
}
