/*
 * Wraps one LicenseDto marked @Nullable, so readers of it must handle null.
 */
package io.oblevik.core.license.application.services.dto;

import javax.annotation.Nullable;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VerifyActiveLicenseResponseDto {
    @Nullable
    private LicenseDto licenseDto;
}
