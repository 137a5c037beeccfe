/*
 * Validates a component's extra attributes. The component's own check runs first, and only if it
 * passes are the attribute codes checked for uniqueness, so the duplicate error is shown only
 * then.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

class ExtraAttributeValidator {

    private static final Logger log = LoggerFactory.getLogger(ExtraAttributeValidator.class);

    private final DomainElementExtraAttrComponent extraAttrComponent;

    public ExtraAttributeValidator(DomainElementExtraAttrComponent extraAttrComponent) {
        this.extraAttrComponent = extraAttrComponent;
    }

    boolean isValid() {
        return extraAttrComponent.isValid() && containsUniqueValues();
    }

    /**
     * Any code seen twice is collected. For example, codes A, B, A give the set {A}, which is
     * passed to the error display and makes the result false. Two null codes also count as a
     * duplicate.
     */
    private boolean containsUniqueValues() {
        Set<String> uniqueCodes = new HashSet<>();
        Set<String> duplicates = new HashSet<>();

        for (DomainElementExtraAttrDto attribute : extraAttrComponent.getAttributes()) {
            if (uniqueCodes.contains(attribute.getCode())) {
                duplicates.add(attribute.getCode());
            }

            uniqueCodes.add(attribute.getCode());
        }

        if (!duplicates.isEmpty()) {
            extraAttrComponent.showDuplicationError(duplicates);
            return false;
        }

        return true;
    }

}
