/*
 * Wraps a single LicenseDto, built and read through Lombok-generated builder and accessors.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VerifyLicenseResponseDto {
    private LicenseDto licenseDto;

}
