/*
 * Declares a one-method contract for importing a single domain definition under a given profile
 * code.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

@FunctionalInterface
interface SnapshotImportDomainService {
    /**
     * The flag says whether entries absent from the snapshot file may be removed.
     */
    DomainImportResult importDomain(String currentProfileCode, DomainDefinition domainDefinition, boolean canRemoveNotInSnapshotFile);
}
