/*
 * Decides whether the user must confirm a domain import before it may wipe existing data. Both
 * package-private checks need removeUnused set and an import file with neither domain elements nor
 * domain types. They then look at the current profile, where configuration means its domain
 * elements and definition means its domain types. The two checks exclude each other, since one
 * needs a non-empty configuration and the other an empty one.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;

/** Do zapytywania uzytkownika w wyniku pewnych zdarzen podczas importu domeny */
@Component
public class DomainImportPopupValidator {

	private final DomainTypeDao domainTypeDao;
	private final DomainElementService domainElementService;

	boolean requireConfirmBeforeRemoveDefinitionAndConfiguration(boolean removeUnused,
			DomainImportContext domainImportContext, String currentProfileCode) {
		// The three-argument overload calls the one-argument private method of the same name. For
		// example, removeUnused true, an empty file and a profile with both types and elements
		// gives true.
		return removeUnused 
				&& isEmptyXMLFile(domainImportContext)
				&& requireConfirmBeforeRemoveDefinitionAndConfiguration(currentProfileCode);
	}

	boolean requireConfirmBeforeRemoveDefinition(boolean removeUnused,
			DomainImportContext domainImportContext, String currentProfileCode) {
		return removeUnused 
				&& isEmptyXMLFile(domainImportContext)
				&& requireConfirmBeforeRemoveDefinition(currentProfileCode);
	}

	private boolean requireConfirmBeforeRemoveDefinition(String currentProfileCode) {
		return isEmptyDomainConfiguration(currentProfileCode) && isNotEmptyDomainDefinition(currentProfileCode);
	}

	private boolean requireConfirmBeforeRemoveDefinitionAndConfiguration(String currentProfileCode) {
		return !isEmptyDomainConfiguration(currentProfileCode) && isNotEmptyDomainDefinition(currentProfileCode);
	}

	private boolean isEmptyDomainConfiguration(String currentProfileCode) {
		return domainElementService.isEmptyDomain(currentProfileCode);
	}

	private boolean isNotEmptyDomainDefinition(String currentProfileCode) {
		return CollectionUtils.isNotEmpty(domainTypeDao.findAllByProfile(currentProfileCode));
	}

	private boolean isEmptyXMLFile(DomainImportContext domainImportContext) {
		return CollectionUtils.isEmpty(domainImportContext.getDomainElements())
				&& CollectionUtils.isEmpty(domainImportContext.getDomainTypes());
	}

	/**
	 * Spring injects both collaborators through this sole constructor.
	 */
	public DomainImportPopupValidator(DomainTypeDao domainTypeDao, DomainElementService domainElementService) {
		this.domainTypeDao = domainTypeDao;
		this.domainElementService = domainElementService;
	}
}
