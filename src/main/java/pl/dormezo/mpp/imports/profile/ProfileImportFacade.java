/*
 * Declares operations for importing a profile by code, with or without a description, and for
 * importing a configuration model for a profile code, each taking an overrideIfExists flag.
 */
package pl.dormezo.mpp.imports.profile;

import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;

public interface ProfileImportFacade {

    ProfileImportResult importProfile(String profileCode, boolean overrideIfExists);


    ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists);


    /**
     * Unlike the two profile imports, this reports through its own configuration result type.
     */
    ProfileConfigurationImportResult importProfileConfiguration(
            String profileCode,
            ProfileConfigurationModel profileConfigModel,
            boolean overrideIfExists);


}
