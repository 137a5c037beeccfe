package pl.dormezo.mpp.ui.administration.snapshot.imports;

import lombok.AllArgsConstructor;
import lombok.Getter;

import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * One invalid import result of a snapshot job: its status, path and message.
 */
@Getter
@AllArgsConstructor
public class GridImportResultDto {

    private final GeneralImportStatus status;
    private final String path;
    private final String message;
}
