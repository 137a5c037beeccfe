/*
 * Imports only the type structures of a domain definition, with no configuration applied. applies
 * selects this strategy when the context's import configuration has its only-definition flag set.
 * importDomain passes all domain types of the context's definition, together with the context, to
 * the type importer in one call. It then returns the status object held by that same context.
 */
package pl.dormezo.mpp.imports.domain.strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportStrategy;
import pl.dormezo.mpp.imports.domain.definition.DomainTypeImporter;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

/**
 * Strategia importu typów z wykorzystaniem tylko definicji bez konfiguracji (tylko struktury obiektów)
 */
@Component
@RequiredArgsConstructor
class OnlyDefinitionDomainImportStrategy implements DomainImportStrategy {

	private static final Logger log = LoggerFactory.getLogger(OnlyDefinitionDomainImportStrategy.class);
	private final DomainTypeImporter domainTypeImporter;

	@Override
	public boolean applies(DomainImportContext domainImportContext) {
		return domainImportContext.getImportConfiguration().isOnlyDefinition();
	}

	@Override
	public DomainImportStatus importDomain(DomainImportContext domainImportContext) {
		log.info("Importing domain definition...");

		DomainDefinition domainDefinition = domainImportContext.getDomainDefinition();

		domainTypeImporter.importTypes(domainImportContext, domainDefinition.getDomainTypes().getDomainType());

		// The status is read after importing, so it reflects whatever the importer left in the
		// context.
		return domainImportContext.getDomainImportStatus();
	}
}
