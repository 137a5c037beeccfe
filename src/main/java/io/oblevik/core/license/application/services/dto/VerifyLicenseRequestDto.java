/*
 * Holds a single String input, set through Lombok's generated builder and accessors.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class VerifyLicenseRequestDto {
    private String encodedLicense;
}
