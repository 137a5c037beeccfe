package pl.dormezo.mpp.integration.model.snapshot.imp;

import lombok.Builder;
import lombok.Value;
import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Import status and message of one element kind (or one profile's domain).
 */
@Value
@Builder
public class ImportElementResultDto {
    GeneralImportStatus status;
    String message;
    int importCounter;
    int invalidCounter;
}
