/*
 * Immutable Lombok value that pairs a validity flag with a status naming the failed check, or
 * SUCCESS.
 */
package pl.dormezo.mpp.mp.service.domain;

import lombok.Value;

@Value
public class DomainTypeValidationResultHolder {

    private boolean valid;
    private ValidationStatus validationStatus;

    public enum ValidationStatus {
        CONFIGURATION_ERROR,
        TYPE_ERROR,
        REGION_ERROR,
        SUCCESS
    }

}
