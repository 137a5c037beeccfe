/*
 * Import result for a profile's configuration, carrying the profile code next to the inherited
 * status and message. Lombok generates the getter and an equals/hashCode that include both the
 * superclass fields and the code.
 */
package pl.dormezo.mpp.imports.profile;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@Getter
@EqualsAndHashCode(callSuper = true)
public class ProfileConfigurationImportResult extends ImportResult {

    private final String profileCode;

    public ProfileConfigurationImportResult(GeneralImportStatus importStatus, String profileCode) {
        // Delegates with a null message.
        this(importStatus, profileCode, null);
    }

    public ProfileConfigurationImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
    }

}
