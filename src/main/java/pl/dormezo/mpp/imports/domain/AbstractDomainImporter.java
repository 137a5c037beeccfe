/*
 * Runs a domain import as a fixed pipeline. All validators write into one shared validation
 * context; if the result is valid and the import not empty, the processor applies the definition
 * and the post-import visitors then run over the same DomainImportContext. Invalid input returns
 * an ERROR result carrying the validation details without processing. An empty definition without
 * deleteUnused returns SKIP. Subclasses supply the processor, validators and visitors through the
 * constructors.
 */
package pl.dormezo.mpp.imports.domain;

import pl.dormezo.mpp.utils.Messages;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.validator.DomainImportValidationContext;
import pl.dormezo.mpp.imports.domain.validator.DomainImportValidator;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.TypeNature;

/**
 * Abstract domain importer which divides import algorithm into more manageable components.
 */
public abstract class AbstractDomainImporter implements DomainImporter {
    private static final Logger log = LoggerFactory.getLogger(AbstractDomainImporter.class);

    private final DomainImportProcessor domainImportProcessor;
    private final List<DomainImportValidator> domainImportValidators;
    private final DomainPostImportVisitorHandler postImportVisitorHandler;

    public AbstractDomainImporter(DomainImportProcessor domainImportProcessor, List<DomainImportValidator> domainImportValidators,
                                  DomainPostImportVisitorHandler postImportVisitorHandler) {
        this.domainImportProcessor = domainImportProcessor;
        this.domainImportValidators = domainImportValidators;
        this.postImportVisitorHandler = postImportVisitorHandler;
    }

    /**
     * Convenience constructor that wraps a plain list of visitors in a
     * DomainPostImportVisitorHandler.
     */
    public AbstractDomainImporter(DomainImportProcessor domainImportProcessor, List<DomainImportValidator> domainImportValidators,
                                  List<DomainPostImportVisitor> domainPostImportVisitors) {
        this(domainImportProcessor, domainImportValidators, new DomainPostImportVisitorHandler(domainPostImportVisitors));
    }

    /**
     * Imports domain definition provided in the import context.
     *
     * @param domainImportContext import details
     * @return import result
     */
    @Override
    public DomainImportResult importDomain(@NonNull DomainImportContext domainImportContext) {
        log.debug("starting domain import, import configuration:{}", domainImportContext.getImportConfiguration());

        DomainValidationResult validationResult = validate(domainImportContext);
        log.debug("validation result: {}", validationResult);

        // A validation failure stops the import before any processing.
        if (validationResult.isInvalid()) {
            return new DomainImportResult(GeneralImportStatus.ERROR, Messages.message("domain.import.validation.error"))
                    .withValidationResult(validationResult);
        }

        int totalElementsCount = validationResult.getTotalElementsCount();
        // The count is stored before processing so that notifyNextElement reports progress against
        // this total.
        domainImportContext.setElementsNumber(totalElementsCount);
        log.debug("total elements count: {}", totalElementsCount);

        // An import with neither types nor elements is skipped only when deleteUnused is off; with
        // it on, processing still runs.
        if (isEmptyImport(domainImportContext.getDomainDefinition()) &&
                !domainImportContext.getImportConfiguration().isDeleteUnused()) {
            return new DomainImportResult(GeneralImportStatus.SKIP, Messages.message("domain.import.empty.domain"));
        }

        //Types without a type nature default to PRODUCT
        domainImportContext.getDomainTypes().stream()
                .filter(domainType -> domainType.getTypeNature() == null)
                .forEach(domainType -> domainType.setTypeNature(TypeNature.PRODUCT));

        // The processor runs before the visitors, so the visitors see the context as processing
        // left it.
        DomainImportStatus importStatus = domainImportProcessor.process(domainImportContext);
        log.debug("domain import status: {}", importStatus);

        postImportVisitorHandler.visit(domainImportContext);

        // Only a SKIP outcome gets a status message naming the profile; every other outcome
        // carries null.
        GeneralImportStatus resolvedStatus = importStatus.resolveStatus();
        String statusMessage = resolveStatusMessageForSkippedImport(resolvedStatus, domainImportContext);

        return new DomainImportResult(resolvedStatus, importStatus)
                .withValidationResult(validationResult)
                .withStatusMessage(statusMessage);
    }

    private DomainValidationResult validate(DomainImportContext domainImportContext) {
        ImportConfiguration importConfiguration = domainImportContext.getImportConfiguration();
        log.debug("validating domain, configuration: {}", importConfiguration);

        DomainImportValidationContext domainImportValidationContext = DomainImportValidationContext.of(domainImportContext);
        // Every validator runs, even after an earlier one has reported problems, and all of them
        // add to the same result.
        domainImportValidators.forEach(validator -> validator.validate(domainImportValidationContext));

        return domainImportValidationContext.getResult();
    }

    /**
     * The import counts as empty only when both the types and the elements sections are absent or
     * empty; a single type makes it non-empty.
     */
    private boolean isEmptyImport(DomainDefinition domain) {
        boolean isDefinitionEmpty = Objects.isNull(domain.getDomainTypes()) ||
                domain.getDomainTypes().getDomainType().isEmpty();
        boolean isConfigurationEmpty = Objects.isNull(domain.getDomainElements()) ||
                domain.getDomainElements().getDomainElement().isEmpty();
        return isDefinitionEmpty && isConfigurationEmpty;
    }

    private String resolveStatusMessageForSkippedImport(GeneralImportStatus status, DomainImportContext context) {
        if (status == GeneralImportStatus.SKIP) {
            return Messages.message("domain.import.skipped.no.changes", new Object[]{context.getProfileCode()});
        }
        //No message is returned for successful, error or warning
        return null;
    }
}
