/*
 * Wraps a single LicenseDto, built and read through Lombok's generated builder and accessors.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ActivateLicenseResponseDto {
    private LicenseDto licenseDto;

}
