package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ActivateLicenseRequestDto {
    /**
     * The encoded license key as entered.
     */
    private String license;
}
