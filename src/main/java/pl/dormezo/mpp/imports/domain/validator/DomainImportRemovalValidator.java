/*
 * Decides whether the current profile's stored data should be removed as definition plus
 * configuration or as definition only. Either outcome requires removeUnused and an imported file
 * with neither domain elements nor domain types. Both checks also require at least one stored
 * domain type for the profile and differ only in whether the domain configuration is empty, so for
 * one profile state at most one of them is true. Operands are evaluated left to right with
 * short-circuiting, so the DAO and the service are queried only when removeUnused is true and the
 * file is empty.
 */
package pl.dormezo.mpp.imports.domain.validator;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;

/**
 * Odpowiada za sprawdzenie warunków usunięcia definicji i konfiguracji bądź sama definicja.
 */
@Component
@RequiredArgsConstructor
public class DomainImportRemovalValidator {

    private final DomainTypeDao domainTypeDao;

    private final DomainElementService domainElementService;

    public boolean isDefinitionAndConfigurationRemoval(
        boolean removeUnused,
        DomainImportContext domainImportContext,
        String currentProfileCode
    ) {
        return removeUnused
            && isEmptyXMLFile(domainImportContext)
            && isDefinitionAndConfigurationPresent(currentProfileCode);
    }

    public boolean isDefinitionRemoval(
        boolean removeUnused,
        DomainImportContext domainImportContext,
        String currentProfileCode
    ) {
        return removeUnused
            && isEmptyXMLFile(domainImportContext)
            && isOnlyDefinitionPresent(currentProfileCode);
    }

    private boolean isOnlyDefinitionPresent(String currentProfileCode) {
        return isEmptyDomainConfiguration(currentProfileCode)
            && isNotEmptyDomainDefinition(currentProfileCode);
    }

    private boolean isDefinitionAndConfigurationPresent(String currentProfileCode) {
        return !isEmptyDomainConfiguration(currentProfileCode)
            && isNotEmptyDomainDefinition(currentProfileCode);
    }

    private boolean isEmptyDomainConfiguration(String currentProfileCode) {
        return domainElementService.isEmptyDomain(currentProfileCode);
    }

    private boolean isNotEmptyDomainDefinition(String currentProfileCode) {
        return CollectionUtils.isNotEmpty(domainTypeDao.findAllByProfile(currentProfileCode));
    }

    /**
     * CollectionUtils.isEmpty treats null as empty, so a file whose sections are missing counts as
     * empty too.
     */
    private boolean isEmptyXMLFile(DomainImportContext domainImportContext) {
        return CollectionUtils.isEmpty(domainImportContext.getDomainElements())
            && CollectionUtils.isEmpty(domainImportContext.getDomainTypes());
    }
}
