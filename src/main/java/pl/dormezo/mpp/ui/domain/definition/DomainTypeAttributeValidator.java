package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.data.Binder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.ui.domain.DomainNotificationUtil;

/**
 * Validates domain type attribute on save action.
 *
 */
class DomainTypeAttributeValidator {
	private static final Logger log = LoggerFactory.getLogger(DomainTypeAttributeValidator.class); // NOSONAR
	private DomainTypeAttributeComponent attributeComponent;

	/**
	 * Instantiates a new domain type attribute validator for given DomainTypeAttributeComponent.
	 *
	 * @param attributeComponent the attribute component
	 */
	DomainTypeAttributeValidator(DomainTypeAttributeComponent attributeComponent) {
		this.attributeComponent = attributeComponent;
	}

	/**
	 * Validates domain type attribute.
	 *
	 * @param binder the binder
	 * @return true - if domain type attribute is valid, false - otherwise
	 */
	boolean isValid(Binder<DomainTypeAttributeDto> binder) {
		DomainTypeAttributeDto dto = binder.getBean();

		// Short-circuits. On a duplicate code only the duplicate notification shows, and field
		// validation is skipped.
		return isUniqueCode(dto) && isBinderValid(dto, binder);
	}

	private boolean isBinderValid(DomainTypeAttributeDto dto, Binder<DomainTypeAttributeDto> binder) {
		boolean valid = true;
		// validate() also marks invalid fields in the form.
		if (!binder.validate().isOk()) {
			log.debug("domain type attribute:{} not valid, aborting save action", dto);
			valid = false;
		}

		return valid;
	}

	private boolean isUniqueCode(DomainTypeAttributeDto dto) {
		// Returning false shows the duplicate-code notification as a side effect.
		boolean uniqueCode = attributeComponent.isUniqueCode(dto);
		if (!uniqueCode) {
			DomainNotificationUtil.showDuplicatedCodeError();
		}

		return uniqueCode;
	}
}
