/*
 * Checks a domain type form before saving: the code must be unique according to the definition
 * presenter, and the Vaadin binder's validators must pass. The uniqueness check runs first and
 * shows a duplicate-code notification when it fails. Because && short-circuits, binder validation
 * runs only once the code is unique.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.data.Binder;
import com.vaadin.data.BinderValidationStatus;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.ui.domain.DomainNotificationUtil;

@AllArgsConstructor
class DomainTypeValidator {

    private static final Logger log = LoggerFactory.getLogger(DomainTypeValidator.class);

    private final DomainDefinitionPresenter definitionPresenter;

    /**
     * Checks if domain type is valid.
     *
     * @param binder {@link DomainTypeDto} data
     * @return {@code true} if valid
     */
    boolean isValid(Binder<DomainTypeDto> binder) {
        return isUniqueCode(binder.getBean()) && isBinderValid(binder);
    }

    private boolean isBinderValid(Binder<DomainTypeDto> binder) {
        boolean valid = true;
        // validate() runs every bound validator and updates the fields' error indicators, so a
        // failure is visible on the form as well as in this debug log.
        BinderValidationStatus<DomainTypeDto> validate = binder.validate();
        if (!validate.isOk()) {
            log.debug("domain type:{} not valid, aborting save action", binder.getBean());
            valid = false;
        }
        return valid;
    }

    private boolean isUniqueCode(DomainTypeDto typeDto) {
        // The current id is passed along with the code, so the presenter's check can take the
        // edited type itself into account.
        boolean uniqueCode = definitionPresenter.isUniqueCode(typeDto.getCode(), typeDto.getId());
        if (!uniqueCode) {
            DomainNotificationUtil.showDuplicatedCodeError();
        }
        return uniqueCode;
    }
}
