/*
 * Spring component that runs domain imports through the shared base importer with one legacy
 * validator and every injected post-import visitor, adding a transaction around each import.
 */
package pl.dormezo.mpp.superpack.imports;

import java.util.Collections;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.AbstractDomainImporter;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportProcessor;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitor;
import pl.dormezo.mpp.imports.domain.validator.LegacyDomainImportValidator;

@Component
public class SuperpackDomainImporter extends AbstractDomainImporter {

    /**
     * The validator is wrapped in a one-element unmodifiable list, so it is the only validator the
     * base class receives.
     */
    public SuperpackDomainImporter(DomainImportProcessor domainImportProcessor,
                                   LegacyDomainImportValidator legacyDomainImportValidator,
                                   List<DomainPostImportVisitor> domainPostImportVisitors) {
        super(domainImportProcessor, Collections.singletonList(legacyDomainImportValidator), domainPostImportVisitors);
    }

    /**
     * Overridden only to add the annotation; the delegated base import runs inside one transaction
     * when called through the Spring proxy.
     */
    @Override
    @Transactional
    public DomainImportResult importDomain(DomainImportContext domainImportContext) {
        return super.importDomain(domainImportContext);
    }
}
