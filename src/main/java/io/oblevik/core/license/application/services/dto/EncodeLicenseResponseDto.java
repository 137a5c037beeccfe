/*
 * Holds a single String result, with Lombok-generated builder, accessors, equals and toString.
 */
package io.oblevik.core.license.application.services.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EncodeLicenseResponseDto {
    private String encodedLicense;
}
