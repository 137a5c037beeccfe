/*
 * Offers two ways to import a domain: from a file path or from an already parsed definition, each
 * with an import configuration.
 */
package pl.dormezo.mpp.imports.domain;

import java.nio.file.Path;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

/**
 * Validates and imports a domain XML.
 */
public interface DomainImportFacade {

    DomainImportResult importDomain(Path domainFilePath, ImportConfiguration importConfiguration);

    DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration);
}
