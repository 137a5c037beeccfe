/*
 * Converts a snapshot export request into the snapshot configuration; implementations must accept
 * a null request.
 */
package pl.dormezo.mpp.integration.controller.converter;

import pl.dormezo.mpp.integration.model.snapshot.export.SnapshotExportConfigRequestDto;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;

public interface SnapshotExportConfigRequestConverter {

    /**
     * The request may be null.
     */
    SnapshotConfiguration getSnapshotConfiguration(SnapshotExportConfigRequestDto requestConfig);
}
