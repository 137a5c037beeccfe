/*
 * Two flags choosing whether the domain export reads from the session and whether elements absent
 * from the snapshot are removed.
 */
package pl.dormezo.mpp.integration.model.snapshot.export;

import lombok.Data;

@Data
public class SessionExportConfigRequestDto {

    private boolean fromSession;

    private boolean removeElementsNotInSnapshot;

}
