/*
 * Immutable, builder-made summary of a whole snapshot import: the overall status and message,
 * results per element kind, and domain results per profile.
 */
package pl.dormezo.mpp.integration.model.snapshot.imp;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.integration.model.snapshot.imp.domain.DomainImportResultDto;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
@Builder
public class SnapshotImportResultDto {
    GeneralImportStatus importStatus;
    String message;
    /**
     * Holds one result per imported element kind.
     */
    Map<SnapshotElement, ImportElementResultDto> elements;
    /** Domain import result of each profile. */
    Map<String, DomainImportResultDto> domains;
}
