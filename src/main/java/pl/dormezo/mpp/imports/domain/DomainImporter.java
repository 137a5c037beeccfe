/*
 * Contract that takes an import context and yields a DomainImportResult.
 */
package pl.dormezo.mpp.imports.domain;

import org.springframework.lang.NonNull;

public interface DomainImporter {

	DomainImportResult importDomain(@NonNull DomainImportContext domainImportContext);

}
