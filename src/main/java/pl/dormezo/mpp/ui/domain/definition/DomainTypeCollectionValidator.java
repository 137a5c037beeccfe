/*
 * Validates a domain type collection bean before it is saved. Four checks run in a fixed order and
 * stop at the first failure, so at most one error notification appears. The code-uniqueness,
 * configuration-usage and element-count checks ask the injected component, and each shows a
 * notification when it fails. The binder's own field validation runs last.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static pl.dormezo.mpp.ui.domain.DomainNotificationUtil.showCollectionUsedInConfigurationError;
import static pl.dormezo.mpp.ui.domain.DomainNotificationUtil.showDuplicatedCodeError;

import com.vaadin.data.Binder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

@Slf4j
@RequiredArgsConstructor
class DomainTypeCollectionValidator {


	private final DomainTypeCollectionComponent typeComponent;

	/**
	 * The && chain short-circuits, so a duplicate code returns false without asking about
	 * configuration usage or running binder validation.
	 */
	boolean isValid(Binder<DomainTypeCollectionDto> binder) {
		DomainTypeCollectionDto dto = binder.getBean();
		return isUniqueCode(dto)
				&& !isCollectionUsedInConfiguration(dto)
				&& isMultipleValid(dto)
				&& isBinderValid(dto, binder);
	}

	private boolean isBinderValid(DomainTypeCollectionDto dto, Binder<DomainTypeCollectionDto> binder) {
		boolean valid = true;
		if (!binder.validate().isOk()) {
			log.debug("domain type collection:{} not valid, aborting save action", dto);
			valid = false;
		}
		return valid;
	}


	private boolean isUniqueCode(DomainTypeCollectionDto dto) {
		boolean uniqueCode = typeComponent.isUniqueCodeInCollection(dto);
		if (!uniqueCode) {
			showDuplicatedCodeError();
		}
		return uniqueCode;
	}

	private boolean isCollectionUsedInConfiguration(DomainTypeCollectionDto dto) {
		boolean collectionUsedInConfiguration = typeComponent.isCollectionUsedInConfiguration(dto);
		if (collectionUsedInConfiguration) {
			showCollectionUsedInConfigurationError();
		}
		return collectionUsedInConfiguration;
	}

	private boolean isMultipleValid(DomainTypeCollectionDto dto) {
		// Multiple-valued and unsaved collections skip the component query; only an existing
		// single-valued collection is checked for holding more than one element.
		if (dto.isMultiple() || dto.isNew()) {
			return true;
		}
		boolean isMultiple = typeComponent.isMoreThanOneElementPerCollection(dto);
		if (isMultiple) {
			showCollectionUsedInConfigurationError();
			return false;
		} else {
			return true;
		}
	}

}
