/*
 * Contract for one import strategy: DomainImportProcessor calls applies to choose it, then
 * importDomain to run it.
 */
package pl.dormezo.mpp.imports.domain;

import org.springframework.lang.NonNull;

import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;

public interface DomainImportStrategy {

	DomainImportStatus importDomain(@NonNull DomainImportContext importContext);

	boolean applies(@NonNull DomainImportContext importContext);

}
