/*
 * Holds one primitive int id, left at zero if the builder never sets it.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EncodeLicenseRequestDto {
    private int licenseId;
}
