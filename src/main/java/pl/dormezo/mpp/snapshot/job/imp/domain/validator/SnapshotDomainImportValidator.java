/*
 * A Spring component that keeps the default domain structure validation but replaces its
 * configuration validator with the snapshot one, so snapshot imports check configuration by
 * snapshot rules.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.validator;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.validator.ConfigurationValidator;
import pl.dormezo.mpp.imports.domain.validator.DefaultDomainStructureValidator;
import pl.dormezo.mpp.imports.domain.validator.SnapshotConfigurationValidator;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;

@Component
public class SnapshotDomainImportValidator extends DefaultDomainStructureValidator {
    public SnapshotDomainImportValidator(DomainExpImpService domainExpImpService) {
        super(domainExpImpService);
    }

    @Override
    public ConfigurationValidator getConfigurationValidator() {
        // Builds a new validator on each call, so no validator state is shared between calls.
        return new SnapshotConfigurationValidator();
    }
}
