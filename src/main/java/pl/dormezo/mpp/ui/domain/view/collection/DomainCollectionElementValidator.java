/*
 * Checks an edited collection element before saving: the binder's validators first, then
 * uniqueness of its code in the collection, which is asked of the owning component and shows a
 * duplicate-code notification on failure.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.data.Binder;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.ui.domain.DomainNotificationUtil;

@RequiredArgsConstructor
class DomainCollectionElementValidator {

    private static final Logger log = LoggerFactory.getLogger(DomainCollectionElementValidator.class);

    private final DomainCollectionElementComponent elementComponent;

    boolean isValid(Binder<DomainElementBasicDto> binder) {
        boolean valid = true;
        if (!binder.validate().isOk()) {
            log.debug("domain type:{} not valid, aborting save action", binder.getBean());
            valid = false;
        }
        // The && skips the uniqueness query when binder validation already failed, so invalid
        // input never reaches the presenter.
        return valid && isUniqueCode(binder.getBean());
    }

    private boolean isUniqueCode(DomainElementBasicDto dto) {
        boolean uniqueCode = elementComponent.isElementUniqueInCollection(dto);
        if (!uniqueCode) {
            DomainNotificationUtil.showDuplicatedCodeError();
        }
        return uniqueCode;
    }
}
