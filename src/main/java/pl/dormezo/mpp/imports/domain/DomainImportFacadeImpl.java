/*
 * Imports a domain definition, given as an object or read from an XML file path, by optionally
 * validating it, counting its elements and handing it to the domain service to save. Both public
 * entry points lead to validateAndImportDomain. Any exception thrown during validation or saving
 * is logged and turned into an ERROR result instead of being rethrown. When validation runs, the
 * element count comes from its result; otherwise it is computed from the sizes of the definition's
 * type and element lists. A failed validation returns before anything is saved.
 */
package pl.dormezo.mpp.imports.domain;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.validator.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.domain.xml.DomainSnapshotValidator;
import pl.dormezo.mpp.imports.domain.xml.DomainValidator;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.utils.Messages;

@Service
public class DomainImportFacadeImpl implements DomainImportFacade {

    private static final Logger log = LoggerFactory.getLogger(DomainImportFacadeImpl.class);

    private final DomainExpImpService domainService;

    @Autowired
    public DomainImportFacadeImpl(DomainExpImpService domainService) {
        this.domainService = domainService;
    }

    @Override
    public DomainImportResult importDomain(Path domainFilePath, ImportConfiguration importConfiguration) {
        log.debug("importing domain from: {}, configuration: {}", domainFilePath, importConfiguration);
        // Parsing happens outside the try of the overload below, so a failure reading the file
        // reaches the caller rather than becoming an ERROR result.
        return importDomain(DomainXMLUtils.getDomain(domainFilePath), importConfiguration);
    }

    @Override
    public DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration) {
        try {
            return validateAndImportDomain(domain, importConfiguration);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
        }
    }

    @LogExecutionTime
    private DomainImportResult validateAndImportDomain(DomainDefinition domain, ImportConfiguration importConfiguration) {
        log.debug("starting domain import, configuration: {}", importConfiguration);
        // Null means the elements have not been counted yet. It stays null when validation is
        // skipped.
        Integer totalElementsCount = null;
        if(importConfiguration.validateBeforeImport()){
            DomainValidationResult validationResult = validate(domain, importConfiguration);
            log.debug("validation result: {}", validationResult);
            if(!validationResult.isValid()){
                return new DomainImportResult(GeneralImportStatus.ERROR, Messages.message("domain.import.validation.error"))
                        .withValidationResult(validationResult);
            }
            // Reuses the count the validator already produced, so the definition is not walked
            // twice. If the validator returns null, the fallback below counts the elements
            // instead.
            totalElementsCount = validationResult.getTotalElementsCount();
        }
        if(elementsAreNotCounted(totalElementsCount)){
            totalElementsCount = countElementsInDomain(domain, importConfiguration.isOnlyDefinition());
        }
        log.debug("total elements count: {}", totalElementsCount);
        return importDomain(domain, importConfiguration, totalElementsCount);
    }

    private DomainValidationResult validate(DomainDefinition domain, ImportConfiguration importConfiguration) {
        log.debug("validating domain, onlyDefinition: {}", importConfiguration.isOnlyDefinition());
        DomainImportValidator domainImportValidator;
        // Multi-version imports are checked with the snapshot validator and single imports with
        // the plain one. Both are wrapped together with the domain service.
        if (importConfiguration.isMultipleVersionsImport()) {
            domainImportValidator = new DomainImportValidator(domainService, new DomainSnapshotValidator());
        } else {
            domainImportValidator = new DomainImportValidator(domainService, new DomainValidator());
        }
        return domainImportValidator.validate(domain, importConfiguration);
    }

    private boolean elementsAreNotCounted(Integer totalElementsCount) {
        return totalElementsCount == null;
    }

    private DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration, Integer totalElementsCount) {
        DomainImportStatus importStatus = saveDomain(domain, importConfiguration, totalElementsCount);
        log.debug("domain import status: {}", importStatus);
        // The general status is OK whenever saving returns without throwing. The service's own
        // detailed outcome travels in importStatus.
        return new DomainImportResult(GeneralImportStatus.OK, importStatus);
    }

    /**
     * The int parameter unboxes the Integer, which is non-null here because the fallback count
     * always fills it in.
     */
    private DomainImportStatus saveDomain(DomainDefinition domain, ImportConfiguration importConfiguration, int totalElementsCount) {
        return domainService.importDomain(domain, importConfiguration, totalElementsCount);

    }

    /**
     * Example: with 3 domain types and 10 domain elements, the count is 3 when only the definition
     * is imported and 13 otherwise.
     */
    private Integer countElementsInDomain(DomainDefinition domain, boolean onlyDefinition) {
        if (onlyDefinition) {
            return domain.getDomainTypes().getDomainType().size();
        }
        return domain.getDomainTypes().getDomainType().size() + domain.getDomainElements().getDomainElement().size();
    }

}
